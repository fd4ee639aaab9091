// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationManager.fetchAnnotation).
package se.emilsjolander.sprinkles;

import android.database.Cursor;

public final class OneQuery<T extends QueryResult> {

    private final Class<T> clazz;
    private final String sql;
    private final Object[] args;

    OneQuery(Class<T> clazz, String sql, Object[] args) {
        this.clazz = clazz;
        this.sql = sql;
        this.args = args;
    }

    /** The first row as an object, or null when there is none. */
    public T get() {
        Sprinkles sprinkles = Sprinkles.get();
        Cursor cursor = sprinkles.query(sql, args);
        try {
            return cursor.moveToFirst() ? ModelMapping.fromCursor(clazz, cursor, sprinkles) : null;
        } finally {
            cursor.close();
        }
    }
}
