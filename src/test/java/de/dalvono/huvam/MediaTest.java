/*
 * Drives recording, voice playback and round video through Media's static calls, and reads the
 * results back as pipe-separated state strings. Time moves only when App.idle or App.idleFor runs,
 * so each expected position and length follows from the idle times given. Recording goes through
 * the Media.Ask permission window first. Round video plays in the Media.Round window once its
 * TextureView has a surface.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Voice messages and round video playback, on the recorder and player stand-ins.
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    Context app;

    @Before
    public void up() {
        App.reset();
        app = App.app();
    }

    // recStop as the core calls it, from its own thread while the main thread runs.
    static String recStop(Context c, String keep) throws Exception {
        // The call runs on a worker thread while this thread drains the main looper every 5 ms, so
        // main-thread work that recStop waits for can finish; t.get returns the result or rethrows
        // the failure.
        FutureTask<String> t = new FutureTask<>(() -> Media.recStop(c, keep));
        new Thread(t).start();
        while (!t.isDone()) {
            App.idle();
            Thread.sleep(5);
        }
        return t.get();
    }

    @Test
    public void voiceMessageAskedRecordedAndKept() throws Exception {
        Media.recStart(app);
        // Without RECORD_AUDIO, recStart does not record: the state starts with "ask|" and
        // Media.Ask is launched to request the permission.
        assertTrue(Media.recState(app).startsWith("ask|"));
        Intent ask = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Media.Ask.class.getName(), ask.getComponent().getClassName());
        shadowOf(App.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is also granted on the shadow, so a later permission check agrees with
        // the result passed here with request code 4.
        Robolectric.buildActivity(Media.Ask.class, ask).setup().get().onRequestPermissionsResult(4,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        App.idle();
        App.idleFor(2000);
        assertEquals("rec|2000", Media.recState(app));
        // Keeping with "1" returns path|milliseconds|digest: the digest must be 64 lowercase hex
        // digits that are not all zero, and the file must hold 2000 bytes after 2000 ms.
        String[] r = recStop(app, "1").split("\\|");
        File f = new File(app.getNoBackupFilesDir(), "rec.m4a");
        assertEquals(f.getAbsolutePath(), r[0]);
        assertEquals("2000", r[1]);
        assertTrue(r[2].matches("[0-9a-f]{64}") && !r[2].equals("0".repeat(64)));
        assertEquals(2000, f.length());

        Media.recStart(app);
        App.idle();
        App.idleFor(500);
        // An empty keep discards the take: recStop returns empty and the file is deleted.
        assertEquals("", recStop(app, ""));
        assertFalse(f.exists());

        shadowOf(App.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Media.recStart(app);
        Robolectric.buildActivity(Media.Ask.class, shadowOf(App.app()).getNextStartedActivity()).setup().get()
                .onRequestPermissionsResult(4, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied|0", Media.recState(app));
    }

    @Test
    public void voicePlaybackPausesResumesAndEnds() throws Exception {
        File f = new File(app.getNoBackupFilesDir(), "rec.m4a");
        Files.write(f.toPath(), new byte[3000]);
        Media.play(app, f.getPath());
        App.idle();
        assertTrue(Media.playState(app).matches("play\\|\\d+\\|3000"));
        App.idleFor(1000);
        Media.playPause(app, "1");
        App.idle();
        assertTrue(Media.playState(app).startsWith("pause|"));
        Media.playPause(app, "0");
        App.idle();
        assertTrue(Media.playState(app).startsWith("play|"));
        // 1000 ms before the pause plus 2500 ms after the resume pass the 3000 length, so playback
        // has ended and position and length read 0.
        App.idleFor(2500);
        assertEquals("end|0|0", Media.playState(app));

        // A non-local address fails, matching LocalOnly.local's rejection of example.invalid in
        // RulesTest; playStop then empties the state to "|0|0".
        Media.play(app, "http://example.invalid/a.m4a");
        App.idle();
        assertEquals("fail|0|0", Media.playState(app));
        Media.playStop(app);
        App.idle();
        assertEquals("|0|0", Media.playState(app));
    }

    @Test
    public void roundVideoPlaysToTheEndOrFails() throws Exception {
        File f = new File(app.getNoBackupFilesDir(), "round.mp4");
        Files.write(f.toPath(), new byte[1200]);
        Media.round(app, f.getPath());
        assertEquals("open", Media.roundState(app));
        ActivityController<Media.Round> c =
                Robolectric.buildActivity(Media.Round.class, shadowOf(App.app()).getNextStartedActivity()).setup();
        // The Round window's first child is a clip container, and that container's first child is
        // the TextureView; giving it a surface starts playback.
        ViewGroup clip = (ViewGroup) ((ViewGroup) App.root(c.get())).getChildAt(0);
        TextureView tv = (TextureView) clip.getChildAt(0);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        App.idle();
        assertFalse(c.get().isFinishing());
        // 1300 ms passes the length of the 1200-byte clip, so the window finishes itself and reads
        // "done" once destroyed.
        App.idleFor(1300);
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertEquals("done", Media.roundState(app));

        // A remote address fails at once and starts no Round window; later, playStop also closes
        // an open one.
        Media.round(app, "https://example.invalid/r.mp4");
        assertEquals("fail", Media.roundState(app));
        assertNull(shadowOf(App.app()).getNextStartedActivity());

        Media.round(app, f.getPath());
        ActivityController<Media.Round> d =
                Robolectric.buildActivity(Media.Round.class, shadowOf(App.app()).getNextStartedActivity()).setup();
        Media.playStop(app);
        App.idle();
        assertTrue(d.get().isFinishing());
    }

    @Test
    public void sweepWipesTheDrafts() throws Exception {
        // Gives the voice draft and both camera drafts a file each; sweep must delete all three.
        File[] drafts = {new File(app.getNoBackupFilesDir(), "rec.m4a"), RoundCam.file(app), ChatCam.file(app)};
        for (File f : drafts) Files.write(f.toPath(), new byte[10]);
        Media.sweep(app);
        for (File f : drafts) assertFalse(f.exists());
    }
}
