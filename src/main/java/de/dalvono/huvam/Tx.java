package de.dalvono.huvam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

// Тексты android-интерфейса: JSON "ключ -> текст" в настройках PREFS под ключом KEY.
public class Tx {

  static final String PREFS = "huvam_notify";
  static final String KEY = "texts";
  // Разобранный JSON и строка, из которой он получен.
  private static String raw = null;
  private static org.json.JSONObject cache = null;

  // Сохраняет тексты (пустые - удаляет) и переименовывает каналы уведомлений.
  public static void set(Context c, String json) {
    SharedPreferences.Editor e = c.getSharedPreferences(PREFS, 0).edit();
    // A null or empty value deletes the texts.
    if (json != null && !json.isEmpty()) e.putString(KEY, json);
    else e.remove(KEY);
    e.remove("msg");
    // commit() writes to disk before the channels are renamed.
    e.commit();
    renameChannels(c);
  }

  // Меняет имя канала, если оно отличается; важность сохраняется.
  static void rename(NotificationManager nm, String id, String name) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationChannel old = nm.getNotificationChannel(id);
    if (old == null) return;
    if (name.equals(String.valueOf(old.getName()))) return;
    // Re-creating an existing id changes its name. The current importance is passed back
    // unchanged.
    nm.createNotificationChannel(new NotificationChannel(id, name, old.getImportance()));
  }

  static void renameChannels(Context c) {
    if (Build.VERSION.SDK_INT < 26) return;
    try {
      NotificationManager nm = c.getSystemService(NotificationManager.class);
      Bg.channels(c);
      rename(nm, "huvam_ring", Ring.chRing(c));
      rename(nm, "huvam_ring_quiet", Ring.chRingQuiet(c));
      rename(nm, "calling", CallService.chCalling(c));
      rename(nm, "huvam_upd", Updater.chUpd(c));
      rename(nm, Wake.CH_PLAN, Wake.chPlan(c));
      // Каналы со своим звуком: имя строится по звуку.
      for (NotificationChannel ch : nm.getNotificationChannels()) {
        // Only sound channels with Notify.PREFIX and a non-null sound are renamed.
        if (!ch.getId().startsWith(Notify.PREFIX)) continue;
        android.net.Uri su = ch.getSound();
        if (su != null) rename(nm, ch.getId(), Notify.chSound(c, su.toString()));
      }
    } catch (Exception e) {}
  }

  // Текст по ключу; fallback, если текстов нет, ключа нет или JSON не разбирается.
  static String T(Context c, String key, String fallback) {
    try {
      String raw = c.getSharedPreferences(PREFS, 0).getString(KEY, "");
      // T() зовется из разных потоков.
      synchronized (Tx.class) {
        // The JSON is parsed again only when the stored string changes.
        if (!raw.equals(Tx.raw)) {
          // Bad JSON throws before raw is updated, so the next call tries to parse it again.
          Tx.cache = raw.isEmpty() ? null : new org.json.JSONObject(raw);
          Tx.raw = raw;
        }
        if (Tx.cache == null) return fallback;
        String v = cache.optString(key, "");
        // An empty value counts as missing.
        return v.isEmpty() ? fallback : v;
      }
    } catch (Exception e) { return fallback; }
  }

}
