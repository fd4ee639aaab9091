/*
 * Receives the API's list response. Simple XML gathers each kind of repeated element into one of
 * the four inline lists, and syncing reads them back through the getters.
 */
package com.ixnonia.android.common.services.annotation.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Annotations {
    /**
     * Each list is created empty, so the getters return a list even before any element has been
     * parsed into it.
     */
    @ElementList(inline = true, required = false)
    List<Bookmark> bookmark = new ArrayList<Bookmark>();

    @ElementList(inline = true, required = false)
    List<Highlight> highlight = new ArrayList<Highlight>();

    @ElementList(inline = true, required = false)
    List<Note> note = new ArrayList<Note>();

    @ElementList(inline = true, required = false)
    List<WorkbookResponse> workbookResponse = new ArrayList<WorkbookResponse>();

    public List<Bookmark> getBookmarks() {
        return bookmark;
    }

    public List<Highlight> getHighlights() {
        return highlight;
    }

    public List<Note> getNotes() {
        return note;
    }

    public List<WorkbookResponse> getWorkbookResponses() {
        return workbookResponse;
    }
}
