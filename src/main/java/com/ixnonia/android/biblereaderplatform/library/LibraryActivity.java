/*
 * Shows the user's EPUB library in a grid grouped by category and opens a chosen title in
 * EPubPaneContainer. onCreate builds the grid and one shared adapter, binds the support options
 * service and sets up category list navigation. onResume fills the library from offline records,
 * or starts a sync when there are none, and checks whether account records need updating. The menu
 * offers title/author filtering, full-text search in a fragment, the store, settings, sync,
 * archive toggling and account actions. openEpub gathers preferences, feature flags, Bible
 * products and a local or remote parser into ActivityProperties and starts the reader.
 */
package com.ixnonia.android.biblereaderplatform.library;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.ixnonia.android.biblereaderplatform.AccountLoginActivity;
import com.ixnonia.android.biblereaderplatform.AccountRegisterActivity;
import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.biblereaderplatform.ProductView;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.library.settings.DefaultPreferencesActivity;
import com.ixnonia.android.biblereaderplatform.library.settings.PreferenceUtilities;
import com.ixnonia.android.biblereaderplatform.managers.CategoryManager;
import com.ixnonia.android.biblereaderplatform.managers.FeatureManager;
import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubRecord;
import com.ixnonia.android.biblereaderplatform.managers.OfflineLibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.ProductManager;
import com.ixnonia.android.biblereaderplatform.store.StoreActivity;
import com.ixnonia.android.common.Benchmark;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.common.services.annotation.AnnotationManager;
import com.ixnonia.android.common.services.product.model.Product;
import com.ixnonia.android.common.services.user.model.User;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.epub3.EpublicanException;
import com.ixnonia.android.epubviewer.manager.EPubSettingsManager;
import com.ixnonia.android.epubviewer.parser.AbstractEPubParser;
import com.ixnonia.android.epubviewer.parser.LocalEPubParser;
import com.ixnonia.android.epubviewer.parser.MediaTypeMapManager;
import com.ixnonia.android.epubviewer.parser.RemoteEPubParser;
import com.ixnonia.android.epubviewer.ui.ActivityProperties;
import com.ixnonia.android.epubviewer.ui.EPubFragmentProperties;
import com.ixnonia.android.epubviewer.ui.EPubPaneContainer;
import com.ixnonia.android.epubviewer.ui.EPubPaneWebView;
import com.ixnonia.android.epubviewer.ui.EPubProduct;
import com.ixnonia.android.epubviewer.ui.EPubProductSupportOptionsService;
import com.ixnonia.android.epubviewer.ui.EPubViewSupportOptions;
import com.ixnonia.search.fragment.BookSearchListener;
import com.ixnonia.search.fragment.SearchCategoryFragment;
import com.ixnonia.search.model.SearchBookModel;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The <code>LibraryActivity</code> is an <code>Activity</code> that hosts a
 * <code>StickyGridHeadersGridView</code>, which is populated with the library
 * of all EPUBs available to the user.
 * <p>
 * The purpose of this <code>Activity</code> is to provide a launching point for
 * <code>EPubPaneContainer</code> <code>Activity</code> instances, which
 * actually host/display the ePubs in the user's library.
 * </p>
 */
public class LibraryActivity extends Activity implements EPubProductSupportOptionsService.RequestPropertyServiceListener, BookSearchListener {

    private static final String TAG = LibraryActivity.class.getSimpleName();

    /**
     * The <code>StickyGridHeadersGridView</code> that displays the volumes in
     * the library.
     */
    private StickyGridHeadersGridView libraryGrid;
    /**
     * The adapter that contains the library categories displayed by
     * <code>libraryGrid</code>.
     */
    private LibraryVolumeAdapter libraryAdapter;

    /**
     * The <code>libraryLoadingProgressBar</code> shown when the library is
     * loading the volumes and displayed to the user.
     */
    private FrameLayout libraryLoadingView;

    /**
     * The main menu created in <code>onCreateOptionsMenu</code>.
     */
    private Menu libraryMenu;

    /**
     * The <code>ActionBar</code> search button. Save a reference here to
     * attach and collapse the search action view.
     */
    private MenuItem searchMenuItem;

    /**
     * The <code>SearchView</code> that contains the text field for entering
     * full-text search queries.
     */
    private SearchView searchView;

    /**
     * Stays null until onServiceConnected runs; onPropertyRequest calls through it, so a request
     * arriving before the connection completes has no service to answer.
     */
    private EPubProductSupportOptionsService mPropertyService;
    private boolean mIsBound;

    /**
     * Once bound, this activity registers itself as the service's request listener. mIsBound
     * records whether bindService succeeded, so whether onDestroy must unbind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder can be cast to LocalBinder because the service is bound locally through
            // an explicit intent for EPubProductSupportOptionsService.
            EPubProductSupportOptionsService.LocalBinder binder = (EPubProductSupportOptionsService.LocalBinder) service;
            mPropertyService = binder.getService();
            mPropertyService.setRequestListener(LibraryActivity.this);
        }

        // mPropertyService keeps its last reference after a disconnect; nothing here clears it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(BibleReaderPlatformApplication.EPUB_FILES_DIR == ""){
            Toast.makeText(LibraryActivity.this, "External storage not found!", Toast.LENGTH_LONG).show();
            finish();
        }

        // Set the content view.
        setContentView(R.layout.activity_library_grid);

        // Retain a reference to the library GridView.
        libraryGrid = (StickyGridHeadersGridView) findViewById(R.id.library_grid);

        // Create the adapter with the current library, or an empty one.
        if(LibraryManager.getInstance().getLibrary() != null)
            libraryAdapter = new LibraryVolumeAdapter(this, LibraryManager.getInstance().getLibrary());
        else
            libraryAdapter = new LibraryVolumeAdapter(this, new ArrayList<LibraryCategory>(1));

        // Assign the array adapter to the library GridView.
        LibraryManager.getInstance().setLibraryAdapter(libraryAdapter);
        // The grid and LibraryManager hold the same adapter instance, so library data the manager
        // sets later can reach this grid.
        libraryGrid.setAdapter(libraryAdapter);

        // Populate and show the libraryLoadingProgressBar.
        libraryLoadingView = (FrameLayout) findViewById(R.id.loadingFrameLayoutView);
        libraryLoadingView.setVisibility(View.VISIBLE);
        // LibraryManager keeps the loading view and hides it once a synced library is shown.
        LibraryManager.getInstance().setLoadingProgressBar(libraryLoadingView);

        // Bind to the support options service.
        Intent ephemeralIntent = new Intent(this, EPubProductSupportOptionsService.class);
        // bindService returns false when the bind cannot be made, and then onDestroy skips
        // unbinding.
        mIsBound = bindService(ephemeralIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Call annotation sync
        User user = LoginManager.getInstance().getLoggedInUser();
        // Annotation sync needs a user, so it is skipped while nobody is logged in.
        if(user != null) {
            AnnotationManager.getInstance().syncAnnotations(user);
        }

        // Clear media type map
        MediaTypeMapManager.getInstance().getMediaTypeMap().clear();

        // getActionBar can return null for themes without an action bar. CategoryManager supplies
        // both the drop-down adapter and the callback that handles category selection.
        ActionBar actionbar = getActionBar();
        if(actionbar != null){
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionbar.setListNavigationCallbacks(CategoryManager.getInstance()
                                                                .getAdapter(),
                    CategoryManager.getInstance()
            );
        }

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // Show the library grid.
        libraryGrid.setVisibility(View.VISIBLE);

        // Library loading runs only when the manager has no library or an empty one. Returning
        // from the reader with a filled library just hides the loading view.
        if(LibraryManager.getInstance().getLibrary() == null || LibraryManager.getInstance().getLibrary().isEmpty()) {
            new AsyncTask<Void, Void, List<LibraryCategory>>(){


                @Override
                protected List<LibraryCategory> doInBackground(Void... params) {
                    //First access the OfflineLibraryManager and get the last set of Records stored
                    long start = Benchmark.start("OfflineLibraryManager.getInstance().getRecords()");
                    // Reading the saved records runs in doInBackground, off the UI thread, and its
                    // time is logged through Benchmark.
                    Set<Product> records = OfflineLibraryManager.getInstance().getRecords();
                    Log.d(TAG, "OfflineLibraryManager saved " + records.size() + " products from last session");
                    Benchmark.logElapsedTime("OfflineLibraryManager.getInstance().getRecords()", start, Benchmark.end("OfflineLibraryManager.getInstance().getRecords()"));
                    // With no saved records, a full sync starts and null is returned. The loading
                    // view then stays visible until the sync path hides it.
                    if (records.isEmpty()) {
                        LibraryManager.getInstance().syncLibrary();
                    } else {
                        // The owned-product set is emptied and refilled, so it holds exactly the
                        // saved records and nothing left from an earlier session.
                        ProductManager.getInstance().getOwnedProducts().clear();
                        ProductManager.getInstance().getOwnedProducts().addAll(records);
                        List<Product> allOwnedProducts = new ArrayList<Product>();
                        allOwnedProducts.addAll(records);
                        // Archive and download lists are updated from every owned product before
                        // archived ones are filtered out. Archive state is therefore known even
                        // for titles that will be hidden.
                        ProductManager.getInstance().updateArchiveAndDownloadLists(allOwnedProducts);
                        if (!LibraryManager.getInstance().isShowArchivedProducts()) {
                            // Example: three saved products, one archived, with show-archived off.
                            // Two products reach createLibraryCategoriesWithProducts.
                            allOwnedProducts.removeAll(ProductManager.getInstance().getArchivedProducts());
                        }
                        return LibraryManager.createLibraryCategoriesWithProducts(allOwnedProducts);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<LibraryCategory> result) {
                    // A null result means a sync was started instead. The library and loading view
                    // are left to that path.
                    if(result != null){
                        LibraryManager.getInstance().setLibrary(result);
                        libraryLoadingView.setVisibility(View.GONE);
                    }

                }
            }.execute();
        } else {
            libraryLoadingView.setVisibility(View.GONE);
        }

        if("wordsearch".equals("wordsearch")){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as true, so the account check runs on first launch until something
        // stores false.
        boolean updateAccounts = prefs.getBoolean("accounts_require_updating", true);

        if(updateAccounts){
            LoginManager.getInstance().checkForExistingRecords();
            final User loggedInUser = LoginManager.getInstance().getLoggedInUser();
            User linkedWSUser = LoginManager.getInstance().getLinkedWSUser();

            // Only a linked account with no logged-in user needs action. Offline, the user is told
            // to connect and the activity closes; online, the upgrade dialog asks for login or
            // registration. The flag stays true in both cases, so the check repeats on the next
            // resume.
            if(loggedInUser == null && linkedWSUser != null){
                if(!Utils.isConnectedToInternet(this))
                    showInternetDialog();
                else
                    showUpgradeDialog();
            }
            else{
                // A logged-in user, or no linked account, means nothing needs updating, and
                // clearing the flag stops this check on later resumes.
                prefs.edit().putBoolean("accounts_require_updating", false).apply();
            }
        }
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        // Resetting this flag on every resume marks the tutorial as not yet shown for this
        // opening.
        sharedPrefsEditor.putBoolean(getString(R.string.tutorial_shown_this_opening), false);
        sharedPrefsEditor.apply();

        // Activity subclasses must call super.onResume(); here it runs after the library and
        // account work.
        super.onResume();
    }

    public void onInfoClick(final View v) {

        // The info button sits inside the product cell, so the ProductView tag is read from its
        // parent ViewGroup, not from the button itself.
        ViewParent parent = v.getParent();

        if(parent instanceof ViewGroup) {
            Object object = ((ViewGroup) parent).getTag();

            if(object instanceof ProductView) {
                ProductView selectedPV = (ProductView) object;

                // Show product details.
                selectedPV.showProductDetails(this, selectedPV.product);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu defined in XML.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.library_menu, menu);

        // Disable menu items with features that are not supported
        boolean isStoreSupported = FeatureManager.getInstance().isFeatureSupported(FeatureManager.Feature.FEATURE_STORE);
        // Store and full-text search items are both disabled and hidden when their feature is
        // unsupported, so they neither show nor respond.
        MenuItem store = menu.findItem(R.id.library_menu_store);
        store.setEnabled(isStoreSupported)
             .setVisible(isStoreSupported);

        boolean isFullTextSearchSupported = FeatureManager.getInstance().isFeatureSupported(FeatureManager.Feature.FEATURE_FULL_TEXT_SEARCH);
        MenuItem search = menu.findItem(R.id.library_menu_search_full_text);
        search.setEnabled(isFullTextSearchSupported)
              .setVisible(isFullTextSearchSupported);

        // Retain a reference to the menu
        libraryMenu = menu;
        // The menu and search item are kept because attachSearchViewToEditText and
        // setMenuVisibility work on them after this method returns.
        searchMenuItem = menu.findItem(R.id.library_menu_search);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Logged in, login and register are hidden and logout and sync are shown; logged out, the
        // reverse, and the second login item is hidden too. When logged in, the second login item
        // is left as the menu resource defines it.
        User loggedInUser = LoginManager.getInstance().getLoggedInUser();
        if(loggedInUser != null){
            menu.findItem(R.id.ixnonia_id_login).setEnabled(false).setVisible(false);
            menu.findItem(R.id.ixnonia_id_register).setEnabled(false).setVisible(false);
            menu.findItem(R.id.ixnonia_id_logout).setEnabled(true).setVisible(true);
            menu.findItem(R.id.library_menu_sync_library).setEnabled(true).setVisible(true);
        }
        else{
            menu.findItem(R.id.ixnonia_id_login).setEnabled(true).setVisible(true);
            menu.findItem(R.id.ixnonia_id_register).setEnabled(true).setVisible(true);
            menu.findItem(R.id.ixnonia_id_logout).setEnabled(false).setVisible(false);
            menu.findItem(R.id.library_menu_sync_library).setEnabled(false).setVisible(false);
            menu.findItem(R.id.wordsearch_id_login).setEnabled(false).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinding happens only when bindService succeeded, and the flag is cleared so it cannot
        // happen twice.
        if(mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }

        // Called on every destroy, whether or not a bind succeeded.
        DownloadService.shutdown();
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        switch(id) {
            case R.id.library_menu_search:
                // The plain search item starts title/author filtering only when full-text search
                // is unsupported; otherwise this case does nothing here.
                if(!FeatureManager.getInstance().isFeatureSupported(FeatureManager.Feature.FEATURE_FULL_TEXT_SEARCH)) {
                    titleAuthorSearch();
                }
                break;
            
            case R.id.library_menu_search_title_author:
                titleAuthorSearch();
                break;

            case R.id.library_menu_search_full_text:
                fullTextSearch();
                break;

            case R.id.library_menu_store:
                Intent intent = new Intent(this, StoreActivity.class);
                startActivity(intent);
                break;

            case R.id.library_menu_settings:
                Intent settingsIntent = new Intent(this, DefaultPreferencesActivity.class);
                Set<Product> products = ProductManager.getInstance().getOwnedProducts();
                // Settings open only when the user owns products, because the Bible list passed to
                // settings comes from owned products.
                if(!Utils.isNullOrEmpty(products)) {
                    List<EPubProduct> bibles = ProductManager.getInstance().getBibleProducts(products);
                    Collections.sort(bibles, new Comparator<EPubProduct>() {
                        @Override
                        public int compare(EPubProduct lhs, EPubProduct rhs) {
                            // Nameless Bibles sort last. Example: names B, null, A sort to A, B,
                            // null; two nulls compare equal.
                            boolean lhsNull = lhs.getName() == null;
                            boolean rhsNull = rhs.getName() == null;

                            if(lhsNull && rhsNull) return 0;
                            else if(lhsNull) return 1;
                            else if(rhsNull) return -1;
                            else return lhs.getName().compareTo(rhs.getName());
                        }
                    });
                    // The cast works only if getBibleProducts returns a Serializable list; any
                    // other list type throws ClassCastException here.
                    settingsIntent.putExtra("default_bibles", (Serializable) bibles);
                    startActivity(settingsIntent);
                }
                break;

            case R.id.library_menu_sync_library:
                LibraryManager.getInstance().syncLibrary();
                break;

            case R.id.library_menu_archive:
                // The check mark is set to the flipped value before the manager is toggled, so
                // both end in the same new state.
                item.setChecked(!LibraryManager.getInstance().isShowArchivedProducts());
                LibraryManager.getInstance().setShowArchivedProducts(!LibraryManager.getInstance().isShowArchivedProducts());
                break;

            case R.id.library_menu_about:
                // Starting with a single space means the dialog still has a message if the package
                // lookup fails.
                String versionMessage = " ";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionMessage = " " + getText(R.string.app_name) + " " + pInfo.versionName;
                    versionMessage += "\n\u00A9 " + getResources().getString(R.string.year_and_name) + "\n";
                    versionMessage += getResources().getString(R.string.city_state_zip);
                } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                    Log.e(TAG, "", e);
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(versionMessage)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                alert.create().show();
                break;

            case R.id.ixnonia_id_login:
                Intent loginIntent = new Intent(this, AccountLoginActivity.class);
                // The login screen gets IXNONIA_ID here and from the upgrade dialog. The second
                // login item passes WORDSEARCH_ID.
                loginIntent.putExtra("idType", AccountLoginActivity.IXNONIA_ID);
                startActivity(loginIntent);
                break;

            case R.id.ixnonia_id_register:
                Intent registerIntent = new Intent(this, AccountRegisterActivity.class);
                startActivity(registerIntent);
                break;

            case R.id.ixnonia_id_logout:
                showLogoutDialog();

                break;

            case R.id.wordsearch_id_login:
                Intent wordsearchLoginIntent = new Intent(this, AccountLoginActivity.class);
                wordsearchLoginIntent.putExtra("idType", AccountLoginActivity.WORDSEARCH_ID);
                // This case has no break and falls through to default, which only breaks.
                startActivity(wordsearchLoginIntent);

            default:
                break;
        }

        // Every case falls through to the superclass, so its return value is the one returned.
        return super.onOptionsItemSelected(item);
    }

    private void titleAuthorSearch(){
        // The action bar's themed context makes the SearchView match the action bar styling.
        SearchView actionSearch = new SearchView(getActionBar().getThemedContext());
        actionSearch.setIconifiedByDefault(true);
        actionSearch.setQueryHint(getString(R.string.library_menu_search_title_author_hint));
        actionSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting has no extra effect, because filtering already happens as the text
                // changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The adapter's filter reruns on each keystroke, so the grid narrows as the user
                // types; an empty string is passed through like any other.
                libraryAdapter.getFilter().filter(s);
                return true;
            }
        });
        attachSearchViewToEditText(actionSearch);
    }

    private void fullTextSearch(){

        // The fragment is added to the back stack so that collapsing the search item can pop it.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        final SearchCategoryFragment searchCategoryFragment = new SearchCategoryFragment();
        searchCategoryFragment.setParentLayoutID(R.id.searchablefragment);
        searchCategoryFragment.setListener(this);

        fragmentTransaction.add(R.id.searchablefragment, searchCategoryFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // The container starts hidden and is shown only while full-text search is open; collapsing
        // hides it again.
        FrameLayout searchContainer = (FrameLayout) findViewById(R.id.searchablefragment);
        searchContainer.setVisibility(View.VISIBLE);

        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.library_menu_search_full_text_hint_offline));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The query is trimmed before filtering. Clearing focus takes focus out of the
                // text field after submitting.
                searchCategoryFragment.filterWithQuery(s.trim());
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });
        attachSearchViewToEditText(searchView);
    }


    private void attachSearchViewToEditText(SearchView actionSearch) {
        // The search item's action view is replaced each time, so title/author and full-text
        // search share one menu item.
        searchMenuItem.setActionView(actionSearch);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Every other menu item is hidden while search is expanded.
                setMenuVisibility(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                boolean backAdvanced = false;

                // Collapsing ends search only when fewer than two back-stack entries exist.
                // Example: title/author search has 0 entries and full-text search has 1, so both
                // restore the menu and hide the container. With 2 or more entries, one fragment is
                // popped and false keeps the search view open.
                if(getFragmentManager().getBackStackEntryCount() < 2) {
                    setMenuVisibility(true);
                    searchMenuItem.setActionView(null);
                    FrameLayout searchContainer = (FrameLayout) findViewById(R.id.searchablefragment);
                    searchContainer.setVisibility(View.GONE);

                    invalidateOptionsMenu();

                    backAdvanced = true;
                }
                // The pop runs in both cases. For the last entry it removes the full-text
                // fragment; with an empty stack it has nothing to pop.
                getFragmentManager().popBackStack();

                // Returning false tells the menu item not to collapse, so back steps through
                // search fragments first.
                return backAdvanced;
            }
        });
        searchMenuItem.expandActionView();
    }

    private void setMenuVisibility(boolean visibility) {
        // Loops over every top-level item of the menu kept from onCreateOptionsMenu. Submenu items
        // are not touched directly.
        for(int i = 0; i < libraryMenu.size(); ++i) {
            libraryMenu.getItem(i).setVisible(visibility);
        }
    }

    @Override
    public void enableSearchBar() {
        // searchView is assigned only in fullTextSearch, so these callbacks assume full-text
        // search has been opened. INVISIBLE keeps the view's layout space, unlike GONE.
        searchView.setVisibility(View.VISIBLE);
    }

    @Override
    public void disableSearchBar() {
        searchView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void navigateToCFIForContentId(final String cfi, final SearchBookModel bookModel) {

        Set<Product> ownedProducts = ProductManager.getInstance().getOwnedProducts();
        for(Product product : ownedProducts) {
            // The first owned product whose content id matches the search result is opened at that
            // CFI. With no match nothing opens.
            if(bookModel.getContentId().equals(product.getContentId())) {
                openEpub(product, cfi);
                break;
            }
        }

    }

    public void onProductClick(final View v) {
        // Grid cells carry their ProductView as the view tag; a click on a view without one is
        // ignored.
        Object object = v.getTag();

        if(object instanceof ProductView) {
            ProductView productView = (ProductView) object;
            Product product = productView.product;
            openEpub(product, null);
        }
    }

    private void openEpub(Product product, String cfi){

        String contentId = product.getContentId();

        // Without a content id nothing can be looked up or parsed, so the click does nothing.
        if(Utils.isNullOrEmpty(contentId)) {
            return;
        }

        ActivityProperties activityProperties = new ActivityProperties();
        EPubFragmentProperties epubProperties = new EPubFragmentProperties();

        // Get user preferences for font size and bible mode
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Font size and Bible mode default to "m" and "publisher" when unset. They are written
        // into the shared EPubSettingsManager before the reader starts.
        String fontSizeString = sharedPreferences.getString(getResources().getString(R.string.font_size_preference), "m");
        EPubSettingsManager.getInstance().setFontSize(PreferenceUtilities.getFontSizeFromString(fontSizeString));
        String bibleModeString = sharedPreferences.getString(getResources().getString(R.string.bible_mode_preference), "publisher");
        EPubSettingsManager.getInstance().setScriptureMode(PreferenceUtilities.getBibleModeFromString(bibleModeString));

        // Build feature support options
        FeatureManager fm = FeatureManager.getInstance();
        // Up navigation is always included. Only two features map to options in the loop: user
        // annotations and full-text search; other supported features add nothing.
        List<EPubViewSupportOptions.SupportOption> supportOptions = new ArrayList<EPubViewSupportOptions.SupportOption>();

        // Up Navigation is supported on ePub level
        supportOptions.add(EPubViewSupportOptions.SupportOption.HAS_UP_NAVIGATION_SUPPORT);

        // These features are only added if they're supported
        for(FeatureManager.Feature feature : FeatureManager.Feature.values()) {

            if(fm.isFeatureSupported(feature)) {
                switch (feature) {
                    case FEATURE_USER_ANNOTATIONS:
                        supportOptions.add(EPubViewSupportOptions.SupportOption.HAS_ANNOTATION_SUPPORT);
                        break;

                    case FEATURE_FULL_TEXT_SEARCH:
                        supportOptions.add(EPubViewSupportOptions.SupportOption.HAS_FULL_TEXT_SEARCH_SUPPORT);
                        break;
                }
            }
        }

        // The options array is sized to the list, so toArray fills it without allocating a new
        // one.
        EPubViewSupportOptions epubSupportOptions = new EPubViewSupportOptions(
                EPubPaneContainer.class,
                LibraryActivity.class,
                supportOptions.toArray(new EPubViewSupportOptions.SupportOption[supportOptions.size()])
        );

        // Assign the support options to the individual ePub fragment properties
        epubProperties.setEPubViewSupportOptions(epubSupportOptions);

        Set<Product> ownedProducts = ProductManager.getInstance().getOwnedProducts();
        if(!Utils.isNullOrEmpty(ownedProducts)) {
            // Pull the preferred Bible from preferences
            String preferredBible = sharedPreferences.getString(
                    getResources().getString(R.string.default_bible_preference),
                    "0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15"
            );

            List<EPubProduct> bibles = ProductManager.getInstance()
                                                          .getBibleProducts(ownedProducts);
            // Add each Bible product as the default or as an additional Bible
            for(int i = 0; i < bibles.size(); i++) {
                EPubProduct bible = bibles.get(i);


                // If we have an id specified for the user's preferred bible
                if(!Utils.isNullOrEmpty(preferredBible)) {
                    // The else-if pairs with the preference check. With a preference, a matching
                    // Bible becomes the default and all others are additional. Example: three
                    // Bibles with the preference matching index 1 gives default 1 and additional 0
                    // and 2. Without a preference, index 0 is the default.
                    if(preferredBible.equals(bible.getParser().getContentId())) {
                        epubProperties.addDefaultBibleProduct(bible);
                        continue;
                    }
                }

                // If we do not have a bible preference, default to the first one we find
                else if(i == 0) {
                    epubProperties.addDefaultBibleProduct(bible);
                    continue;
                }

                epubProperties.addBibleProduct(bible);
            }
        }

        // Decide which EPubParser to use
        AbstractEPubParser parser;
        // A title whose download completed is read locally. Any other state needs a connection and
        // is read remotely; offline, a toast asks for a download and nothing opens.
        LocalEPubRecord localRecord = LocalEPubManager.getInstance().getRecordForContentId(contentId);
        if(localRecord.getDownloadState().equals(LocalEPubRecord.DownloadState.COMPLETED)){
            parser = new LocalEPubParser(contentId);
        }
        else{
            if(!Utils.isConnectedToInternet(LibraryActivity.this)){
                Toast.makeText(this, "Download this title for offline reading", Toast.LENGTH_LONG).show();
                return;
            }
            parser = new RemoteEPubParser(contentId);
        }

        epubProperties.setMainProduct(new EPubProduct(
                product.getTitle(),
                product.getShortName(),
                parser));

        // An unparsable CFI is logged and skipped, so the book still opens without a target
        // location.
        if(!Utils.isNullOrEmpty(cfi)) {
            try {
                CFI desiredCFI = CFI.factory().create(cfi);
                epubProperties.setGoToLocation(new EPubPaneWebView.Location<CFI>(desiredCFI));
            } catch (EpublicanException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        activityProperties.addFragmentProperty(epubProperties);

        // Everything reaches the reader through one ActivityProperties extra holding the single
        // fragment property built above.
        Intent pagerIntent = new Intent(LibraryActivity.this, EPubPaneContainer.class);
        pagerIntent.putExtra("activity_properties", activityProperties);
        startActivity(pagerIntent);
    }

    @Override
    public void onPropertyRequest(EPubFragmentProperties properties) {
        // The support options are read and written back unchanged before the properties go to the
        // service.
        EPubViewSupportOptions supportOptions = properties.getEPubViewSupportOptions();
        properties.setEPubViewSupportOptions(supportOptions);

        try {
            // If the service has no response listener, the exception is logged and the request
            // gets no answer.
            mPropertyService.onSupportOptionsRetrieved(properties);
        } catch (EPubProductSupportOptionsService.ResponseListenerNotImplementedException e) {
            Log.e(TAG, "Response listener not implemented", e);
        }
    }

    private void showUpgradeDialog(){
        // The custom style is applied by wrapping this activity in a ContextThemeWrapper.
        AlertDialog.Builder logoutAlertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomAlertDialogStyle));
        logoutAlertBuilder.setTitle("Welcome to the new WORDsearch!");
        // Not cancelable, so the user must pick Create or Login to leave the dialog.
        logoutAlertBuilder.setCancelable(false);

        logoutAlertBuilder.setNegativeButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent registerIntent = new Intent(LibraryActivity.this, AccountRegisterActivity.class);
                startActivity(registerIntent);
            }
        });
        logoutAlertBuilder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent loginIntent = new Intent(LibraryActivity.this, AccountLoginActivity.class);
                loginIntent.putExtra("idType", AccountLoginActivity.IXNONIA_ID);
                startActivity(loginIntent);
            }
        });
        logoutAlertBuilder.setMessage("We've made some changes to the WORDsearch app since the last time you were here.\nPlease login with your IxnoNia ID to continue.\n\nDon't have a IxnoNia account? That's okay! You can create one and still have access to purchases made with your WORDsearch ID.");

        final AlertDialog alertToShow = logoutAlertBuilder.create();
        alertToShow.show();

        // The title divider is looked up by its platform resource name and recoloured only if the
        // view is found.
        int dividerId = alertToShow.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = alertToShow.findViewById(dividerId);

        if (divider != null)
        {
            divider.setBackgroundColor(alertToShow.getContext().getResources().getColor(R.color.app_primary_color));
        }
    }

    private void showInternetDialog(){
        AlertDialog.Builder logoutAlertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomAlertDialogStyle));
        logoutAlertBuilder.setTitle("Welcome to the new WORDsearch!");

        logoutAlertBuilder.setNegativeButton("Got it", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Finishing closes the library, matching the message that the app must be
                // restarted once online.
                finish();
            }
        });
        logoutAlertBuilder.setMessage("We've made some changes to the WORDsearch app since the last time you were here.\n\nPlease connect to the internet and restart the app to continue.");

        final AlertDialog alertToShow = logoutAlertBuilder.create();
        alertToShow.show();

        int dividerId = alertToShow.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = alertToShow.findViewById(dividerId);

        if (divider != null)
        {
            divider.setBackgroundColor(alertToShow.getContext().getResources().getColor(R.color.app_primary_color));
        }
    }

    private void showLogoutDialog(){
        AlertDialog.Builder logoutAlertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomAlertDialogStyle));
        logoutAlertBuilder.setTitle("Sign out?");

        logoutAlertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        logoutAlertBuilder.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Signing out happens only after confirmation; Cancel just dismisses the dialog.
                logoutUser();
            }
        });
        logoutAlertBuilder.setMessage("You will lose access to content purchased from outside this app");

        final AlertDialog alertToShow = logoutAlertBuilder.create();
        alertToShow.show();

        int dividerId = alertToShow.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = alertToShow.findViewById(dividerId);

        if (divider != null)
        {
            divider.setBackgroundColor(alertToShow.getContext().getResources().getColor(R.color.app_primary_color));
        }
    }

    private void logoutUser(){

        // Ownership records are removed before the user record is deleted.
        OwnershipManager.getInstance().removeLoggedInRecords();

        LoginManager.getInstance().deleteCurrentlyLoggedInUser();

        // Clear products from category manager
        CategoryManager.getInstance().removeUnownedProducts();

        // Clear owned products in ProductManager
        ProductManager.getInstance().getOwnedProducts().clear();

        // The shown library and owned products are cleared before a sync starts, so no content
        // from the signed-out account stays in memory.
        LibraryManager.getInstance().getLibrary().clear();
        LibraryManager.getInstance().syncLibrary();

        OfflineLibraryManager.clear();
        // The offline store is cleared and then saved with whatever ProductManager owns at that
        // moment, replacing the previous session's records.
        new OfflineLibraryManager.SaveOfflineRecordsTask().execute(ProductManager.getInstance().getOwnedProductsList());
    }
}
