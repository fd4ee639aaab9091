/*
 * Retrofit interface for the annotation web API. Each method sends one request and reports the
 * outcome asynchronously through the supplied Callback rather than through a return value. Create
 * and edit send the same XML body to the same path and differ only in the HTTP verb.
 */
package com.ixnonia.android.common.services.annotation;

import com.ixnonia.android.common.services.annotation.model.Annotation;
import com.ixnonia.android.common.services.annotation.model.Annotations;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface AnnotationService {
    
    @Headers("Content-Type:application/xml")
	@POST("/api/annotation.xml")
	public void createAnnotationInCloud(@Body Annotation annotation, Callback<Annotation> callback);

    @Headers("Content-Type:application/xml")
	@PUT("/api/annotation.xml")
	public void editAnnotationInCloud(@Body Annotation annotation, Callback<Annotation> callback);

    @GET("/api/annotations.xml")
    public void getAnnotations(@Query("userid") String userid, Callback<Annotations> callback);

    /**
     * The id becomes the last path segment, so id 42 requests /api/annotation.xml/42.
     */
    @Headers("Content-Type:application/xml")
    @DELETE("/api/annotation.xml/{annotationId}")
    public void deleteAnnotationInCloud(@Path("annotationId") long id, Callback<?> callback);

}
