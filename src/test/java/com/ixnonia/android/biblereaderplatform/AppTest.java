/*
 * Supplies the lifecycle and helpers that the app's Robolectric tests share. The servers start
 * once per class, each test registers the product-support binder before it runs, and after each
 * test the listed classes have their static self-typed fields cleared by reflection. The helpers
 * pump the main looper while polling a condition, start a library and wait for it, start an extra
 * HTTPS host with the servers' certificate, search view trees, and read library contents and
 * WebView pages.
 */
package com.ixnonia.android.biblereaderplatform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;

import com.ixnonia.android.biblereaderplatform.library.LibraryActivity;
import com.ixnonia.android.biblereaderplatform.library.LibraryCategory;
import com.ixnonia.android.biblereaderplatform.managers.BuildManager;
import com.ixnonia.android.biblereaderplatform.managers.CategoryManager;
import com.ixnonia.android.biblereaderplatform.managers.FeatureManager;
import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.LocalEPubManager;
import com.ixnonia.android.biblereaderplatform.managers.OfflineLibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.ProductManager;
import com.ixnonia.android.biblereaderplatform.managers.UsageTokenManager;
import com.ixnonia.android.biblereaderplatform.managers.UserManager;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.ArchiveManager;
import com.ixnonia.android.common.EnvironmentManager;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.MultipleKeyEncryption;
import com.ixnonia.android.common.services.annotation.AnnotationManager;
import com.ixnonia.android.common.services.product.model.Product;
import com.ixnonia.android.epubviewer.manager.EPubSettingsManager;
import com.ixnonia.android.epubviewer.parser.MediaTypeMapManager;
import com.ixnonia.android.epubviewer.ui.EPubProductSupportOptionsService;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import localserver.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

/**
 * Base of the app's tests. Each test runs the app as its host would, against the local servers
 * (stubs/localserver), and the app's singletons start fresh in every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {

    /** Lets TabHost run its own code: Robolectric's stand-in for it builds no tab views. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // The empty body matters: registered as shadows, these classes replace Robolectric's default
    // ones, so the framework's own TabSpec code runs.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The app's singletons, dropped after each test so that the next one builds its own. */
    private static final Class<?>[] SINGLETONS = {
            APIManager.class, EnvironmentManager.class, LoginManager.class, ArchiveManager.class,
            MultipleKeyEncryption.class, AnnotationManager.class, BuildManager.class,
            FeatureManager.class, LibraryManager.class, ProductManager.class, CategoryManager.class,
            OwnershipManager.class, LocalEPubManager.class, OfflineLibraryManager.class,
            UserManager.class, UsageTokenManager.class, EPubSettingsManager.class,
            MediaTypeMapManager.class};

    // Set again before each test in bindServices; subclasses use it for preferences, files,
    // services and strings.
    protected Application app;

    // Static and run once per class, so the servers outlive single tests; only the singletons are
    // reset between tests.
    @BeforeClass
    public static void startServers() {
        LocalServers.start();
    }

    /** The system's part: the bound service that the library and the reader share. */
    @Before
    public void bindServices() {
        // Robolectric creates a new application for each test, so the binder has to be registered
        // again every time.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EPubProductSupportOptionsService.class),
                Robolectric.setupService(EPubProductSupportOptionsService.class).onBind(null));
    }

    @After
    public void dropSingletons() throws Exception {
        for (Class<?> singleton : SINGLETONS) {
            for (Field field : singleton.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final fields whose type is exactly the class itself are
                // cleared. This picks the instance slot and leaves constants and other static
                // state alone, so an instance held in a field of another type, or in a final one,
                // is kept.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == singleton) {
                    // setAccessible allows private fields to be written, and with null as the
                    // target, set writes the static field.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, as the app's own threads answer. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 30-second deadline. The condition is checked after each idle, so a condition that
        // already holds returns after a single pass.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs the callbacks that background work has posted to the main thread, and
            // the 20 ms sleep gives that work time to progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop never gets past the deadline.
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A host of the test's own on port 8443, with the local servers' certificate, that answers as the handler says. */
    public static HttpsServer host(HttpHandler handler) throws Exception {
        // sslContext is a private static method of LocalServers, reached by reflection so that
        // this host presents the same certificate as the local servers.
        Method sslContext = LocalServers.class.getDeclaredMethod("sslContext");
        sslContext.setAccessible(true);
        HttpsServer host = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8443), 0);
        host.setHttpsConfigurator(new HttpsConfigurator((SSLContext) sslContext.invoke(null)));
        // Every path goes to the handler, and the exchange is closed afterwards, so a handler that
        // sends only headers need not close it itself.
        host.createContext("/", exchange -> {
            handler.handle(exchange);
            exchange.close();
        });
        // The host keeps running until stopped, and callers must stop it, as downloadFrom does in
        // a finally block.
        host.start();
        return host;
    }

    /** Opens the library, as the launcher does, and waits until its loading view hides. */
    protected LibraryActivity startLibrary() {
        // setup runs create, start and resume, so the views and the menu exist when this returns.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final View loading = library.findViewById(R.id.loadingFrameLayoutView);
        waitFor("the library to load", () -> loading.getVisibility() != View.VISIBLE);
        return library;
    }

    /** The first view of a tree, depth first, that is the one wanted, or null. */
    public static View findView(View view, Predicate<View> wanted) {
        // The root is tested before its children, so a matching container wins over any matching
        // descendants.
        if (wanted.test(view)) {
            return view;
        }
        // The instanceof check in the loop condition ends the loop at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the library shows the product with that LIN. */
    public static boolean inLibrary(String lin) {
        // Searches every category and returns on the first match. Because equals is called on the
        // argument, a product with a null LIN never matches.
        for (LibraryCategory category : LibraryManager.getInstance().getLibrary()) {
            for (Product product : category.getProducts()) {
                if (lin.equals(product.getLin())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The page that a WebView shows for its last loadData, read from the data: URL that loadData makes. */
    public static String page(WebView view) {
        ShadowWebView.LoadData load = shadowOf(view).getLastLoadData();
        // Any encoding other than base64 counts as plain, and its data is returned as it stands.
        boolean base64 = "base64".equals(load.encoding);
        // Rebuilds the data URL that loadData would load and lets Uri undo its percent-encoding;
        // the payload is everything after the first comma.
        String url = Uri.parse("data:" + load.mimeType + (base64 ? ";base64," : ",") + load.data).getSchemeSpecificPart();
        String data = url.substring(url.indexOf(',') + 1);
        // Base64 payloads are decoded and read as UTF-8, so non-ASCII text compares as written.
        return base64 ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : data;
    }
}
