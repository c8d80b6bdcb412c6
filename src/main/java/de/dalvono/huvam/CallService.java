package de.dalvono.huvam;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

// Foreground service for the duration of a call, with an ongoing notification
// that leads back to the call window.
public class CallService extends Service {

  // true once the service runs in the foreground, false after it is destroyed
  volatile static boolean running;

  static void start(Context ctx) {
    Intent i = new Intent(ctx, CallService.class);
    // After startForegroundService the service must call startForeground promptly, which is why
    // onStartCommand reaches startForeground on every path.
    try { if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i); }
    catch (Exception e) { /* start not allowed right now */ }
  }

  static void stop(Context ctx) {
    // Also called after a grant to restart with updated service types, since onStartCommand runs
    // again on a running service.
    ctx.stopService(new Intent(ctx, CallService.class));
  }

  private boolean granted(String p) {
    return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
  }

  // Channel name and notification title
  static String chCalling(Context ctx) {
    return Tx.T(ctx, "droid.inCall", "\u0418\u0434\u0451\u0442 \u0437\u0432\u043e\u043d\u043e\u043a");
  }

  @Override public int onStartCommand(Intent i, int flags, int startId) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26)
      nm.createNotificationChannel(new NotificationChannel(
          "calling", chCalling(this), NotificationManager.IMPORTANCE_LOW)); // silent, low
    Notification.Builder nb = Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(this, "calling") : new Notification.Builder(this);
    // Tapping the notification goes back to the call window
    final PendingIntent back = PendingIntent.getActivity(this, 9,
      new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    nb.setContentTitle(chCalling(this))
      .setContentText(Tx.T(this, "droid.callBack",
        "\u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u043a \u0437\u0432\u043e\u043d\u043a\u0443"))
      .setSmallIcon(android.R.drawable.stat_sys_phone_call)
      .setOngoing(true).setCategory(Notification.CATEGORY_CALL)
      .setContentIntent(back);
    if (Build.VERSION.SDK_INT >= 30) {
      // Foreground service types only for granted permissions
      int types = 0;
      // Declaring a type whose permission is missing makes startForeground throw, so only granted
      // permissions contribute a type.
      if (granted(Manifest.permission.RECORD_AUDIO)) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      if (granted(Manifest.permission.CAMERA))       types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
      if (types != 0) try {
        // running is set only when a typed foreground start succeeds. The same notification id 9
        // is used on every path, so a restart replaces the notification.
        startForeground(9, nb.build(), types); running = true; return START_NOT_STICKY;
      } catch (Exception e) { /* fall back below */ }
      // No usable type: satisfy the foreground start, then stop again
      try {
        // This path still calls startForeground to meet the obligation from
        // startForegroundService, then stops right away and leaves running false.
        if (Build.VERSION.SDK_INT >= 34)
          startForeground(9, nb.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        else startForeground(9, nb.build());
      } catch (Exception e) { /* ignored */ }
      stopSelf(); return START_NOT_STICKY;
    }
    // Below Android 11 no types are passed.
    startForeground(9, nb.build());
    running = true;
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() { running = false; super.onDestroy(); }

  @Override public IBinder onBind(Intent i) { return null; }
}
