// Stand-in for the injectdb ORM's query builder, which can't be had here:
// new Select().from(X.class).where("column = ?", value) then execute() or executeSingle().
package cn.cysazo.injectdb.library.query;

import cn.cysazo.injectdb.library.Model;

import java.util.List;

public class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }

    public static class From<T extends Model> {
        private final Class<T> type;
        private String where;
        private String[] args;

        From(Class<T> type) {
            this.type = type;
        }

        /**
         * The args go in as SQL parameters, one for each "?".
         */
        public From<T> where(String clause, String... args) {
            this.where = clause;
            this.args = args;
            return this;
        }

        public List<T> execute() {
            return Model.query(type, where, args);
        }

        public T executeSingle() {
            List<T> rows = execute();
            return rows.isEmpty() ? null : rows.get(0);
        }
    }
}
