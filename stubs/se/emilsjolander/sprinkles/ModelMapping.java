// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers: the reflection that maps @Table/@Column/@Key classes to rows.
package se.emilsjolander.sprinkles;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Key;
import se.emilsjolander.sprinkles.annotations.Table;

final class ModelMapping {

    /** One @Column field, of the class or one of its superclasses. */
    static final class ColumnField {
        final Field field;
        final String column;
        final boolean key;

        ColumnField(Field field, String column, boolean key) {
            this.field = field;
            this.column = column;
            this.key = key;
        }
    }

    private static final Map<Class<?>, List<ColumnField>> COLUMNS = new HashMap<>();

    private ModelMapping() {
    }

    static synchronized List<ColumnField> columns(Class<?> clazz) {
        List<ColumnField> columns = COLUMNS.get(clazz);
        if (columns == null) {
            columns = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column != null) {
                        field.setAccessible(true);
                        columns.add(new ColumnField(field, column.value(), field.isAnnotationPresent(Key.class)));
                    }
                }
            }
            COLUMNS.put(clazz, columns);
        }
        return columns;
    }

    /** The table named by @Table on the class itself (not inherited). */
    static String table(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalStateException(clazz.getName() + " has no @Table");
        }
        return table.value();
    }

    static ContentValues toValues(Object object, Sprinkles sprinkles) {
        ContentValues values = new ContentValues();
        for (ColumnField column : columns(object.getClass())) {
            Object value = get(column, object);
            if (value == null) {
                values.putNull(column.column);
            } else {
                sprinkles.serializer(column.field.getType()).pack(value, values, column.column);
            }
        }
        return values;
    }

    /** "key1=? AND key2=?" for the @Key columns, or null when the class has none. */
    static String keyWhere(Class<?> clazz) {
        StringBuilder where = new StringBuilder();
        for (ColumnField column : columns(clazz)) {
            if (column.key) {
                where.append(where.length() == 0 ? "" : " AND ").append(column.column).append("=?");
            }
        }
        return where.length() == 0 ? null : where.toString();
    }

    /** The key values as bound arguments, or null when a key value is null (no row can match). */
    static String[] keyArgs(Object object, Sprinkles sprinkles) {
        List<Object> values = new ArrayList<>();
        for (ColumnField column : columns(object.getClass())) {
            if (column.key) {
                Object value = get(column, object);
                if (value == null) {
                    return null;
                }
                values.add(value);
            }
        }
        return sprinkles.toArgs(values.toArray());
    }

    /** A new object of the class (no-arg constructor) with the fields of the columns the row has. */
    static <T> T fromCursor(Class<T> clazz, Cursor cursor, Sprinkles sprinkles) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (ColumnField column : columns(clazz)) {
                if (cursor.getColumnIndex(column.column) < 0) {
                    continue;
                }
                Object value = sprinkles.serializer(column.field.getType()).unpack(cursor, column.column);
                if (value != null || !column.field.getType().isPrimitive()) {
                    column.field.set(object, value);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + clazz.getName() + " from a row", e);
        }
    }

    private static Object get(ColumnField column, Object object) {
        try {
            return column.field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
