package de.dalvono.huvam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

// Уведомления о сообщениях, когда приложение не на экране: обычный и тихий каналы, каналы со своим
// звуком и выбор звука системным пикером рингтонов.
public class Notify {

    // Уведомление с текстом (id 9) в канале huvam_msg; по нажатию открывает приложение.
    public static void device(Context ctx, String text) {
        // The channel id huvam_msg is used on API 26+ right after this call, so Bg.channels must
        // run first.
        Bg.channels(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n;
        if (Build.VERSION.SDK_INT >= 26) {
            n = new Notification.Builder(ctx, "huvam_msg")
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle("HuVam").setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(Bg.openApp(ctx))
                    .setAutoCancel(true)
                    .build();
        } else {
            n = new Notification.Builder(ctx)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle("HuVam").setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(Bg.openApp(ctx))
                    .setAutoCancel(true)
                    .build();
        }
        // The fixed id 9 means each call replaces the previous notification of this kind instead
        // of adding another.
        nm.notify(9, n);
    }

    // Название рингтона по uri, иначе «свой звук».
    static String title(Context ctx, String uriStr) {
        try {
            // Any exception, such as from an unparsable uri, falls through to the localized
            // fallback name.
            Ringtone rt = RingtoneManager.getRingtone(ctx, Uri.parse(uriStr));
            if (rt != null) return rt.getTitle(ctx);
        } catch (Exception e) {}
        return Tx.T(ctx, "droid.ownSound", "свой звук");
    }
    // Имя канала со своим звуком.
    static String chSound(Context ctx, String uriStr) {
        // The ringtone title replaces {name}, so a title "Chime" gives "Сообщения: Chime".
        return Tx.T(ctx, "droid.chSound", "Сообщения: {name}").replace("{name}", title(ctx, uriStr));
    }

    // Префикс id каналов со своим звуком: звук канала после создания не поменять,
    // поэтому на каждый uri — свой канал.
    static final String PREFIX = "huvam-c-";
    // Первые 8 байт SHA-256 в hex — часть id канала.
    static String hash(String s) {
        try {
            // The same uri always hashes to the same id, so a sound is never given a second
            // channel.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder h = new StringBuilder();
            // %02x keeps leading zeros, so the result is always 16 hex characters, e.g. "huvam-c-"
            // followed by 16 characters.
            for (int i = 0; i < 8; i++) h.append(String.format("%02x", d[i]));
            return h.toString();
        } catch (Exception e) { return "0"; }
    }
    // Id канала под звук uri; канал создаётся, если его ещё нет.
    static String soundChannel(Context ctx, String uriStr) {
        // Before API 26 there are no channels, so the regular channel id is returned and the uri
        // is not applied.
        if (Build.VERSION.SDK_INT < 26) return "huvam_msg";
        String id = PREFIX + hash(uriStr);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // An existing channel is reused as it is. Its name, sound and importance stay as they were
        // when it was created.
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel ch = new NotificationChannel(id, chSound(ctx, uriStr), NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(Uri.parse(uriStr), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            nm.createNotificationChannel(ch);
        }
        return id;
    }
    // Уборка каналов со своим звуком: оставляем только те, чьи uri есть в списке (через \n).
    public static void keep(Context ctx, String ids) {
        if (Build.VERSION.SDK_INT < 26) return;
        Set<String> keep = new HashSet<>();
        // Entries are raw uris, hashed exactly as in soundChannel so the ids match. Empty lines
        // are skipped, so an empty string deletes every custom-sound channel.
        for (String id : ids.split("\n"))
            if (id.length() > 0) keep.add(PREFIX + hash(id));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Only ids with PREFIX are touched, so huvam_msg and huvam_quiet are never deleted here.
        for (NotificationChannel c : nm.getNotificationChannels())
            if (c.getId().startsWith(PREFIX) && !keep.contains(c.getId()))
                nm.deleteNotificationChannel(c.getId());
    }

    // Сигнал только когда приложение не на экране: «q» — тихий канал, «s:<uri>» — канал со своим звуком.
    public static void show(Context ctx, String sound) {
        // Nothing is posted while Life.away reports false.
        if (!Life.away(ctx)) return;
        String id;
        // sound must not be null. Any value other than "q" or "s:…", including "", uses huvam_msg.
        if ("q".equals(sound)) id = "huvam_quiet";
        else if (sound.startsWith("s:")) id = soundChannel(ctx, sound.substring(2)); // свой звук → персональный канал
        else id = "huvam_msg";                                                      // «по умолчанию»
        Bg.post(ctx, id);
    }

    // Системный пикер рингтонов; выбор возвращается через SharedPreferences («snd»), см. picked.
    public static void pick(Context ctx, String cur) {
        Life.external(ctx, "1");                 // пикер сворачивает нас в «фон»
        // "snd" is cleared before launch so picked() returns "" until Pick writes a result,
        // instead of a stale one from an earlier pick.
        ctx.getSharedPreferences("huvam", Context.MODE_PRIVATE).edit().putString("snd", "").apply();
        Intent i = new Intent(ctx, Pick.class).putExtra("cur", cur);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /**
     * Meant for polling. A non-empty value is returned once and then cleared, so the next call
     * returns "" until Pick writes again.
     */
    public static String picked(Context ctx) {
        String v = ctx.getSharedPreferences("huvam", Context.MODE_PRIVATE).getString("snd", "");
        if (v.length() > 0) ctx.getSharedPreferences("huvam", Context.MODE_PRIVATE).edit().putString("snd", "").apply();
        return v;   // "" — ещё нет, "-" — отмена, "0" — системный «по умолчанию», иначе — uri выбранного
    }

    // Активити-посредник: системный пикер требует Activity и onActivityResult.
    public static class Pick extends Activity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            // A non-null saved state means this instance was recreated. The picker is already
            // running and its result arrives at onActivityResult.
            if (b != null) return;           // пересоздание: пикер уже запущен
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // Silent is hidden, so the result is the default, a chosen uri, or a cancel.
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Tx.T(this, "droid.soundPick", "Звук уведомления"));
            String cur = getIntent().getStringExtra("cur");
            if (cur != null && cur.length() > 0)
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(cur));
            // If the picker cannot be started, "-" is written, the same as a cancel.
            try { startActivityForResult(i, 1); } catch (Exception e) { done("-"); }
        }
        @Override protected void onActivityResult(int req, int res, Intent data) {
            // The request code is not checked, because only request 1 is ever started here.
            if (res != RESULT_OK || data == null) { done("-"); return; }
            Uri u = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // Both a null uri and a default uri are reported as "0".
            done(u == null || RingtoneManager.isDefault(u) ? "0" : u.toString());   // «0» = системный «по умолчанию»
        }
        private void done(String v) {
            getSharedPreferences("huvam", Context.MODE_PRIVATE).edit().putString("snd", v).apply();
            finish();
        }
    }
}
