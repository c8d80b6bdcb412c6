/*
 * Robolectric tests for ScanActivity, which is opened through ScanActivity.start and then built
 * from the intent that start launched. The scan page loads only after the camera permission result
 * arrives. The page's permission requests are granted for video on the loopback origin and denied
 * for any other origin. ScanActivity.closed reads "" while a window is open and "1" once it has
 * finished and been destroyed; a refused start also reads "1".
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The scanner window.
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static final String URL = "http://127.0.0.1:8080/web/scan/scan.html";
    Context app;

    @Before
    public void up() {
        App.reset();
        app = App.app();
    }

    /**
     * start only posts an intent on the application; this takes that intent, which is null if
     * start refused, and builds the activity from it, so the activity sees the extras start put
     * in.
     */
    ActivityController<ScanActivity> open(String url) {
        ScanActivity.start(app, url);
        return Robolectric.buildActivity(ScanActivity.class, shadowOf(App.app()).getNextStartedActivity()).setup();
    }

    @Test
    public void scannerLoadsAfterTheCameraAndClosesWhenDone() {
        ActivityController<ScanActivity> c = open(URL);
        WebView w = App.web(c.get());
        // Nothing loads before the camera answer.
        assertNull(shadowOf(w).getLastLoadedUrl());
        shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA);
        // The answer is delivered by hand; once the grant arrives, the scan URL is loaded.
        c.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(URL, shadowOf(w).getLastLoadedUrl());
        // A loopback request for video and audio gets only video: the answer names
        // RESOURCE_VIDEO_CAPTURE alone.
        PageTest.Req r = new PageTest.Req("http://127.0.0.1:8080",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(w).getWebChromeClient().onPermissionRequest(r);
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, r.answer);
        PageTest.Req far = new PageTest.Req("https://example.invalid", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(w).getWebChromeClient().onPermissionRequest(far);
        assertEquals("deny", far.answer);
        assertEquals("", ScanActivity.closed(app));
        // A recreate, as on rotation, does not count as closing, so closed stays "".
        c.recreate();
        assertEquals("", ScanActivity.closed(app));
        w = App.web(c.get());

        ((ScanActivity.Bridge) shadowOf(w).getJavascriptInterface("Android")).done();
        assertEquals(true, c.get().isFinishing());
        c.destroy();
        assertEquals("1", ScanActivity.closed(app));
    }

    @Test
    public void farUrlOrAnOlderWindowDoNotOpenOrClose() {
        // A URL off the loopback origin is refused at start: no activity is launched, and closed
        // reads "1" at once.
        ScanActivity.start(app, "https://example.invalid/scan");
        assertEquals("1", ScanActivity.closed(app));
        assertNull(shadowOf(App.app()).getNextStartedActivity());

        // When a newer window exists, destroying the older one leaves closed at "", so only the
        // newest window's end counts.
        ActivityController<ScanActivity> old = open(URL);
        open(URL);
        old.destroy();
        assertEquals("", ScanActivity.closed(app));
    }
}
