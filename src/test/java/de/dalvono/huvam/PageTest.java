/*
 * Launches the main window and drives its WebChromeClient the way the page would: media permission
 * requests, the file chooser, JavaScript dialogs and geolocation. PageBack is then checked on its
 * own. Req records how each permission request was answered, and choose captures what the chooser
 * callback receives. The assertions read those records after the shadow activity delivers a
 * result.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

// What the page asks of the main window.
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    static final String CAM = PermissionRequest.RESOURCE_VIDEO_CAPTURE, MIC = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    Activity a;
    WebView w;
    WebChromeClient chrome;

    @Before
    public void up() throws Exception {
        a = App.launch().get();
        w = App.web(a);
        // The client the main window installed on its WebView; every page request below goes
        // through it.
        chrome = shadowOf(w).getWebChromeClient();
    }

    // A page's request; answer is "grant ..." or "deny".
    static final class Req extends PermissionRequest {
        final String origin;
        final String[] res;
        /**
         * Stays empty until the request is answered, which is how a pending request is told apart
         * from an answered one.
         */
        String answer = "";

        Req(String origin, String... res) { this.origin = origin; this.res = res; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return res; }
        public void grant(String[] r) { answer = "grant " + String.join(",", r); }
        public void deny() { answer = "deny"; }
    }

    @Test
    public void cameraAndMicAreGrantedAskedOrDenied() {
        shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // From the app's own origin with both permissions held, only the camera and microphone are
        // granted; MIDI is left out of the grant.
        Req both = new Req(WebActivity.ORIGIN, CAM, MIC, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(both);
        assertEquals("grant " + CAM + "," + MIC, both.answer);
        // Any other origin is denied even for the camera, and a request that names neither camera
        // nor microphone is denied too.
        Req other = new Req("https://evil.invalid", CAM);
        chrome.onPermissionRequest(other);
        assertEquals("deny", other.answer);
        Req midi = new Req(WebActivity.ORIGIN, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(midi);
        assertEquals("deny", midi.answer);

        shadowOf(App.app()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Without the permissions the request stays open while the system is asked for both; the
        // result grants only the microphone, so the page gets only the microphone.
        Req asked = new Req(WebActivity.ORIGIN, CAM, MIC);
        chrome.onPermissionRequest(asked);
        ShadowActivity.PermissionsRequest sys = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, sys.requestedPermissions);
        assertEquals("", asked.answer);
        // The shadow grant is set to match the result array before the result is delivered.
        shadowOf(App.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(sys.requestCode, sys.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("grant " + MIC, asked.answer);
    }

    Uri[] choose(int result, Intent data) {
        // Starts as a sentinel so a callback with null can be told apart from no callback at all.
        Uri[][] got = {{Uri.EMPTY}};
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        chrome.onShowFileChooser(w, cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The chooser becomes a GET_CONTENT for the page's accept type.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(a).receiveResult(pick, result, data);
        return got[0];
    }

    @Test
    public void fileChooserHandsThePickedFilesToThePage() {
        Uri one = Uri.parse("content://other/1");
        // A single data address gives one entry, two clip items give two, and a cancel hands the
        // page null.
        assertArrayEquals(new Uri[] {one}, choose(Activity.RESULT_OK, new Intent().setData(one)));
        Intent many = new Intent();
        many.setClipData(android.content.ClipData.newRawUri("", one));
        many.getClipData().addItem(new android.content.ClipData.Item(Uri.parse("content://other/2")));
        assertEquals(2, choose(Activity.RESULT_OK, many).length);
        assertNull(choose(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void dialogsAnswerThePage() {
        boolean[] done = new boolean[2];
        JsResult alert = new JsResult(r -> { done[0] = true; done[1] = r.getResult(); });
        // Returning true means the app shows its own dialog for the alert; pressing the positive
        // button confirms the result.
        assertTrue(chrome.onJsAlert(w, WebActivity.START, "Hello", alert));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(done[0] && done[1]);

        // Robolectric's JsResult records a cancel instead of answering.
        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(w, WebActivity.START, "Sure?", confirm);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // A prompt is cancelled at once, without any button being pressed.
        chrome.onJsPrompt(w, WebActivity.START, "Name?", "", prompt);
        assertTrue(shadowOf(prompt).wasCancelled());
        boolean[] allowed = {true};
        // Geolocation is refused: the callback receives allow as false.
        chrome.onGeolocationPermissionsShowPrompt(WebActivity.ORIGIN, (o, allow, keep) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void backToThePageOnlyFromTheSamePageAfterItTalked() {
        // After loading(p1) and heard(p1), toPage(p1) is still false; heard(p2) makes toPage(p2)
        // true until loading(p2) clears it, and null never counts.
        PageBack b = new PageBack();
        Object p1 = new Object(), p2 = new Object();
        b.loading(p1);
        b.heard(p1);
        assertFalse(b.toPage(p1));
        b.heard(p2);
        assertTrue(b.toPage(p2));
        b.loading(p2);
        assertFalse(b.toPage(p2));
        assertFalse(b.toPage(null));
    }
}
