/*
 * Bookmark form of an annotation. It uses the same table and fields but has its own XML element
 * name, so API payloads can tell the kinds apart.
 */
package com.ixnonia.android.common.services.annotation.model;

import org.simpleframework.xml.Root;

import se.emilsjolander.sprinkles.annotations.Table;

@Root(name = "bookmark", strict = false)
@Table(Annotation.TABLE_ANNOTATIONS)
public class Bookmark extends Annotation {

    /**
     * Copies the shared fields into a new Bookmark; color, content and response are not carried
     * over. A non-positive local id such as -4821 becomes null, so saveRemote creates the bookmark
     * instead of editing it.
     */
    public static Bookmark getBookmark(Annotation annotation) {

        Bookmark bookmark = new Bookmark();
        bookmark.setAnnotationType(annotation.getAnnotationType());
        bookmark.setOfflineAnnotationId(annotation.getOfflineAnnotationId());
        bookmark.setAsset(annotation.getAsset());
        bookmark.setDateCreated(annotation.getDateCreated());
        if (annotation.getId() != null && annotation.getId() > 0) {
            bookmark.setId(annotation.getId());
        } else {
            bookmark.setId(null);
        }
        bookmark.setLastModified(annotation.getLastModified());
        bookmark.setLocation(annotation.getLocation());
        bookmark.setTitle(annotation.getTitle());
        bookmark.setUserId(annotation.getUserId());
        return bookmark;

    }

}
