/*
 * Keeps one category's title, optional image source and product list, and never copies that list.
 * After setProducts, this object and the caller hold the same List, so adding, removing or sorting
 * through either one changes what both see. getVisibleProductCount walks that list again on every
 * call and counts only products not flagged to be hidden from the library.
 */
package com.ixnonia.android.biblereaderplatform.library;

import com.ixnonia.android.biblereaderplatform.store.StoreModel;
import com.ixnonia.android.common.services.product.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of products, shown under one header of the library grid or in one store tab.
 * getProducts returns the live list, so callers sort and trim it in place.
 */
public class LibraryCategory {

    private String title;
    /**
     * Starts empty, so addProduct and getVisibleProductCount work before any setProducts. Passing
     * null to setProducts would make both of them throw.
     */
    private List<Product> products = new ArrayList<Product>();
    private StoreModel.ImageSource imageSource;

    public LibraryCategory(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * Keeps the given list itself, so a category built on a shared list stays in step with it.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public void addProduct(Product product) {
        products.add(product);
    }

    public void removeProduct(Product product) {
        // List.remove(Object) drops only the first element that Product's equals matches; a
        // product that is absent leaves the list unchanged.
        products.remove(product);
    }

    /**
     * Counts the products that are shown in the library; hidden parent packages are left out.
     */
    public int getVisibleProductCount() {
        // Example: three products with one flagged hidden gives 2, and an empty list gives 0.
        int count = 0;
        for (Product product : products) {
            if (!product.getDoNotShowInLibrary()) {
                count++;
            }
        }
        return count;
    }

    public StoreModel.ImageSource getImageSource() {
        return imageSource;
    }

    public void setImageSource(StoreModel.ImageSource imageSource) {
        this.imageSource = imageSource;
    }
}
