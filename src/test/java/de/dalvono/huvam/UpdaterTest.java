/*
 * Robolectric tests for Updater and Pin.loopback, using an UpdateServer that serves a temp
 * directory, with the huvam.base property pointing Updater at it. publish writes an APK body and
 * versions.json, and tells the package manager what the downloaded archive at update.apk in the
 * cache directory reads as, so each test sets package name, version code, signature and digest on
 * its own. Checks run off the main thread while Updater's static busy flag is set; waitIdle polls
 * that flag, and down waits on it before closing the server. Results are read as state strings:
 * "started", "none", "error" or "later".
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import de.dalvono.huvam.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Update checks against the stand-in download server.
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * up gives the installed app OURS, so an archive signed with OTHER fails the signature
     * comparison.
     */
    static final Signature OURS = new Signature("0102"), OTHER = new Signature("0304");
    Context app;
    PackageManager pm;
    File dir, apk;
    UpdateServer server;

    @Before
    public void up() throws Exception {
        App.reset();
        app = App.app();
        pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OURS};
        dir = Files.createTempDirectory("upd").toFile();
        server = new UpdateServer(dir);
        System.setProperty("huvam.base", server.base());
        // This is the path Updater downloads to, and publish registers archive info for exactly
        // this path.
        apk = new File(app.getCacheDir(), "update.apk");
    }

    @After
    public void down() throws Exception {
        waitIdle();
        server.close();
        System.clearProperty("huvam.base");
    }

    static void waitIdle() throws Exception {
        java.lang.reflect.Field busy = Updater.class.getDeclaredField("busy");
        busy.setAccessible(true);
        // busy is read by reflection; the loop gives up after 200 × 50 ms = 10 s without failing.
        for (int i = 0; i < 200 && (boolean) busy.get(null); i++) Thread.sleep(50);
    }

    // Publishes an APK of code with versions.json; the archive reads as pkg signed with sig.
    void publish(int code, String file, String sha, String pkg, Signature sig) throws Exception {
        // The body differs per code, so the test can read back "apk 2" to see which file was
        // downloaded.
        byte[] body = ("apk " + code).getBytes();
        Files.write(new File(dir, "huvam.apk").toPath(), body);
        // When sha is null the real digest is used; passing a value lets a test publish a wrong
        // one.
        if (sha == null) sha = hex(MessageDigest.getInstance("SHA-256").digest(body));
        // Shape: {"android":{"code","file","sha256","size"}}, where size is the body's byte
        // length.
        Files.write(new File(dir, "versions.json").toPath(), ("{\"android\":{\"code\":" + code
                + ",\"file\":\"" + file + "\",\"sha256\":\"" + sha + "\",\"size\":" + body.length + "}}").getBytes());
        PackageInfo a = new PackageInfo();
        a.packageName = pkg;
        a.versionCode = code;
        a.signatures = new Signature[] {sig};
        // Info is registered for the download path rather than the served file, so the checks
        // after download see pkg, code and sig.
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), a);
    }

    static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte: a 32-byte SHA-256 gives 64 characters, the same
        // length as the wrong digest used below.
        for (byte b : d) s.append(String.format("%02x", b));
        return s.toString();
    }

    String checkNow() throws Exception {
        // State is empty until the check ends; the poll waits up to 400 × 50 ms = 20 s.
        Updater.checkNowState(app);
        for (int i = 0; i < 400 && Updater.state(app).isEmpty(); i++) Thread.sleep(50);
        return Updater.state(app);
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        // Code 2 is newer than the installed build, for which code 1 reads "none".
        publish(2, "huvam.apk", null, app.getPackageName(), OURS);
        assertEquals("started", checkNow());
        assertEquals("apk 2", new String(Files.readAllBytes(apk.toPath())));
        // The committed session reports to Updater.Result.
        waitIdle();
        assertTrue(shadowOf(App.app()).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(Updater.Result.class.getName())));
    }

    @Test
    public void checkRulesGiveNoneErrorOrLater() throws Exception {
        publish(1, "huvam.apk", null, app.getPackageName(), OURS);
        // A version that is not newer gives "none", and so does a versions.json without an
        // "android" key.
        assertEquals("none", checkNow());
        Files.write(new File(dir, "versions.json").toPath(), "{\"ios\":{}}".getBytes());
        assertEquals("none", checkNow());

        // A wrong digest gives "error", and neither update.apk nor its .part file is left behind.
        publish(2, "huvam.apk", "00" + "0".repeat(62), app.getPackageName(), OURS);
        assertEquals("error", checkNow());
        assertFalse(apk.exists());
        assertFalse(new File(apk.getPath() + ".part").exists());
        // A file name containing a slash gives "error".
        publish(2, "a/huvam.apk", null, app.getPackageName(), OURS);
        assertEquals("error", checkNow());

        // A foreign package name or signature gives "error".
        publish(2, "huvam.apk", null, "other.app", OURS);
        assertEquals("error", checkNow());
        publish(2, "huvam.apk", null, app.getPackageName(), OTHER);
        assertEquals("error", checkNow());

        publish(2, "huvam.apk", null, app.getPackageName(), OURS);
        // With an activity in Life's started set, the download is kept but nothing reaches
        // Updater.Result, and the state is "later".
        App.set(Life.class, "started", new java.util.HashSet<>(java.util.Set.of(new android.app.Activity())));
        assertEquals("later", checkNow());
        assertTrue(apk.exists());
        assertFalse(shadowOf(App.app()).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(Updater.Result.class.getName())));
    }

    @Test
    public void checkWaitsOpenedForcesAndAlarmForces() throws Exception {
        publish(1, "huvam.apk", null, app.getPackageName(), OURS);
        // Checked just now, so check() makes no request.
        app.getSharedPreferences("huvam", 0).edit().putLong("upd_at", System.currentTimeMillis()).commit();
        Updater.check(app);
        Thread.sleep(500);
        waitIdle();
        assertEquals(0, server.requests.get());

        // With the last check 120 s ago, opened() makes one request.
        app.getSharedPreferences("huvam", 0).edit()
                .putLong("upd_at", System.currentTimeMillis() - 120_000).commit();
        Updater.opened(app);
        for (int i = 0; i < 200 && server.requests.get() == 0; i++) Thread.sleep(50);
        assertEquals(1, server.requests.get());
        waitIdle();

        // The alarm broadcast makes one more request right after the previous one.
        app.sendBroadcast(new Intent(app, Updater.Alarm.class));
        App.idle();
        for (int i = 0; i < 200 && server.requests.get() == 1; i++) Thread.sleep(50);
        assertEquals(2, server.requests.get());
    }

    @Test
    public void resultAsksForConfirmationByWindowOrNotification() {
        // Pending user action: while visible the confirm intent is started directly; while hidden
        // a notification with id 5 goes on channel huvam_upd.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent r = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        app.getSharedPreferences("huvam", 0).edit().putBoolean("visible", true).commit();
        new Updater.Result().onReceive(app, r);
        assertEquals(confirm.getAction(), shadowOf(App.app()).getNextStartedActivity().getAction());

        app.getSharedPreferences("huvam", 0).edit().putBoolean("visible", false).commit();
        new Updater.Result().onReceive(app, r);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("huvam_upd", shadowOf(nm).getNotification(5).getChannelId());
    }

    @Test
    public void tickAfterBootSetsTheAlarmAgainAndDropsTheApk() throws Exception {
        // After boot, a leftover update.apk is deleted and a repeating alarm is set with the
        // interval Updater.EVERY.
        Files.write(apk.toPath(), new byte[] {1});
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        App.idle();
        assertFalse(apk.exists());
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals(Updater.EVERY, shadowOf(am).peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void loopbackRules() {
        // Loopback means localhost, any 127.x address or bracketed ::1; another host, a private
        // address and null are not.
        assertTrue(Pin.loopback("localhost"));
        assertTrue(Pin.loopback("127.0.0.5"));
        assertTrue(Pin.loopback("[::1]"));
        assertFalse(Pin.loopback("app.example"));
        assertFalse(Pin.loopback("10.0.0.1"));
        assertFalse(Pin.loopback(null));
    }
}
