// Stand-in for the recording hardware: a Robolectric shadow of MediaRecorder that, on stop, writes
// one byte per millisecond recorded to the output file, and reports a level that changes while
// recording.
package de.dalvono.huvam.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class RecorderStandIn extends ShadowMediaRecorder {
    private long startedAt = -1;
    private int samples;

    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected void stop() {
        super.stop();
        long ms = startedAt < 0 ? 0 : SystemClock.elapsedRealtime() - startedAt;
        startedAt = -1;
        try (FileOutputStream o = new FileOutputStream(getOutputPath())) {
            o.write(new byte[(int) ms]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int getMaxAmplitude() {
        return startedAt < 0 ? 0 : (++samples * 7919) % 32768;
    }
}
