package de.dalvono.huvam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

// Incoming-call ring: a full-screen notification with ringtone and vibration,
// or a quiet waiting tone while another call is going on.
//
// The ring state is kept in SharedPreferences ([prefs]).
public class Ring {

    /**
     * One fixed id, shared by [ring] and [cancel].
     */
    static final int NOTE = 18;
    /**
     * Ring time in ms; also the limit within which a waiting call may come back or be answered
     * along.
     */
    static final long RING = 45_000;

    static volatile boolean alive;

    /**
     * Main-thread handler for the waiting tone, delayed checks and screen updates.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static Ringtone tone;
    /**
     * The live waiting-tone runnable; any other runnable posted earlier stops itself.
     */
    private static Runnable waiting;
    // Whether the last [sound] call asked for ringing.
    private static boolean soundOn;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("huvam", Context.MODE_PRIVATE);
    }

    // Ring for [call], unless it is already ringing, waiting behind the current
    // ring, or already done.
    public static synchronized void show(Context c, String call) {
        var p = prefs(c);
        // The same id can arrive more than once; a call that is ringing, waiting or recently done
        // is ignored.
        if (call.equals(p.getString("ring_call", "")) || call.equals(p.getString("ring_prev", ""))
                || isDone(p, call)) return;
        var e = p.edit();
        var old = p.getString("ring_call", "");
        var since = p.getLong("ring_at", 0);
        // Only a call still ringing is kept to come back once this one ends.
        if (old.length() > 0 && System.currentTimeMillis() - since < RING) e
                .putString("ring_prev", old)
                .putBoolean("ring_prev_group", p.getBoolean("ring_group", false))
                .putLong("ring_prev_at", since);
        // A new ring starts as a one-to-one call; [markGroup] relabels it.
        e.putString("ring_call", call).putBoolean("ring_group", false)
                .putLong("ring_at", System.currentTimeMillis()).apply();
        relabel();
        ring(c, RING);
    }

    // Marks [call] as a group call. For the current ring the screen and the
    // notification are relabelled; for the call waiting behind it only its
    // flag changes.
    public static synchronized void markGroup(Context c, String call) {
        var p = prefs(c);
        // A waiting call has no screen or notification of its own, so only its flag is stored; it
        // takes effect if it becomes the current ring again.
        if (call.equals(p.getString("ring_prev", ""))) {
            p.edit().putBoolean("ring_prev_group", true).apply();
            return;
        }
        // Only the current call is relabelled, and only once.
        if (!call.equals(p.getString("ring_call", "")) || p.getBoolean("ring_group", false)) return;
        p.edit().putBoolean("ring_group", true).apply();
        relabel();
        // Re-post the notification only if more than a second of the ring is left.
        var left = RING - (System.currentTimeMillis() - p.getLong("ring_at", 0));
        // The notification is re-posted to show the new label, with a timeout of what is left of
        // the ring.
        if (left > 1_000) ring(c, left);
    }

    // The ring screen, kept while it is on screen so the label can be changed
    // under it.
    private static Screen screen;

    private static void relabel() {
        var s = screen;
        // [recreate] runs [Screen.onCreate] again, which reads the label anew from [what].
        if (s != null) ui.post(new Runnable() {
            public void run() {
                if (!s.isFinishing()) s.recreate();
            }
        });
    }

    static boolean nothingLeft(Context c) {
        return prefs(c).getString("ring_call", "").length() == 0;
    }

    // A call is set and its ring has not timed out.
    static boolean ringing(Context c) {
        var p = prefs(c);
        return p.getString("ring_call", "").length() > 0
                && System.currentTimeMillis() - p.getLong("ring_at", 0) < RING;
    }

    // True while a call is going on, in this app or elsewhere on the device.
    static boolean busyElsewhere(Context c) {
        if (CallActivity.current != null) return true; // a call in this app
        var am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        if (am.getMode() == AudioManager.MODE_IN_CALL) return true; // the device holds a call already
        // Another app recording for voice communication is in a call too.
        if (Build.VERSION.SDK_INT >= 24) try {
            // Needs API 24; a failing query counts as not busy.
            for (var cfg : am.getActiveRecordingConfigurations()) {
                if (cfg.getClientAudioSource() == MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    return true;
            }
        } catch (RuntimeException e) {
            // ignored
        }
        return false;
    }

    // The stand-in for the ringtone while busy: a call-waiting tone every four
    // seconds for [left] milliseconds. Any later call of [waitingTone] stops it.
    private static synchronized void waitingTone(boolean on, long left) {
        // Clearing first means a call with [on] false only stops the current loop.
        waiting = null;
        if (!on) return;
        var until = System.currentTimeMillis() + left;
        Runnable r = new Runnable() {
            public void run() {
                // Same monitor as the static synchronized methods, so a check here cannot
                // interleave with [sound] or [cancel].
                synchronized (Ring.class) {
                    // Identity decides which loop lives: clearing or replacing [waiting] makes any
                    // earlier runnable stop on its next run without being removed from the
                    // handler.
                    if (waiting != this || System.currentTimeMillis() >= until) {
                        if (waiting == this) waiting = null;
                        return;
                    }
                    // The next beep is scheduled before this one plays, so a failing ToneGenerator
                    // skips one beep but does not end the loop.
                    ui.postDelayed(this, 4_000);
                }
                // Played on the voice call stream.
                try {
                    // Volume 60 on ToneGenerator's 0 to 100 scale.
                    var t = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60);
                    t.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, 400);
                    ui.postDelayed(new Runnable() {
                        // Each beep gets its own generator, released a second later, after the 400
                        // ms tone is over.
                        public void run() { t.release(); }
                    }, 1_000);
                } catch (RuntimeException e) {
                    // ignored
                }
            }
        };
        waiting = r;
        ui.post(r);
    }

    // What is left of the current ring, at least a second.
    private static long ringLeft(Context c) {
        var p = prefs(c);
        // With no call set, "ring_at" is not used; a missing "ring_at" defaults to now, which also
        // gives the full [RING]. Rung 44.5 s ago leaves 500 ms, raised to 1 000.
        if (p.getString("ring_call", "").length() == 0) return RING;
        return Math.max(1_000, RING - (System.currentTimeMillis()
                - p.getLong("ring_at", System.currentTimeMillis())));
    }

    // The label of the ringing call, shared by the notification and the screen.
    static String what(Context c) {
        if (prefs(c).getBoolean("ring_group", false))
            return Tx.T(c, "win.toastGroup", "Групповой звонок");
        return Tx.T(c, "win.toastCall", "Входящий звонок");
    }

    // Names of the two notification channels: the ringing one, and the silent
    // one used while a call is going on.
    static String chRing(Context c) {
        return Tx.T(c, "droid.chRing", "Входящие звонки");
    }
    static String chRingQuiet(Context c) {
        return Tx.T(c, "droid.chRingQuiet", "Входящие звонки во время разговора");
    }

    private static void ring(Context c, long left) {
        var what = what(c);
        var nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        var snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        var busy = busyElsewhere(c);
        // Two channel ids, because a channel's sound and vibration cannot be changed by the app
        // once it has been created.
        var chan = busy ? "huvam_ring_quiet" : "huvam_ring";
        if (Build.VERSION.SDK_INT >= 26 && busy) {
            var qc = new NotificationChannel(chan, chRingQuiet(c),
                    NotificationManager.IMPORTANCE_HIGH); // heads-up, without sound or vibration
            qc.setSound(null, null);
            qc.enableVibration(false);
            qc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(qc);
        } else if (Build.VERSION.SDK_INT >= 26) {
            var ch = new NotificationChannel(chan, chRing(c),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(snd, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ch.enableVibration(true);
            // No delay, then 800 ms on and 800 ms off.
            ch.setVibrationPattern(new long[] {0, 800, 800});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        var flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The body opens the ring screen; the answer action opens it to answer
        // at once; decline goes to the receiver without starting the UI.
        var ansAct = new Intent(c, Screen.class)
                .setAction("answer")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        var ansPi = PendingIntent.getActivity(c, 21, ansAct, flags);
        // Request codes 20, 21 and 22 keep the three PendingIntents apart, so FLAG_UPDATE_CURRENT
        // on one does not overwrite another.
        var openPi = PendingIntent.getActivity(c, 20,
                new Intent(c, Screen.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                flags);
        var decPi = PendingIntent.getBroadcast(c, 22,
                new Intent(c, Act.class).setAction("decline"), flags);
        var b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, chan)
                : new Notification.Builder(c);
        b.setContentTitle("HuVam")
                .setContentText(what)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(openPi, true)
                .setContentIntent(openPi)
                .addAction(new Notification.Action.Builder(null,
                        Tx.T(c, "win.decline", "Отклонить"), decPi).build())
                .addAction(new Notification.Action.Builder(null,
                        Tx.T(c, "win.answer", "Ответить"), ansPi).build());
        b.setCategory("call").setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= 26) {
            // The notification removes itself when the ring time runs out; before O nothing times
            // it out and it stays until cancelled.
            b.setTimeoutAfter(left);
        } else {
            // Before O there are no channels, so priority, sound and vibration
            // are set on the notification itself.
            if (busy) b.setPriority(Notification.PRIORITY_HIGH);
            else b.setPriority(Notification.PRIORITY_MAX)
                    .setSound(snd)
                    .setVibrate(new long[] {0, 800, 800});
        }
        var n = b.build();
        if (busy) {
            waitingTone(true, left);
        } else {
            // Repeat the sound until the notification is cancelled.
            n.flags |= Notification.FLAG_INSISTENT;
        }
        // The fixed id makes each [ring] replace the previous notification rather than add one.
        nm.notify(NOTE, n);
        // Ring out loud once the call here is over.
        if (busy && CallActivity.current != null)
            louderLater(c, prefs(c).getString("ring_call", ""), false, 0);
    }

    // Checks up to four times, 1.5 seconds apart, whether the device is still
    // busy; once it is not, the waiting tone gives way to the ringtone (when
    // [sound]) or to a full ring for the rest of the ring time.
    private static void louderLater(Context c, String call, boolean sound, int tries) {
        // At most four checks, about six seconds in all; an empty id has nothing to wait for.
        if (tries >= 4 || call.length() == 0) return;
        ui.postDelayed(() -> {
            synchronized (Ring.class) {
                // Rechecked under the lock because the ring may have been answered, declined or
                // replaced during the delay.
                if (!call.equals(prefs(c).getString("ring_call", ""))) return; // answered or cancelled
                // The sound was switched off meanwhile.
                if (sound && !soundOn) return;
                if (busyElsewhere(c)) {
                    louderLater(c, call, sound, tries + 1);
                    return;
                }
                waitingTone(false, 0);
                if (sound) sound(c, "1");
                else ring(c, ringLeft(c)); // what is left of the ring, not all of it
            }
        }, 1_500);
    }

    // Ends the ring for [call] (empty: the current one). If a call was waiting
    // behind the cancelled one and is still within its ring time, it becomes
    // the current ring again.
    public static synchronized void cancel(Context c, String call) {
        var p = prefs(c);
        var it = p.getString("ring_call", "");
        var prev = p.getString("ring_prev", "");
        // The waiting call ended: forget it.
        if (call.length() > 0 && call.equals(prev)) {
            p.edit().remove("ring_prev").remove("ring_prev_group").remove("ring_prev_at")
                    .putString("ring_done", done(p, prev)).apply();
            return;
        }
        // Some other call: only remember it as done.
        if (call.length() > 0 && !call.equals(it)) {
            p.edit().putString("ring_done", done(p, call)).apply();
            return;
        }
        // A waiting call comes back only when the current call is cancelled by id and the waiting
        // one started less than [RING] ago.
        boolean back = call.length() > 0 && prev.length() > 0
                && System.currentTimeMillis() - p.getLong("ring_prev_at", 0) < RING;
        var e = p.edit().remove("ring_call").remove("ring_prev")
                .remove("ring_prev_group").remove("ring_prev_at");
        var done = done(p, it);
        // Cancelling without a call marks the waiting one as done as well.
        if (call.length() == 0 && prev.length() > 0) done = done(done, prev);
        e.putString("ring_done", done);
        if (back) {
            e.putString("ring_call", prev)
                    .putBoolean("ring_group", p.getBoolean("ring_prev_group", false))
                    .putLong("ring_at", p.getLong("ring_prev_at", 0));
        }
        e.apply();
        if (back) {
            // While "visible" is set, the notification is removed and the screen closed, and the
            // restored call is not rung from here.
            if (p.getBoolean("visible", false)) {
                ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTE);
                var s = screen;
                if (s != null) s.runOnUiThread(new Runnable() {
                    public void run() { s.finish(); }
                });
                return;
            }
            sound(c, "");
            relabel();
            // "ring_at" now holds the waiting call's start, so it rings only for its own remaining
            // time.
            ring(c, ringLeft(c));
            return;
        }
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTE);
        sound(c, ""); // stops the ringtone as well as the vibrator
        var s = screen;
        if (s != null) s.runOnUiThread(new Runnable() {
            public void run() { s.finish(); }
        });
    }

    // "ring_done" keeps the last finished calls, newest first, so that they do
    // not ring again.
    private static boolean isDone(SharedPreferences p, String call) {
        for (var d : p.getString("ring_done", "").split(","))
            if (d.equals(call)) return true;
        return false;
    }
    private static String done(SharedPreferences p, String call) {
        return done(p.getString("ring_done", ""), call);
    }
    /**
     * For "b,c,d,e" and call "a" this gives "a,b,c,d"; for "b,c,d" and call "c" it gives "c,b,d".
     * An empty call leaves the list unchanged.
     */
    private static String done(String cur, String call) {
        if (call.length() == 0) return cur;
        var b = new StringBuilder(call);
        int n = 1;
        for (var d : cur.split(",")) {
            // Newest first, at most four entries in all.
            if (d.length() == 0 || d.equals(call) || n >= 4) continue;
            b.append(',').append(d);
            n++;
        }
        return b.toString();
    }

    // The user's choice from the ring ("a:id" or "d:id"), handed out once and
    // only if it is less than a minute old.
    public static String take(Context c) {
        var p = prefs(c);
        var v = p.getString("ring_take", "");
        if (v.length() == 0) return "";
        // Removed before the age check, so a stale choice is dropped as well as a fresh one handed
        // out.
        p.edit().remove("ring_take").apply();
        // Older than 60 000 ms counts as no choice.
        if (System.currentTimeMillis() - p.getLong("ring_take_at", 0) > 60_000) return "";
        return v;
    }

    private static void choose(Context c, String kind) {
        var p = prefs(c);
        var call = p.getString("ring_call", "");
        if (call.length() == 0) return;
        // An answer also takes the call waiting behind, if it is still ringing.
        var v = kind + ":" + call;
        var prev = p.getString("ring_prev", "");
        if ("a".equals(kind) && prev.length() > 0
                && System.currentTimeMillis() - p.getLong("ring_prev_at", 0) < RING)
            v += "," + prev;
        // An answer cancels with an empty id, so the waiting call is marked done and not restored;
        // a decline cancels only the current call, so a waiting call can ring again.
        cancel(c, "a".equals(kind) ? "" : call);
        // Written after [cancel], whose own edit does not touch "ring_take".
        p.edit().putString("ring_take", v)
                .putLong("ring_take_at", System.currentTimeMillis()).apply();
    }

    static void answer(Context c) {
        choose(c, "a");
        // Open the call screen, or launch the app if it is not running.
        if (alive) CallActivity.start(c, null);
        else {
            var i = Sys.openIntent(c);
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                c.startActivity(i);
            }
        }
    }

    static void decline(Context c) {
        choose(c, "d");
    }

    public static synchronized void sound(Context c, String on) {
        // Recorded first; [louderLater] reads it to see whether ringing was switched off
        // meanwhile.
        soundOn = "1".equals(on);
        var vib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        // Whatever was playing is stopped before anything starts, so repeated calls never stack
        // tones or vibration.
        if (tone != null) { tone.stop(); tone = null; }
        if (vib != null) vib.cancel();
        waitingTone(false, 0);
        // Anything but "1" only stops the sound.
        if (!"1".equals(on)) return;
        if (busyElsewhere(c)) {
            waitingTone(true, ringLeft(c));
            // Ring out loud once the call here is over.
            if (CallActivity.current != null)
                louderLater(c, prefs(c).getString("ring_call", ""), true, 0);
            return;
        }
        tone = RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (tone != null) {
            // Before API 28 the ringtone plays only once.
            if (Build.VERSION.SDK_INT >= 28) tone.setLooping(true);
            tone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            tone.play();
        }
        if (vib != null) {
            var p = new long[] {0, 800, 800};
            if (Build.VERSION.SDK_INT >= 26)
                vib.vibrate(VibrationEffect.createWaveform(p, 0));
            else vib.vibrate(p, 0);
        }
    }

    // The full-screen ring, shown over the lock screen, with decline and
    // answer buttons.
    public static class Screen extends Activity {
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            // Opened from an old notification after the ring ended.
            if (prefs(this).getString("ring_call", "").length() == 0) {
                finish(); // nothing is ringing; there is nothing to decide
                return;
            }
            // The notification's answer action: answer without showing anything.
            if ("answer".equals(getIntent().getAction())) {
                answer(this);
                finish();
                return;
            }
            // Only a screen actually shown is kept; the answer action finishes at once and never
            // becomes [screen].
            screen = this;
            // API 27 moved these from window flags to activity methods.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | Sys.secureFlag());
            var d = getResources().getDisplayMetrics().density;
            var root = new android.widget.LinearLayout(this);
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setBackgroundColor(Color.rgb(16, 26, 20));
            // Sizes are in dp times density; at density 2, 24 dp is 48 px.
            int pad = (int) (24 * d);
            root.setPadding(pad, (int) (96 * d), pad, (int) (64 * d));
            // The mark is the letter H in a green disc.
            var mark = new TextView(this);
            mark.setText("H");
            mark.setTextColor(Color.rgb(200, 230, 212));
            mark.setTextSize(48);
            mark.setGravity(Gravity.CENTER);
            var disc = new android.graphics.drawable.GradientDrawable();
            disc.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            disc.setColor(Color.rgb(47, 111, 79));
            mark.setBackground(disc);
            root.addView(mark, new android.widget.LinearLayout.LayoutParams(
                    (int) (120 * d), (int) (120 * d)));
            var word = new TextView(this);
            word.setText("HuVam");
            word.setTextColor(Color.rgb(243, 240, 234));
            word.setTextSize(28);
            word.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            word.setGravity(Gravity.CENTER);
            word.setPadding(0, pad, 0, (int) (6 * d));
            root.addView(word);
            var hint = new TextView(this);
            hint.setText(what(this));
            hint.setTextColor(Color.argb(184, 243, 240, 234));
            hint.setTextSize(16);
            hint.setGravity(Gravity.CENTER);
            root.addView(hint);
            var spacer = new View(this);
            // The spacer takes all free height, pushing the buttons to the bottom.
            root.addView(spacer, new android.widget.LinearLayout.LayoutParams(
                    1, 0, 1));
            // Decline and answer side by side.
            var row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.addView(round(Tx.T(this, "win.decline", "Отклонить"),
                    Color.rgb(229, 72, 77), 135, v -> {
                decline(this);
                // The screen stays open only while a call is still set after the decline.
                if (nothingLeft(this)) finish();
            }, d), new android.widget.LinearLayout.LayoutParams(0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(round(Tx.T(this, "win.answer", "Ответить"),
                    Color.rgb(46, 160, 67), 0, v -> {
                answer(this);
                finish();
            }, d), new android.widget.LinearLayout.LayoutParams(0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            root.addView(row, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            setContentView(root);
        }

        private View round(String what, int color, float rot, View.OnClickListener go, float d) {
            var col = new android.widget.LinearLayout(this);
            col.setOrientation(android.widget.LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            var b = new android.widget.ImageButton(this);
            b.setImageResource(android.R.drawable.sym_action_call);
            b.setColorFilter(Color.WHITE);
            b.setRotation(rot);
            var bg = new android.graphics.drawable.GradientDrawable();
            bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            bg.setColor(color);
            b.setBackground(bg);
            b.setContentDescription(what);
            b.setOnClickListener(go);
            col.addView(b, new android.widget.LinearLayout.LayoutParams(
                    (int) (72 * d), (int) (72 * d)));
            var l = new TextView(this);
            l.setText(what);
            l.setTextColor(Color.rgb(243, 240, 234));
            l.setTextSize(14);
            l.setPadding(0, (int) (10 * d), 0, 0);
            col.addView(l);
            // The label and the space around the button react to a tap as well.
            col.setOnClickListener(go);
            return col;
        }

        public void onBackPressed() {
            finish();
        }

        protected void onDestroy() {
            // A screen being destroyed after a newer one was created must not clear the newer one.
            if (screen == this) screen = null;
            super.onDestroy();
        }
    }

    // The "decline" action of the notification.
    public static class Act extends BroadcastReceiver {
        public void onReceive(Context c, Intent i) {
            if ("decline".equals(i.getAction())) Ring.decline(c);
        }
    }
}
