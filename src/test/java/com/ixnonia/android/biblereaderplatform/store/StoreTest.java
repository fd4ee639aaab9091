/*
 * Drives the store screen end to end under Robolectric, from the library menu through prices,
 * details, free and paid titles, and syncing. Each test starts the library, opens the store
 * through its menu, and then polls with waitFor while idling the main looper in small steps,
 * because the catalogue, prices, images and server replies arrive asynchronously. Results are read
 * both from views, such as tab titles and tile labels, and from the ownership and usage-token
 * managers. Purchases are injected through IabHelper.setPurchasesForTesting and always cleared in
 * a finally block, so later tests start with no purchases.
 */
package com.ixnonia.android.biblereaderplatform.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnonia.android.biblereaderplatform.AccountRegisterActivity;
import com.ixnonia.android.biblereaderplatform.AppTest;
import com.ixnonia.android.biblereaderplatform.Callback;
import com.ixnonia.android.biblereaderplatform.ProductView;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.biblereaderplatform.managers.BuildManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipRecord;
import com.ixnonia.android.biblereaderplatform.managers.UsageTokenManager;
import com.ixnonia.android.biblereaderplatform.util.IabHelper;
import com.ixnonia.android.biblereaderplatform.util.Purchase;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.services.user.model.Tokens;
import com.ixnonia.android.common.services.user.model.User;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The store, opened from the library menu, against the local servers and the billing stand-in.
 */
public class StoreTest extends AppTest {

    /**
     * The SKU that the purchase tests inject; the tests expect it to become the title with LIN
     * 200003.
     */
    private static final String STUDY_SKU = "com.publisher.reader.wtj";

    @Test
    public void storeShowsOneTabPerCategoryWithBannerProductsAndLabels() {
        StoreActivity store = openStore(startLibrary()).get();
        TabHost tabs = store.findViewById(android.R.id.tabhost);

        // The catalogue has three categories, and the tabs appear in the order asserted below.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals("Bibles", tabTitle(tabs, 0));
        assertEquals("Bible Study", tabTitle(tabs, 1));
        assertEquals("Devotionals", tabTitle(tabs, 2));
        // The store first shows its titles, then their prices once the Play inventory arrives.
        waitFor("the price", () -> "$0.99".equals(label(store, "Plain English Bible")));
        ImageView banner = store.findViewById(R.id.store_banner);
        // Each check idles 50 ms so that posted image work can run. A drawable built from a
        // resource reports that resource id, so -1 means the banner now holds a drawable that did
        // not come from resources.
        waitFor("the banner", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return shadowOf(banner.getDrawable()).getCreatedFromResId() == -1;
        });

        // Tab 2 is Devotionals, where a free title shows the free_book label in place of a price.
        tabs.setCurrentTab(2);
        assertEquals(app.getString(R.string.free_book), label(store, "Morning Light Devotional"));
    }

    @Test
    public void storeSaysThereIsNoConnectionOffline() {
        LibraryActivity library = startLibrary();
        // A null active network makes the app see no connection; it is set before the store opens
        // so that the check made at start-up sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        openStore(library);

        assertEquals(app.getString(R.string.no_internet_connectivity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAFreeTitle() {
        LibraryActivity library = startLibrary();
        // Registering before the store opens signs the new account in, so the added title can be
        // tied to it.
        register(library);
        ActivityController<StoreActivity> controller = openStore(library);
        StoreActivity store = controller.get();
        ((TabHost) store.findViewById(android.R.id.tabhost)).setCurrentTab(2);

        Dialog details = details(store, "Morning Light Devotional");
        // Tapping the price of a free title asks for confirmation, and the positive button
        // confirms the add.
        details.findViewById(R.id.product_details_price).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the Owned label", () -> app.getString(R.string.owned_book).equals(label(store, "Morning Light Devotional")));
        // Syncs that overlap, as the two of a sign-in do, post the title once.
        shadowOf(library).clickMenuItem(R.id.library_menu_sync_library);
        shadowOf(library).clickMenuItem(R.id.library_menu_sync_library);
        // The store goes through pause, stop and destroy, as it would when the user leaves, before
        // the library and server are checked.
        controller.pause().stop().destroy();
        // The title reaches the signed-in account, as a usage token, and the library.
        waitFor("the posted token", () -> record("200004").isAssociatedWithIxnoniaAccount());
        assertTrue(inLibrary("200004"));
        // Exactly one token, after the add and two back-to-back syncs, shows that the overlapping
        // syncs did not post the title twice.
        assertEquals(1, tokens(LoginManager.getInstance().getLoggedInUser().getId()).getTokens().size());
    }

    @Test
    public void buyATitle() {
        LibraryActivity library = startLibrary();
        register(library);
        ActivityController<StoreActivity> controller = openStore(library);
        ((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitFor("the price", () -> "$0.99".equals(label(controller.get(), "Walking Through John")));

        // A tap on the price starts the purchase flow; the stand-in answers unpaid.
        details(controller.get(), "Walking Through John").findViewById(R.id.product_details_price).performClick();
        // No purchase is injected yet, so running the flow to idle must leave 200003 unowned.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(OwnershipManager.getInstance().getAllOwnedLins().contains("200003"));

        try {
            // An injected purchase for STUDY_SKU makes the next purchase flow report the title as
            // bought.
            IabHelper.setPurchasesForTesting(new Purchase(STUDY_SKU, "GPA.TEST-0001", null));
            details(controller.get(), "Walking Through John").findViewById(R.id.product_details_price).performClick();
            // The record can be null until the purchase is processed, so it is checked for null
            // before it is read.
            waitFor("the posted token", () -> record("200003") != null && record("200003").isAssociatedWithIxnoniaAccount());
        } finally {
            // The call with no arguments clears the injected purchases, and it runs even when the
            // wait above fails.
            IabHelper.setPurchasesForTesting();
        }
        waitFor("the Owned label", () -> app.getString(R.string.owned_book).equals(label(controller.get(), "Walking Through John")));
        controller.pause().stop().destroy();
        waitFor("the bought title in the library", () -> inLibrary("200003"));
    }

    @Test
    public void titleBoughtEarlierOnPlayJoinsTheLibraryLoggedOut() {
        LibraryActivity library = startLibrary();
        ActivityController<StoreActivity> controller;
        try {
            // The purchase is present before the store opens, so the store's inventory query finds
            // it even though nobody is signed in.
            IabHelper.setPurchasesForTesting(new Purchase(STUDY_SKU, "GPA.TEST-0002", null));
            controller = openStore(library);
            waitFor("the Play inventory", () -> record("200003") != null);
        } finally {
            IabHelper.setPurchasesForTesting();
        }
        controller.pause().stop().destroy();

        waitFor("the title in the library", () -> inLibrary("200003"));
    }

    @Test
    public void syncPostsNoTokenBackToTheAccountThatGaveIt() {
        // Saving a user record before the library starts makes the app start as that account
        // without a login form.
        User reader = new User();
        reader.setId("U-1001");
        LoginManager.getInstance().saveUserRecord(reader);
        LibraryActivity library = startLibrary();

        shadowOf(library).clickMenuItem(R.id.library_menu_sync_library);
        waitFor("the synced records", () -> record("200003") != null && record("200003").isAssociatedWithIxnoniaAccount());

        // The account already held these three tokens; the count staying at three shows that the
        // sync did not post the records it received back to the same account.
        assertEquals(3, tokens("U-1001").getTokens().size());
    }

    @Test
    public void storeTitleDetails() {
        StoreActivity store = openStore(startLibrary()).get();
        ((TabHost) store.findViewById(android.R.id.tabhost)).setCurrentTab(1);

        Dialog details = details(store, "Walking Through John");

        assertEquals("Walking Through John", text(details, R.id.product_details_title));
        assertEquals("Ruth Ellery (Author)", text(details, R.id.product_details_author));
        assertEquals("$0.99", text(details, R.id.product_details_price));
        // The description is HTML, so only its opening markup is compared.
        assertTrue(page(details.findViewById(R.id.product_details_description))
                .startsWith("<p>A two-chapter study"));
        ImageView cover = details.findViewById(R.id.product_details_image);
        waitFor("the cover", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return shadowOf(cover.getDrawable()).getCreatedFromResId() == -1;
        });
    }

    /** Picks Store in the library menu and opens the screen it starts, once it has loaded. */
    private static ActivityController<StoreActivity> openStore(LibraryActivity library) {
        // Clicking the menu item only records the intent; Robolectric does not start the activity,
        // so it is built from that intent and set up (created, started, resumed) by hand.
        shadowOf(library).clickMenuItem(R.id.library_menu_store);
        Intent intent = shadowOf(library).getNextStartedActivity();
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class, intent).setup();
        View loading = controller.get().findViewById(R.id.loadingFrameLayoutView);
        // A missing loading view or one set to GONE both count as loaded, so this also ends when
        // the layout has no loading view.
        waitFor("the store", () -> loading == null || loading.getVisibility() == View.GONE);
        return controller;
    }

    /** Registers a new IxnoNia ID from the library menu, which signs it in. */
    private static void register(LibraryActivity library) {
        shadowOf(library).clickMenuItem(R.id.ixnonia_id_register);
        AccountRegisterActivity form = Robolectric.buildActivity(AccountRegisterActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        // nanoTime makes the username unique on each call; the password is given twice, once for
        // the confirmation field. The values are paired with the fields by index.
        String[] values = {"Sam", "Buyer", "buyer" + System.nanoTime() + "@example.com", "buyer-pass", "buyer-pass"};
        int[] fields = {R.id.register_field_first_name, R.id.register_field_last_name, R.id.register_field_username,
                R.id.register_field_password, R.id.register_field_password_confirm};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.account_button_submit).performClick();
        // A successful registration shows up as a logged-in user.
        waitFor("the new user", () -> LoginManager.getInstance().getLoggedInUser() != null);
    }

    /** Opens the details of a title from its tile in the current tab. */
    private static Dialog details(StoreActivity store, String title) {
        tile(store, title).performClick();
        // Relies on the tile's click showing its dialog before this returns, since the latest
        // dialog is whatever was shown last.
        return ShadowDialog.getLatestDialog();
    }

    private static String label(StoreActivity store, String title) {
        // The same view shows the price, the free label or the Owned label, depending on the
        // title's state.
        return ((TextView) tile(store, title).findViewById(R.id.volume_price)).getText().toString();
    }

    /** The tile of a title in the current tab, once the grid has laid it out. */
    private static View tile(StoreActivity store, String title) {
        // A one-element array lets the lambda hand back the view it found, since a lambda cannot
        // assign a local variable.
        View[] found = new View[1];
        waitFor("the tile of " + title, () -> {
            // Idling 20 ms on each try lets the grid lay out its tiles; tiles are matched by the
            // ProductView in their tag, not by their text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            found[0] = findView(((TabHost) store.findViewById(android.R.id.tabhost)).getCurrentView(),
                    v -> v.getTag() instanceof ProductView && title.equals(((ProductView) v.getTag()).product.getTitle()));
            return found[0] != null;
        });
        return found[0];
    }

    private static String tabTitle(TabHost tabs, int tab) {
        return ((TextView) tabs.getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The usage tokens that the server holds for an account. */
    private static Tokens tokens(String userId) {
        Tokens[] tokens = new Tokens[1];
        // The failure callback leaves the slot null, so a failed fetch makes the wait below never
        // succeed.
        UsageTokenManager.getInstance().fetchTokens(userId, new Callback<Tokens>() {
            public void success(Tokens result) {
                tokens[0] = result;
            }

            public void failure(String error) {
            }
        });
        waitFor("the account's tokens", () -> tokens[0] != null);
        return tokens[0];
    }

    private static OwnershipRecord record(String lin) {
        // Linear search by LIN; it returns null when no record has that LIN yet, which is why
        // callers check for null while waiting.
        for (OwnershipRecord record : OwnershipManager.getInstance().getRecords()) {
            if (lin.equals(record.getLin())) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void storeThatFailsToLoadHidesItsLoadingViewAndSaysSo() {
        LibraryActivity library = startLibrary();
        // Pointing the store URL at a catalogue that does not exist before the store opens makes
        // its load fail; openStore's wait still ends only because the loading view is hidden on
        // failure.
        BuildManager.getInstance().getBuildProperties().setProperty(app.getString(R.string.store_url),
                "https://store.publisher.example/mobile/missing.json");

        openStore(library);

        assertEquals("Could not load the store. Please try again later.", ShadowToast.getTextOfLatestToast());
    }
}
