/*
 * Keeps the app current by polling a versions.json manifest, downloading a newer APK into the
 * cache and installing it through a PackageInstaller session. The public entry points check,
 * checkNow, opened, checkNowState and soon all hand off to work on a background thread. Each of
 * check, checkNow, opened and checkNowState first re-arms a repeating alarm whose Alarm receiver
 * calls work again. work records the last check time and the pending version code in the huvam
 * preferences, and downloads only when the manifest code exceeds the installed versionCode.
 * verifyInstall then matches package name, version code and signatures before committing, while
 * the static busy flag serializes runs and the Result receiver handles the session's status
 * broadcast.
 */
package de.dalvono.huvam;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public class Updater {

    /**
     * Prefix for both the manifest URL and the APK URL built in work.
     */
    static final String BASE = "https://app.example/download/";
    // The system property huvam.base, when set, replaces BASE.
    static String base() { return System.getProperty("huvam.base", BASE); }
    /**
     * Six hours in milliseconds (6 × 3,600,000 = 21,600,000); it is both the alarm interval and
     * the window in which an unforced run skips the network.
     */
    static final long EVERY = 6L * 3600000L;
    // Mindestabstand zwischen zwei Prüfungen beim Öffnen der App.
    static final long OPEN_GAP = 60000L;

    /**
     * Supplies the name given to the update notification channel created in Result.
     */
    static String chUpd(Context ctx) {
        return Tx.T(ctx, "droid.chUpd", "Обновления");
    }

    // Alarm planen und prüfen, sofern die letzte Prüfung lange genug her ist.
    public static void check(Context ctx) {
        // Switching to the application context keeps the thread started by run from holding on to
        // a caller's activity or service context.
        ctx = ctx.getApplicationContext();
        schedule(ctx);
        run(ctx, false);
    }

    // Sofort prüfen, ohne Rücksicht auf den Zeitabstand.
    public static void checkNow(Context ctx) {
        ctx = ctx.getApplicationContext();
        schedule(ctx);
        run(ctx, true);
    }

    // Beim Öffnen der App: höchstens einmal pro OPEN_GAP erzwungen prüfen.
    public static void opened(Context ctx) {
        ctx = ctx.getApplicationContext();
        schedule(ctx);
        SharedPreferences p = ctx.getSharedPreferences("huvam", 0);
        long at = p.getLong("upd_at", 0);
        long now = System.currentTimeMillis();
        // Forces the run when at least OPEN_GAP has passed since upd_at, or when the clock now
        // reads earlier than upd_at; on first launch at is 0, so now - 0 exceeds 60000 and the run
        // is forced.
        run(ctx, now - at >= OPEN_GAP || now < at);
    }

    // Wie checkNow, aber das Ergebnis wird in nowState abgelegt und kann
    // über state() abgefragt werden.
    private static volatile String nowState = "none";

    public static void checkNowState(Context ctx) {
        Context app = ctx.getApplicationContext();
        // The empty string marks a run in progress; state() returns it until the worker writes
        // none, later, started or error.
        nowState = "";
        schedule(app);
        new Thread(() -> {
            // Auf einen laufenden Prüflauf höchstens 55 Sekunden warten.
            int w = 0;
            // 110 polls of 500 ms make up the 55 seconds; an interrupt ends the wait early.
            while (busy && w < 110) {
                try { Thread.sleep(500); w++; } catch (InterruptedException e) { break; }
            }
            // If the earlier run is still active after the wait, work is not started at all.
            if (busy) { nowState = "error"; return; }
            // Registering this thread before work lets result() accept its writes, and the finally
            // below turns a still-empty state into error when the run ended without reporting.
            tracking = Thread.currentThread();
            try { work(app, true); }
            finally { tracking = null; if (nowState.length() == 0) nowState = "error"; }
        }).start();
    }

    // Nur der verfolgte Lauf darf das Ergebnis schreiben, damit ein älterer
    // Lauf nicht das Ergebnis eines späteren überschreibt.
    private static volatile Thread tracking;
    /**
     * Reads none until checkNowState is first called.
     */
    public static String state(Context ctx) { return nowState; }
    private static void result(String s) {
        // Runs started from check, checkNow, opened, soon or Alarm are not the tracked thread, so
        // their outcomes are only logged.
        if (tracking == Thread.currentThread()) nowState = s;
    }

    // Prüflauf mit drei Sekunden Verzögerung.
    static void soon(Context ctx) {
        Context app = ctx.getApplicationContext();
        // The main-looper handler only supplies the delay; the work itself still runs on the
        // thread started by run, with force false so the EVERY window applies.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> run(app, false), 3000);
    }

    private static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, Alarm.class);
        // Request code 31 and the explicit Alarm intent identify one PendingIntent, so repeated
        // calls replace the same alarm instead of adding new ones.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 31, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME does not wake the device, and every call sets the first trigger to
        // EVERY from now, pushing it back.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + EVERY, EVERY, pi);
        // Einen noch vorhandenen alten Tick-Alarm entfernen.
        Intent o = new Intent(ctx, Tick.class);
        // FLAG_NO_CREATE yields null instead of creating a new intent, so cancel runs only when a
        // PendingIntent for Tick with code 31 still exists.
        PendingIntent old = PendingIntent.getBroadcast(ctx, 31, o,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (old != null) am.cancel(old);
    }

    private static void run(Context ctx, boolean force) {
        // Each call spawns a new thread; overlapping runs are turned away inside work via busy.
        new Thread(() -> work(ctx, force)).start();
    }

    private static void log(String s) { Log.i("huvamupd", s); }

    // Verhindert parallele Prüfläufe.
    private static volatile boolean busy;

    // Wird die App gerade benutzt, nicht installieren.
    private static boolean inUse(Context ctx) {
        return CallService.running || Life.anyWindow() || Ring.ringing(ctx)
                || ctx.getSharedPreferences("huvam", 0).getBoolean("visible", false);
    }

    private static void work(Context ctx, boolean force) {
        // Testing and setting busy under the class lock stops two threads from both passing; the
        // finally at the end clears it whatever the outcome.
        synchronized (Updater.class) {
            if (busy) { log("busy"); result("error"); return; }
            busy = true;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            // GET_SIGNATURES loads the installed signatures that verifyInstall compares against
            // the downloaded archive.
            PackageInfo cur = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            SharedPreferences p = ctx.getSharedPreferences("huvam", 0);
            long now = System.currentTimeMillis();

            File apk = new File(ctx.getCacheDir(), "update.apk");
            // Eine neuere Version ist vorgemerkt, aber die APK fehlt im Cache:
            // nach zehn Minuten erneut laden.
            int recorded = p.getInt("upd_code", 0);
            // Example: recorded 42, installed 41, no update.apk, and upd_at 700000 ms ago (more
            // than 600000) gives lost and a fresh download; Math.abs lets a clock that moved
            // backwards count as well.
            boolean lost = recorded > cur.versionCode && !apk.exists()
                    && Math.abs(now - p.getLong("upd_at", 0)) > 600000L;
            // Kürzlich geprüft: keine neue Abfrage, eine vorhandene APK aber
            // gleich zur Installation vorlegen.
            if (!force && !lost
                    && now - p.getLong("upd_at", 0) < EVERY
                    && now >= p.getLong("upd_at", 0)) {
                // Inside the EVERY window an unforced run only retries a pending install, and
                // verifyInstall re-reads the archive before anything is committed.
                if (recorded > cur.versionCode) { verifyInstall(ctx, pm, cur, apk, recorded); return; }
                log("checked recently"); return;
            }
            if (lost) log("apk lost, again");
            // upd_at is written before the request, so a failed network call still opens a new
            // EVERY window and resets opened's OPEN_GAP.
            p.edit().putLong("upd_at", now).apply();
            // The nc timestamp gives each manifest URL a unique form, so caches keyed on the URL
            // cannot return an older manifest.
            String txt = get(base() + "versions.json?nc=" + now);
            // The manifest is expected to carry an android object with code, file, sha256 and
            // size; without that object the result is none.
            JSONObject j = new JSONObject(txt).optJSONObject("android");
            if (j == null) { result("none"); return; }
            int code = j.optInt("code", 0);
            if (code <= cur.versionCode) {
                log("up to date " + cur.versionCode);
                result("none"); return;
            }
            log("new " + code);
            String file = j.optString("file", "");
            String sha = j.optString("sha256", "");
            long size = j.optLong("size", 0);
            // Rejects file names with a slash so the name stays directly under base(), hashes that
            // are not 64 hex characters (32 bytes), and sizes outside 1 byte to 300 MiB
            // (314,572,800 bytes).
            if (file.length() == 0 || file.contains("/")
                    || sha.length() != 64 || size <= 0 || size > 300L * 1024 * 1024) {
                result("error"); return;
            }
            // A cached APK of matching length and hash is reused, so a run postponed with later
            // does not download again; the ?v= query takes the first 12 hash characters to give
            // each build its own URL.
            if (apk.length() == size && sha.equalsIgnoreCase(sha256(apk)))
                ;  // schon da, direkt einlösen
            else if (!download(base() + file + "?v=" + sha.substring(0, 12), apk,
                    size, sha)) { log("download failed"); result("error"); return; }
            // upd_code is stored only once a verified file is in place, and the lost check and the
            // recent-check shortcut both rely on that.
            p.edit().putInt("upd_code", code).apply();
            verifyInstall(ctx, pm, cur, apk, code);
        } catch (Exception e) {
            log("error " + e.getClass().getSimpleName());
            result("error");
        } finally { busy = false; }
    }

    // Paketname, Versionscode und Signatur der APK prüfen, dann installieren.
    private static void verifyInstall(Context ctx, PackageManager pm,
                                      PackageInfo cur, File apk, int code)
            throws Exception {
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_SIGNATURES);
        // versionCode must equal the manifest code exactly, not merely exceed the installed one,
        // so a cached file from an older manifest is refused.
        if (archive == null || !ctx.getPackageName().equals(archive.packageName)
                || archive.versionCode != code) { log("bad apk"); result("error"); return; }
        // Arrays.equals compares the signature arrays element by element, so their count and order
        // must match the installed package.
        if (archive.signatures == null || cur.signatures == null
                || !Arrays.equals(archive.signatures, cur.signatures)) {
            log("bad signature"); result("error"); return;
        }
        if (inUse(ctx)) {
            // Die APK bleibt liegen, der nächste Lauf versucht es erneut.
            log("in use, later"); result("later"); return;
        }
        log("install");
        // started is reported before install runs; an exception inside install reaches work's
        // catch, which overwrites it with error for the tracked thread.
        result("started");
        install(ctx, apk);
    }

    private static void install(Context ctx, File apk) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(ctx.getPackageName());
        sp.setSize(apk.length());
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            // From API 31 the session asks to complete without a confirmation prompt; if the
            // system still wants one, Result receives STATUS_PENDING_USER_ACTION.
            sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sid = pi.createSession(sp);
        PackageInstaller.Session ses = pi.openSession(sid);
        try {
            // The whole file goes into one session entry named app.apk with its length declared up
            // front, and fsync flushes it before commit.
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = ses.openWrite("app.apk", 0, apk.length())) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                ses.fsync(out);
            }
            // From API 31 a PendingIntent must state its mutability; it is mutable here so the
            // installer can add the EXTRA_STATUS and EXTRA_INTENT that Result reads.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (android.os.Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent st = PendingIntent.getBroadcast(ctx, 32,
                    new Intent(ctx, Result.class), flags);
            // commit returns at once; the outcome arrives later as a broadcast to Result.
            ses.commit(st.getIntentSender());
        } catch (Exception e) {
            // Bei Fehlern die Session verwerfen.
            ses.abandon(); throw e;
        } finally { ses.close(); }
    }

    /**
     * Collects the body in memory until 65536 bytes are held; the last accepted chunk can raise
     * this to 65535 + 8192 = 73727 bytes before reading stops.
     */
    private static String get(String u) throws Exception {
        HttpURLConnection c = Pin.open(u, 15000, 30000, false);
        try {
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0 && o.size() < 65536) o.write(b, 0, n);
                return o.toString("UTF-8");
            }
        } finally { c.disconnect(); }
    }

    // Lädt in eine .part-Datei und benennt sie erst nach Prüfung von Größe
    // und SHA-256 um.
    private static boolean download(String u, File to, long size, String sha)
            throws Exception {
        File tmp = new File(to.getPath() + ".part");
        HttpURLConnection c = Pin.open(u, 15000, 60000, false);
        try {
            if (c.getResponseCode() != 200) return false;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long n = 0;
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] b = new byte[65536]; int r;
                while ((r = in.read(b)) > 0) {
                    // Reading stops as soon as the running total passes size, so the chunk that
                    // overshoots is not written and n ends up larger than size.
                    n += r; if (n > size) break;
                    out.write(b, 0, r); md.update(b, 0, r);
                }
            }
            // A short response or a hash mismatch deletes the partial file and reports failure.
            if (n != size || !sha.equalsIgnoreCase(hex(md.digest()))) {
                tmp.delete(); return false;
            }
        } finally { c.disconnect(); }
        // The old update.apk is removed before the rename, and the rename's success becomes the
        // return value, so a false result leaves no update.apk behind.
        to.delete();
        return tmp.renameTo(to);
    }

    /**
     * Any read error yields an empty string, which cannot equal the 64-character manifest hash, so
     * the cached file is then simply downloaded again.
     */
    private static String sha256(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
            return hex(md.digest());
        } catch (Exception e) { return ""; }
    }

    private static String hex(byte[] a) {
        StringBuilder s = new StringBuilder();
        // Formatter treats a negative Byte as unsigned, so each byte gives exactly two lowercase
        // digits (-1 becomes ff), and 32 bytes give 64 characters.
        for (byte b : a) s.append(String.format("%02x", b));
        return s.toString();
    }

    // Nach dem Hochfahren und nach einem Update: Alarm neu planen und die
    // heruntergeladene APK löschen.
    public static class Tick extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            String a = intent.getAction();
            if (!Intent.ACTION_BOOT_COMPLETED.equals(a)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) return;
            // Alarms do not survive a reboot, so the alarm is set again here; removing update.apk
            // also makes the next run's reuse check download afresh.
            schedule(ctx);
            new File(ctx.getCacheDir(), "update.apk").delete();
        }
    }

    // Ergebnis der Installationssession. Braucht sie eine Bestätigung durch
    // den Nutzer, wird der Dialog direkt oder per Benachrichtigung angeboten.
    public static class Result extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            log("result " + st);
            // Only a request for confirmation needs handling; success and failure statuses are
            // just logged.
            if (st != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
            Intent i = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (i == null) return;
            // NEW_TASK is required to start an activity from a receiver's context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // App sichtbar: den Dialog direkt öffnen.
            if (ctx.getSharedPreferences("huvam", 0)
                    .getBoolean("visible", false)) {
                try { ctx.startActivity(i); return; }
                catch (Exception e) { /* weiter mit der Benachrichtigung */ }
            }
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel("huvam_upd",
                        chUpd(ctx), NotificationManager.IMPORTANCE_DEFAULT));
                b = new Notification.Builder(ctx, "huvam_upd");
            } else b = new Notification.Builder(ctx);
            // Request code 33 together with notification id 5 keeps a single pending-update
            // notification that a later result replaces.
            PendingIntent pi = PendingIntent.getActivity(ctx, 33, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.setContentTitle(Tx.T(ctx, "droid.updTitle",
                              "Есть новая версия HuVam"))
             .setContentText(Tx.T(ctx, "droid.updTap",
                              "Нажмите, чтобы установить"))
             .setSmallIcon(android.R.drawable.stat_sys_download_done)
             .setAutoCancel(true)
             .setContentIntent(pi);
            nm.notify(5, b.build());
        }
    }

    public static class Alarm extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            // Die Prüfung läuft in einem eigenen Thread, goAsync hält den
            // Broadcast bis zum Ende offen.
            final PendingResult pr = goAsync();
            Context app = ctx.getApplicationContext();
            new Thread(() -> {
                // force is true because the alarm already fires at the EVERY interval; finish runs
                // even if work throws, which ends the broadcast.
                try { work(app, true); } finally { pr.finish(); }
            }).start();
        }
    }
}
