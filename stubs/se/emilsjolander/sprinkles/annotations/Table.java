// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers: @Table as used on the annotation model classes.
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the table a model class is stored in; read from the concrete class only. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String value();
}
