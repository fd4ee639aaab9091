/*
 * Converts Annotation.HighlightColor values to and from strings for Simple XML: read resolves a
 * string through HighlightColor.getHighlightColor, and write emits the color's getValue string.
 */
package com.ixnonia.android.common.services.annotation.model;

import org.simpleframework.xml.transform.Transform;

/**
 * Custom Transformer for {@link Annotation.HighlightColor}.
 */
public class CustomHighlightTransformer implements Transform<Annotation.HighlightColor>
{
    @Override public Annotation.HighlightColor read(String value) throws Exception
    {
        return Annotation.HighlightColor.getHighlightColor(value);
    }

    @Override public String write(Annotation.HighlightColor value) throws Exception
    {
        // The value must not be null, since getValue is called on it directly.
        return value.getValue();
    }
}
