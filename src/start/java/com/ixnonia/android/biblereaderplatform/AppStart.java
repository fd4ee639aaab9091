/*
 * main hands the single start method to JUnit, prints any failure traces, and exits with 0 on
 * success or 1 otherwise. start registers the bound service's binder and builds the library
 * activity. It then pumps the main looper, first until loading ends and then through a fixed delay
 * for covers. Finally it prints the visible text of the window and draws the window into a bitmap
 * that it saves as a PNG.
 */
package com.ixnonia.android.biblereaderplatform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.epubviewer.ui.EPubProductSupportOptionsService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import localserver.LocalServers;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, the way a launcher would: the local replacement
 * servers first, then the launcher activity, LibraryActivity. It prints what the library screen
 * shows and writes a screenshot to target/library.png. It is a start class, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling start directly lets RobolectricTestRunner
        // set up the emulated Android runtime, including the NATIVE graphics mode that drawing to
        // a real bitmap needs.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        LocalServers.start();
        // The system's part: the bound service the library binds to at start.
        Application app = RuntimeEnvironment.getApplication();
        // The service's own binder is registered under its component name, so a bindService call
        // for that component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EPubProductSupportOptionsService.class),
                Robolectric.setupService(EPubProductSupportOptionsService.class).onBind(null));
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();

        View loading = activity.findViewById(R.id.loadingFrameLayoutView);
        // Waits at most 60 seconds. After that the code goes on even if the loading view is still
        // visible, so the output may show the loading state.
        long end = System.currentTimeMillis() + 60000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            // Idling runs the work that other threads have posted to the main thread; the sleep
            // gives those threads real time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Let the covers arrive: Picasso hands them over in batches after a short delay.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 50 ms move the looper clock on by about two seconds in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Library screen:");
        print(screen);

        // The bitmap takes the decor view's laid-out size. A width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/library.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so only labels with content are printed, each indented by two
        // spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
