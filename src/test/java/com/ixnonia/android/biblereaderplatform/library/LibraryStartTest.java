/*
 * Drives the library activity under Robolectric in two steps. The first test checks the grid and
 * the loading view right after create, then runs the rest of the lifecycle and waits for the
 * loading view to go away. The second test empties the library, runs a sync and waits until the
 * title "200004" is in it.
 */
package com.ixnonia.android.biblereaderplatform.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnonia.android.biblereaderplatform.AppTest;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app opens on its library, which a logged-out sync fills with the free title.
 */
public class LibraryStartTest extends AppTest {

    @Test
    public void startsOnTheLibraryWithItsGridAndLoadingView() {
        // Only create() runs here, so the loading view can be seen as VISIBLE before start and
        // resume get a chance to hide it.
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).create();
        LibraryActivity library = controller.get();

        assertTrue(library.findViewById(R.id.library_grid) instanceof StickyGridHeadersGridView);
        View loading = library.findViewById(R.id.loadingFrameLayoutView);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading view was fetched before this call, so the wait below watches that same view
        // object.
        controller.start().postCreate(null).resume().visible();
        waitFor("the loading view to hide", () -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void loggedOutSyncFillsTheLibraryWithTheFreeTitle() {
        startLibrary();
        // Clearing first means any entry found afterwards can only have come from this sync.
        LibraryManager.getInstance().getLibrary().clear();

        LibraryManager.getInstance().syncLibrary();

        waitFor("the free title", () -> inLibrary("200004"));
        // This expects the synced title to be the first product of the first library entry.
        assertEquals("Morning Light Devotional", LibraryManager.getInstance().getLibrary().get(0).getProducts().get(0).getTitle());
    }
}
