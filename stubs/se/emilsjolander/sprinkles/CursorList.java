// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationManager).
package se.emilsjolander.sprinkles;

import android.database.Cursor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** The rows of a query, read from its open cursor. */
public class CursorList<T extends QueryResult> implements Closeable {

    private final Cursor cursor;
    private final Class<T> clazz;
    private final Sprinkles sprinkles;

    CursorList(Cursor cursor, Class<T> clazz, Sprinkles sprinkles) {
        this.cursor = cursor;
        this.clazz = clazz;
        this.sprinkles = sprinkles;
    }

    /** A new object for every row; the list stays usable after close(). */
    public List<T> asList() {
        List<T> list = new ArrayList<>(cursor.getCount());
        for (int i = 0; cursor.moveToPosition(i); i++) {
            list.add(ModelMapping.fromCursor(clazz, cursor, sprinkles));
        }
        return list;
    }

    @Override
    public void close() {
        cursor.close();
    }
}
