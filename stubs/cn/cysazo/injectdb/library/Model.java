// Stand-in for the injectdb ORM, which can't be had here: a row of the subclass's @Table, a column per
// @Column field (long fields as INTEGER, the rest as TEXT, enums by name), in the database that init opens.
package cn.cysazo.injectdb.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.cysazo.injectdb.library.annotation.Column;
import cn.cysazo.injectdb.library.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Model {

    private static SQLiteDatabase database;
    private static final Set<Class<?>> tables = new HashSet<>();

    private long id = -1;

    /**
     * Opens the app's database; an app calls it once at its start.
     */
    public static synchronized void init(Context context) {
        database = context.openOrCreateDatabase("injectdb.db", Context.MODE_PRIVATE, null);
        tables.clear();
    }

    public static <T extends Model> List<T> query(Class<T> type, String where, String[] args) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = database.query(tableOf(type), null, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                Model model = type.getDeclaredConstructor().newInstance();
                model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndexOrThrow(field.getName());
                    Class<?> fieldType = field.getType();
                    if (!cursor.isNull(index)) {
                        field.set(model, fieldType.isEnum() ? Enum.valueOf(fieldType.asSubclass(Enum.class), cursor.getString(index))
                                : fieldType == long.class ? cursor.getLong(index) : cursor.getString(index));
                    }
                }
                rows.add(type.cast(model));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static synchronized String tableOf(Class<?> type) {
        String name = type.getAnnotation(Table.class).name();
        if (tables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(field.getName()).append(field.getType() == long.class ? " INTEGER" : " TEXT");
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
                }
            }
            database.execSQL(sql.append(")").toString());
        }
        return name;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Inserts this object as a new row, or updates the row it was read from or saved as.
     */
    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                values.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value == null ? null : value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id < 0) {
            id = database.insert(tableOf(getClass()), null, values);
        } else {
            database.update(tableOf(getClass()), values, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public final void delete() {
        database.delete(tableOf(getClass()), "id = ?", new String[]{String.valueOf(id)});
        id = -1;
    }
}
