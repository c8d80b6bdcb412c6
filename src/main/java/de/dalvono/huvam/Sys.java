/*
 * Static helpers the web layer calls with a Context and string arguments, most of them returning a
 * string in which "" stands for absent or failed. They share state through the "huvam"
 * preferences: Link stores "link" and "link_at" for takeLink to read once, visible stores
 * "visible", and askFull keeps "fsi_asked". Work on the UI thread goes through an activity: the
 * passed context if it is one, otherwise Life.main(). askNotify hands over to askFull once
 * notifications are allowed.
 */
package de.dalvono.huvam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

// Системные функции Android для веб-версии.
public class Sys {

  static final boolean SECURE = false;

  // Режим инкогнито, включается веб-версией ("1").
  static volatile boolean incognito = true;
  public static void incognito(Context c, String on) {
    // Any value other than "1", null included, turns incognito off.
    incognito = "1".equals(on);
  }

  // FLAG_SECURE для окна, если включен SECURE.
  static int secureFlag() { return SECURE ? android.view.WindowManager.LayoutParams.FLAG_SECURE : 0; }

  public static String secureOn(Context c) {
    return "";
  }

  // IPv4-адреса всех сетей через запятую; "" при ошибке.
  @SuppressWarnings("deprecation")
  public static String lanAddrs(Context c) {
    StringBuilder r = new StringBuilder();
    try {
      android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
        c.getSystemService(Context.CONNECTIVITY_SERVICE);
      for (android.net.Network n : cm.getAllNetworks()) {
        android.net.LinkProperties lp = cm.getLinkProperties(n);
        if (lp == null) continue;
        for (android.net.LinkAddress la : lp.getLinkAddresses()) {
          java.net.InetAddress a = la.getAddress();
          if (!(a instanceof java.net.Inet4Address)) continue;
          if (r.length() > 0) r.append(',');
          r.append(a.getHostAddress());
        }
      }
    } catch (Exception e) {}
    return r.toString();
  }

  // "<метка загрузки>:<мс с загрузки>". Метка - номер загрузки (Android 7+) или
  // минута старта системы.
  public static String mono(Context c) {
    // Milliseconds since boot, deep sleep included.
    long boot = android.os.SystemClock.elapsedRealtime();
    String n = null;
    if (android.os.Build.VERSION.SDK_INT >= 24)
      try { n = "c"+android.provider.Settings.Global.getInt(c.getContentResolver(),
        android.provider.Settings.Global.BOOT_COUNT); } catch (Throwable ignored) {}
    // Wall clock minus uptime gives the boot moment in minutes, so now = 1,000,000,000 and boot =
    // 400,000,000 give "w10000". The "c" and "w" prefixes tell the two sources apart.
    if (n == null) n = "w" + (System.currentTimeMillis() - boot) / 60000;
    return n + ":" + boot;
  }

  // versionName приложения; "" если неизвестна.
  public static String version(Context c) {
    try {
      String v = c.getPackageManager()
        .getPackageInfo(c.getPackageName(), 0).versionName;
      // The manifest may leave versionName unset, so it can be null.
      return v != null ? v : "";
    } catch (Exception e) { return ""; }
  }

  // Intent для открытия главного окна.
  static Intent openIntent(Context c) {
    // NEW_TASK lets callers start the window from a context that is not an Activity.
    return new Intent(c, WebActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  // Текст из буфера обмена; "" если его нет или он недоступен.
  public static String clip(Context c) {
    try {
      android.content.ClipboardManager cm = (android.content.ClipboardManager)
        c.getSystemService(Context.CLIPBOARD_SERVICE);
      // Only the first item's text is read, so a clip holding only a Uri gives "".
      if (cm == null || !cm.hasPrimaryClip()) return "";
      android.content.ClipData d = cm.getPrimaryClip();
      if (d == null || d.getItemCount() == 0) return "";
      CharSequence t = d.getItemAt(0).getText();
      return t == null ? "" : t.toString();
    } catch (Exception e) { return ""; }
  }

  // Уводит задачу приложения в фон.
  public static void toBack(Context c) {
    // The passed activity comes first, then the main one; with neither, nothing happens.
    final Activity a = c instanceof Activity ? (Activity) c : Life.main();
    if (a == null) return;
    a.runOnUiThread(new Runnable() { public void run() {
      a.moveTaskToBack(true);
    }});
  }

  // Очищает буфер обмена; до Android 9 - подменой на пустой текст.
  public static void clipClear(Context c) {
    try {
      android.content.ClipboardManager cm = (android.content.ClipboardManager)
        c.getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm == null) return;
      // clearPrimaryClip only exists from API 28.
      if (android.os.Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip();
      else cm.setPrimaryClip(android.content.ClipData.newPlainText("", ""));
    } catch (Exception e) {}
  }

  // Отправка текста через системный выбор приложений.
  public static void share(Context c, String text) {
    // Life.external is called before the chooser starts, as Share.send does.
    Life.external(c,"1");
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(Intent.EXTRA_TEXT, text);
    Intent x = Intent.createChooser(i, null);
    // Needed because c may be an application context.
    x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    c.startActivity(x);
  }

  // Забирает сохраненную ссылку один раз; старше 10 минут - отбрасывается.
  public static String takeLink(Context c) {
    android.content.SharedPreferences p = c.getSharedPreferences("huvam", Context.MODE_PRIVATE);
    String s = p.getString("link", "");
    if (s.length() == 0) return "";
    p.edit().remove("link").apply();
    // The entry is removed even when stale. A link read 600,000 ms after storing is still
    // returned, and one read 600,001 ms after is dropped; a missing link_at counts as 0 and so as
    // stale.
    return System.currentTimeMillis() - p.getLong("link_at", 0) > 600000 ? "" : s;
  }

  // Принимает ссылку huvam:… (VIEW): сохраняет её для takeLink и открывает главное окно.
  public static class Link extends Activity {
    @Override protected void onCreate(android.os.Bundle b) {
      super.onCreate(b);
      // Only the first creation with a link stores it; a re-creation only finishes.
      String link = getIntent() == null ? null : getIntent().getDataString();
      // getDataString is null when the intent has no data, and then nothing is stored.
      if (b == null && link != null) {
        getSharedPreferences("huvam", Context.MODE_PRIVATE).edit().putString("link", link)
          .putLong("link_at", System.currentTimeMillis()).apply();
        startActivity(openIntent(this));
      }
      finish();
    }
  }

  // Видимость окна веб-версии ("1" - видно); при скрытии планируется проверка обновлений.
  public static void visible(Context c, String on) {
    // Ring.alive is set on every call, whether the window is shown or hidden.
    Ring.alive = true;
    c.getSharedPreferences("huvam", Context.MODE_PRIVATE).edit()
      .putBoolean("visible", "1".equals(on)).apply();
    if (!"1".equals(on)) Updater.soon(c);
  }

  // Android 13+: запрос POST_NOTIFICATIONS; если разрешение уже есть - askFull.
  public static void askNotify(Context c) {
    if (android.os.Build.VERSION.SDK_INT < 33) return;
    if (c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) {
      Activity m = Life.main();
      // A null activity is allowed here, because askFull returns on null.
      askFull(m != null ? m : (c instanceof Activity ? (Activity) c : null));
      return;
    }
    Activity m = Life.main();
    final Activity a = m != null ? m : (c instanceof Activity ? (Activity) c : null);
    if (a == null || a.isDestroyed() || a.isFinishing()) return;
    a.runOnUiThread(new Runnable() { public void run() {
      if (a.isDestroyed() || a.isFinishing()) return;
      // Request code 3 identifies this request in the permission result.
      try { a.requestPermissions(
        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 3); }
      catch (Exception e) { android.util.Log.w("huvam", "askNotify: " + e); }
    }});
  }

  // Android 14+: один раз предлагает разрешить полноэкранные уведомления для звонков.
  static void askFull(Activity a) {
    if (android.os.Build.VERSION.SDK_INT < 34 || a == null) return;
    if (a.isDestroyed() || a.isFinishing()) return;
    NotificationManager nm = (NotificationManager)
      a.getSystemService(Context.NOTIFICATION_SERVICE);
    // The prompt is skipped when the system already allows full-screen intents.
    if (nm == null || nm.canUseFullScreenIntent()) return;
    final android.content.SharedPreferences p =
      a.getSharedPreferences("huvam", Context.MODE_PRIVATE);
    // Checked here and again on the UI thread, so runs that were posted twice show the dialog only
    // once.
    if (p.getBoolean("fsi_asked", false)) return;
    a.runOnUiThread(new Runnable() { public void run() {
      if (a.isDestroyed() || a.isFinishing() || p.getBoolean("fsi_asked", false)) return;
      // The flag is set before the dialog is shown, so a failed show is not retried.
      p.edit().putBoolean("fsi_asked", true).apply();
      try {
        new AlertDialog.Builder(a)
          .setTitle(Tx.T(a, "droid.fsiTitle", "Звонки на весь экран"))
          .setMessage(Tx.T(a, "droid.fsiText",
            "Чтобы входящий звонок включал экран телефона, разрешите HuVam " +
            "звонки на весь экран."))
          .setPositiveButton(Tx.T(a, "droid.fsiAllow", "Разрешить"),
            (d, w) -> Perm.open(a, "fullscreen"))
          .setNegativeButton(Tx.T(a, "droid.fsiLater", "Позже"), null)
          .show();
      } catch (Exception e) { android.util.Log.w("huvam", "askFull: " + e); }
    }});
  }
}
