/*
 * Drives the account flows through the library's menu against the local servers. A test clicks a
 * menu item, builds the activity that the click started, fills its form fields and presses submit.
 * It then polls with waitFor until the login manager or the library contents change. assertMenu
 * fills a fresh menu to check which account items show for each login state. The last test checks
 * that the API request interceptor builds a Basic Authorization header from an API's username and
 * password.
 */
package com.ixnonia.android.biblereaderplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.UserManager;
import com.ixnonia.android.common.API;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.services.APIRequestInterceptor;
import com.ixnonia.android.common.services.user.model.Login;
import com.ixnonia.android.common.services.user.model.User;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.RequestInterceptor;

/**
 * The account jobs of the library menu: log in, link WORDsearch, register, log out, and the
 * prompt for users migrated from the old WORDsearch app.
 */
public class AccountTest extends AppTest {

    @Test
    public void logInWithIxnoNiaId() {
        // startLibrary returns only after the loading view hides, so the menu items are there to
        // click.
        LibraryActivity library = startLibrary();
        Activity login = open(library, R.id.ixnonia_id_login);

        // The failed attempt and the successful one below use the same login screen; after the
        // failure the test expects no logged-in user and the failure toast.
        signIn(login, "reader@example.com", "wrong-pass");
        waitFor("the login failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login unsuccessful. Please verify your username and password.", ShadowToast.getTextOfLatestToast());
        assertNull(LoginManager.getInstance().getLoggedInUser());

        signIn(login, "reader@example.com", "reader-pass1");
        // Success shows up in the library first, as the owned Bible's LIN; the linked user arrives
        // in a later step, and the login screen finishes.
        waitFor("the owned Bible", () -> inLibrary("200001"));
        assertEquals("U-1001", LoginManager.getInstance().getLoggedInUser().getId());
        waitFor("the linked WORDsearch user", () -> LoginManager.getInstance().getLinkedWSUser() != null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void linkWordsearchId() {
        LibraryActivity library = startLibrary();
        signIn(open(library, R.id.ixnonia_id_login), "newreader@example.com", "newreader-pass3");
        // Waiting for the linked user means the first login's whole chain has run before the
        // second login starts.
        waitFor("the login", () -> LoginManager.getInstance().getLinkedWSUser() != null);

        signIn(open(library, R.id.wordsearch_id_login), "wsreader@example.com", "wsreader-pass2");

        // The second login adds the titles owned through the linked account, and the primary
        // user's id stays the same, as the checks below confirm.
        waitFor("the WORDsearch books", () -> inLibrary("200002") && inLibrary("200003"));
        assertEquals("wsreader@example.com", LoginManager.getInstance().getLinkedWSUser().getLogin().getUsername());
        assertEquals("U-1003", LoginManager.getInstance().getLoggedInUser().getId());
    }

    @Test
    public void registerIxnoNiaId() {
        LibraryActivity library = startLibrary();
        Activity register = open(library, R.id.ixnonia_id_register);
        // A nanosecond suffix gives each run a new username, so the final submit does not meet the
        // conflict that the known address triggers below.
        String username = "reader" + System.nanoTime() + "@example.com";

        type(register, R.id.register_field_first_name, "Ruth");
        type(register, R.id.register_field_last_name, "Reed");
        type(register, R.id.register_field_password, "ruth-pass");
        // Username and confirmation are still empty here. The assertion follows with no waiting,
        // so the password mismatch is expected to be caught before anything asynchronous runs.
        submit(register);
        assertEquals("Passwords do not match. Please Try again.", ShadowToast.getTextOfLatestToast());

        type(register, R.id.register_field_username, "not-an-address");
        type(register, R.id.register_field_password_confirm, "ruth-pass");
        submit(register);
        // Unlike the mismatch, the invalid address is reported asynchronously, as an alert dialog
        // whose message is compared in full.
        waitFor("the validation messages", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error: Email address is invalid",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        type(register, R.id.register_field_username, "reader@example.com");
        submit(register);
        // An address that is already registered must show the conflict toast and still leave no
        // one logged in.
        waitFor("the conflict", () -> ShadowToast.getTextOfLatestToast().startsWith("The username entered already exists"));
        assertNull(LoginManager.getInstance().getLoggedInUser());

        type(register, R.id.register_field_username, username);
        submit(register);
        // Only the fresh address succeeds: that user is logged in under it, and the register
        // screen finishes.
        waitFor("the new user", () -> LoginManager.getInstance().getLoggedInUser() != null);
        assertEquals(username, LoginManager.getInstance().getLoggedInUser().getLogin().getUsername());
        assertTrue(register.isFinishing());
    }

    @Test
    public void logOut() {
        // A user record saved before the library starts makes it start logged in, so the owned
        // title is there without going through a login screen.
        User user = new User();
        user.setId("U-1001");
        LoginManager.getInstance().saveUserRecord(user);
        LibraryActivity library = startLibrary();
        assertTrue(inLibrary("200001"));
        assertMenu(library, true);

        // Logout first shows a confirmation titled as asserted; the positive button accepts it.
        shadowOf(library).clickMenuItem(R.id.ixnonia_id_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign out?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After logout the library must drop the owned title and keep only the free one, ownership
        // must forget its LIN, and the menu must return to its logged-out items.
        waitFor("the free title alone", () -> inLibrary("200004") && !inLibrary("200001"));
        assertNull(LoginManager.getInstance().getLoggedInUser());
        assertFalse(OwnershipManager.getInstance().getAllOwnedLins().contains("200001"));
        assertMenu(library, false);
    }

    @Test
    public void migratedWordsearchUserIsAskedToLogInOrRegister() {
        // Values under these preference keys mark a migrated user. The library then shows a prompt
        // that cannot be cancelled.
        app.getSharedPreferences("WordsearchUserPreferences", Context.MODE_PRIVATE).edit()
                .putString("userId", "old-token").putString("userName", "wsreader@example.com").commit();
        LibraryActivity library = startLibrary();

        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(upgrade).isCancelable());
        // The positive button must start the login screen for the primary id type, and the stored
        // token becomes the linked user's token.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity reports only the intent and builds no activity, so the test
        // checks the class name and the id-type extra instead.
        Intent login = shadowOf(library).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(AccountLoginActivity.IXNONIA_ID, login.getIntExtra(AccountLoginActivity.ID_TYPE, -1));
        assertEquals("old-token", LoginManager.getInstance().getLinkedWSUser().getToken());

        // With no active network, pressing the negative button of the latest dialog that a new
        // library shows must finish that library.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LibraryActivity offline = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void accountCreatedFromTheUpgradePromptKeepsTheWordsearchTitles() {
        // The stored token here is a real one, fetched from the local server for the linked
        // account, so the registration that follows can carry that account's titles over.
        app.getSharedPreferences("WordsearchUserPreferences", Context.MODE_PRIVATE).edit()
                .putString("userId", wordsearchToken("wsreader@example.com", "wsreader-pass2"))
                .putString("userName", "wsreader@example.com").commit();
        LibraryActivity library = startLibrary();

        // The prompt's negative button starts registration, and the started intent is used to
        // build the register activity with its extras.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity register = Robolectric.buildActivity(AccountRegisterActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        type(register, R.id.register_field_first_name, "Walter");
        type(register, R.id.register_field_last_name, "Searcher");
        type(register, R.id.register_field_username, "walter" + System.nanoTime() + "@example.com");
        type(register, R.id.register_field_password, "walter-pass");
        type(register, R.id.register_field_password_confirm, "walter-pass");
        submit(register);

        // The new account must end up with the linked account's two titles and its username.
        waitFor("the WORDsearch titles", () -> inLibrary("200002") && inLibrary("200003"));
        assertEquals("wsreader@example.com", LoginManager.getInstance().getLinkedWSUser().getLogin().getUsername());
    }

    /** The token that the WORDsearch server gives for a login, as the old app kept it. */
    private static String wordsearchToken(String username, String password) {
        // Builds a user that holds only credentials and asks the user manager to fetch the
        // matching linked users. The callback stores the token, and waitFor pumps the looper until
        // it arrives; on failure the slot stays null, so the wait times out and fails the test.
        Login login = new Login();
        login.setUsername(username);
        login.setPassword(password);
        User user = new User();
        user.setLogin(login);
        // A one-element array lets the anonymous callback write a result that this method can
        // read, because captured locals must be effectively final.
        String[] token = new String[1];
        UserManager.getInstance().fetchWSUsers(user, new Callback<User>() {
            public void success(User result) {
                token[0] = result.getToken();
            }

            public void failure(String error) {
            }
        });
        waitFor("the WORDsearch token", () -> token[0] != null);
        return token[0];
    }

    /** Picks a menu item of the library and opens the screen it starts. */
    private static Activity open(LibraryActivity library, int item) {
        shadowOf(library).clickMenuItem(item);
        Intent intent = shadowOf(library).getNextStartedActivity();
        try {
            // The class named in the intent is loaded and built with that same intent, so any
            // extras the menu added reach the screen.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded means the click started something unexpected, and this
            // is reported as a test failure.
            throw new AssertionError(e);
        }
    }

    private static void signIn(Activity login, String username, String password) {
        type(login, R.id.login_field_username, username);
        type(login, R.id.login_field_password, password);
        submit(login);
    }

    /**
     * setText writes straight into the field, with no key events.
     */
    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private static void submit(Activity form) {
        form.findViewById(R.id.account_button_submit).performClick();
    }

    /** Login and register show when logged out; logout and sync when logged in. */
    private static void assertMenu(LibraryActivity library, boolean loggedIn) {
        // A fresh menu is filled and prepared by the activity's own callbacks, so item visibility
        // reflects the current login state rather than an earlier menu's.
        Menu menu = new RoboMenu(library);
        library.onCreateOptionsMenu(menu);
        library.onPrepareOptionsMenu(menu);
        assertEquals(!loggedIn, menu.findItem(R.id.ixnonia_id_login).isVisible());
        assertEquals(!loggedIn, menu.findItem(R.id.ixnonia_id_register).isVisible());
        assertEquals(loggedIn, menu.findItem(R.id.ixnonia_id_logout).isVisible());
        assertEquals(loggedIn, menu.findItem(R.id.library_menu_sync_library).isVisible());
    }

    @Test
    public void longApiCredentialsGoInOneAuthorizationLine() {
        // Gives the base API long credentials, then runs the interceptor against a proxy of
        // RequestFacade that records each call's first two arguments as a header name and value.
        API api = APIManager.getInstance().getAPI(API.APIType.API_LW_SOA_BASE);
        api.setUsername("a.reader.with.a.long.name@example.com");
        api.setPassword("and-a-long-password-as-well");
        Map<String, String> headers = new HashMap<>();

        new APIRequestInterceptor(api).intercept((RequestInterceptor.RequestFacade) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{RequestInterceptor.RequestFacade.class},
                (proxy, method, args) -> headers.put((String) args[0], (String) args[1])));

        // The expected value is plain Base64 of username:password with no line breaks, so a value
        // encoded with line wrapping would not match.
        assertEquals("Basic " + Base64.getEncoder().encodeToString(
                "a.reader.with.a.long.name@example.com:and-a-long-password-as-well".getBytes()), headers.get("Authorization"));
    }
}
