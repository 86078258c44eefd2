// Stand-in for the injectdb ORM's annotation, which can't be had here: marks a field stored as a column.
package cn.cysazo.injectdb.library.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    enum ConflictAction {
        ABORT, IGNORE
    }
}
