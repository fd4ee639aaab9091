package com.ixnonia.android.common.services.annotation.model;

import org.simpleframework.xml.Root;

import se.emilsjolander.sprinkles.annotations.Table;

/**
 * Stored in the shared annotations table; strict = false skips XML elements with no matching
 * field.
 */
@Root(name = "note", strict = false)
@Table("annotations")
public class Note extends Annotation
{
    /**
     * Static helper to generate a Note from an Annotation object
     *
     * @param annotation the annotation to parse
     * @return a new Note representing the Annotation passed in
     */
    public static Note getNote(Annotation annotation)
    {
        Note note = new Note();
        note.setAnnotationType(annotation.getAnnotationType());
        note.setOfflineAnnotationId(annotation.getOfflineAnnotationId());
        note.setAsset(annotation.getAsset());
        // Content is the only type-specific field carried over; color and response stay unset.
        note.setContent(annotation.getContent());
        note.setDateCreated(annotation.getDateCreated());
        // An id of zero or below becomes null rather than being copied.
        if (annotation.getId() != null && annotation.getId() > 0)
        {
            note.setId(annotation.getId());
        } else
        {
            note.setId(null);
        }
        note.setLastModified(annotation.getLastModified());
        note.setLocation(annotation.getLocation());
        note.setTitle(annotation.getTitle());
        note.setUserId(annotation.getUserId());
        return note;
    }
}
