/*
 * Groups per-book search results under one display label, and works out the category's hit total
 * from its current book list each time instead of storing it.
 */
package com.ixnonia.search.model;

import java.util.List;

public class SearchCategoryModel {

    private String label;
    private List<SearchBookModel> arySearchBookModels;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<SearchBookModel> getArySearchBookModels() {
        return arySearchBookModels;
    }

    public void setArySearchBookModels(List<SearchBookModel> arySearchBookModels) {
        this.arySearchBookModels = arySearchBookModels;
    }

    /**
     * This throws NullPointerException if the book list was never set, and an empty list gives 0.
     */
    public int getTotalHitCount() {
        int total = 0;
        for (SearchBookModel book : arySearchBookModels) {
            total += book.getTotalHitCount();
        }
        return total;
    }

}
