/*
 * Holds one page of products together with that page's paging data. Neither class has setters, and
 * of the paging values only the page number can be read.
 */
package com.ixnonia.android.common.services.product;

import com.ixnonia.android.common.services.product.model.Product;

import java.util.List;

/**
 * One page of products as the product service returns it.
 */
public class ProductWrapper {

    private List<Product> products;
    private Paging paging;

    public List<Product> getProducts() {
        return products;
    }

    public Paging getPaging() {
        return paging;
    }

    public static class Paging {
        private int page;
        private int pageSize;
        private int total;

        public int getPage() {
            return page;
        }
    }
}
