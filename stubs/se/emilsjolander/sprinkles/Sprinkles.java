// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationManager and the annotation model classes). It works on
// android.database.sqlite and holds only what those callers use.
package se.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.sprinkles.typeserializers.SqlType;
import se.emilsjolander.sprinkles.typeserializers.TypeSerializer;

/**
 * Holds the database settings, the migrations and the type serializers. The database is opened on
 * first use; its version is the initial version plus the number of migrations.
 */
public final class Sprinkles {

    private static volatile Sprinkles instance;

    private final Context context;
    private final String databaseName;
    private final int initialVersion;
    private final List<Migration> migrations = new ArrayList<>();
    private final Map<Class<?>, TypeSerializer<?>> serializers = new HashMap<>();
    private SQLiteOpenHelper openHelper;

    private Sprinkles(Context context, String databaseName, int initialVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.initialVersion = initialVersion;
        // Only Long, long, String and Date get built-in serializers in this stub, unlike the
        // Sprinkles library, which also supplies them for types such as int, float, double and
        // boolean. Any other class must be added through registerType(), or serializer() throws
        // IllegalArgumentException when that type is unpacked, packed or passed as a query
        // argument.
        serializers.put(Long.class, LONG);
        serializers.put(long.class, LONG);
        serializers.put(String.class, STRING);
        serializers.put(Date.class, DATE);
    }

    public static Sprinkles init(Context context, String databaseName, int initialDatabaseVersion) {
        instance = new Sprinkles(context.getApplicationContext(), databaseName, initialDatabaseVersion);
        return instance;
    }

    public <T> void registerType(Class<T> clazz, TypeSerializer<T> serializer) {
        synchronized (serializers) {
            serializers.put(clazz, serializer);
        }
    }

    public synchronized void addMigration(Migration migration) {
        migrations.add(migration);
    }

    static Sprinkles get() {
        Sprinkles sprinkles = instance;
        if (sprinkles == null) {
            throw new IllegalStateException("Sprinkles.init has not been called");
        }
        return sprinkles;
    }

    synchronized SQLiteDatabase getDatabase() {
        if (openHelper == null) {
            openHelper = new SQLiteOpenHelper(context, databaseName, null, initialVersion + migrations.size()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    runMigrations(db, 0);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    runMigrations(db, oldVersion - initialVersion);
                }
            };
        }
        return openHelper.getWritableDatabase();
    }

    private void runMigrations(SQLiteDatabase db, int from) {
        for (int i = Math.max(from, 0); i < migrations.size(); i++) {
            migrations.get(i).execute(db);
        }
    }

    @SuppressWarnings("unchecked")
    TypeSerializer<Object> serializer(Class<?> type) {
        TypeSerializer<?> serializer;
        synchronized (serializers) {
            serializer = serializers.get(type);
        }
        if (serializer == null) {
            throw new IllegalArgumentException("No TypeSerializer registered for " + type.getName());
        }
        return (TypeSerializer<Object>) serializer;
    }

    /** The ? arguments as the texts bound for them (a null stays null and is refused by SQLite). */
    String[] toArgs(Object[] values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = values[i] == null ? null : serializer(values[i].getClass()).toSql(values[i]);
        }
        return args;
    }

    Cursor query(String sql, Object[] args) {
        return getDatabase().rawQuery(sql, toArgs(args));
    }

    private static final TypeSerializer<Long> LONG = new TypeSerializer<Long>() {
        @Override
        public Long unpack(Cursor cursor, String columnName) {
            int index = cursor.getColumnIndexOrThrow(columnName);
            return cursor.isNull(index) ? null : cursor.getLong(index);
        }

        @Override
        public void pack(Long object, ContentValues values, String columnName) {
            values.put(columnName, object);
        }

        @Override
        public String toSql(Long object) {
            return String.valueOf(object);
        }

        @Override
        public SqlType getSqlType() {
            return SqlType.INTEGER;
        }
    };

    private static final TypeSerializer<String> STRING = new TypeSerializer<String>() {
        @Override
        public String unpack(Cursor cursor, String columnName) {
            return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        }

        @Override
        public void pack(String object, ContentValues values, String columnName) {
            values.put(columnName, object);
        }

        @Override
        public String toSql(String object) {
            return object;
        }

        @Override
        public SqlType getSqlType() {
            return SqlType.TEXT;
        }
    };

    /** Dates are stored as INTEGER milliseconds since the epoch. */
    private static final TypeSerializer<Date> DATE = new TypeSerializer<Date>() {
        @Override
        public Date unpack(Cursor cursor, String columnName) {
            int index = cursor.getColumnIndexOrThrow(columnName);
            return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
        }

        @Override
        public void pack(Date object, ContentValues values, String columnName) {
            values.put(columnName, object == null ? null : object.getTime());
        }

        @Override
        public String toSql(Date object) {
            return String.valueOf(object.getTime());
        }

        @Override
        public SqlType getSqlType() {
            return SqlType.INTEGER;
        }
    };
}
