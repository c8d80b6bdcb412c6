/*
 * Checks that channel names follow the JSON passed to Tx.set and fall back to the built-in names.
 * Message notices must appear only while no window is started, on a channel chosen by the sound
 * spec given to Notify.show. A sound picked through Notify.Pick must come back once. Wake.plan
 * must arm an alarm whose receiver either posts a notice or rearms. Results are read through the
 * shadow NotificationManager and AlarmManager.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Texts, message notifications and the scheduled-message alarm.
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    Context app;
    NotificationManager nm;
    AlarmManager am;

    @Before
    public void up() {
        App.reset();
        app = App.app();
        nm = app.getSystemService(NotificationManager.class);
        am = app.getSystemService(AlarmManager.class);
    }

    /**
     * Reads a channel's current display name, and throws if the channel does not exist.
     */
    String name(String channel) {
        return nm.getNotificationChannel(channel).getName().toString();
    }

    /**
     * The Intent behind a notification's content PendingIntent, which is the window a tap opens.
     */
    static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void textsRenameChannelsAndFallBack() {
        Bg.channels(app);
        // Both calls come first so the message and ring channels exist before they are renamed.
        Ring.show(app, "c1");
        assertEquals("Сообщения", name("huvam_msg"));
        // An empty string for the quiet channel keeps its built-in name instead of renaming it to
        // nothing.
        Tx.set(app, "{\"droid.chMsg\":\"Messages\",\"droid.chRing\":\"Calls\",\"droid.chQuiet\":\"\"}");
        assertEquals("Messages", Tx.T(app, "droid.chMsg", "x"));
        assertEquals("Messages", name("huvam_msg"));
        assertEquals("Calls", name("huvam_ring"));
        assertEquals("Сообщения без звука", name("huvam_quiet"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("huvam_ring").getImportance());
        // Unparseable JSON leaves lookups on their fallback argument, and an empty table restores
        // the built-in names.
        Tx.set(app, "{bad");
        assertEquals("x", Tx.T(app, "droid.chMsg", "x"));
        Tx.set(app, "");
        assertEquals("Сообщения", name("huvam_msg"));
        assertEquals("Входящие звонки", name("huvam_ring"));
    }

    @Test
    public void messageNoticesFollowTheWindowAndTheSound() throws Exception {
        Notify.device(app, "Device added");
        Notification d = shadowOf(nm).getNotification(9);
        assertEquals("huvam_msg", d.getChannelId());
        assertEquals(WebActivity.class.getName(), opens(d).getComponent().getClassName());

        // Any activity in Life's started set counts as an open window, so no message notice is
        // posted.
        App.set(Life.class, "started", new HashSet<>(Set.of(new Activity())));
        Notify.show(app, "");
        assertNull(shadowOf(nm).getNotification(Bg.NOTE));
        App.set(Life.class, "started", new HashSet<>());
        // "q" selects the quiet channel and "" the normal one; "s:" plus a sound address creates a
        // channel of its own, named huvam-c- plus 16 hex digits, that carries that sound.
        Notify.show(app, "q");
        assertEquals("huvam_quiet", shadowOf(nm).getNotification(Bg.NOTE).getChannelId());
        Notify.show(app, "");
        assertEquals("huvam_msg", shadowOf(nm).getNotification(Bg.NOTE).getChannelId());
        Notify.show(app, "s:content://media/a");
        String own = shadowOf(nm).getNotification(Bg.NOTE).getChannelId();
        assertTrue(own.matches("huvam-c-[0-9a-f]{16}"));
        assertEquals(Uri.parse("content://media/a"), nm.getNotificationChannel(own).getSound());
        assertEquals(WebActivity.class.getName(), opens(shadowOf(nm).getNotification(Bg.NOTE)).getComponent().getClassName());
        // After a second sound b, keep(a) must leave exactly one own channel, a's, and leave the
        // built-in message channel untouched.
        Notify.show(app, "s:content://media/b");
        Notify.keep(app, "content://media/a");
        assertNotNull(nm.getNotificationChannel(own));
        assertEquals(1, nm.getNotificationChannels().stream().filter(c -> c.getId().startsWith("huvam-c-")).count());
        assertNotNull(nm.getNotificationChannel("huvam_msg"));

        App.launch();
        assertNull(shadowOf(nm).getNotification(Bg.NOTE));
    }

    // A share that starts the app before its main window: its stop leaves the main window counted.
    @Test
    public void shareBeforeTheMainWindowKeepsItOnScreen() throws Exception {
        // The share window starts, finishes, and only then does the main window launch; stopping
        // the share afterwards must not remove the main window from the started count.
        ActivityController<Share.In> in = Robolectric.buildActivity(Share.In.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")).setup();
        App.until(in.get()::isFinishing);
        App.launch();
        in.pause().stop().destroy();
        Notify.show(app, "");
        assertNull(shadowOf(nm).getNotification(Bg.NOTE));
    }

    // Picks through Notify.Pick; data null is a cancel.
    String pick(Intent data) {
        // Notify.pick starts Notify.Pick, which opens the system ringtone picker for a result;
        // picked reads empty until that result arrives.
        Notify.pick(app, "content://media/a");
        Intent i = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Notify.Pick.class.getName(), i.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(Notify.Pick.class, i).setup().get();
        Intent picker = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals("", Notify.picked(app));
        shadowOf(p).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return Notify.picked(app);
    }

    @Test
    public void soundPickComesBackOnce() {
        assertEquals("content://media/b", pick(new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                Uri.parse("content://media/b"))));
        assertEquals("", Notify.picked(app));
        // The default notification sound is reported as "0" rather than its address, and a cancel
        // as "-".
        assertEquals("0", pick(new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))));
        assertEquals("-", pick(null));
    }

    @Test
    public void plannedMessageAlarmNotifiesOrRearms() {
        long at = System.currentTimeMillis() + 600_000;
        Wake.plan(app, Long.toString(at));
        // The alarm is armed one minute after the planned time.
        assertEquals(at + 60_000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
        // Removes the alarm, so the next peek shows whether the receiver armed a new one.
        shadowOf(am).getNextScheduledAlarm();
        // Fired before the planned time, the receiver rearms the same trigger and posts no notice,
        // which would otherwise appear under id 9.
        new Wake.Plan().onReceive(app, new Intent());
        assertEquals(at + 60_000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
        assertNull(shadowOf(nm).getNotification(9));

        // With the plan time a minute in the past, firing posts the notice on huvam_plan;
        // replanning clears it, and plan "0" cancels the alarm.
        app.getSharedPreferences("huvam", 0).edit().putLong("plan_at", System.currentTimeMillis() - 60_000).commit();
        new Wake.Plan().onReceive(app, new Intent());
        assertEquals("huvam_plan", shadowOf(nm).getNotification(9).getChannelId());
        Wake.plan(app, Long.toString(at));
        assertNull(shadowOf(nm).getNotification(9));
        Wake.plan(app, "0");
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        app.getSharedPreferences("huvam", 0).edit().putLong("plan_at", at).commit();
        // A boot broadcast arms the stored plan_at again, still one minute later.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        App.idle();
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime == at + 60_000));
    }
}
