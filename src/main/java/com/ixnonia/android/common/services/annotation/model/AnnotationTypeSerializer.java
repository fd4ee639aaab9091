/*
 * Converts AnnotationType to and from the integer stored in its column, using each constant's own
 * value rather than its ordinal, so reordering the enum does not change stored rows.
 */
package com.ixnonia.android.common.services.annotation.model;

import android.content.ContentValues;
import android.database.Cursor;

import se.emilsjolander.sprinkles.typeserializers.SqlType;
import se.emilsjolander.sprinkles.typeserializers.TypeSerializer;

public class AnnotationTypeSerializer implements TypeSerializer<Annotation.AnnotationType> {
    @Override
    public Annotation.AnnotationType unpack(Cursor cursor, String columnName) {
        Annotation.AnnotationType type = null;
        int index = cursor.getColumnIndexOrThrow(columnName);
        int value = cursor.getInt(index);

        // An integer that matches no constant, such as 7, leaves the result null instead of
        // throwing.
        for (Annotation.AnnotationType annotationType : Annotation.AnnotationType.values()) {
            if (value == annotationType.getValue()) {
                type = annotationType;
                break;
            }
        }

        return type;
    }

    @Override
    public void pack(Annotation.AnnotationType type, ContentValues values, String columnName) {
        // A null type throws a NullPointerException here, so every row needs a type before it is
        // saved.
        values.put(columnName, type.getValue());
    }

    @Override
    public String toSql(Annotation.AnnotationType type) {
        return String.valueOf(type.getValue());
    }

    @Override
    public SqlType getSqlType() {
        return SqlType.INTEGER;
    }
}
