// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (AnnotationManager and the annotation model classes).
package se.emilsjolander.sprinkles;

/** A type whose objects can be built from query rows; Model is one. */
public interface QueryResult {
}
