// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationManager.initialize).
package se.emilsjolander.sprinkles;

import android.database.sqlite.SQLiteDatabase;

/** One step of the database schema; Sprinkles runs each step once, in the order added. */
public abstract class Migration {

    protected abstract void doMigration(SQLiteDatabase db);

    protected void onPreMigrate() {
    }

    protected void onPostMigrate() {
    }

    final void execute(SQLiteDatabase db) {
        onPreMigrate();
        doMigration(db);
        onPostMigrate();
    }
}
