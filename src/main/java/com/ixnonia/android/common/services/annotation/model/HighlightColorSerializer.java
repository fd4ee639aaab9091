/*
 * Stores Annotation.HighlightColor in Sprinkles TEXT columns as the color's getValue string.
 * Reading scans every enum constant for the one whose value equals the stored text.
 */
package com.ixnonia.android.common.services.annotation.model;

import android.content.ContentValues;
import android.database.Cursor;

import se.emilsjolander.sprinkles.typeserializers.SqlType;
import se.emilsjolander.sprinkles.typeserializers.TypeSerializer;

/**
 * Custom TypeSerializer for {@link Annotation.HighlightColor}
 */
public class HighlightColorSerializer implements TypeSerializer<Annotation.HighlightColor>
{
    @Override
    public Annotation.HighlightColor unpack(Cursor cursor, String columnName)
    {
        String unpacked = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        // A SQL NULL, or text that matches no constant, falls through the loop and yields null
        // rather than an exception.
        if (unpacked != null)
        {
            for (Annotation.HighlightColor color : Annotation.HighlightColor.values())
            {
                if (unpacked.equals(color.getValue()))
                {
                    return color;
                }
            }
        }
        return null;
    }

    @Override public void pack(Annotation.HighlightColor item, ContentValues values, String columnName)
    {
        // A null color is written as SQL NULL, which unpack turns back into null.
        values.put(columnName, item != null ? item.getValue() : null);
    }

    @Override public String toSql(Annotation.HighlightColor object)
    {
        return object.getValue();
    }

    @Override public SqlType getSqlType()
    {
        // TEXT matches the string form that pack and toSql produce.
        return SqlType.TEXT;
    }
}
