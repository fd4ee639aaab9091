/*
 * Holds a credited person's name, display name and role. Equality and hash use name and role
 * together and ignore the display name.
 */
package com.ixnonia.android.common.services.product.model;

import java.io.Serializable;

/**
 * A person credited on a product, such as an author or editor. Serializable, since products are
 * saved for offline use.
 */
public class Contributor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    private String role;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getRole() {
        return role;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contributor)) {
            return false;
        }
        Contributor other = (Contributor) o;
        // String.valueOf turns a null name or role into a non-null string, so nulls compare and
        // hash without throwing. The same name in two roles gives two distinct contributors.
        return String.valueOf(name).equals(String.valueOf(other.name))
                && String.valueOf(role).equals(String.valueOf(other.role));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals uses, so equal contributors always have equal
        // hashes.
        return String.valueOf(name).hashCode() * 31 + String.valueOf(role).hashCode();
    }
}
