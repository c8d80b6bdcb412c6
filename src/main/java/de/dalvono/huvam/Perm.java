package de.dalvono.huvam;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

// Разрешения: статус (ok/ask/denied/na), запрос и переход в системные настройки.
//
//  • notifications — POST_NOTIFICATIONS (Android 13+); до 13 — только включённость уведомлений.
//  • microphone — RECORD_AUDIO.
//  • camera — CAMERA.
//  • fullscreen — Android 14+: полноэкранные уведомления.
public class Perm {
    static final String[] IDS = {"notifications", "microphone", "camera", "fullscreen"};
    /**
     * Request codes are 40 to 43, one per entry of IDS. onResult reverses this mapping.
     */
    private static final int REQ = 40; // код requestCode = 40 + индекс в IDS
    private static volatile String result = ""; // итог ask
    /**
     * Set only while a system dialog is pending. Other request codes, and repeated callbacks, are
     * ignored.
     */
    private static volatile String asking = ""; // что сейчас спрашиваем — onResult сверяет

    private static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return -1;
    }

    private static String runtime(String id) {
        if ("microphone".equals(id)) return Manifest.permission.RECORD_AUDIO;
        if ("camera".equals(id)) return Manifest.permission.CAMERA;
        if ("notifications".equals(id) && Build.VERSION.SDK_INT >= 33)
            return Manifest.permission.POST_NOTIFICATIONS;
        return null;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("huvam", Context.MODE_PRIVATE);
    }

    // Статус: нет аппаратуры — «na»; выдано — «ok» (уведомления ещё и по включённости);
    // уже спрашивали и система больше не предлагает объяснение — «denied»; иначе — «ask».
    static String one(Context ctx, String id) {
        if ("camera".equals(id) && !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return "na";
        if ("microphone".equals(id) && !ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) return "na";
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if ("fullscreen".equals(id)) {
            // Below API 34, or with no NotificationManager, this is reported as "ok".
            if (Build.VERSION.SDK_INT < 34 || nm == null) return "ok";
            return nm.canUseFullScreenIntent() ? "ok" : "denied";
        }
        String r = runtime(id);
        if (r == null) {   // нет runtime (уведомления до 13) — статус по включённости уведомлений
            // A missing NotificationManager is treated as "ok".
            return nm != null && !nm.areNotificationsEnabled() ? "denied" : "ok";
        }
        if (ctx.checkSelfPermission(r) == PackageManager.PERMISSION_GRANTED) {
            if ("notifications".equals(id) && nm != null && !nm.areNotificationsEnabled()) return "denied";
            return "ok";
        }
        // The perm_asked_ flag separates "never asked" from a permanent refusal, because
        // shouldShowRequestPermissionRationale is false in both cases. Without a main activity the
        // status stays "ask".
        Activity act = Life.main();
        if (!prefs(ctx).getBoolean("perm_asked_" + id, false) || act == null
                || act.shouldShowRequestPermissionRationale(r)) return "ask";
        return "denied"; // спрашивали, отказ окончательный — только в настройки системы
    }

    // Статусы всех разрешений одним JSON-массивом.
    public static String state(Context ctx) {
        JSONArray a = new JSONArray();
        try {
            for (String id : IDS)
                a.put(new JSONObject().put("id", id).put("state", one(ctx, id)));
        } catch (Exception e) { return "[]"; }
        return a.toString();
    }

    // Если состояние «ask» — системный запрос, итог позже через result; иначе сразу текущий статус.
    public static void ask(Context ctx, final String id) {
        final int i = index(id);
        if (i < 0) return;
        // result is cleared first, so result() returns "" while the dialog is open.
        result = "";
        String s = one(ctx, id);
        final String r = runtime(id);
        final Activity act = Life.main();
        if ("ask".equals(s) && r != null && act != null) {
            asking = id;
            // The flag is written before the request so that a later refusal is classed as
            // "denied", not "ask".
            prefs(ctx).edit().putBoolean("perm_asked_" + id, true).apply();
            Life.external(ctx, "d"); // системный диалог сворачивает приложение
            act.runOnUiThread(new Runnable() { public void run() {
                // If the activity is already gone, result gets the current status now instead of
                // staying "".
                if (act.isDestroyed() || act.isFinishing()) { result = one(act, id); return; }
                try { act.requestPermissions(new String[]{r}, REQ + i); }
                catch (Exception e) { result = one(act, id); }
            }});
            return;
        }
        // Any other status, or no runtime permission, or no activity, gives the answer at once.
        result = s;
    }

    // Ответ системного диалога запроса разрешений.
    static void onResult(Activity act, int code) {
        int i = code - REQ;
        if (i < 0 || i >= IDS.length || !IDS[i].equals(asking)) return;
        asking = "";
        result = one(act, IDS[i]);
    }

    public static String result(Context ctx) { return result; }

    // Открыть нужный экран настроек системы, при неудаче — общий экран приложения.
    public static void open(Context ctx, String id) {
        if (index(id) < 0) return;
        Intent i = null;
        if ("notifications".equals(id) && Build.VERSION.SDK_INT >= 26)
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        else if ("fullscreen".equals(id) && Build.VERSION.SDK_INT >= 34)
            i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + ctx.getPackageName()));
        Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
        Life.external(ctx, "1"); // уходим в системные настройки
        for (Intent t : new Intent[] { i, fb }) {
            if (t == null) continue;
            t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { ctx.startActivity(t); return; } catch (Exception e) { /* следующий вариант */ }
        }
    }
}
