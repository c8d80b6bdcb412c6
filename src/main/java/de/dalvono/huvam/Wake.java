/*
 * Keeps a single wake-up alarm for a planned message time, stored in the "huvam" preferences under
 * "plan_at", and posts a notification once that time has passed. plan saves the time and calls
 * arm, which sets or cancels a wall-clock alarm that reaches Plan one minute after the stored
 * time. rearm and PlanBoot rebuild the alarm from the saved value. Plan reads the same value
 * again, re-arms if it fired early, and otherwise may post notification 9. plan cancels that
 * notification when the time is cleared or moved later. at is a separate helper that arms any
 * PendingIntent relative to time since boot.
 */
package de.dalvono.huvam;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

/**
 * Будильники приложения: плановое пробуждение по времени, сохранённому в настройках,
 * и уведомление о запланированном сообщении.
 */
public final class Wake {

    static final String CH_PLAN = "huvam_plan";

    static String chPlan(Context app) {
        return Tx.T(app, "droid.chPlan", "Запланированные сообщения");
    }

    /** Будильник через delayMs от текущего момента (по времени с загрузки). */
    static void at(Context ctx, PendingIntent pi, long delayMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Uses time since boot, so changes to the wall clock do not shift it; for example, a
        // delayMs of 5000 fires five seconds from now.
        long trigger = SystemClock.elapsedRealtime() + delayMs;
        try {
            // On API 31 and above, without exact-alarm permission the alarm may be delayed; if the
            // exact call throws SecurityException anyway, plain set is the last fallback.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi);
            }
        } catch (SecurityException e) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi);
        }
    }

    /** Сохраняет время следующего пробуждения (unix ms, 0 — «не назначено») и ставит будильник. */
    public static void plan(Context ctx, String atText) {
        long at;
        try {
            // Null or non-numeric text throws NumberFormatException and becomes 0, which clears
            // the plan and makes arm cancel the alarm.
            at = Long.parseLong(atText);
        } catch (NumberFormatException e) {
            at = 0;
        }

        SharedPreferences p = ctx.getSharedPreferences("huvam", Context.MODE_PRIVATE);
        // The old value must be read before it is overwritten so the two times can be compared.
        long prior = p.getLong("plan_at", 0);
        p.edit().putLong("plan_at", at).apply();

        // план снят или перенесён на более позднее время — старое уведомление убрать
        boolean moved = at == 0 || at > prior;
        // Example: prior 1000 and at 2000 is a later time, so the shown notification is removed;
        // at 500 is earlier and leaves it in place.
        if (moved) {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 9 is the same id that Plan uses in notify.
            if (nm != null) nm.cancel(9);
        }
        arm(ctx, at);
    }

    /** Переставляет будильник по сохранённому времени. */
    static void rearm(Context app) {
        arm(app, app.getSharedPreferences("huvam", Context.MODE_PRIVATE)
                .getLong("plan_at", 0));
    }

    private static PendingIntent pending(Context app) {
        Intent i = new Intent(app, Plan.class);
        // The fixed request code 3 and the same explicit intent give an equal PendingIntent on
        // every call, so setting or cancelling replaces the one earlier alarm instead of adding
        // another.
        return PendingIntent.getBroadcast(app, 3, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void arm(Context app, long atMs) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = pending(app);
        if (atMs <= 0) {
            am.cancel(pi);
            return;
        }
        // Fires one minute after the planned time; an atMs of 1,000,000 triggers at 1,060,000.
        long trigger = atMs + 60_000;
        try {
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                // нет разрешения на точный — пробуждение приблизительное
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        } catch (SecurityException e) {
            am.set(AlarmManager.RTC_WAKEUP, trigger, pi);
        }
    }

    // ---- приёмники ----

    /**
     * Плановое пробуждение: если время ещё не пришло — будильник переставляется,
     * иначе показывается уведомление о запланированном сообщении.
     */
    public static class Plan extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent i) {
            SharedPreferences p = ctx.getSharedPreferences("huvam", Context.MODE_PRIVATE);
            long at = p.getLong("plan_at", 0);
            // A zero or missing plan means the alarm was stale, so nothing is shown.
            if (at <= 0) return;
            long delta = System.currentTimeMillis() - at;
            // Less than 30 seconds after the plan counts as early. For example, firing 10 s before
            // the plan gives a delta of −10,000, and the alarm is set again for plan plus 60 s.
            if (delta < 30_000L) { arm(ctx, at); return; } // ещё не время
            // уведомлять, если приложение не на экране и процесс не работает
            // либо с планового времени прошло не больше часа
            if (!p.getBoolean("visible", false)
                    && (!Life.running() || System.currentTimeMillis() <= at + 60 * 60_000L)) {
                android.app.NotificationManager nm =
                        (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Creating a channel that already exists does not duplicate it, so calling
                    // this on every delivery is harmless.
                    if (Build.VERSION.SDK_INT >= 26)
                        nm.createNotificationChannel(new android.app.NotificationChannel(
                                CH_PLAN, chPlan(ctx), android.app.NotificationManager.IMPORTANCE_DEFAULT));
                    Intent open = Sys.openIntent(ctx);
                    // Without a launch intent, no notification is posted.
                    if (open != null) {
                        PendingIntent pi = PendingIntent.getActivity(ctx, 4, open,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        nm.notify(9, (Build.VERSION.SDK_INT >= 26
                                        ? new android.app.Notification.Builder(ctx, CH_PLAN)
                                        : new android.app.Notification.Builder(ctx))
                                .setSmallIcon(android.R.drawable.stat_notify_chat)
                                .setContentTitle("HuVam")
                                .setContentText(Tx.T(ctx, "droid.planWaits",
                                        "Запланированное сообщение ждёт — откройте HuVam"))
                                .setContentIntent(pi).setAutoCancel(true).build());
                    }
                }
            }
        }
    }

    /** После перезагрузки и обновления приложения восстанавливает будильник. */
    public static class PlanBoot extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent i) {
            // Guards against a null intent so that only boot or package-replaced broadcasts
            // restore the alarm.
            String a = i == null ? null : i.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a))
                rearm(ctx);
        }
    }
}
