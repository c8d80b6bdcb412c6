/*
 * Robolectric tests of CallActivity, its JavaScript bridge and CallService. A loopback HTTP server
 * stands in for the call server and records each request it gets, so the test can check what the
 * window sends when it goes away without a proper end. Each test opens the window through
 * CallActivity.start and builds the activity from the intent that start queued. Microphone
 * permission is granted or withheld per test, because the page loads only once the microphone is
 * allowed.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The call window and its foreground service.
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    Context app;
    HttpServer http;
    /**
     * Each request arrives here as "METHOD URI body". Requests come on the server's thread, so the
     * tests poll with a timeout.
     */
    final BlockingQueue<String> ends = new ArrayBlockingQueue<>(4);

    @Before
    public void up() throws Exception {
        App.reset();
        app = App.app();
        // Port 0 lets the system pick a free port. The loopback address counts as a local page for
        // the call window, unlike the non-loopback host the first test also tries.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            ends.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes()));
            // A 204 with length -1 sends no body, which is enough for a request that is only
            // recorded.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        http.start();
    }

    @After
    public void down() {
        http.stop(0);
    }

    String page(String kind) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/web/" + kind + "/" + kind + ".html?p=s1";
    }

    ActivityController<CallActivity> call(String url) {
        CallActivity.start(app, url);
        // start only queues an intent on the shadow application; setup then takes that intent
        // through create, start and resume.
        return Robolectric.buildActivity(CallActivity.class, shadowOf(App.app()).getNextStartedActivity()).setup();
    }

    static CallActivity.Bridge bridge(CallActivity a) {
        return (CallActivity.Bridge) shadowOf(App.web(a)).getJavascriptInterface("Android");
    }

    @Test
    public void callLoadsAfterTheMicAndEndsThroughTheBridge() {
        ActivityController<CallActivity> c = call(page("call"));
        CallActivity a = c.get();
        // Without the microphone permission, nothing is loaded yet.
        assertNull(shadowOf(App.web(a)).getLastLoadedUrl());
        shadowOf(App.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the grant as request code 1, the answer the window waits for before it loads
        // the page and starts the service.
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(page("call"), shadowOf(App.web(a)).getLastLoadedUrl());
        assertEquals(CallService.class.getName(), shadowOf(App.app()).getNextStartedService().getComponent().getClassName());
        assertEquals("1", CallActivity.active(app));

        // An end for a different call id leaves the window open; only "s1" closes it.
        bridge(a).ended("other");
        assertFalse(a.isFinishing());
        bridge(a).ended("s1");
        assertTrue(a.isFinishing());
        assertEquals("", CallActivity.active(app));
        assertEquals(CallService.class.getName(), shadowOf(App.app()).getNextStoppedService().getComponent().getClassName());

        shadowOf(App.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is already granted here, but a non-loopback URL is still not loaded.
        CallActivity b = call("https://example.invalid/web/call/call.html?p=s2").get();
        assertNull(shadowOf(App.web(b)).getLastLoadedUrl());
        CallActivity.finishCall(app);
        assertTrue(b.isFinishing());
    }

    @Test
    public void bridgeHoldsSpeaksAndFloats() {
        shadowOf(App.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallActivity a = call(page("call")).get();
        AudioManager am = app.getSystemService(AudioManager.class);
        // The window's audio-focus listener is taken from the last focus request. Losing focus
        // puts the call on hold through hvHold(true,true), and regaining it releases the hold.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(bridge(a).held());
        assertEquals("window.hvHold && hvHold(true,true)", shadowOf(App.web(a)).getLastEvaluatedJavascript());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(bridge(a).held());
        assertEquals("window.hvHold && hvHold(false,false)", shadowOf(App.web(a)).getLastEvaluatedJavascript());

        bridge(a).speaker(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        bridge(a).ringback(true, "s1");
        // Back does not go to picture-in-picture during a voice call; once video is on, it does.
        a.onBackPressed();
        assertFalse(a.isInPictureInPictureMode());
        bridge(a).video(true);
        a.onBackPressed();
        assertTrue(a.isInPictureInPictureMode());
    }

    @Test
    public void windowGoneWithoutAnEndTellsTheServer() throws Exception {
        shadowOf(App.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<CallActivity> c = call(page("call"));
        WebView w = App.web(c.get());
        // Destroying the window without ended() runs hvEnd on the page and posts a hangup. That
        // goes to /api/end for a call page and to /api/gcall/end for a gcall page, with the same
        // p.
        c.destroy();
        assertEquals("window.hvEnd && hvEnd()", shadowOf(w).getLastEvaluatedJavascript());
        assertEquals("POST /api/end?p=s1 {\"reason\":\"hangup\"}", ends.poll(10, TimeUnit.SECONDS));
        call(page("gcall")).destroy();
        assertEquals("POST /api/gcall/end?p=s1 {\"reason\":\"hangup\"}", ends.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void serviceRunsInTheForegroundWithTheMicrophone() {
        shadowOf(App.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // startCommand(0, 1) delivers one start with no flags and start id 1.
        Service s = Robolectric.buildService(CallService.class).create().startCommand(0, 1).get();
        assertTrue(CallService.running);
        // Id 9 is one of the ids Bg.NOTE leaves to others.
        assertEquals(9, shadowOf(s).getLastForegroundNotificationId());
        assertTrue((s.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);
        s.onDestroy();
        assertFalse(CallService.running);
    }
}
