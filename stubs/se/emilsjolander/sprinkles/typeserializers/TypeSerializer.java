// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationTypeSerializer, HighlightColorSerializer).
package se.emilsjolander.sprinkles.typeserializers;

import android.content.ContentValues;
import android.database.Cursor;

/** Converts one Java type to and from a column. */
public interface TypeSerializer<T> {

    /** Reads the value of the named column at the cursor's current row. */
    T unpack(Cursor cursor, String columnName);

    /** Writes the value into the named column of values. */
    void pack(T object, ContentValues values, String columnName);

    /** The value as the text bound for a ? argument of a query or key lookup. */
    String toSql(T object);

    SqlType getSqlType();
}
