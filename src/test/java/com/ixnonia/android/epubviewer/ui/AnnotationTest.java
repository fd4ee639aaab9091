/*
 * Exercises highlights, notes, bookmarks, copy and workbook answers in an open book without a live
 * page. The test plays the page's side by calling the EPubJavascriptInterface bridge directly, and
 * reads the app's side from the javascript: scripts the pane has loaded, decoding their
 * single-quoted JSON argument. A typical flow logs in and loads the first page, taps a
 * selection-menu item, answers the pane's request for the selection through onSelectedTextInfo,
 * then fills in and confirms a dialog. An annotation counts as saved on the server once the pane
 * redraws it with a positive id; notes kept only on the device have negative ids.
 */
package com.ixnonia.android.epubviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.common.services.ServiceFactory;
import com.ixnonia.android.common.services.annotation.AnnotationManager;
import com.ixnonia.android.common.services.annotation.model.Annotation;
import com.ixnonia.android.common.services.annotation.model.Annotations;
import com.ixnonia.android.common.services.annotation.model.Note;
import com.ixnonia.android.epubviewer.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Issue 10: highlights, notes, bookmarks, copy and workbook answers in an open book, kept on the
 * device and on the annotation server.
 */
public class AnnotationTest extends ReaderAppTest {

    private static final String DEVOTIONAL = "Morning Light Devotional";
    /**
     * The devotional's asset id, used to look up its annotations on the device and to tag the note
     * saved from the other device.
     */
    private static final String DEVOTIONAL_ID = "C2A8E5F1-3B7D-4E29-8A6C-1D4F9B2E7A35";
    private static final String NEW_READER = "newreader@example.com";
    private static final String NEW_READER_ID = "U-1003";
    /**
     * A range in spine item 0 that every selection in these tests reports.
     */
    private static final String SELECTION = "epubcfi(/6/2!/4/4,/1:10,/1:22)";

    /**
     * The open reader, replaced whenever a book is reopened; tapHighlightMenu searches its window.
     */
    private EPubPaneContainer reader;

    @Test
    public void highlightIsDrawnAtOnceRecolouredAndDeleted() {
        EPubPaneWebView first = openAs(NEW_READER, "newreader-pass3");
        EPubJavascriptInterface page = bridge(first);

        select(first, R.id.annotation_menu_highlight);
        // The menu item does not act at once; it asks the page for the selection and its kind, and
        // the page replies through the bridge on the next line.
        assertEquals("javascript:getSelectedTextInfo('highlight')", last(first));
        page.onSelectedTextInfo("highlight", SELECTION, "turns from black", "");
        // Drawn before the server answers.
        assertEquals("rgba(255, 236, 146, 1.0)", drawn(first, "highlights").get("color").getAsString());
        // The highlight is redrawn once the server has given it an id.
        long id = serverId(first, "displayHighlights", "highlights");

        // Tapped while the colours of the new highlight are still offered.
        page.onAnnotationClicked(String.valueOf(id));
        // The script count taken before the tap lets the wait below tell when the scripts from the
        // colour change, including those that follow the server's reply, have all been loaded.
        int scripts = scripts(first).size();
        tapHighlightMenu(R.id.highlight_menu_green);
        assertEquals("rgba(210, 222, 141, 1.0)", drawn(first, "highlights").get("color").getAsString());
        assertEquals(Annotation.HighlightColor.GREEN, AnnotationManager.getInstance().fetchAnnotation(id).getColor());
        waitFor("the server to take the colour", () -> scripts(first).size() == scripts + 3);

        page.onAnnotationClicked(String.valueOf(id));
        tapHighlightMenu(R.id.highlight_menu_delete);
        // The device copy is removed as soon as delete is tapped.
        assertEquals("javascript:removeAnnotationById(" + id + ");", last(first));
        assertNull(AnnotationManager.getInstance().fetchAnnotation(id));
    }

    @Test
    public void noteIsSavedMarkedReopenedAndRemovedWhenEmptied() {
        EPubPaneWebView first = openAs(NEW_READER, "newreader-pass3");
        EPubJavascriptInterface page = bridge(first);

        select(first, R.id.annotation_menu_note);
        page.onSelectedTextInfo("note", SELECTION, "turns from black", "");
        answer("Grey before gold", R.id.saveView);
        assertEquals(SELECTION, drawn(first, "notes").get("cfiRange").getAsString());
        long id = serverId(first, "displayAnnotations", "notes");
        assertEquals("Grey before gold", AnnotationManager.getInstance().fetchAnnotation(id).getContent());

        page.onAnnotationClicked(String.valueOf(id));
        // Reopening a note shows its saved text in the same field it was typed into.
        assertEquals("Grey before gold", ((TextView) latestDialog().findViewById(R.id.workbookAnswer)).getText().toString());
        // Saving empty text deletes the note rather than keeping an empty one.
        answer("", R.id.saveView);
        assertEquals("javascript:removeAnnotationById(" + id + ");", last(first));
        assertNull(AnnotationManager.getInstance().fetchAnnotation(id));
    }

    @Test
    public void bookmarkIsSavedMarkedAndDeleted() {
        EPubPaneWebView first = openAs(NEW_READER, "newreader-pass3");
        EPubJavascriptInterface page = bridge(first);

        select(first, R.id.annotation_menu_bookmark);
        page.onSelectedTextInfo("bookmark", SELECTION, "turns from black", "");
        // The bookmark dialog hides the text field, so Save is tapped without typing.
        assertEquals(View.GONE, latestDialog().findViewById(R.id.workbookAnswer).getVisibility());
        latestDialog().findViewById(R.id.saveView).performClick();
        assertEquals(SELECTION, drawn(first, "bookmarks").get("cfiRange").getAsString());
        long id = serverId(first, "displayAnnotations", "bookmarks");

        page.onAnnotationClicked(String.valueOf(id));
        answer("", R.id.deleteView);
        assertEquals("javascript:removeAnnotationById(" + id + ");", last(first));
        assertNull(AnnotationManager.getInstance().fetchAnnotation(id));
    }

    @Test
    public void copyPutsSelectedTextOnClipboard() {
        // No login: copying needs no account.
        library = startLibrary();
        reader = open(DEVOTIONAL);
        EPubPaneWebView first = page(reader, 0);
        loadPage(first);

        select(first, R.id.annotation_menu_copy);
        bridge(first).onSelectedTextInfo("copy", SELECTION, "turns from black", "");
        ClipboardManager clipboard = reader.getSystemService(ClipboardManager.class);
        assertEquals("turns from black", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workbookAnswerIsSavedShownAndShownAgainOnReopening() {
        String study = "Walking Through John";
        // A quote, a backslash and a tab must not stop the answers from showing.
        String text = "Before \"the beginning\", \\ before\ttime; it's older";
        EPubPaneWebView first = openAs(READER, READER_PASSWORD, study);

        tapAnswerArea(first);
        answer(text, R.id.saveView);
        // The answer survives the escaping of the script's JSON literal and json's decoding of it.
        assertEquals(text, workbookAnswer(first).get("responseText").getAsString());
        waitFor("the server's id", () -> workbookAnswer(first).get("annotationId").getAsLong() > 0);

        // Going back closes the book; reopening it must load the answer again from what was
        // stored.
        reader.onBackPressed();
        reader = open(study);
        EPubPaneWebView reopened = page(reader, 0);
        loadPage(reopened);
        waitFor("the answer again", () -> workbookAnswer(reopened) != null && workbookAnswer(reopened).has("responseText"));
        assertEquals(text, workbookAnswer(reopened).get("responseText").getAsString());

        tapAnswerArea(reopened);
        answer(text, R.id.deleteView);
        // Deleting removes the answer's text, but the question's entry is still sent to the page.
        assertFalse(workbookAnswer(reopened).has("responseText"));
    }

    @Test
    public void annotationsGoToTheServerAndComeBackAtLoginAndStart() {
        // The user's other device saved a note on the server.
        String elsewhere = "From the tablet " + System.nanoTime();
        Annotation other = new Annotation(Annotation.AnnotationType.NOTE, true);
        other.setUserId(NEW_READER_ID);
        other.setAsset(DEVOTIONAL_ID);
        other.setLocation(SELECTION);
        other.setContent(elsewhere);
        boolean[] saved = new boolean[1];
        // Created straight through the annotation service, as another device would, so it exists
        // only on the server.
        ServiceFactory.createAnnotationService().createAnnotationInCloud(Note.getNote(other), callback(a -> saved[0] = true));
        waitFor("the other device", () -> saved[0]);

        EPubPaneWebView first = openAs(NEW_READER, "newreader-pass3");
        waitFor("the note from the other device", () -> local(elsewhere) != null);
        // A positive id shows that the note was pulled from the server at login.
        assertTrue(local(elsewhere).getId() > 0);

        // Offline, a new note stays on the device until the next start of the app syncs it.
        String offline = "Written on the train " + System.nanoTime();
        // The current network is kept so that it can be restored after the offline step.
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        select(first, R.id.annotation_menu_note);
        bridge(first).onSelectedTextInfo("note", SELECTION, "turns from black", "");
        answer(offline, R.id.saveView);
        // A negative id marks a note that is saved only on the device.
        assertTrue(local(offline).getId() < 0);

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        // Starting the library again counts as a new start of the app, which syncs the pending
        // note.
        Robolectric.buildActivity(LibraryActivity.class).setup();
        waitFor("the offline note on the server", () -> local(offline).getId() > 0);
        Annotations[] server = new Annotations[1];
        AnnotationManager.getInstance().fetchAnnotationsFromAPI(NEW_READER_ID, callback(a -> server[0] = a));
        waitFor("the server's annotations", () -> server[0] != null);
        assertTrue(server[0].getNotes().stream().anyMatch(note -> offline.equals(note.getContent())));
    }

    /** Logs in, opens the title (the devotional unless named) and loads its first page. */
    private EPubPaneWebView openAs(String username, String password, String... title) {
        // The varargs parameter works as an optional title; only the first one given is used.
        String book = title.length > 0 ? title[0] : DEVOTIONAL;
        library = startLibrary();
        logIn(username, password, book);
        reader = open(book);
        EPubPaneWebView first = page(reader, 0);
        loadPage(first);
        return first;
    }

    /**
     * The WebView's part of a long press: its selection toolbar, whose menu the reader replaces
     * with its own; then the user's tap on an item of it.
     */
    private static void select(EPubPaneWebView page, int item) {
        // Returning true from onCreateActionMode lets the mode start; the floating type matches a
        // text-selection toolbar, whose menu the reader fills with its own items.
        ActionMode mode = page.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        }, ActionMode.TYPE_FLOATING);
        // Runs the item as a tap would.
        mode.getMenu().performIdentifierAction(item, 0);
    }

    /** Taps an item of the highlight menu, in the action bar or its overflow. */
    private void tapHighlightMenu(int id) {
        // The one-second idle lets the highlight menu appear, then the action menu view that holds
        // the item is found in the window, whether it is in the bar or the overflow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActionMenuView bar = (ActionMenuView) findView(reader.getWindow().getDecorView(),
                view -> view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null);
        // performIdentifierAction returns true only when an item with that id was run.
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
    }

    private static Dialog latestDialog() {
        // Idling first lets dialogs whose showing was posted to the main looper actually appear.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the annotation dialog's text field and taps Save or Delete. */
    private static void answer(String text, int button) {
        Dialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.workbookAnswer)).setText(text);
        dialog.findViewById(button).performClick();
        // Idling lets the work posted by Save or Delete run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's part: a tap on the answer area of the first workbook question. */
    private static void tapAnswerArea(EPubPaneWebView page) {
        waitFor("the workbook", () -> workbookAnswer(page) != null);
        // Passes the stored id, or an empty string when the answer has none, so the same tap
        // serves both a new answer and an existing one.
        JsonElement id = workbookAnswer(page).get("annotationId");
        // The second CFI, /4/12, is the answer area that workbookAnswer looks for.
        bridge(page).onWorkbookResponseClicked(id == null ? "" : id.getAsString(), "epubcfi(/6/2!/4/10)",
                "epubcfi(/6/2!/4/12)", "1. Where does John begin his account, and why might he start there?");
    }

    /** The first question's answer as last sent to the page, or null before any was sent. */
    private static JsonObject workbookAnswer(EPubPaneWebView page) {
        // The scan runs backwards, so the newest displayWorkbookIndexEntriesAndResponses script
        // wins.
        for (int i = scripts(page).size() - 1; i >= 0; i--) {
            if (scripts(page).get(i).startsWith("javascript:displayWorkbookIndexEntriesAndResponses(")) {
                for (JsonElement entry : json(scripts(page).get(i)).getAsJsonArray("workbookResponses")) {
                    if ("epubcfi(/6/2!/4/12)".equals(entry.getAsJsonObject().get("responseCFI").getAsString())) {
                        return entry.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** The one annotation of a kind in the last script, which must draw it. */
    private static JsonObject drawn(EPubPaneWebView page, String kind) {
        // get(0) throws when the array is empty, which enforces that the last script draws an
        // annotation of this kind.
        return json(last(page)).getAsJsonArray(kind).get(0).getAsJsonObject();
    }

    /** Waits for the page to draw the annotation again under the id the server gave it. */
    private static long serverId(EPubPaneWebView page, String function, String kind) {
        // Both parts must hold together: the last script is a redraw by the given function, and
        // the annotation in it has an id above zero.
        waitFor("the server's id", () -> last(page).startsWith("javascript:" + function)
                && drawn(page, kind).get("annotationId").getAsLong() > 0);
        return drawn(page, kind).get("annotationId").getAsLong();
    }

    /** The JSON a script such as f('...'); hands the page: the value of its single-quoted literal. */
    private static JsonObject json(String script) {
        StringBuilder value = new StringBuilder();
        // Copying starts after the first single quote and stops at the next unescaped one; a
        // backslash is dropped and the character after it is kept as is, so \' yields ' and \\
        // yields \.
        for (int i = script.indexOf('\'') + 1; script.charAt(i) != '\''; i++) {
            value.append(script.charAt(i) == '\\' ? script.charAt(++i) : script.charAt(i));
        }
        return JsonParser.parseString(value.toString()).getAsJsonObject();
    }

    private static Annotation local(String content) {
        // Looks only at the devotional's annotations on the device and returns the first one with
        // exactly this content, or null when there is none.
        return AnnotationManager.getInstance().fetchAnnotations(DEVOTIONAL_ID).stream()
                .filter(annotation -> content.equals(annotation.getContent())).findFirst().orElse(null);
    }

    private static <T> Callback<T> callback(java.util.function.Consumer<T> success) {
        return new Callback<T>() {
            @Override
            public void success(T result, Response response) {
                success.accept(result);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed server call throws instead of leaving the caller's wait to run on.
                throw new AssertionError(error);
            }
        };
    }

    @Test
    public void annotationsWithoutAnIdAreCreatedOnTheServer() {
        library = startLibrary();
        logIn(NEW_READER, "newreader-pass3", DEVOTIONAL);

        // One annotation of each type, saved without an id, must each come back from the server
        // with a positive id.
        for (Annotation.AnnotationType type : Annotation.AnnotationType.values()) {
            // As built by reflection, with no id.
            Annotation annotation = new Annotation();
            annotation.setAnnotationType(type);
            annotation.setAsset(DEVOTIONAL_ID);
            annotation.setLocation(SELECTION);
            Annotation[] saved = new Annotation[1];
            AnnotationManager.getInstance().saveRemote(annotation, callback(a -> saved[0] = a));
            waitFor("the server's " + type, () -> saved[0] != null);
            assertTrue(saved[0].getId() > 0);
        }
    }
}
