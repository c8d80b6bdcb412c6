/*
 * Posts incoming-call rings with Ring.show, then works their full-screen Ring.Screen window by
 * reading its label and tapping its buttons. Each outcome is taken once through Ring.take as "d:"
 * or "a:" plus the call id. Ring.alive is set before each test; when answering, it picks
 * CallActivity if true and WebActivity if false.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The incoming-call ring.
@RunWith(RobolectricTestRunner.class)
public class RingTest {
    Context app;
    NotificationManager nm;

    @Before
    public void up() {
        App.reset();
        app = App.app();
        nm = app.getSystemService(NotificationManager.class);
        Ring.alive = true;
    }

    ActivityController<Ring.Screen> screen() {
        // Builds the screen from the intent behind the notification's full-screen PendingIntent,
        // the way the system would launch it.
        Notification n = shadowOf(nm).getNotification(Ring.NOTE);
        return Robolectric.buildActivity(Ring.Screen.class, shadowOf(n.fullScreenIntent).getSavedIntent()).setup();
    }

    static String label(ActivityController<Ring.Screen> c) {
        ViewGroup root = (ViewGroup) App.root(c.get());
        // Child 2 of the screen's root is the call label.
        return ((TextView) root.getChildAt(2)).getText().toString();
    }

    /**
     * Child 4 of the root is the button row: index 0 declines and index 1 answers.
     */
    static void tap(ActivityController<Ring.Screen> c, int button) {
        ViewGroup root = (ViewGroup) App.root(c.get());
        ((ViewGroup) root.getChildAt(4)).getChildAt(button).performClick();
    }

    @Test
    public void ringScreenDeclinesOrAnswers() {
        Ring.show(app, "c1");
        Notification n = shadowOf(nm).getNotification(Ring.NOTE);
        assertEquals("huvam_ring", n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertEquals(2, n.actions.length);
        ActivityController<Ring.Screen> s = screen();
        assertEquals("Входящий звонок", label(s));
        // Marking the call as a group call relabels the open screen once the main looper runs.
        Ring.markGroup(app, "c1");
        App.idle();
        assertEquals("Групповой звонок", label(s));
        tap(s, 0);
        // The decline can be taken only once, and the ring notification is cancelled.
        assertEquals("d:c1", Ring.take(app));
        assertEquals("", Ring.take(app));
        assertNull(shadowOf(nm).getNotification(Ring.NOTE));

        Ring.show(app, "c2");
        tap(screen(), 1);
        assertEquals("a:c2", Ring.take(app));
        assertEquals(CallActivity.class.getName(), shadowOf(App.app()).getNextStartedActivity().getComponent().getClassName());
        Ring.alive = false;
        Ring.show(app, "c3");
        tap(screen(), 1);
        assertEquals(WebActivity.class.getName(), shadowOf(App.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void waitingCallComesBackAndDoneCallsStayQuiet() {
        Ring.show(app, "c1");
        Ring.show(app, "c2");
        // Cancelling the second, waiting call leaves the first one ringing; the decline broadcast
        // to Ring.Act then declines that first call.
        Ring.cancel(app, "c2");
        assertTrue(Ring.ringing(app));
        assertNotNull(shadowOf(nm).getNotification(Ring.NOTE));
        app.sendBroadcast(new Intent(app, Ring.Act.class).setAction("decline"));
        App.idle();
        assertEquals("d:c1", Ring.take(app));
        // Calls already declined or cancelled do not ring again.
        Ring.show(app, "c1");
        Ring.show(app, "c2");
        assertNull(shadowOf(nm).getNotification(Ring.NOTE));
    }

    @Test
    public void ringDuringACallIsQuiet() {
        // While a call window is current, a new ring goes to the quiet ring channel.
        CallActivity.current = Robolectric.buildActivity(CallActivity.class).get();
        Ring.show(app, "c1");
        assertEquals("huvam_ring_quiet", shadowOf(nm).getNotification(Ring.NOTE).getChannelId());
    }
}
