/*
 * Robolectric tests of the chat camera (ChatCam) and the round video recorder (RoundCam). Shadow
 * camera info gives back camera 0 a sensor orientation of 90 and front camera 1 one of 270. Each
 * test starts a window, builds the activity from the queued intent with the needed permissions,
 * brings up the preview surface, and drives it by clicking children of its view tree. A result is
 * read through camResult or roundResult, which return a value once and then an empty string; "-"
 * stands for a cancel or a refusal.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

// The chat camera and the round video, on the camera and recorder stand-ins.
@RunWith(RobolectricTestRunner.class)
public class CamTest {
    Context app;

    @Before
    public void up() {
        App.reset();
        app = App.app();
        ShadowCamera.clearCameraInfo();
        // These orientations yield the EXIF values the test expects: Jpeg.exif(90, false) is 6 for
        // the back shot, and Jpeg.exif(270, true) is 7 for the mirrored front shot.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo i = new Camera.CameraInfo();
        i.facing = facing;
        i.orientation = orientation;
        return i;
    }

    static ViewGroup root(Activity a) {
        return (ViewGroup) App.root(a);
    }

    // The host's part: the preview surface comes up and shows its first frame.
    static void surface(TextureView tv) {
        SurfaceTexture st = new SurfaceTexture(0);
        // The 1080x1920 size is arbitrary. The update that follows marks the first frame, after
        // which the test's shutter and record clicks are made.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1080, 1920);
        tv.getSurfaceTextureListener().onSurfaceTextureUpdated(st);
    }

    <T extends Activity> ActivityController<T> open(Class<T> k, String... granted) {
        // The permissions are granted before setup, so the window sees them on its first check
        // instead of asking.
        shadowOf(App.app()).grantPermissions(granted);
        return Robolectric.buildActivity(k, shadowOf(App.app()).getNextStartedActivity()).setup();
    }

    @Test
    public void chatCamShootReviewAccept() throws Exception {
        ChatCam.start(app);
        ChatCam a = open(ChatCam.class, Manifest.permission.CAMERA).get();
        // The test reads the tree by position: 0 is the preview, 2 the bottom bar (child 1 shoots,
        // child 2 switches camera), and 3 the review panel, whose child 1 holds retake (0) and
        // accept (1).
        ViewGroup root = root(a), bottom = (ViewGroup) root.getChildAt(2), review = (ViewGroup) root.getChildAt(3);
        ViewGroup buttons = (ViewGroup) review.getChildAt(1);
        surface((TextureView) root.getChildAt(0));
        bottom.getChildAt(1).performClick();
        // The shot finishes off the main thread, so until keeps running the main looper until the
        // review panel shows.
        App.until(() -> review.getVisibility() == View.VISIBLE);
        File f = ChatCam.file(app);
        assertEquals(6, new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // Retake wipes the shot; the front camera's shot, by a volume key, is mirrored.
        buttons.getChildAt(0).performClick();
        assertFalse(f.exists());
        // A camera switch needs a fresh preview surface before the volume key can shoot.
        bottom.getChildAt(2).performClick();
        surface((TextureView) root.getChildAt(0));
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        App.until(() -> review.getVisibility() == View.VISIBLE);
        assertEquals(7, new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        buttons.getChildAt(1).performClick();
        // The accepted path comes back once; the next read is empty, and the file is kept.
        assertEquals(f.getAbsolutePath(), ChatCam.camResult(app));
        assertEquals("", ChatCam.camResult(app));
        assertTrue(f.length() > 0);
    }

    @Test
    public void chatCamBackOrRefusedCameraCancels() throws Exception {
        ChatCam.start(app);
        ChatCam a = open(ChatCam.class, Manifest.permission.CAMERA).get();
        surface((TextureView) root(a).getChildAt(0));
        a.onBackPressed();
        // Back before any shot cancels with "-" and leaves no file.
        assertEquals("-", ChatCam.camResult(app));
        assertFalse(ChatCam.file(app).exists());

        shadowOf(App.app()).denyPermissions(Manifest.permission.CAMERA);
        ChatCam.start(app);
        ChatCam b = Robolectric.buildActivity(ChatCam.class, shadowOf(App.app()).getNextStartedActivity()).setup().get();
        // The refusal arrives as request code 2 and ends the same way as a cancel.
        b.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("-", ChatCam.camResult(app));
    }

    // Records for ms on the round camera; the box ticked or not.
    String round(boolean once, long ms) throws Exception {
        // The argument is the labels, separated by "|": stop, cancel, start and the once box.
        RoundCam.start(app, "Stop|Cancel|Start|Once");
        RoundCam a = open(RoundCam.class, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).get();
        ViewGroup root = root(a);
        surface((TextureView) ((ViewGroup) root.getChildAt(0)).getChildAt(0));
        ((android.widget.CheckBox) root.getChildAt(2)).setChecked(once);
        android.widget.Button button = (android.widget.Button) root.getChildAt(3);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        // Moves the main thread's clock on by ms, and the result's number after "|" reports that
        // duration.
        App.idleFor(ms);
        button.performClick();
        return RoundCam.roundResult(app);
    }

    @Test
    public void roundCamRecordsStopsAndCancels() throws Exception {
        String path = RoundCam.file(app).getAbsolutePath();
        // A 1500 ms take gives "path|1500", and the file's length is expected to equal those
        // milliseconds.
        assertEquals(path + "|1500", round(false, 1500));
        assertEquals(1500, RoundCam.file(app).length());
        assertEquals("", RoundCam.roundResult(app));
        // A ticked box puts "once:" before the path.
        assertEquals("once:" + path + "|800", round(true, 800));
        // A front camera that records sizes its preview does not show.
        Camera front = Camera.open(1);
        // Recording still works, and reports its time, when the front camera lists video sizes
        // that its preview does not use.
        front.getParameters().set("video-size-values", "720x480,1280x720");
        front.release();
        assertEquals(path + "|900", round(false, 900));

        // With the start and once labels empty, the window has four children. Index 2 is a button
        // showing the symbol, and index 3 cancels with "-" and leaves no file.
        RoundCam.start(app, "Stop|Cancel|");
        ViewGroup root = root(open(RoundCam.class).get());
        assertEquals(4, root.getChildCount());
        assertEquals("\u25CF", ((android.widget.Button) root.getChildAt(2)).getText().toString());
        root.getChildAt(3).performClick();
        assertEquals("-", RoundCam.roundResult(app));
        assertFalse(RoundCam.file(app).exists());

        shadowOf(App.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RoundCam.start(app, "Stop|Cancel|Start|Once");
        RoundCam b = open(RoundCam.class, Manifest.permission.CAMERA).get();
        // Camera is granted but audio is denied in the result for request code 5, and the recorder
        // cancels.
        b.onRequestPermissionsResult(5, new String[0], new int[] {PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_DENIED});
        assertEquals("-", RoundCam.roundResult(app));
    }
}
