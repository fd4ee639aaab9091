/*
 * Exercises the library screen from app start against the local servers. Each test acts through
 * menu items, grid tiles, dialogs or the search field. It then checks LibraryManager's categories,
 * the grid adapter, the free title's download record or files on disk. describe turns a list of
 * categories into one string, so a whole library is compared in one assertion. Some tests seed the
 * offline cache with products built by Gson, and some run under their own application class to lay
 * out old book folders before start.
 */
package com.ixnonia.android.biblereaderplatform.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixnonia.android.biblereaderplatform.AppTest;
import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.biblereaderplatform.Callback;
import com.ixnonia.android.biblereaderplatform.ProductView;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.managers.CategoryManager;
import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubRecord.DownloadState;
import com.ixnonia.android.biblereaderplatform.managers.OfflineLibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.ProductManager;
import com.ixnonia.android.biblereaderplatform.managers.UserManager;
import com.ixnonia.android.common.API;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.FileModel;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.SingleKeyEncryption;
import com.ixnonia.android.common.UnZipper;
import com.ixnonia.android.common.services.product.model.Product;
import com.ixnonia.android.common.services.user.model.User;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of the library screen, from the app's start against the local servers.
 */
@Config(shadows = LibraryJobsTest.RealResultReceiver.class)
public class LibraryJobsTest extends AppTest {

    /**
     * Lets ResultReceiver run its own code, which hands results to the receiver's handler:
     * Robolectric's stand-in for it calls back on the sender's thread, the download's.
     */
    @Implements(ResultReceiver.class)
    public static class RealResultReceiver {
    }

    /**
     * The one product that a logged-out library shows.
     */
    private static final String FREE_TITLE = "Morning Light Devotional";
    /**
     * The free title's content id, which also names its book folder under the EPUB files directory
     * and keys its download record.
     */
    private static final String FREE_CONTENT_ID = "C2A8E5F1-3B7D-4E29-8A6C-1D4F9B2E7A35";

    @Test
    public void startSyncsTheLibraryOrRestoresItFromTheOfflineCache() throws Exception {
        startLibrary();
        assertEquals("Devotionals: " + FREE_TITLE, shown());
        // Waiting for the single cached record before the restart makes the second start depend on
        // what was saved, not on data still held in memory.
        waitFor("the offline cache", () -> OfflineLibraryManager.getInstance().getRecords().size() == 1);

        // Called directly, dropSingletons clears the managers in the middle of the test, so the
        // second start has to rebuild the library from scratch.
        dropSingletons();
        startLibrary();
        assertEquals("Devotionals: " + FREE_TITLE, shown());
    }

    @Test
    public void loggedInUserWithoutTokensGetsTheFreeTitles() {
        // Saving this user before start makes the start logged in; the test expects the library to
        // fall back to the free title alone for this account.
        signIn("U-1003");
        startLibrary();
        assertEquals("Devotionals: " + FREE_TITLE, shown());
    }

    @Test
    public void syncLibraryFromTheMenu() {
        LibraryActivity library = startLibrary();
        // Signing in after start means the first load ran logged out, so only the sync from the
        // menu can bring the owned titles.
        signIn("U-1001");

        shadowOf(library).clickMenuItem(R.id.library_menu_sync_library);

        waitFor("the owned titles", () -> shown().startsWith("Bible Study"));
        // The expected string puts categories and the titles within them in alphabetical order and
        // keeps the free title alongside the owned ones.
        assertEquals("Bible Study: Walking Through John | Bibles: Plain English Bible, Sample Study Bible"
                + " | Devotionals: " + FREE_TITLE, shown());
        assertEquals(new HashSet<>(Arrays.asList("200001", "200002", "200003", "200004")),
                new HashSet<>(OwnershipManager.getInstance().getAllOwnedLins()));
        // Four cached records: the three owned titles plus the free one.
        waitFor("the offline cache", () -> OfflineLibraryManager.getInstance().getRecords().size() == 4);
    }

    @Test
    public void categoryListShowsTheChosenCategory() {
        LibraryActivity library = startLibrary();
        SpinnerAdapter categories = CategoryManager.getInstance().getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < categories.getCount(); i++) {
            names.append(categories.getItem(i)).append(';');
        }
        // The three fixed entries come before the one content category, which gives the positions
        // 2 and 3 selected below.
        assertEquals("All Products;Archived;Downloaded;Devotionals;", names.toString());

        library.getActionBar().setSelectedNavigationItem(2);
        // Nothing has been downloaded yet, so the Downloaded category shows up with no titles.
        waitFor("the Downloaded category", () -> adapterShows().equals("Downloaded:"));
        library.getActionBar().setSelectedNavigationItem(3);
        waitFor("the Devotionals category", () -> adapterShows().equals("Devotionals: " + FREE_TITLE));
        library.getActionBar().setSelectedNavigationItem(0);
        // Going back to position 0 brings back the full list.
        waitFor("all products", () -> adapterShows().equals("Devotionals: " + FREE_TITLE));
    }

    @Test
    public void titleAuthorFilterNarrowsTheGridAsOneTypes() {
        signIn("U-1001");
        LibraryActivity library = startLibrary();
        SearchView search = search(library);

        // Only the study guide matches this query, found through its author; the next query, in
        // lower case, finds a title with capitals, so matching ignores case.
        search.setQuery("ell", false);
        waitFor("the author's title", () -> adapterShows().equals("Bible Study: Walking Through John"));
        search.setQuery("plain", false);
        waitFor("the matching title", () -> adapterShows().equals("Bibles: Plain English Bible"));
        search.setQuery("", false);
        // An empty query must make the adapter show exactly the full library again.
        waitFor("every title", () -> adapterShows().equals(shown()));
    }

    @Test
    public void filterSkipsTitlesWithoutContributorsAndListsEachMatchOnce() {
        Gson gson = new Gson();
        // Seeds the cache with one product that has no contributors and one that sits in two
        // categories and has two contributors who both match the query below.
        OfflineLibraryManager.getInstance().saveRecords(
                gson.fromJson("{lin:'900001',title:'Hymns',categories:[{name:'s',displayName:'Songs'}]}", Product.class),
                gson.fromJson("{lin:'900002',title:'Letters',categories:[{name:'s',displayName:'Songs'},{name:'t',displayName:'Travel'}],contributors:["
                        + "{name:'Ann Smith',displayName:'Ann Smith',role:''},{name:'Bo Smith',displayName:'Bo Smith',role:''}]}", Product.class));
        LibraryActivity library = startLibrary();
        SearchView search = search(library);

        search.setQuery("smith", false);
        // The product without contributors must be skipped without error, and the other one
        // appears once in each of its categories, not once per matching contributor.
        waitFor("the one match", () -> adapterShows().equals("Songs: Letters | Travel: Letters"));
    }

    @Test
    public void infoButtonShowsTheProductDetails() {
        LibraryActivity library = startLibrary();

        Dialog details = details(library, FREE_TITLE);

        // The details dialog fills its title, author line and description from the product as the
        // server sent it.
        assertEquals(FREE_TITLE, text(details, R.id.product_details_title));
        assertEquals("Samuel Okafor (Author)", text(details, R.id.product_details_author));
        // The description is read back through AppTest.page; the technical specifications are
        // expected right after the server's text.
        assertTrue(page(details.findViewById(R.id.product_details_description))
                .startsWith("<p>Two short morning readings. <b>Free.</b></p><p>Technical Specifications:"));
        ImageView cover = details.findViewById(R.id.product_details_image);
        // Picasso hands its finished images over in batches after a short delay, so the clock moves on.
        waitFor("the cover", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A value of -1 marks a drawable that was not made from a resource, which the test
            // takes to be the fetched cover.
            return shadowOf(cover.getDrawable()).getCreatedFromResId() == -1;
        });
    }

    @Test
    public void downloadForOfflineReading() throws Exception {
        LibraryActivity library = startLibrary();

        download(library);

        // Checked right after the download starts, so the progress bar must already be showing
        // while the download runs.
        assertEquals(View.VISIBLE, tile(library, FREE_TITLE).findViewById(R.id.volume_download_progress_bar).getVisibility());
        waitFor("the download", () -> state() == DownloadState.COMPLETED);
        File book = new File(BibleReaderPlatformApplication.EPUB_FILES_DIR, FREE_CONTENT_ID);
        // The package file is stored as it is, while the content file carries an .enc suffix;
        // reading it back under its plain name must give HTML.
        assertTrue(new File(book, "OEBPS/content.opf").isFile());
        assertTrue(new File(book, "OEBPS/day1.xhtml.enc").isFile());
        UnZipper reader = new UnZipper(FREE_CONTENT_ID);
        assertTrue(new String(reader.fileModelToByteArray(reader.retrieveFileByName("day1.xhtml")), "UTF-8").contains("<html"));
        assertEquals(FREE_TITLE, ProductManager.getInstance().getDownloadedProducts().get(0).getTitle());
        // The tile is updated after completion, not at the same moment, so its progress bar is
        // polled rather than checked once.
        waitFor("the tile to stop its progress bar", () -> tile(library, FREE_TITLE)
                .findViewById(R.id.volume_download_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void failedUnzipIsAnErrorNotACompletedDownload() {
        LibraryActivity library = startLibrary();
        // A folder where the package file goes makes every unzip fail.
        assertTrue(new File(BibleReaderPlatformApplication.EPUB_FILES_DIR, FREE_CONTENT_ID + "/OEBPS/content.opf").mkdirs());

        download(library);

        // The state must become ERROR, not COMPLETED. The extra idle runs anything posted after
        // the error before the product list is checked.
        waitFor("the failed download", () -> state() == DownloadState.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProductManager.getInstance().getDownloadedProducts().isEmpty());
    }

    @Test
    public void deleteTheLocalCopy() {
        LibraryActivity library = startLibrary();
        download(library);
        waitFor("the download", () -> state() == DownloadState.COMPLETED);

        Dialog details = details(library, FREE_TITLE);
        // Once the title is downloaded, the price button offers deletion and the archive button is
        // hidden.
        assertEquals(app.getString(R.string.delete_book), text(details, R.id.product_details_price));
        assertEquals(View.GONE, details.findViewById(R.id.archiveButton).getVisibility());
        details.findViewById(R.id.product_details_price).performClick();
        // Confirming the deletion must remove the book folder and reset the record to not
        // downloaded, while the title stays in the library.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertFalse(new File(BibleReaderPlatformApplication.EPUB_FILES_DIR, FREE_CONTENT_ID).exists());
        assertEquals(DownloadState.NOT_YET_DOWNLOADED, state());
        assertTrue(ProductManager.getInstance().getDownloadedProducts().isEmpty());
        assertEquals("Devotionals: " + FREE_TITLE, shown());
    }

    @Test
    public void archiveAndUnarchiveATitle() {
        LibraryActivity library = startLibrary();

        // Archiving from the details dialog, once confirmed, must hide the title from the library
        // and list it among the archived products.
        details(library, FREE_TITLE).findViewById(R.id.archiveButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the title to hide", () -> shown().isEmpty());
        assertEquals(FREE_TITLE, ProductManager.getInstance().getArchivedProducts().get(0).getTitle());

        // This menu item switches the grid to archived titles; clicked again after the unarchive
        // below, it must bring the main library back.
        shadowOf(library).clickMenuItem(R.id.library_menu_archive);
        waitFor("archived titles to show", () -> !shown().isEmpty());
        Dialog details = details(library, FREE_TITLE);
        assertEquals(app.getString(R.string.unarchive), text(details, R.id.archiveButton));
        details.findViewById(R.id.archiveButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        shadowOf(library).clickMenuItem(R.id.library_menu_archive);
        waitFor("the title to show", () -> shown().equals("Devotionals: " + FREE_TITLE));
        assertTrue(ProductManager.getInstance().getArchivedProducts().isEmpty());
    }

    @Test
    public void archivedTitleStaysHiddenAfterSyncAndRestart() throws Exception {
        LibraryActivity library = startLibrary();
        details(library, FREE_TITLE).findViewById(R.id.archiveButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the title to hide", () -> shown().isEmpty());

        // The archived state must survive a sync that brings the owned titles, and then a restart
        // from the offline cache.
        signIn("U-1001");
        shadowOf(library).clickMenuItem(R.id.library_menu_sync_library);
        waitFor("the owned titles", () -> shown().startsWith("Bible Study"));
        String owned = "Bible Study: Walking Through John | Bibles: Plain English Bible, Sample Study Bible";
        assertEquals(owned, shown());
        // Four records are cached, the archived title among them, yet the restart must still leave
        // it hidden.
        waitFor("the offline cache", () -> OfflineLibraryManager.getInstance().getRecords().size() == 4);

        dropSingletons();
        startLibrary();
        assertEquals(owned, shown());
        assertEquals(FREE_TITLE, ProductManager.getInstance().getArchivedProducts().get(0).getTitle());
    }

    @Test
    public void aboutShowsTheNameVersionAndPublisher() {
        LibraryActivity library = startLibrary();

        shadowOf(library).clickMenuItem(R.id.library_menu_about);

        assertEquals(" " + app.getString(R.string.app_name) + " 2.4.5\n\u00A9 " + app.getString(R.string.year_and_name)
                + "\n" + app.getString(R.string.city_state_zip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The app on a device that holds books in the old folder, from an earlier version. */
    public static class AppWithOldBooks extends BibleReaderPlatformApplication {
        @Override
        public void onCreate() {
            // Creates, under the old path, one book folder that has content and one empty folder,
            // so start-up finds both.
            new File(getExternalFilesDir(null), "user/epubs/" + FREE_CONTENT_ID + "/OEBPS").mkdirs();
            new File(getExternalFilesDir(null), "user/epubs/0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15").mkdirs();
            // super.onCreate comes last so that both folders exist before the app's own start-up
            // code runs.
            super.onCreate();
        }
    }

    @Test
    @Config(application = AppWithOldBooks.class)
    public void oldBooksMoveIntoTheBookFolderAtStart() {
        // The old root folder disappearing marks the end of the move.
        waitFor("the move", () -> !new File(app.getExternalFilesDir(null), "user").exists());

        File moved = new File(BibleReaderPlatformApplication.EPUB_FILES_DIR, FREE_CONTENT_ID);
        assertTrue(new File(moved, "OEBPS").isDirectory());
        // The moved book gets a marker file and counts as downloaded, while the empty old folder
        // is not carried over.
        assertTrue(new File(moved, "oldContentFlag").isFile());
        assertEquals(DownloadState.COMPLETED, state());
        assertFalse(new File(BibleReaderPlatformApplication.EPUB_FILES_DIR, "0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15").exists());
    }

    /** A user signed in on this device in an earlier session. */
    private static void signIn(String id) {
        // Only the id is set, and it must be saved before startLibrary for the start to use that
        // user.
        User user = new User();
        user.setId(id);
        LoginManager.getInstance().saveUserRecord(user);
    }

    /** Picks the search item of the menu and finds the search field it opens in the action bar. */
    private static SearchView search(LibraryActivity library) {
        shadowOf(library).clickMenuItem(R.id.library_menu_search);
        // A short clock advance lets the search action view expand before the tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return (SearchView) findView(library.getWindow().getDecorView(), v -> v instanceof SearchView);
    }

    /** Opens the details of a title from its tile's info button. */
    private static Dialog details(LibraryActivity library, String title) {
        tile(library, title).findViewById(R.id.volume_info).performClick();
        // The info click shows the dialog at once, so the latest dialog is the details one.
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the download of the free title from its details, on mobile data just once. */
    private static void download(LibraryActivity library) {
        details(library, FREE_TITLE).findViewById(R.id.product_details_price).performClick();
        // The positive button confirms the download, and the neutral button then gives the
        // one-time answer to the mobile-data prompt that follows.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_NEUTRAL);
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling after the click runs what the button posted, so the next call finds the dialog
        // that follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid tile of a title, once the grid has laid it out. */
    private static View tile(LibraryActivity library, String title) {
        View[] found = new View[1];
        waitFor("the tile of " + title, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Tiles are found through the ProductView kept as their tag, and the clock advance on
            // each pass gives the grid time to lay them out.
            found[0] = findView(library.findViewById(R.id.library_grid),
                    v -> v.getTag() instanceof ProductView && title.equals(((ProductView) v.getTag()).product.getTitle()));
            return found[0] != null;
        });
        return found[0];
    }

    private static DownloadState state() {
        // The record is read again on every call, so a polling waitFor sees its latest state.
        return LocalEPubManager.getInstance().getRecordForContentId(FREE_CONTENT_ID).getDownloadState();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The library as its categories and titles. */
    private static String shown() {
        return describe(LibraryManager.getInstance().getLibrary());
    }

    /** What the grid's adapter shows. */
    private static String adapterShows() {
        return describe(LibraryManager.getInstance().getLibraryAdapter().getLibraryCategories());
    }

    /**
     * Example: Bibles with titles A and B, followed by an empty Downloaded category, gives
     * "Bibles: A, B | Downloaded:".
     */
    private static String describe(List<LibraryCategory> categories) {
        StringBuilder text = new StringBuilder();
        for (LibraryCategory category : categories) {
            text.append(text.length() > 0 ? " | " : "").append(category.getTitle()).append(':');
            for (int i = 0; i < category.getProducts().size(); i++) {
                text.append(i > 0 ? ", " : " ").append(category.getProducts().get(i).getTitle());
            }
        }
        return text.toString();
    }

    @Test
    public void filterListsEachTitleWithoutALin() {
        Gson gson = new Gson();
        // Neither product has a LIN, and both must still appear for a query that each of them
        // matches.
        OfflineLibraryManager.getInstance().saveRecords(
                gson.fromJson("{title:'Hymns',categories:[{name:'s',displayName:'Songs'}]}", Product.class),
                gson.fromJson("{title:'Psalms',categories:[{name:'s',displayName:'Songs'}]}", Product.class));
        LibraryActivity library = startLibrary();

        search(library).setQuery("s", false);
        waitFor("both matches", () -> adapterShows().equals("Songs: Hymns, Psalms"));
    }

    @Test
    public void filesAndFoldersThatABookLacksAreNotFound() {
        LibraryActivity library = startLibrary();
        // The same reader is used before and after the download, so it is expected to see the
        // files once they arrive.
        UnZipper reader = new UnZipper(FREE_CONTENT_ID);

        // Not downloaded yet.
        assertThrows(FileNotFoundException.class, () -> reader.retrieveFileByName("day1.xhtml"));
        // A folder that is missing gives an empty list rather than an exception.
        assertTrue(reader.retrieveFileNamesInFolder("cp_index").isEmpty());

        download(library);
        waitFor("the tile to stop its progress bar", () -> state() == DownloadState.COMPLETED && tile(library, FREE_TITLE)
                .findViewById(R.id.volume_download_progress_bar).getVisibility() == View.GONE);
        // The devotional has no index folder.
        assertTrue(reader.retrieveFileNamesInFolder("cp_index").isEmpty());
    }

    @Test
    public void encryptionThatCannotStartFailsTheDownload() throws Exception {
        // An IV file of the wrong length, as a cut-short write leaves it.
        try (FileOutputStream iv = app.openFileOutput("file_encryption_iv", 0)) {
            // Written before start, so the download's encryption meets this file when it begins.
            iv.write(new byte[8]);
        }
        LibraryActivity library = startLibrary();

        download(library);

        // The download must end in ERROR rather than stay running or complete.
        waitFor("the failed download", () -> state() == DownloadState.ERROR);
    }

    @Test
    public void singleKeyEncryptionWithoutAKeyFailsInsteadOfLeavingTheFilePlain() {
        // The key file can be neither read nor written.
        assertTrue(new File(app.getFilesDir(), "securitymanager").mkdirs());
        SingleKeyEncryption.initialize("device-key");
        SingleKeyEncryption encryption = SingleKeyEncryption.getInstance(app);

        // encrypt must throw IOException rather than return the content unencrypted.
        assertThrows(IOException.class, () -> encryption.encrypt(
                new FileModel(new ByteArrayInputStream("<html/>".getBytes()), "day1.xhtml")));
    }

    /** The device of AppWithOldBooks with its book folder on another disk, where a folder cannot be renamed to. */
    public static class AppWithOldBooksOnAnotherDisk extends AppWithOldBooks {
        private File books;

        /**
         * Only typed folders move to a temporary directory under /dev/shm, a separate in-memory
         * file system on Linux. The untyped call stays on the usual disk, so the old books and the
         * new book folder are on different file systems.
         */
        @Override
        public File getExternalFilesDir(String type) {
            if (type == null) {
                return super.getExternalFilesDir(null);
            }
            try {
                if (books == null) {
                    // Created the first time it is needed and then kept, so every typed call
                    // returns the same folder for the life of the application.
                    books = new File(Files.createTempDirectory(Paths.get("/dev/shm"), "books").toFile(), type);
                    books.mkdirs();
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return books;
        }
    }

    @Test
    @Config(application = AppWithOldBooksOnAnotherDisk.class)
    public void oldBooksMoveIntoABookFolderOnAnotherDisk() throws Exception {
        try {
            // Runs the same-disk test body under this application; the finally block deletes the
            // parent of the book folder, whether or not the body passed.
            oldBooksMoveIntoTheBookFolderAtStart();
        } finally {
            FileUtils.deleteDirectory(new File(BibleReaderPlatformApplication.EPUB_FILES_DIR).getParentFile());
        }
    }

    @Test
    public void noToMobileDataLeavesTheTileIdle() {
        LibraryActivity library = startLibrary();
        details(library, FREE_TITLE).findViewById(R.id.product_details_price).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The negative button answers no to the mobile-data prompt, and the adapter refresh then
        // draws the tile's real state, with no progress bar.
        answer(DialogInterface.BUTTON_NEGATIVE);

        LibraryManager.getInstance().updateAdapter();

        assertEquals(View.GONE, tile(library, FREE_TITLE).findViewById(R.id.volume_download_progress_bar).getVisibility());
    }

    @Test
    public void downloadSendsLongCredentialsOnOneHeaderLine() throws Exception {
        LibraryActivity library = startLibrary();
        // Long enough that a value encoded with line wrapping would split across lines.
        API epublican = APIManager.getInstance().getAPI(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN);
        epublican.setUsername("a-reader-with-a-long-name@example.com");
        epublican.setPassword("and-a-password-to-match-it");
        String[] authorization = new String[1];

        downloadFrom(library, exchange -> {
            authorization[0] = exchange.getRequestHeaders().getFirst("Authorization");
            // A 404 ends the download once the header has been captured, so downloadFrom's wait
            // for ERROR returns.
            exchange.sendResponseHeaders(404, -1);
        });

        assertEquals("Basic " + Base64.getEncoder().encodeToString(
                "a-reader-with-a-long-name@example.com:and-a-password-to-match-it".getBytes(StandardCharsets.UTF_8)), authorization[0]);
    }

    @Test
    public void downloadAnsweredWithAPermanentRedirectIsAnError() throws Exception {
        LibraryActivity library = startLibrary();

        downloadFrom(library, exchange -> {
            // A permanent redirect to another host must end in an error, with no downloaded
            // product.
            exchange.getResponseHeaders().set("Location", "https://content-epublicanapi.publisher.example/moved");
            exchange.sendResponseHeaders(301, -1);
        });

        assertTrue(ProductManager.getInstance().getDownloadedProducts().isEmpty());
    }

    /**
     * Downloads the free title from a download host on a port of its own, which answers as the
     * handler says, and waits until the download fails.
     */
    private static void downloadFrom(LibraryActivity library, HttpHandler handler) throws Exception {
        HttpsServer host = host(handler);
        API epublican = APIManager.getInstance().getAPI(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN);
        // Inserting :8443 after the host's ".example/" sends the download to the test's own host
        // instead of the local servers.
        epublican.setBaseURL(epublican.getBaseURL().replace(".example/", ".example:8443/"));
        try {
            download(library);
            waitFor("the failed download", () -> state() == DownloadState.ERROR);
        } finally {
            // Stopping the host in finally frees port 8443 for later tests even when the wait
            // fails.
            host.stop(0);
        }
    }

    @Test
    public void firstCategoryBeforeTheLibraryLoadsIsDownloaded() {
        // create alone, without start or resume, so the library has not loaded when the adapter is
        // checked.
        Robolectric.buildActivity(LibraryActivity.class).create();
        assertEquals("Downloaded", CategoryManager.getInstance().getAdapter().getItem(0));

        // Picking position 0 before loading must show the Downloaded category with no titles.
        CategoryManager.getInstance().onNavigationItemSelected(0, 0);

        assertEquals("Downloaded:", adapterShows());
    }

    @Test
    public void failedTokenFetchReachesTheSyncCallback() {
        // No account on the server has this id.
        signIn("U-9999");
        String[] failure = new String[1];

        // The token fetch for this id fails, and the failure must reach the sync's callback; if it
        // never did, waitFor would time out.
        UserManager.getInstance().updateOwnershipRecords(new Callback<List<Product>>() {
            public void success(List<Product> products) {
            }

            public void failure(String error) {
                failure[0] = error;
            }
        });

        waitFor("the failure", () -> failure[0] != null);
    }

    @Test
    public void descriptionKeepsPercentAndHashSigns() {
        // Percent and hash signs would be read as URL syntax in a data URL; page undoes that URL
        // encoding, so the description must come back unchanged.
        OfflineLibraryManager.getInstance().saveRecords(new Gson().fromJson(
                "{lin:'900003',title:'Tithes',description:'<p>Give 10% to #1 causes</p>',categories:[{name:'s',displayName:'Stewardship'}]}",
                Product.class));
        LibraryActivity library = startLibrary();

        Dialog details = details(library, "Tithes");

        assertTrue(page(details.findViewById(R.id.product_details_description)).startsWith("<p>Give 10% to #1 causes</p>"));
    }
}
