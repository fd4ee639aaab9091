// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers: @Key as used on Annotation.id.
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a @Column field as (part of) the key that save() and delete() find the row by. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Key {
}
