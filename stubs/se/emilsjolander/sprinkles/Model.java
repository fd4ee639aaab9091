// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationManager and the annotation model classes).
package se.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * A row of the table named by the subclass's @Table, with the columns of its @Column fields
 * (superclasses' included), found by its @Key fields.
 */
public abstract class Model implements QueryResult {

    /** A model that is not valid is not saved. */
    public boolean isValid() {
        return true;
    }

    /** Called before a save that inserts a new row. */
    protected void beforeCreate() {
    }

    /** Called before every save, after beforeCreate. */
    protected void beforeSave() {
    }

    /**
     * Updates the row with this key, or inserts one when there is none (or a key is null).
     *
     * @return false when the model is not valid or the database refused the row
     */
    public final boolean save() {
        if (!isValid()) {
            return false;
        }
        Sprinkles sprinkles = Sprinkles.get();
        SQLiteDatabase db = sprinkles.getDatabase();
        String table = ModelMapping.table(getClass());
        String where = ModelMapping.keyWhere(getClass());
        db.beginTransaction();
        try {
            String[] keyArgs = where == null ? null : ModelMapping.keyArgs(this, sprinkles);
            boolean exists = keyArgs != null && DatabaseUtils.queryNumEntries(db, table, where, keyArgs) > 0;
            if (!exists) {
                beforeCreate();
            }
            beforeSave();
            ContentValues values = ModelMapping.toValues(this, sprinkles);
            boolean saved = exists ? db.update(table, values, where, keyArgs) > 0
                    : db.insert(table, null, values) != -1;
            if (saved) {
                db.setTransactionSuccessful();
            }
            // No change is notified here. Sprinkles notifies the content resolver after a save so
            // that getAsync loaders reload.
            return saved;
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the row with this key (nothing when a key is null). */
    public final void delete() {
        Sprinkles sprinkles = Sprinkles.get();
        String where = ModelMapping.keyWhere(getClass());
        String[] keyArgs = where == null ? null : ModelMapping.keyArgs(this, sprinkles);
        if (keyArgs != null) {
            // As with save, no change notification follows this delete, unlike in Sprinkles.
            sprinkles.getDatabase().delete(ModelMapping.table(getClass()), where, keyArgs);
        }
    }

    /** save() on a background thread; saves run one after another. */
    public final void saveAsync() {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                save();
            }
        });
    }

    /** delete() on a background thread, in order with saveAsync. */
    public final void deleteAsync() {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                delete();
            }
        });
    }
}
