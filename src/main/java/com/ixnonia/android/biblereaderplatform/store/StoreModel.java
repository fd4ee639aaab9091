/*
 * Holds the store catalogue: a list of named categories, each with its products, applications and
 * banner image URLs, plus a last-modified string. The getters return the held lists directly, and
 * StoreActivity iterates categories and their products without null checks, so both lists must be
 * non-null once loaded. Only ImageSource has setters; everything else is read-only from this code.
 */
package com.ixnonia.android.biblereaderplatform.store;

import java.util.List;

public class StoreModel {

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * The nested classes are inner (non-static) classes, so every instance is tied to an enclosing
     * StoreModel.
     */
    public class Category {
        public String getName() {
            return name;
        }

        public List<Application> getApplications() {
            return applications;
        }

        public List<Product> getProducts() {
            return products;
        }

        public ImageSource getImageSource() {
            return imageSource;
        }

        private String name;
        private List<Application> applications;
        private List<Product> products;
        private ImageSource imageSource;
    }

    /**
     * Image URLs keyed by device and orientation; StoreActivity reads the two ipad ones based on
     * screen orientation.
     */
    public class ImageSource {
        public String getIpad_landscape() {
            return ipad_landscape;
        }

        public void setIpad_landscape(String ipad_landscape) {
            this.ipad_landscape = ipad_landscape;
        }

        public String getIpad_portrait() {
            return ipad_portrait;
        }

        public void setIpad_portrait(String ipad_portrait) {
            this.ipad_portrait = ipad_portrait;
        }

        public String getIphone_portrait() {
            return iphone_portrait;
        }

        public void setIphone_portrait(String iphone_portrait) {
            this.iphone_portrait = iphone_portrait;
        }

        private String ipad_landscape;
        private String ipad_portrait;
        private String iphone_portrait;
    }

    public class Application {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * Links a catalogue entry to a full Product by LIN and to Play billing by googleProductId.
     * isFree decides the price label before any Play price is consulted.
     */
    public class Product {
        private String lin;
        private String googleProductId;
        private boolean isFree;

        public String getLin() {
            return lin;
        }

        public String getGoogleProductId() {
            return googleProductId;
        }

        public boolean isFree() {
            return isFree;
        }
    }

    private String lastModifiedDate;
    private List<Category> categories;
}
