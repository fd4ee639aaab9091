// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationManager).
package se.emilsjolander.sprinkles;

/**
 * Raw SQL queries whose ? placeholders take the given arguments as bound parameters (each
 * converted to text by the serializer of its class).
 */
public final class Query {

    private Query() {
    }

    public static <T extends QueryResult> OneQuery<T> one(Class<T> clazz, String sql, Object... args) {
        return new OneQuery<>(clazz, sql, args);
    }

    public static <T extends QueryResult> ManyQuery<T> many(Class<T> clazz, String sql, Object... args) {
        return new ManyQuery<>(clazz, sql, args);
    }
}
