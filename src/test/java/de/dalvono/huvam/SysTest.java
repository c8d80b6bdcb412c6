/*
 * Robolectric tests for Sys and Perm, the static helpers the core calls with the application
 * context, run against a main window from App.launch. Each test drives one helper and checks its
 * effect on the system: clipboard, chooser intents, moving the task back, link addresses, a
 * keyboard flag, an update check planned on hiding, and permission prompts. Permission answers are
 * delivered by calling onRequestPermissionsResult on the launched window directly, and Perm.result
 * reads "" until that call.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;

import de.dalvono.huvam.stubs.UpdateServer;

import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

// System functions and permissions, as the core calls them.
@RunWith(RobolectricTestRunner.class)
public class SysTest {
    Context app;
    Activity a;

    @Before
    public void up() throws Exception {
        // The window is launched first because askNotify and Perm.ask make their requests from it,
        // and the move to back is checked on it.
        a = App.launch().get();
        app = App.app();
    }

    @Test
    public void clipboardShareBackAndFacts() {
        // The clip is set through the real ClipboardManager, so Sys.clip reads system state;
        // clipClear leaves it reading "".
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "copied"));
        assertEquals("copied", Sys.clip(app));
        Sys.clipClear(app);
        assertEquals("", Sys.clip(app));

        // share wraps a text SEND intent in ACTION_CHOOSER, so the text sits in the inner
        // EXTRA_INTENT.
        Sys.share(app, "hello");
        Intent chooser = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The idle lets posted work run before the shadow is asked whether the task moved back.
        Sys.toBack(app);
        App.idle();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // mono gives c or w followed by two numbers split by a colon, such as "c12:30".
        assertTrue(Sys.mono(app).matches("[cw]\\d+:\\d+"));
        assertEquals("1.0", Sys.version(app));
    }

    @Test
    public void lanAddressesAreTheIpv4Ones() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Every network first gets empty link properties, so "" is the answer when no address
        // exists.
        for (android.net.Network n : cm.getAllNetworks()) shadowOf(cm).setLinkProperties(n, new LinkProperties());
        assertEquals("", Sys.lanAddrs(app));
        // Of two IPv4 addresses and one IPv6 address, only the IPv4 ones come back, in the order
        // added, joined by a comma without spaces.
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("192.0.2.7/24"));
        lp.addLinkAddress(new LinkAddress("2001:db8::7/64"));
        lp.addLinkAddress(new LinkAddress("198.51.100.9/24"));
        shadowOf(cm).setLinkProperties(cm.getAllNetworks()[0], lp);
        assertEquals("192.0.2.7,198.51.100.9", Sys.lanAddrs(app));
    }

    @Test
    public void incognitoKeyboardFlag() {
        // "1" turns the flag on and "" turns it off; each check uses a fresh EditorInfo so the
        // earlier call's bits cannot carry over.
        Sys.incognito(app, "1");
        EditorInfo on = new EditorInfo();
        App.web(a).onCreateInputConnection(on);
        assertTrue((on.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0);
        Sys.incognito(app, "");
        EditorInfo off = new EditorInfo();
        App.web(a).onCreateInputConnection(off);
        assertEquals(0, off.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    }

    @Test
    public void hidingPlansAnUpdateCheck() throws Exception {
        // huvam.base points Updater at the local server; it is cleared in finally so it cannot
        // leak into later tests.
        try (UpdateServer s = new UpdateServer(Files.createTempDirectory("upd").toFile())) {
            System.setProperty("huvam.base", s.base());
            // Hiding stores visible=false; after 3000 ms of looper time the check runs off the
            // main thread, so the test polls up to 200 × 50 ms = 10 s for the first request.
            Sys.visible(app, "");
            assertTrue(!app.getSharedPreferences("huvam", 0).getBoolean("visible", true));
            App.idleFor(3000);
            for (int i = 0; i < 200 && s.requests.get() == 0; i++) Thread.sleep(50);
            assertEquals(1, s.requests.get());
            // Waits until Updater is no longer busy, so the check is over before the server
            // closes.
            UpdaterTest.waitIdle();
        } finally {
            System.clearProperty("huvam.base");
        }
    }

    @Test
    public void notificationPermissionIsAskedFromTheMainWindow() {
        // With the permission denied, askNotify must prompt from the main window, using request
        // code 3.
        shadowOf(App.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Sys.askNotify(app);
        App.idle();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, r.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, r.requestedPermissions[0]);
        // After the grant one dialog is shown; a second askNotify adds none, so the count stays 1.
        shadowOf(App.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(3, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        App.idle();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Sys.askNotify(app);
        App.idle();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    // Asks for id and answers the system dialog.
    String ask(String id, String permission, boolean grant) throws Exception {
        // Perm.ask maps id to a system permission, which must be the one requested, and its result
        // stays "" until the answer is delivered.
        Perm.ask(app, id);
        App.idle();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(permission, r.requestedPermissions[0]);
        assertEquals("", Perm.result(app));
        if (grant) shadowOf(App.app()).grantPermissions(permission);
        // The system's answer also ends the pending request, as its dispatch does.
        java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.set(a, false);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return Perm.result(app);
    }

    @Test
    public void permissionsStateAskAndSettings() throws Exception {
        // With both permissions denied and both features present, entry 2 reads "ask"; turning
        // FEATURE_CAMERA_ANY off later makes the same entry "na".
        shadowOf(App.app()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        JSONArray s = new JSONArray(Perm.state(app));
        assertEquals("notifications", s.getJSONObject(0).getString("id"));
        assertEquals("ask", s.getJSONObject(2).getString("state"));
        // A denial reads back as "denied" and a grant as "ok".
        assertEquals("denied", ask("camera", Manifest.permission.CAMERA, false));
        assertEquals("ok", ask("microphone", Manifest.permission.RECORD_AUDIO, true));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertEquals("na", new JSONArray(Perm.state(app)).getJSONObject(2).getString("state"));

        // open maps ids to settings screens: notifications opens the app notification screen with
        // the package name, and fullscreen opens the full-screen intent screen.
        Perm.open(app, "notifications");
        Intent n = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, n.getAction());
        assertEquals(app.getPackageName(), n.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Perm.open(app, "fullscreen");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                shadowOf(App.app()).getNextStartedActivity().getAction());
    }
}
