// Stand-in for the media decoder: a Robolectric shadow of MediaPlayer that knows the duration of
// an existing local file, read from the file (its length in bytes is its length in ms, as the
// recorder stand-in writes it), so that prepare, play, pause and completion run.
package de.dalvono.huvam.stubs;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class PlayerStandIn extends ShadowMediaPlayer {
    @Implementation
    protected void setDataSource(String path) throws IOException {
        File f = new File(path);
        if (f.isFile()) addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) f.length(), 0));
        super.setDataSource(path);
    }
}
