/*
 * Binds one catalog or library product to a row of views, and builds the details dialog where the
 * user downloads, deletes, archives, adds or buys that title. A caller sets the context and the
 * public view fields, then calls setProduct. setProduct stores the product and, unless told not
 * to, redraws the cover, title, contributors, price and progress bar through updateView and
 * updateProgressBar. showProductDetails inflates a dialog and fills it the same way. It then picks
 * the price button's action by comparing the button's shown text against string resources. A
 * download hands an intent and a ProductDownloadReceiver to DownloadService; the receiver writes
 * progress and status back onto the shared Product, which updateView reads when it next runs.
 */
package com.ixnonia.android.biblereaderplatform;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonia.android.biblereaderplatform.library.DownloadService;
import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.biblereaderplatform.library.LibraryVolumeAdapter;
import com.ixnonia.android.biblereaderplatform.managers.FeatureManager;
import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubRecord;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipRecord;
import com.ixnonia.android.biblereaderplatform.managers.ProductManager;
import com.ixnonia.android.biblereaderplatform.store.Store;
import com.ixnonia.android.common.API.APIType;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.ArchiveManager;
import com.ixnonia.android.common.UnZipper;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.common.services.product.model.Category;
import com.ixnonia.android.common.services.product.model.Contributor;
import com.ixnonia.android.common.services.product.model.Product;
import com.squareup.picasso.Picasso;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The creator assigns the public view fields, and updateView, updateProgressBar and the dialog
 * handlers read them directly. So each one must be set before the code that touches it runs.
 */
public final class ProductView {

    /**
     * Used for resources and image loading in updateView. ProductDownloadReceiver also uses it
     * through the outer instance for string lookups and toasts. It must be set with setContext
     * before setProduct redraws anything.
     */
    private Context                         context;
    private Handler                         handler = new Handler();
    /**
     * Passed to DownloadService.startDownload when a download begins from the details dialog.
     */
    public LibraryVolumeAdapter adapter;
    /**
     * The product shown by the row. setProduct replaces it, and updateProgressBar reads and resets
     * its download progress; showProductDetails works on its own product parameter instead.
     */
    public Product                          product;
    public TextView                         productContributors;
    public ImageView                        productCoverImage;
    public TextView                         productTitle;
    public ProgressBar                      productDownloadProgressBar;
    public TextView                         productPrice;
    /**
     * Optional status line. Every write to it is behind a null check, so a layout without it still
     * works.
     */
    public TextView                        downloadStatus;
    /**
     * Called after a free title is added to the library so the host can reload its list. It has to
     * be assigned before that confirmation runs.
     */
    public RefreshProducts updateProducts;
    public ImageView productInfo;
    private static final String TAG            = "ProductView";
    private static final int    HTTP_TEMP_REDIRECT = 307;


    /**
     * Shared by every ProductView. The details dialog's price button calls its purchase for any
     * title whose shown text is none of the free, owned, unavailable, download or delete labels,
     * so it must be set before such a tap.
     */
    public static Store store;

    /**
     * Bind a ProductView to Context
     *
     * @param mContext Context the view will be bound to
     */
    public void setContext (Context mContext) {
        context = mContext;
    }

    /**
     * Shorthand that always redraws the row.
     */
    public void setProduct (Product mProduct) {
        setProduct(mProduct, true);
    }

    /**
     * Bind Product Object to View to display information from
     *
     * @param mProduct Product to view
     */
    public void setProduct (Product mProduct, boolean update) {
        // With update false the product is only stored; the views keep their old content until a
        // later setProduct call with update true.
        product = mProduct;
        if (update) {
            updateView();
        }
    }

    /**
     * Redraws every bound view from the current product, and returns without change when no
     * product is bound. It needs context and the non-optional view fields to be set.
     */
    private void updateView () {
        if (product == null) {
            return;
        }

        String coverImage = ProductManager.getCoverImageUrl(product);

        // Picasso loads the cover asynchronously, showing the loading image meanwhile and the
        // no-image drawable if the load fails.
        Picasso.with(context).load(coverImage)
                .placeholder(R.drawable.cover_loading_image)
                .error(R.drawable.cover_no_image_available)
                .into(productCoverImage);

        productTitle.setText(product.getTitle());

        if (downloadStatus != null) {
            downloadStatus.setText(product.getDownloadStatus());
        }

        String contribString = getContributorString(product.getContributorList());
        productContributors.setText(contribString);

        // An empty contributor string hides the line completely, so no blank row takes up space.
        if (!contribString.isEmpty()) {
            productContributors.setVisibility(View.VISIBLE);
        }
        else {
            productContributors.setVisibility(View.GONE);
        }

        Resources res = context.getResources();
        String priceText = product.getPrice();
        // The price color starts black and changes only on an exact match with a string resource.
        // A price equal to the free label turns app primary color and one equal to the owned label
        // turns light gray; a currency string such as a normal price stays black. A null price is
        // shown as the unavailable label, also in black.
        int priceColor = res.getColor(R.color.black);

        if (priceText == null) {
            priceText = res.getString(R.string.unavailable_price);
        }
        else if (priceText.equals(res.getString(R.string.free_book))) {
            priceColor = res.getColor(R.color.app_primary_color);
        }
        else if (priceText.equals(res.getString(R.string.owned_book))) {
            priceColor = res.getColor(R.color.light_gray_font);
        }

        productPrice.setText(priceText);

        productPrice.setTextColor(priceColor);

        // A max of 100 matches the percentage the receiver stores, so a progress of 45 fills the
        // bar 45 percent.
        productDownloadProgressBar.setMax(100);
        productDownloadProgressBar.setProgress(product.getDownloadProgress());

        int color = res.getColor(R.color.app_primary_color);
        // Both drawables are tinted because updateProgressBar switches the bar between
        // indeterminate and determinate modes.
        productDownloadProgressBar.getIndeterminateDrawable()
                .setColorFilter(color, PorterDuff.Mode.SRC_IN);
        productDownloadProgressBar.getProgressDrawable()
                .setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // The value is set above, and visibility and mode are chosen here. updateProgressBar
        // itself never sets a positive progress value.
        updateProgressBar();
    }

    /**
     * Sets the bar's state from the product's progress. A value of 100 or any negative value hides
     * the bar, clears the status text and writes -1 back, so later calls stay in the hidden case.
     * Exactly 0 shows a visible indeterminate bar, the state set when a download starts. Any other
     * positive value shows a determinate bar. The fill is not updated here, so after a progress
     * change, go through updateView to move it. It assumes a product is bound.
     */
    public void updateProgressBar () {
        if (product.getDownloadProgress() == 100 || product.getDownloadProgress() < 0) {
            productDownloadProgressBar.setIndeterminate(true);
            productDownloadProgressBar.setVisibility(View.GONE);
            productDownloadProgressBar.setProgress(0);

            if (downloadStatus != null) {
                downloadStatus.setText("");
            }

            product.setDownloadProgress(-1);
        }
        else if (product.getDownloadProgress() == 0) {
            productDownloadProgressBar.setVisibility(View.VISIBLE);
            productDownloadProgressBar.setIndeterminate(true);
        }
        else if (product.getDownloadProgress() > 0) {
            productDownloadProgressBar.setVisibility(View.VISIBLE);
            productDownloadProgressBar.setIndeterminate(false);
        }
    }

    /**
     * Create a display string from a set of contributor objects
     *
     * @param contributorSet Set of contributor objects to parse
     * @return String representation of the contributor list
     */
    private static String getContributorString (Set<Contributor> contributorSet) {

        String displayString = "";

        // A null or empty set gives the empty string, which updateView uses to hide the
        // contributor line. The set is copied into a list so entries can be read by index, in the
        // set's iteration order.
        if (contributorSet != null && !contributorSet.isEmpty()) {

            List<Contributor> contributorList = new ArrayList<>(contributorSet);

            // The first name has no separator, and each later one gets " | " in front; a non-empty
            // role is added in parentheses. Contributors Ann with role Editor and Bob with an
            // empty role give "Ann (Editor) | Bob".
            Contributor contrib = contributorList.get(0);
            displayString += contrib.getDisplayName();
            if (!contrib.getRole()
                    .isEmpty()) {
                displayString += " (" + contrib.getRole() + ")";
            }

            for (int i = 1; i < contributorSet.size(); i++) {
                contrib = contributorList.get(i);
                displayString += " | " + contrib.getDisplayName();
                if (!contrib.getRole()
                        .isEmpty()) {
                    displayString += " (" + contrib.getRole() + ")";
                }
            }

        }

        return displayString;
    }

    /**
     * Launch detailed description dialog
     *
     * @param context Context to launch dialog in
     * @param product Product to pull description from
     */
    public void showProductDetails (final Context context, final Product product) {

        // The context and product parameters shadow the fields of the same name, so the dialog and
        // its handlers use them. The progress bar, price view, adapter and refresh callback the
        // handlers change still belong to this row.
        if (product == null) {
            return;
        }

        Builder builder = new Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because setView below makes the layout the dialog's content.
        View v = inflater.inflate(R.layout.product_details, null);
        ImageView detailsImage = (ImageView) v.findViewById(R.id.product_details_image);
        final TextView detailsTitle = (TextView) v.findViewById(R.id.product_details_title);
        TextView detailsAuthor = (TextView) v.findViewById(R.id.product_details_author);
        final TextView detailsPrice = (TextView) v.findViewById(R.id.product_details_price);
        WebView detailsDescription = (WebView) v.findViewById(R.id.product_details_description);

        final TextView detailsDownloadStatus = (TextView) v.findViewById(R.id.downloadStatus);
        final TextView archiveButton = (TextView) v.findViewById(R.id.archiveButton);

        // The cover, title and contributor line use the same sources and formatting as the row.
        String coverImage = ProductManager.getCoverImageUrl(product);

        Picasso.with(context).load(coverImage)
                .placeholder(R.drawable.cover_loading_image)
                .error(R.drawable.cover_no_image_available)
                .into(detailsImage);
        detailsTitle.setText(product.getTitle());
        detailsAuthor.setText(getContributorString(product.getContributorList()));

        // On the library screen with offline content supported, the price button acts on the local
        // copy. A COMPLETED local record makes it a delete button and any other state a download
        // button, and the status line shows the state's name. Outside the library screen it shows
        // the store price, or the unavailable label when the price is null.
        if (context instanceof LibraryActivity) {
            if (FeatureManager.getInstance()
                    .isFeatureSupported(FeatureManager.Feature.FEATURE_OFFLINE_CONTENT)) {
                detailsPrice.setVisibility(View.VISIBLE);
                LocalEPubRecord localRecord = LocalEPubManager.getInstance()
                        .getRecordForContentId(product.getContentId());
                detailsDownloadStatus.setText(localRecord.getDownloadState()
                        .toString());
                switch (localRecord.getDownloadState()) {
                    case COMPLETED:
                        detailsPrice.setText(context.getResources()
                                .getString(R.string.delete_book));
                        break;
                    default:
                        detailsPrice.setText(context.getResources()
                                .getString(R.string.download_book));
                        break;
                }
            }
            else {
                // Without offline support the button is hidden and any click listener is removed.
                detailsPrice.setVisibility(View.GONE);
                detailsPrice.setOnClickListener(null);
            }
        }
        else {
            String price = product.getPrice();
            if (price == null) {
                price = context.getString(R.string.unavailable_price);
            }
            detailsPrice.setText(price);
        }

        // The description is the long description, or empty when that is null, followed by the
        // HTML block from getTechSpecs, drawn at 75 percent text zoom.
        String description = (product.getLongDescription() == null ? "" : product.getLongDescription()) + getTechSpecs(product);
        detailsDescription.getSettings()
                .setTextZoom(75);
        // Sent as base64, so that "%" and "#" in the text are not read as URL escapes.
        detailsDescription.loadData(Base64.encodeToString(description.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                "text/html; charset=UTF-8", "base64");

        builder.setView(v);
        // Created before the handlers are wired so they can capture it and close the whole details
        // dialog once an action completes.
        final AlertDialog detailView = builder.create();

        ImageView closeButton = (ImageView) v.findViewById(R.id.product_details_close_button);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick (View v) {
                detailView.dismiss();
            }
        });

        // The price button's action comes from its shown text, which the branches above set.
        // Owned, unavailable, download and delete labels come in here, but only download and
        // delete get a handler. So for an owned or unavailable title the button does nothing and
        // the archive button keeps its layout state. Any other text, either the free label or a
        // price, goes to the final else branch.
        if (detailsPrice.getText()
                .equals(context.getString(R.string.owned_book)) ||
                detailsPrice.getText()
                        .equals(context.getString(R.string.unavailable_price)) ||
                detailsPrice.getText()
                        .equals(context.getString(R.string.download_book)) ||
                detailsPrice.getText()
                        .equals(context.getString(R.string.delete_book))) {
            // The archive button is wired only when the title is not yet downloaded. The delete
            // case below hides it.
            if (detailsPrice.getText()
                    .equals(context.getResources()
                            .getString(R.string.download_book))) {

                // Read once when the dialog opens; it sets the button label and the wording of the
                // confirmation.
                final boolean isArchived = ArchiveManager.getInstance()
                        .getRecords()
                        .contains(product.getLin());

                if (isArchived) {
                    archiveButton.setText(context.getResources()
                            .getString(R.string.unarchive));
                }
                else {
                    archiveButton.setText(context.getResources()
                            .getString(R.string.archive));
                }

                archiveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        Builder builder = new Builder(
                                new ContextThemeWrapper(context, R.style.CustomAlertDialogStyle));

                        if (isArchived) {
                            builder.setTitle("Show title in library?");
                            builder.setMessage("This title will be shown in your library.");
                        }
                        else {
                            builder.setTitle("Hide title from library?");
                            builder.setMessage(
                                    "This title will be hidden from your library. Select \"Show archived\" from the options menu to view archived titles.");
                        }
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    // On Yes, the archive records are read again rather than using
                                    // isArchived. The code then either deletes or saves the lin in
                                    // ArchiveManager, updates LibraryManager to match, and
                                    // relabels the button with the opposite action.
                                    if (ArchiveManager.getInstance()
                                            .getRecords()
                                            .contains(product.getLin())) {
                                        ArchiveManager.getInstance()
                                                .deleteRecords(new String[] { product.getLin() });
                                        LibraryManager.getInstance()
                                                .unarchiveProduct(product);
                                        archiveButton.setText(context.getResources()
                                                .getString(R.string.archive));
                                    }
                                    else {
                                        ArchiveManager.getInstance()
                                                .saveRecords(new String[] { product.getLin() });
                                        LibraryManager.getInstance()
                                                .archiveProduct(product);
                                        archiveButton.setText(context.getResources()
                                                .getString(R.string.unarchive));
                                    }

                                }

                                // Yes and No both close only this confirmation; the details dialog
                                // stays open.
                                dialog.dismiss();
                            }
                        };
                        builder.setPositiveButton("Yes", dialogClickListener);
                        builder.setNegativeButton("No", dialogClickListener);
                        AlertDialog alert = builder.create();

                        alert.show();
                    }
                });
                // Tapping download first asks for confirmation. Each confirmation here is themed
                // with CustomAlertDialogStyle and gets its title divider tinted after it is shown.
                detailsPrice.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick (View view) {

                        Builder builder = new Builder(
                                new ContextThemeWrapper(context, R.style.CustomAlertDialogStyle));
                        builder.setTitle("Download title?");
                        builder.setMessage("This will download " + detailsTitle.getText() + " to your device");
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // With no connection only a toast appears and no download
                                        // starts.
                                        if (!Utils.isConnectedToInternet(context)) {
                                            Toast.makeText(context, "You must be connected to the internet to download content", Toast.LENGTH_LONG).show();
                                            break;
                                        }

                                        // A null or empty content id skips the download without a
                                        // message, because the URL and the intent extra are built
                                        // from it.
                                        if (!Utils.isNullOrEmpty(product.getContentId())) {
                                            // Create intent to start downloading service
                                            final Intent intent = new Intent(context, DownloadService.class);
                                            // For content id abc, the service gets the base URL of
                                            // the API_LW_CONTENT_PLATFORM_EPUBLICAN entry followed
                                            // by
                                            // "api/library/redirect/zipped/abc.epub?decorated=true".
                                            String downloadUrl = APIManager.getInstance()
                                                    .getAPI(APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN)
                                                    .getBaseURL() + "api/library/redirect/zipped/" + product.getContentId() + ".epub";
                                            final String redirectUrl = downloadUrl + "?decorated=true";

                                            intent.putExtra("contentId", product.getContentId());
                                            // The receiver's Handler is created on the thread
                                            // running this click, so onReceiveResult runs there
                                            // and writes to the same product the dialog shows.
                                            final ProductDownloadReceiver receiver = new ProductDownloadReceiver(new Handler(), product);

                                            intent.putExtra("receiver", receiver);
                                            intent.putExtra("url", redirectUrl);

                                            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                                            // On a mobile connection the user is asked first
                                            // unless the allow_mobile_downloads preference is
                                            // true, and a missing preference counts as false. Any
                                            // other connection starts the download at once.
                                            if (Utils.isConnectedViaMobile(context) && !preferences.getBoolean(context.getString(R.string.allow_mobile_downloads), false)) {
                                                Builder builder = new Builder(
                                                        new ContextThemeWrapper(context, R.style.CustomAlertDialogStyle));
                                                builder.setTitle("Download over mobile network?");
                                                builder.setMessage("Data charges may apply.\nYou can change this later in the Settings menu.");
                                                DialogInterface.OnClickListener mobileDialogListener = new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick (DialogInterface dialog, int which) {
                                                        // The cases fall through. Always stores the
                                                        // preference and then runs the same start steps as
                                                        // Just once, and both then reach No's dismiss. No
                                                        // only closes this prompt.
                                                        switch (which) {
                                                            case DialogInterface.BUTTON_POSITIVE:
                                                                //setting for download even on mobile
                                                                SharedPreferences.Editor preferenceEditor = preferences.edit();
                                                                preferenceEditor.putBoolean(context.getString(R.string.allow_mobile_downloads), true);
                                                                preferenceEditor.apply();
                                                            case DialogInterface.BUTTON_NEUTRAL:
                                                                // Progress 0 puts the row's bar in the visible
                                                                // indeterminate state until the receiver reports
                                                                // real progress. The title is added to the download
                                                                // list and the details dialog is closed.
                                                                product.setDownloadProgress(0);
                                                                productDownloadProgressBar.setIndeterminate(true);
                                                                DownloadService.startDownload(intent, adapter);
                                                                productDownloadProgressBar.setVisibility(View.VISIBLE);
                                                                ProductManager.getInstance()
                                                                        .addToDownloadList(product);
                                                                detailView.dismiss();
                                                            case DialogInterface.BUTTON_NEGATIVE:
                                                                dialog.dismiss();
                                                                break;
                                                        }
                                                    }
                                                };
                                                builder.setPositiveButton("Always", mobileDialogListener);
                                                builder.setNeutralButton("Just once", mobileDialogListener);
                                                builder.setNegativeButton("No", mobileDialogListener);
                                                AlertDialog d = builder.create();

                                                d.show();

                                                // tint the title divider with the app color
                                                int dividerId = d.getContext()
                                                        .getResources()
                                                        .getIdentifier("titleDivider", "id", "android");

                                                View divider = d.findViewById(dividerId);
                                                if (divider != null) {
                                                    divider.setBackgroundColor(d.getContext()
                                                            .getResources()
                                                            .getColor(R.color.app_primary_color));
                                                }

                                            }
                                            else {
                                                // The same start steps as the mobile prompt's Just
                                                // once path, run directly when no prompt is needed.
                                                product.setDownloadProgress(0);
                                                productDownloadProgressBar.setIndeterminate(true);
                                                DownloadService.startDownload(intent, adapter);
                                                productDownloadProgressBar.setVisibility(View.VISIBLE);
                                                ProductManager.getInstance()
                                                        .addToDownloadList(product);
                                                detailView.dismiss();
                                            }

                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };
                        builder.setNegativeButton("No", dialogClickListener);
                        builder.setPositiveButton("Yes", dialogClickListener);
                        AlertDialog d = builder.create();

                        d.show();

                        // tint the title divider with the app color
                        int dividerId = d.getContext()
                                .getResources()
                                .getIdentifier("titleDivider", "id", "android");

                        View divider = d.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(d.getContext()
                                    .getResources()
                                    .getColor(R.color.app_primary_color));
                        }
                    }
                });

            }
            else if (detailsPrice.getText()
                    .equals(context.getResources()
                            .getString(R.string.delete_book))) {
                // For a downloaded title the archive button is hidden, and the price button
                // deletes the local copy instead.
                archiveButton.setVisibility(View.GONE);
                detailsPrice.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        Builder builder = new Builder(
                                new ContextThemeWrapper(view.getContext(), R.style.CustomAlertDialogStyle));
                        builder.setTitle("Delete local content?");
                        builder.setMessage("This will delete " +
                                detailsTitle.getText() + " from your device.\nThis will NOT remove the title from your library.");
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Deletion removes the unzipped files, then the local
                                        // record for the content id, then the title from the
                                        // download list, and closes the details dialog. The title
                                        // stays in the library, as the message states.
                                        UnZipper unZipper = new UnZipper(product.getContentId());
                                        unZipper.deleteLocalContent();
                                        LocalEPubManager instance = LocalEPubManager.getInstance();
                                        instance.deleteRecords(new LocalEPubRecord[] { instance.getRecordForContentId(product.getContentId()) });
                                        ProductManager.getInstance()
                                                .removeFromDownloadList(product);
                                        detailView.dismiss();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };
                        builder.setNegativeButton("No", dialogClickListener);
                        builder.setPositiveButton("Yes", dialogClickListener);
                        AlertDialog d = builder.create();
                        d.show();

                        // tint the title divider with the app color
                        int dividerId = d.getContext()
                                .getResources()
                                .getIdentifier("titleDivider", "id", "android");

                        View divider = d.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(d.getContext()
                                    .getResources()
                                    .getColor(R.color.app_primary_color));
                        }
                    }
                });
            }
        }
        else {
            // Captured once so the handler can tell a free title from a priced one when tapped.
            final String freeText = context.getString(R.string.free_book);
            archiveButton.setVisibility(View.GONE);
            detailsPrice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick (View view) {
                    // A free title gets an add-to-library confirmation. Any other text is treated
                    // as a price and sent to the shared store for purchase by the product's store
                    // id.
                    if (detailsPrice.getText()
                            .equals(freeText)) {
                        Builder builder = new Builder(
                                new ContextThemeWrapper(view.getContext(), R.style.CustomAlertDialogStyle));
                        builder.setTitle("Add title to library?");
                        builder.setMessage("This will add " + detailsTitle.getText() + " to your library");
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Saves an ownership record for the lin and sets this
                                        // row's price text to the owned label. It then asks the
                                        // host to refresh and closes the details dialog. Both Yes
                                        // and No end by dismissing the confirmation.
                                        OwnershipManager.getInstance()
                                                .saveRecords(new OwnershipRecord[] { new OwnershipRecord(product.getLin(), true) });
                                        productPrice.setText(R.string.owned_book);
                                        updateProducts.refreshProducts();
                                        detailView.dismiss();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        };
                        builder.setNegativeButton("No", dialogClickListener);
                        builder.setPositiveButton("Yes", dialogClickListener);
                        AlertDialog d = builder.create();
                        d.show();

                        // tint the title divider with the app color
                        int dividerId = d.getContext()
                                .getResources()
                                .getIdentifier("titleDivider", "id", "android");

                        View divider = d.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(d.getContext()
                                    .getResources()
                                    .getColor(R.color.app_primary_color));
                        }
                    }
                    else {
                        store.purchase(product.getGoogleProductId(), 0);
                    }
                }
            });
        }

        // Shown last, after every button handler above is attached.
        detailView.show();

    }

    /**
     * Build a string of technical specification from a product object
     *
     * @param product Product to pull information from
     * @return String of HTML to show information
     */
    private static String getTechSpecs (Product product) {
        // Each field that is present adds a line starting with <br>. With publisher P and
        // categories A, an unnamed one and B, the result begins "<br>Publisher: P<br>Categories:
        // A, B". The counter counts only named categories, so commas fall only between names. A
        // set with no named category still leaves the "Categories: " label.
        String techSpecTags = "";

        String publisher = product.getPublisher();
        if (publisher != null && !publisher.isEmpty()) {
            techSpecTags += "<br>" + "Publisher: " + publisher;
        }

        Set<Category> categorySet = product.getCategories();
        if (categorySet != null && !categorySet.isEmpty()) {
            techSpecTags += "<br>" + "Categories: ";
            int counter = 0;
            for (Category category : categorySet) {
                if (category != null) {
                    String categoryDisplayName = category.getDisplayName();
                    if (categoryDisplayName != null && !categoryDisplayName.isEmpty()) {
                        counter++;
                        if (counter > 1) {
                            techSpecTags += ", ";
                        }
                        techSpecTags += categoryDisplayName;
                    }
                }
            }
        }

        String contribString = getContributorString(product.getContributorList());
        if (contribString != null && !contribString.isEmpty()) {
            techSpecTags += "<br>" + "Contributors: " + contribString;
        }

        // Item Number is added from the lin when the lin is non-empty.
        String lin = product.getLin();
        if (lin != null && !lin.isEmpty()) {
            techSpecTags += "<br>" + "Item Number: " + lin;
        }


        // The paragraph and heading are added only when lin is non-null and something was
        // appended. Otherwise the lines come back without the wrapper, or the empty string comes
        // back.
        if (lin != null && !techSpecTags.isEmpty()) {
            techSpecTags = "<p>" + "Technical Specifications:" + techSpecTags + "</p>";
        }

        return techSpecTags;
    }

    /**
     * Listener that responds to download updates broadcast by the services
     */
    public class ProductDownloadReceiver extends ResultReceiver {

        /**
         * The product whose progress and status this receiver writes. It is given at construction
         * rather than taken from the outer view.
         */
        private Product product;

        /**
         * Construct the ResultReceiver
         *
         * @param handler Handler to be used looper
         */
        public ProductDownloadReceiver (final Handler handler, final Product product) {
            super(handler);
            this.product = product;
        }

        /**
         * Method called when service broadcast download updates
         * <p/>
         * Updates the products progress information
         */
        @Override
        protected void onReceiveResult (final int resultCode, final Bundle resultData) {
            // Runs on the handler passed to the constructor. It only changes the product and the
            // download list and redraws no view. Its toasts and string lookups use the outer
            // ProductView's context, so that must be set.
            super.onReceiveResult(resultCode, resultData);

            // Result codes are DownloadService's. Progress results carry an int under "progress";
            // any other code is ignored.
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                // Stored as given. A later 100, or any negative value, is turned into -1 by
                // updateProgressBar, which hides the bar.
                final int progress = resultData.getInt("progress");
                product.setDownloadProgress(progress);
            }
            else if (resultCode == DownloadService.DOWNLOAD_STATUS) {
                final String status = resultData.getString("download_status");
                // Error and space failures show a toast, clear the stored status and take the title
                // off the download list. Any other status string is stored as given.
                if (status.equals(context.getString(R.string.status_error))) {
                    Toast.makeText(context, "An error occurred while downloading this title. Please try again later.", Toast.LENGTH_LONG).show();
                    product.setDownloadStatus("");
                    ProductManager.getInstance().removeFromDownloadList(product);
                }
                else if (status.equals(context.getString(R.string.space_error))) {
                    Toast.makeText(context, "There is not enough disk space to download this title. Please increase the disk space and try again.", Toast.LENGTH_LONG).show();
                    product.setDownloadStatus("");
                    ProductManager.getInstance().removeFromDownloadList(product);
                }
                else {
                    product.setDownloadStatus(resultData.getString("download_status"));
                }
            }
        }
    }

    /**
     * Implemented by the host that owns the product list; its one method is called after a free
     * title is added to the library.
     */
    public interface RefreshProducts {

        void refreshProducts();

    }
}
