/*
 * Orders products by comparing their titles with the title's own compareTo; a product whose title
 * is null makes compare throw.
 */
package com.ixnonia.android.biblereaderplatform.library;

import com.ixnonia.android.common.services.product.model.Product;

import java.util.Comparator;

public class ProductComparator implements Comparator<Product> {

    // Order is:
    // Title, ascending
    @Override
    public int compare(Product lhs, Product rhs) {
        return lhs.getTitle().compareTo(rhs.getTitle());
    }
}
