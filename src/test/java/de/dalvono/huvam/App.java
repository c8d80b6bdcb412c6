package de.dalvono.huvam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

// Test helper: the host's part. Robolectric keeps the app's static state from test to test in one
// process, while a real process starts afresh; reset() gives each test a fresh process.
final class App {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() {
        de.dalvono.huvam.stubs.KeyStoreStandIn.install();
        set(WebActivity.class, "cur", null);
        set(WebActivity.class, "started", false);
        set(WebActivity.class, "goOk", false);
        set(Life.class, "running", false);
        set(Life.class, "started", new java.util.HashSet<Activity>());
        set(Life.class, "out", false);
        set(Life.class, "main", null);
        CallActivity.current = null;
        Ring.alive = false;
    }

    static void set(Class<?> k, String name, Object v) {
        try {
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The main thread's clock moved on by ms, running what falls due.
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    // Runs the main thread until done holds (work on other threads posts back to it).
    static void until(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    // The launcher as the system starts it: found through the launch intent, its page loaded.
    static ActivityController<Activity> launch() throws Exception {
        reset();
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> k = (Class<Activity>) Class.forName(i.getComponent().getClassName());
        ActivityController<Activity> c = Robolectric.buildActivity(k, i).create();
        WebView w = web(c.get());
        if (w != null) shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        c.start().resume();
        idle();
        return c;
    }

    // The view the activity set as its content.
    static android.view.View root(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity a) {
        return root(a) instanceof WebView ? (WebView) root(a) : null;
    }

    // The page's end of the newest port.
    static RoboWebMessagePort page(Activity a) {
        java.util.List<RoboWebMessagePort[]> all = shadowOf(web(a)).getCreatedPorts();
        return all.get(all.size() - 1)[1];
    }
}
