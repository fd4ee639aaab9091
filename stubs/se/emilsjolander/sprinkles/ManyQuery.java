// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationManager).
package se.emilsjolander.sprinkles;

import android.app.LoaderManager;

public final class ManyQuery<T extends QueryResult> {

    /** Receives the rows of getAsync; the handler closes the list when done. */
    public interface ResultHandler<T extends QueryResult> {
        boolean handleResult(CursorList<T> result);
    }

    private final Class<T> clazz;
    private final String sql;
    private final Object[] args;

    ManyQuery(Class<T> clazz, String sql, Object[] args) {
        this.clazz = clazz;
        this.sql = sql;
        this.args = args;
    }

    /** All rows; the caller closes the list. */
    public CursorList<T> get() {
        Sprinkles sprinkles = Sprinkles.get();
        return new CursorList<>(sprinkles.query(sql, args), clazz, sprinkles);
    }

    /**
     * Runs the query once, on the calling thread, and hands the rows to the handler. No loader is
     * started, so the handler is not called again when rows of respondsToUpdatedOf change.
     *
     * @return 0, the id of no loader
     */
    @SafeVarargs
    public final int getAsync(LoaderManager loaderManager, ResultHandler<T> handler,
                              Class<? extends Model>... respondsToUpdatedOf) {
        // Sprinkles runs the query in the background through a loader it starts with
        // loaderManager. This stub ignores loaderManager and respondsToUpdatedOf, and runs the
        // query here.
        handler.handleResult(get());
        return 0;
    }
}
