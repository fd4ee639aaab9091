// Small replacement for the Sprinkles ORM library (se.emilsjolander.sprinkles), written from the
// project's callers (the annotation type serializers).
package se.emilsjolander.sprinkles.typeserializers;

/** Storage class of a column that a TypeSerializer writes. */
public enum SqlType {
    INTEGER, REAL, TEXT, BLOB
}
