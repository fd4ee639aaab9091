/*
 * Backs a sticky-header grid of library products: each category is a header and its products are
 * the cells beneath it. masterCategoryList holds every category from the caller, and
 * libraryCategories holds what is shown. setSelectedCategory or the ProductFilter narrows the
 * shown list, and showAllProducts or an empty filter restores it. getView maps a flat cell
 * position across all shown categories to one product. The filter matches titles or contributor
 * names case-insensitively, regroups the hits through LibraryManager and publishes them into the
 * shown list.
 */
package com.ixnonia.android.biblereaderplatform.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnonia.android.biblereaderplatform.ProductView;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.common.services.product.model.Contributor;
import com.ixnonia.android.common.services.product.model.Product;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing library products grouped under sticky category headers,
 * filterable by title or contributor name.
 */

public class LibraryVolumeAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter, Filterable {

    /**
     * Cleared and refilled in place, so the list returned by getLibraryCategories follows later
     * changes.
     */
    private final List<LibraryCategory> libraryCategories = new ArrayList<LibraryCategory>();
    /**
     * Full set from the caller; filtering and showAllProducts read it, and only
     * setLibraryCategories replaces it.
     */
    private final List<LibraryCategory> masterCategoryList = new ArrayList<LibraryCategory>();
    private Context context;
    private ProductFilter productFilter;

    public LibraryVolumeAdapter(Context c, List<LibraryCategory> categories) {
        context = c;
        if (categories != null) {
            libraryCategories.addAll(categories);
            masterCategoryList.addAll(categories);
        }
        // Creates the filter now, so later getFilter calls return this same object.
        getFilter();
    }

    public List<LibraryCategory> getLibraryCategories() {
        return libraryCategories;
    }

    /**
     * Replaces both lists but does not call notifyDataSetChanged, unlike setSelectedCategory and
     * showAllProducts, so the caller must refresh the view.
     */
    public void setLibraryCategories(List<LibraryCategory> categories) {
        libraryCategories.clear();
        masterCategoryList.clear();
        if (categories != null) {
            libraryCategories.addAll(categories);
            masterCategoryList.addAll(categories);
        }
    }

    /**
     * Narrows the display to one category while the master list stays whole, so showAllProducts
     * can restore the rest.
     */
    public void setSelectedCategory(LibraryCategory category) {
        libraryCategories.clear();
        libraryCategories.add(category);
        notifyDataSetChanged();
    }

    public void showAllProducts() {
        libraryCategories.clear();
        libraryCategories.addAll(masterCategoryList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return libraryCategories.size();
    }

    @Override
    public Object getItem(int position) {
        return libraryCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when filtering changes the shown categories.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductView productView;

        // A new view has its subviews looked up once and cached in a ProductView tag; recycled
        // views reuse the tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.product_view, parent, false);
            productView = new ProductView();

            productView.productCoverImage = (ImageView) convertView.findViewById(R.id.volume_image);
            productView.productTitle = (TextView) convertView.findViewById(R.id.volume_title);
            productView.productContributors = (TextView) convertView.findViewById(R.id.volume_author);
            productView.productInfo = (ImageView) convertView.findViewById(R.id.volume_info);
            productView.productDownloadProgressBar = (ProgressBar) convertView.findViewById(R.id.volume_download_progress_bar);
            productView.downloadStatus = (TextView) convertView.findViewById(R.id.downloadStatusText);
            productView.productPrice = (TextView) convertView.findViewById(R.id.volume_price);

            productView.productInfo.setVisibility(View.VISIBLE);
            productView.productDownloadProgressBar.setVisibility(View.INVISIBLE);
            productView.productPrice.setVisibility(View.GONE);

            productView.adapter = this;

            convertView.setTag(productView);
        } else {
            productView = (ProductView) convertView.getTag();
        }

        Product product = null;
        int offset = 0;
        // Subtracts each category's size until the position falls inside one: with sizes 3 and 4,
        // position 5 fails 5 < 3, offset becomes 3, then 5 < 7 picks index 2 of the second
        // category. position must be below the total product count of the shown categories.
        for (LibraryCategory category : libraryCategories) {
            if (position < category.getProducts().size() + offset) {
                product = category.getProducts().get((position - offset));
                break;
            }
            offset += category.getProducts().size();
        }

        productView.setContext(context);
        productView.setProduct(product);

        // Hidden products keep their cell position but are made GONE; the header count below uses
        // getVisibleProductCount to match.
        if (product.getDoNotShowInLibrary()) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getCountForHeader(int header) {
        return libraryCategories.get(header).getProducts().size();
    }

    @Override
    public int getNumHeaders() {
        return libraryCategories.size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.product_category_header, parent, false);

            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView;

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }

        LibraryCategory category = libraryCategories.get(position);
        // Title plus visible product count, e.g. "Psalms (3)".
        holder.textView.setText(category.getTitle() + " (" + category.getVisibleProductCount()+ ")");
        return convertView;
    }

    protected class HeaderViewHolder {
        TextView textView;
    }

    @Override
    public Filter getFilter() {
        // One filter per adapter, created on first request.
        if (productFilter == null) {
            productFilter = new ProductFilter();
        }
        return productFilter;
    }

    private class ProductFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint shows every category from the master list.
            if (constraint != null && constraint.length() > 0) {
                List<Product> tempList = new ArrayList<Product>();

                for (LibraryCategory category : masterCategoryList){
                    for(Product product : category.getProducts()){
                        // A product in several categories is matched once; regrouping puts it back
                        // in each of them.
                        if (tempList.contains(product)) {
                            continue;
                        }
                        // Case-insensitive substring match: title first, and contributor names
                        // only when the title fails, so "luke" matches a title containing "Luke".
                        if (product.getTitle().toUpperCase()
                                .contains(constraint.toString().toUpperCase())) {
                            tempList.add(product);
                        } else if (product.getContributorList() != null) {
                            for (Contributor contributor : product.getContributorList()){
                                if (contributor.getName().toUpperCase()
                                        .contains(constraint.toString().toUpperCase())) {
                                    tempList.add(product);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The matches are regrouped into new category objects, and count is the number of
                // categories, not products.
                List<LibraryCategory> libraryCategories = LibraryManager.createLibraryCategoriesWithProducts(tempList);

                results.count = libraryCategories.size();
                results.values = libraryCategories;
            } else {

                results.count = masterCategoryList.size();
                // The master list itself is returned; publishResults copies its contents, so the
                // shown and master lists stay separate objects.
                results.values = masterCategoryList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Filter calls this on the UI thread; the shown list is replaced whole before the view
            // is told to refresh.
            libraryCategories.clear();

            List<LibraryCategory> categories = (List<LibraryCategory>) results.values;
            if (categories != null) {
                libraryCategories.addAll(categories);
            }

            notifyDataSetChanged();
        }
    }

}
