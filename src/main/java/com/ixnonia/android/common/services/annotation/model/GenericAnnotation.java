/*
 * Maps annotations of the generic kind for Simple XML, as element genericAnnotation with unknown
 * children ignored, and for the Sprinkles table annotations. The static factory copies the fields
 * every Annotation shares into a new instance. It leaves out the color, content and response that
 * the other annotation types carry.
 */
package com.ixnonia.android.common.services.annotation.model;

import org.simpleframework.xml.Root;

import se.emilsjolander.sprinkles.annotations.Table;

/**
 * strict = false lets XML with extra elements or attributes parse without failing.
 */
@Root(name = "genericAnnotation", strict = false)
@Table("annotations")
public class GenericAnnotation extends Annotation
{
    /**
     * Static helper to generate a GenericAnnotation from an Annotation object
     *
     * @param annotation the annotation to parse
     * @return a new GenericAnnotation representing the Annotation passed in
     */
    public static GenericAnnotation getGenericAnnotation(Annotation annotation)
    {
        GenericAnnotation genericAnnotation = new GenericAnnotation();
        genericAnnotation.setAnnotationType(annotation.getAnnotationType());
        genericAnnotation.setOfflineAnnotationId(annotation.getOfflineAnnotationId());
        genericAnnotation.setAsset(annotation.getAsset());
        genericAnnotation.setDateCreated(annotation.getDateCreated());
        // Only a positive id is carried over; for example, an id of 12 is kept, while null, 0 or
        // -3 becomes null on the copy.
        if (annotation.getId() != null && annotation.getId() > 0)
        {
            genericAnnotation.setId(annotation.getId());
        } else
        {
            genericAnnotation.setId(null);
        }
        genericAnnotation.setLastModified(annotation.getLastModified());
        genericAnnotation.setLocation(annotation.getLocation());
        genericAnnotation.setTitle(annotation.getTitle());
        genericAnnotation.setUserId(annotation.getUserId());
        return genericAnnotation;
    }
}
