package de.dalvono.huvam;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

// Which windows of the app are up: the started ones that the application's activity callbacks
// reported. A window that started before init is not counted, nor is its stop.
final class Life implements Application.ActivityLifecycleCallbacks {
    private static boolean running;
    private static Set<Activity> started = new HashSet<>();
    // The user was sent to another app's screen or a system dialog and has not come back yet.
    private static volatile boolean out;
    private static volatile Activity main;

    // Once per process, from the main window's onStart: that window already counts as started.
    static synchronized void init(Activity a) {
        if (running) return;
        running = true;
        a.getApplication().registerActivityLifecycleCallbacks(new Life());
        started.add(a);
        if (a instanceof WebActivity) main = a;
    }

    // The live main window, else null.
    static Activity main() {
        Activity m = main;
        return m != null && !m.isFinishing() && !m.isDestroyed() ? m : null;
    }

    // The app is about to hand the screen to another app or the system ("1") or to a system
    // dialog over its window ("d"); it stays in use until one of its windows is resumed again.
    static void external(Context c, String kind) {
        out = true;
    }

    static synchronized boolean anyWindow() {
        return !started.isEmpty() || out;
    }

    // No window of the app is on screen.
    static synchronized boolean away(Context c) {
        return started.isEmpty();
    }

    static synchronized boolean running() {
        return running;
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {
        if (a instanceof WebActivity) main = a;
    }

    @Override public void onActivityStarted(Activity a) {
        synchronized (Life.class) { started.add(a); }
    }

    @Override public void onActivityResumed(Activity a) {
        out = false;
        if (a instanceof WebActivity) main = a;
    }

    @Override public void onActivityPaused(Activity a) {}

    @Override public void onActivityStopped(Activity a) {
        synchronized (Life.class) { started.remove(a); }
    }

    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

    @Override public void onActivityDestroyed(Activity a) {
        if (main == a) main = null;
    }
}
