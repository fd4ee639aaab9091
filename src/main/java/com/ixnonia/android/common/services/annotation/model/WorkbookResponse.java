/*
 * Maps workbook-response annotations for Simple XML, as element workbookResponse with unknown
 * children ignored. It also maps them to the Sprinkles annotations table, which the other
 * annotation types share. The static factory copies an Annotation's shared fields, plus its
 * response, into a new instance.
 */
package com.ixnonia.android.common.services.annotation.model;

import org.simpleframework.xml.Root;

import se.emilsjolander.sprinkles.annotations.Table;

@Root(name = "workbookResponse", strict = false)
@Table("annotations")
public class WorkbookResponse extends Annotation
{
    public static WorkbookResponse getWorkbookResponse(Annotation annotation)
    {
        WorkbookResponse workbookResponse = new WorkbookResponse();
        workbookResponse.setAnnotationType(annotation.getAnnotationType());
        workbookResponse.setOfflineAnnotationId(annotation.getOfflineAnnotationId());
        workbookResponse.setAsset(annotation.getAsset());
        // Response is the only type-specific field copied; color and content are left unset on the
        // result.
        workbookResponse.setResponse(annotation.getResponse());
        workbookResponse.setDateCreated(annotation.getDateCreated());
        // Only positive ids survive the copy: null, 0 or a negative id becomes null, while 5 stays
        // 5.
        if (annotation.getId() != null && annotation.getId() > 0)
        {
            workbookResponse.setId(annotation.getId());
        } else
        {
            workbookResponse.setId(null);
        }
        workbookResponse.setLastModified(annotation.getLastModified());
        workbookResponse.setLocation(annotation.getLocation());
        workbookResponse.setTitle(annotation.getTitle());
        workbookResponse.setUserId(annotation.getUserId());
        return workbookResponse;
    }

}
