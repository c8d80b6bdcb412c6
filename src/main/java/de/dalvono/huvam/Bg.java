/*
 * Posts the app's one new-message notification and can cancel it again, both under the fixed id
 * NOTE, so a new post replaces the earlier one instead of stacking. Every post first calls
 * channels, which creates the loud and the silent channel if they are missing, or else gives them
 * the current localized names from Tx.T. The caller picks which of the two channels a message goes
 * to.
 */
package de.dalvono.huvam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

// The new-message notification and its two standard channels.
final class Bg {
    // Own id of the message notification (5, 9 and 18 belong to others).
    static final int NOTE = 7;

    // Creates "huvam_msg" (with sound) and "huvam_quiet" (without), or renames them to the
    // current texts.
    static void channels(Context c) {
        // Notification channels exist only from API 26; below that, post builds without a channel
        // and nothing has to be set up here.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        String msg = Tx.T(c, "droid.chMsg", "Сообщения");
        String quiet = Tx.T(c, "droid.chQuiet", "Сообщения без звука");
        // A channel that already exists is only renamed, so a language change reaches its title.
        if (nm.getNotificationChannel("huvam_msg") != null) Tx.rename(nm, "huvam_msg", msg);
        else nm.createNotificationChannel(new NotificationChannel(
                "huvam_msg", msg, NotificationManager.IMPORTANCE_HIGH));
        if (nm.getNotificationChannel("huvam_quiet") != null) Tx.rename(nm, "huvam_quiet", quiet);
        else {
            NotificationChannel q = new NotificationChannel(
                    "huvam_quiet", quiet, NotificationManager.IMPORTANCE_DEFAULT);
            // Clearing the sound must happen before createNotificationChannel, because after that
            // the channel's sound belongs to the system and the user.
            q.setSound(null, null);
            nm.createNotificationChannel(q);
        }
    }

    // Opens the main window.
    static PendingIntent openApp(Context c) {
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent; FLAG_IMMUTABLE is required for apps that target API 31 or newer.
        return PendingIntent.getActivity(c, 1, Sys.openIntent(c),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // "New message" on the given channel.
    static void post(Context c, String channel) {
        // Runs before the build so the channel named by the caller exists; on API 26+ a
        // notification on a missing channel is not shown.
        channels(c);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("HuVam")
                .setContentText(Tx.T(c, "droid.newMsg", "Новое сообщение"))
                .setContentIntent(openApp(c))
                .setAutoCancel(true);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTE, b.build());
    }

    /**
     * Cancels only id NOTE, so the notifications under the other ids stay up.
     */
    static void clearMsg(Context c) {
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTE);
    }
}
