/*
 * Declares the Retrofit product endpoints and the body that a product search posts. findProducts
 * sends a ProductServiceRequestBody to /products and hands back a ProductWrapper, and getProduct
 * fetches one product by its LIN as an untyped JsonObject. Each request body starts with a fixed
 * list of properties the service should return. The search-term constructor restricts matching to
 * titles, and the list constructor filters by LIN instead.
 */
package com.ixnonia.android.common.services.product;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface ProductService
{
    /**
     * With a Callback and a void return, Retrofit runs the request asynchronously and reports the
     * outcome through response.
     */
    @POST("/products")
    void findProducts(@Body ProductServiceRequestBody requestBody, Callback<ProductWrapper> response);

    /**
     * The lin argument is substituted into the {lin} path segment; the caller reads the JsonObject
     * result itself.
     */
    @GET("/product/LIN/{lin}")
    void getProduct(@Path("lin") String lin, Callback<JsonObject> response);

    /**
     * Query posted to /products; whichever constructor is used, returnProperties is filled first
     * through this().
     */
    public static class ProductServiceRequestBody
    {
        private String q;
        private List<String> qFilter;
        private List<String> linFilter;
        private List<String> crossIdFilter;
        private List<String> contentIdFilter;
        private Date metadataUpdatedSince;
        private List<String> returnProperties;
        /**
         * pageSize and pageNum stay 0 unless their setters are called.
         */
        private int pageSize;
        private int pageNum;

        public ProductServiceRequestBody()
        {
            returnProperties = getDefaultReturnProperties();
        }

        public ProductServiceRequestBody(String searchTerm)
        {
            // Calling this() first ensures the default return properties are set before the search
            // fields.
            this();
            this.q = searchTerm;
            // Matching is limited to the title field, the single entry this list holds.
            qFilter = new ArrayList<>(1);
            qFilter.add("title");
        }

        public ProductServiceRequestBody(List<String> items)
        {
            this();
            // The caller's list is stored by reference, so later changes to it also change this
            // request.
            this.linFilter = items;
        }

        public String getQ()
        {
            return q;
        }

        public void setQ(String q)
        {
            this.q = q;
        }

        public List<String> getqFilter()
        {
            return qFilter;
        }

        public void setqFilter(List<String> qFilter)
        {
            this.qFilter = qFilter;
        }

        public List<String> getLinFilter()
        {
            return linFilter;
        }

        public void setLinFilter(List<String> linFilter)
        {
            this.linFilter = linFilter;
        }

        public List<String> getCrossIdFilter()
        {
            return crossIdFilter;
        }

        public void setCrossIdFilter(List<String> crossIdFilter)
        {
            this.crossIdFilter = crossIdFilter;
        }

        public List<String> getContentIdFilter()
        {
            return contentIdFilter;
        }

        public void setContentIdFilter(List<String> contentIdFilter)
        {
            this.contentIdFilter = contentIdFilter;
        }

        public Date getMetadataUpdatedSince()
        {
            return metadataUpdatedSince;
        }

        public void setMetadataUpdatedSince(Date metadataUpdatedSince)
        {
            this.metadataUpdatedSince = metadataUpdatedSince;
        }

        public List<String> getReturnProperties()
        {
            return returnProperties;
        }

        public void setReturnProperties(List<String> returnProperties)
        {
            this.returnProperties = returnProperties;
        }

        public int getPageSize()
        {
            return pageSize;
        }

        public void setPageSize(int pageSize)
        {
            this.pageSize = pageSize;
        }

        public int getPageNum()
        {
            return pageNum;
        }

        public void setPageNum(int pageNum)
        {
            this.pageNum = pageNum;
        }

        /**
         * Builds a new mutable list on each call, so editing one body's returnProperties never
         * affects another body.
         */
        private List<String> getDefaultReturnProperties()
        {
            final List<String> list = new ArrayList<String>();
            list.add("lin");
            list.add("title");
            list.add("crossId");
            list.add("contentId");
            list.add("description");
            list.add("shortName");
            list.add("categories");
            list.add("eIsbn");
            list.add("pIsbn");
            list.add("maxDownloads");
            list.add("maxDevices");
            list.add("contributors");
            list.add("packages");
            list.add("publisher");
            list.add("primarySetId");
            list.add("isJoinSetItems");
            list.add("metadataLastUpdated");
            list.add("isActive");
            return list;
        }
    }
}
