/*
 * Feeds one store category's products into a GridView, with one product_view cell per product.
 * Cells are recycled through a ProductView holder kept in the view tag. A new cell looks up its
 * child views once and sets its store-specific visibility, and every call then binds the product
 * at the requested position.
 */
package com.ixnonia.android.biblereaderplatform.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnonia.android.biblereaderplatform.ProductView;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.common.services.product.model.Product;

import java.util.List;

public class StoreVolumeAdapter extends BaseAdapter {

    private List<Product> products;
    private Context context;
    private Store store;

    public StoreVolumeAdapter(Context context, List<Product> products, Store store) {
        this.context = context;
        this.products = products;
        this.store = store;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        ProductView productView;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_view, parent, false);
            productView = new ProductView();
            productView.productCoverImage = (ImageView) convertView.findViewById(R.id.volume_image);
            productView.productTitle = (TextView) convertView.findViewById(R.id.volume_title);
            productView.productContributors = (TextView) convertView.findViewById(R.id.volume_author);
            productView.productInfo = (ImageView) convertView.findViewById(R.id.volume_info);
            productView.productDownloadProgressBar = (ProgressBar) convertView.findViewById(R.id.volume_download_progress_bar);
            productView.productPrice = (TextView) convertView.findViewById(R.id.volume_price);
            // store is a static field on ProductView, so this assignment applies to every
            // ProductView, not just this one.
            ProductView.store = store;
            // The context must implement ProductView.RefreshProducts or this cast throws;
            // StoreActivity does.
            productView.updateProducts = (ProductView.RefreshProducts)context;
            // Store cells show the price and hide the info icon and the download progress bar.
            productView.productInfo.setVisibility(View.GONE);
            productView.productDownloadProgressBar.setVisibility(View.GONE);
            productView.productPrice.setVisibility(View.VISIBLE);
            productView.setContext(context);
            // The tag lets the recycled branch below and StoreActivity.onProductClick recover this
            // holder.
            convertView.setTag(productView);
        } else {
            productView = (ProductView) convertView.getTag();
        }

        // The product is bound on every call, because a recycled cell may still show another
        // product.
        productView.setProduct(products.get(i));
        return convertView;
    }
}
