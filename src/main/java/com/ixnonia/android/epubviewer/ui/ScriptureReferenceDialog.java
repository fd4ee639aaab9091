/*
 * Shows one scripture reference, identified by an SFI, in a translation the user picks from a
 * drop-down. onCreate sorts the given products by short name into a cache and finds the default
 * translation's position. onCreateDialog binds the cache to the drop-down and selects that
 * position. Each selection, the first one included, runs fetch, which loads the reference URL from
 * the selected product's parser and sets the continue-reading label. Clicking the forward location
 * sends a ScriptureReferenceDialogResult for the selected product and dismisses.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.sfi.SFI;
import com.ixnonia.android.epubviewer.R;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the dialog fragment that is shown when a user clicks on a scripture
 * reference. The user can select a different translation to view the
 * scripture reference.
 * 
 */
public class ScriptureReferenceDialog extends EPubPopUp implements AdapterView.OnItemSelectedListener,
        View.OnClickListener {

    private static final String TAG = FootnoteDialog.class.getSimpleName();
    private static final String SFI = "sfi";
    private static final String DEFAULT_TRANSLATION = "defaulttranslation";

    /**
     * Sorted copy of the products; its positions match the drop-down positions, so fetch and
     * onClick map the selected position straight to a product.
     */
    private List<EPubProduct> mEPubProductCache;

    private SFI mSFI;
    /**
     * Position of the default translation in the sorted cache, or 0 when no product equals it.
     */
    private int defaultIndex;

    private EPubProduct mDefaultTranslation;
    private EPubProductAdapter mEPubProducts;

    public static ScriptureReferenceDialog newInstance(String title, List<EPubProduct> products,
            EPubProduct defaultProduct, SFI sfi) {
        Bundle args = new Bundle();
        args.putString("dialogtitle", title);
        // The list is stored as one Serializable value, so the caller must pass a List
        // implementation that is Serializable, such as ArrayList, or the cast throws.
        args.putSerializable("epubproduts", (Serializable) products);
        args.putSerializable(DEFAULT_TRANSLATION, defaultProduct);
        args.putSerializable(SFI, sfi);

        ScriptureReferenceDialog fragment = new ScriptureReferenceDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();

        mSFI = (SFI) args.getSerializable(SFI);
        mDefaultTranslation = (EPubProduct) args.getSerializable(DEFAULT_TRANSLATION);

        List<EPubProduct> products = (List<EPubProduct>) args.getSerializable("epubproduts");

        // Orders by short name, with null short names last; for example, NIV, null, ESV becomes
        // ESV, NIV, null. compareTo is case-sensitive, so upper-case names sort before lower-case
        // ones.
        Collections.sort(products, new Comparator<EPubProduct>() {

            @Override
            public int compare(EPubProduct one, EPubProduct two) {
                String oneAbbrev = one.getShortName();
                String twoAbbrev = two.getShortName();
                if (oneAbbrev == null && twoAbbrev == null) {
                    return 0;
                }
                if (oneAbbrev == null) {
                    return 1;
                }
                if (twoAbbrev == null) {
                    return -1;
                }
                return oneAbbrev.compareTo(twoAbbrev);
            }
        });

        mEPubProductCache = new ArrayList<EPubProduct>();

        defaultIndex = 0;

        // If several products equal the default, the last match wins, because the loop keeps
        // overwriting defaultIndex.
        for (int i = 0; i < products.size(); i++) {
            EPubProduct product = products.get(i);
            mEPubProductCache.add(product);
            if (product.equals(mDefaultTranslation)) {
                defaultIndex = i;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        mEPubProducts = new EPubProductAdapter(getActivity(), mEPubProductCache);

        // The adapter must be set before setSelection. Selecting the default leads to
        // onItemSelected, and that loads the first reference.
        getDropDown().setAdapter(mEPubProducts);
        getDropDown().setOnItemSelectedListener(this);
        getDropDown().setSelection(defaultIndex);
        getForwardLocation().setOnClickListener(this);

        return dialog;
    }

    /**
     * fetches the selected translation's html value
     */
    private void fetch() {
        showLoadingIndicator();
        try {
            // The selected position indexes mEPubProductCache, because the adapter was built on
            // that same list.
            final EPubProduct selectedItem = mEPubProductCache.get(getDropDown().getSelectedItemPosition());
            final URL url = selectedItem.getParser().getContentURLForResource(mSFI);
            getWebView().loadUrl(url.toString());

            String shortName = selectedItem.getShortName();
            // The label falls back to the full name when the short name is null or empty.
            if (Utils.isNullOrEmpty(shortName)) {
                shortName = selectedItem.getName();
            }

            if(selectedItem.isAllowContinueReadingIn()) {
                String readingIn = getResources().getString(R.string.continue_reading) + " " + shortName;
                getForwardLocationText().setText(readingIn);
                getForwardLocation().setVisibility(View.VISIBLE);
                getForwardLocation().setOnClickListener(this);
            } else {
                getForwardLocation().setOnClickListener(null);
                // INVISIBLE keeps the row's space in the layout while hiding it, and removing the
                // listener stops clicks on it.
                getForwardLocation().setVisibility(View.INVISIBLE);
            }

            
        } catch (IOException exception) {
            hideLoadingIndicator();
            Log.e(TAG, "I/O exception", exception);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, final View view, final int arg2, final long arg3) {
        // Every selection reloads the web view, including the first programmatic one.
        fetch();
    }

    @SuppressWarnings("unused")
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        //do nothing
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forwardLocation:
                Log.i(TAG, "Clicked forward location");
                // The result is always built with the CFI constructor from getLastCFI, so its SFI
                // stays null; it is sent before the dialog is dismissed.
                sendResult(Activity.RESULT_OK, "resultobject", new ScriptureReferenceDialogResult(mEPubProductCache.get(getDropDown()
                        .getSelectedItemPosition()),
                        getLastCFI()));
                dismiss();
                break;
        }
    }

    /**
     * adapter for the drop down title in ths dialog fragment.
     * 
     * 
     */
    private class EPubProductAdapter extends ArrayAdapter<EPubProduct> {

        public EPubProductAdapter(final Context context, final List<EPubProduct> products) {
            super(context, R.layout.list_item_reference, R.id.editText1, products);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return initView(position, convertView, false);
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            return initView(position, convertView, true);
        }

        /**
         * Rows are recycled through convertView, so every branch below must reset each property it
         * changes, such as the image visibility.
         */
        private View initView(final int position, final View convertView, final boolean isDropDown) {
            View rowView = null;
            if (convertView == null) {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.list_item_reference, null);
            } else {
                rowView = convertView;
            }

            final EPubProduct selectedProduct = getItem(position);

            TextView textView = (TextView) rowView.findViewById(R.id.editText1);

            // The closed spinner shows short name, " | " and the canonical SFI, in bold, at size
            // 15, without the image. Drop-down rows show short name, " - ", name on dark gray,
            // with the image visible only on the selected row.
            if (!isDropDown) {
                textView.setTextColor(getResources().getColor(R.color.app_primary_color));
                textView.setTextSize(15f);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                rowView.findViewById(R.id.imageView1).setVisibility(View.GONE);
                textView.setText(selectedProduct.getShortName() + " | " + mSFI.toCanonicalizedString());
            } else {
                if (position == getDropDown().getSelectedItemPosition()) {
                    rowView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
                } else {
                    rowView.findViewById(R.id.imageView1).setVisibility(View.GONE);
                }

                rowView.setBackgroundColor(getResources().getColor(R.color.dark_gray));

                textView.setTextColor(getResources().getColor(R.color.white));
                textView.setText(selectedProduct.getShortName() + " - " + selectedProduct.getName());
            }

            // The text view must not take clicks or focus, so touches reach the spinner row and
            // item selection still fires.
            textView.setClickable(false);
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);

            return rowView;
        }

        @Override
        public void setDropDownViewResource(int resource) {
            super.setDropDownViewResource(resource);
        }
    }

    /**
     * this class wraps all information for the first result for which this
     * dialog fragment is started for.
     * 
     */
    protected class ScriptureReferenceDialogResult implements Serializable {
        private CFI cfi;
        private SFI sfi;
        private EPubProduct product;

        private ScriptureReferenceDialogResult(EPubProduct product) {
            this.product = product;
        }

        public ScriptureReferenceDialogResult(EPubProduct product, SFI sfi) {
            this(product);
            this.sfi = sfi;
        }

        public ScriptureReferenceDialogResult(EPubProduct product, CFI cfi) {
            this(product);
            this.cfi = cfi;
        }

        public EPubProduct getProduct() {
            return product;
        }

        public CFI getCFI() {
            return cfi;
        }

        public SFI getSFI() {
            return sfi;
        }

        @SuppressWarnings("unused")
        public void set(SFI sfi) {
            this.sfi = sfi;
        }

        public void set(CFI cfi) {
            this.cfi = cfi;
        }
    }

}
