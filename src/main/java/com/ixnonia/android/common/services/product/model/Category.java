/*
 * Holds a category's internal name and the name it is displayed under; only the display name has a
 * getter.
 */
package com.ixnonia.android.common.services.product.model;

import java.io.Serializable;

/**
 * A catalogue category of a product. Serializable, since products are saved for offline use, and
 * equal by name, since products keep their categories in sets.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }
        Category other = (Category) o;
        // Two categories with the same name but different display names are equal, so a set keeps
        // only the first one added. Two null names are also equal, and both hash to 0.
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
