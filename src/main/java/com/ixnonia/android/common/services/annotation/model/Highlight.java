package com.ixnonia.android.common.services.annotation.model;

import org.simpleframework.xml.Root;

import se.emilsjolander.sprinkles.annotations.Table;

/**
 * Stored in the shared annotations table; strict = false skips XML elements with no matching
 * field.
 */
@Root(name = "highlight", strict = false)
@Table("annotations")
public class Highlight extends Annotation
{
    /**
     * Static helper to generate a Highlight from an Annotation object
     *
     * @param annotation the annotation to parse
     * @return a new Highlight representing the Annotation passed in
     */
    public static Highlight getHighlight(Annotation annotation)
    {
        Highlight highlight = new Highlight();
        highlight.setAnnotationType(annotation.getAnnotationType());
        highlight.setOfflineAnnotationId(annotation.getOfflineAnnotationId());
        highlight.setAsset(annotation.getAsset());
        // Color is the only type-specific field carried over; content and response stay unset.
        highlight.setColor(annotation.getColor());
        highlight.setDateCreated(annotation.getDateCreated());
        // An id of zero or below becomes null rather than being copied.
        if (annotation.getId() != null && annotation.getId() > 0)
        {
            highlight.setId(annotation.getId());
        } else
        {
            highlight.setId(null);
        }
        highlight.setLastModified(annotation.getLastModified());
        highlight.setLocation(annotation.getLocation());
        highlight.setTitle(annotation.getTitle());
        highlight.setUserId(annotation.getUserId());
        return highlight;
    }
}
