/*
 * Records voice-note drafts, plays voice notes and round video notes, and arbitrates audio focus,
 * all through static state that callers poll as "state|number" strings. Recording runs recStart,
 * then either the Ask permission activity or begin on the main thread, then recState polls, then
 * recStop, which tears down on the main thread while the caller waits for the result. Voice
 * playback is posted to the main thread, prepared asynchronously and reported through playState.
 * Round video notes open the Round activity, whose lifecycle sets Round.st. Every playback path
 * shares one audio-focus slot, so a focus loss pauses whichever player registered last.
 */
package de.dalvono.huvam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Voice messages: records one low-bitrate AAC (m4a) draft into the no-backup
 * directory, overwritten before it's dropped. Playback goes through MediaPlayer
 * (local-only).
 */
public class Media {
    /**
     * Recorder and player setup, their callbacks and teardown are posted here, so those steps run
     * in order on one thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final int MAX_MS = 900000;                  // 15 min safety cap

    /**
     * There is a single fixed draft path, so each new recording overwrites and wipes the previous
     * draft.
     */
    private static File recFile(Context c) { return new File(c.getNoBackupFilesDir(), "rec.m4a"); }

    static boolean local(String u) { return LocalOnly.local(u); }

    /** overwrite with zeros, then unlink */
    static void wipe(File f) {
        try {
            if (f.exists()) {
                RandomAccessFile raf = new RandomAccessFile(f, "rw");
                try {
                    // Zeros are written in 64 KiB chunks: a 150000-byte file takes writes of
                    // 65536, 65536 and 18928 bytes.
                    byte[] z = new byte[65536];
                    long left = raf.length();
                    while (left > 0) { int n = (int) Math.min(z.length, left); raf.write(z, 0, n); left -= n; }
                    // Forces the zeros to storage before the file is unlinked.
                    raf.getFD().sync();
                } finally { raf.close(); }
            }
        } catch (Exception ignored) {}
        f.delete();
    }

    /** drop any leftover draft + round-video clips. */
    public static void sweep(Context c) { wipe(recFile(c)); wipe(RoundCam.file(c)); wipe(ChatCam.file(c)); }

    // ---------------- recording ----------------
    // every recorder call is guarded: a throw here must not take the app down.
    private static volatile String recSt = "";    // "" idle | rec | max | ask | denied | fail
    /**
     * Set only after start() succeeds, so the level sampler and recState see a recorder only while
     * it is live.
     */
    private static MediaRecorder rec;
    private static long recAt;                    // elapsedRealtime of start
    private static final ArrayList<Integer> amps = new ArrayList<>();
    /**
     * Samples peak amplitude every 100 ms while a recorder exists, and reschedules itself until
     * recStop removes it or rec becomes null.
     */
    private static final Runnable level = new Runnable() {
        @Override public void run() {
            MediaRecorder r = rec;
            if (r == null) return;
            int m; try { m = r.getMaxAmplitude(); } catch (Exception e) { m = 0; }
            // Maps the 0..32767 amplitude range onto 0..255: a peak of 16384 gives 16384*255/32767
            // = 127.
            int v = Math.min(255, m * 255 / 32767);
            // 9000 samples at 100 ms each cover 900 s, the same span as MAX_MS.
            synchronized (amps) { if (amps.size() < 9000) amps.add(v); }
            main.postDelayed(this, 100);
        }
    };

    /** request mic permission if missing (system dialog), then start capturing */
    public static void recStart(final Context ctx) {
        // Any earlier recording or leftover state is dropped first, so starting again never stacks
        // two recorders.
        recCancel(ctx);
        if (ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            recSt = "ask";
            Intent i = new Intent(ctx, Ask.class);
            // Starting an activity from a non-activity context requires a new task.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return;
        }
        recSt = "rec";
        // Capture starts on the main thread with the application context, so the recorder does not
        // hold the caller's context.
        main.post(new Runnable() { @Override public void run() { begin(ctx.getApplicationContext()); } });
    }

    /** actual capture start — only ever called with RECORD_AUDIO granted */
    private static void begin(Context c) {
        if (!"rec".equals(recSt)) return;          // cancelled while the dialog was up
        File f = recFile(c);
        // Clears any stale draft before the recorder writes to the same path.
        wipe(f);
        MediaRecorder m = null;
        try {
            // API 31+ uses the (Context) constructor, older ones the no-arg one.
            if (Build.VERSION.SDK_INT >= 31) m = new MediaRecorder(c);
            else m = new MediaRecorder();
            // Mono AAC at 24 kHz and 32 kbit/s in an MPEG-4 container; these setters must run
            // before prepare().
            m.setAudioSource(MediaRecorder.AudioSource.MIC);
            m.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            m.setAudioChannels(1);
            m.setAudioSamplingRate(24000);
            m.setAudioEncodingBitRate(32000);
            m.setMaxDuration(MAX_MS);
            m.setOutputFile(f.getAbsolutePath());
            m.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override public void onInfo(MediaRecorder mr, int what, int extra) {
                    // The recorder stops itself at the cap; only the state changes here, and the
                    // caller still has to call recStop to collect the file.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) recSt = "max";
                }
            });
            m.prepare();
            m.start();
            rec = m; recAt = SystemClock.elapsedRealtime();
            synchronized (amps) { amps.clear(); }
            // The amplitude buffer is reset only once capture has actually started, then the first
            // sample is taken 100 ms later.
            main.postDelayed(level, 100);
        } catch (Exception e) {
            if (m != null) try { m.release(); } catch (Exception x) {}
            // A partly written file is wiped, and "fail" remains until the next recStop or
            // recCancel resets it.
            rec = null; recSt = "fail";
            wipe(f);
        }
    }

    /** poll: "state|elapsedMs" */
    public static String recState(Context ctx) {
        // Elapsed time is 0 when no recorder is live, so "ask" or "fail" report e.g. "ask|0",
        // while a live one reports e.g. "rec|4300".
        long ms = (rec != null) ? (SystemClock.elapsedRealtime() - recAt) : 0;
        return recSt + "|" + ms;
    }

    /** finish; keep=1 -> "path|durMs|waveform(64 hex)"; keep=0/err -> "" and wiped */
    public static String recStop(final Context ctx, final String keep) {
        // Single-element arrays let the main-thread runnable hand its result and completion flag
        // back to the waiting caller.
        final String[] out = {""};
        final Object lock = new Object();
        final boolean[] done = {false};
        main.post(new Runnable() { @Override public void run() {
            // rec is cleared before stopping, so the level runnable, if it runs once more, finds
            // null and stops rescheduling.
            MediaRecorder m = rec; rec = null;
            main.removeCallbacks(level);
            long dur = SystemClock.elapsedRealtime() - recAt;
            boolean good = m != null;
            if (m != null) {
                // stop() throws when no valid audio was captured, for example right after start;
                // the draft is then treated as bad and wiped.
                try { m.stop(); } catch (Exception e) { good = false; }
                m.release();
            }
            File f = recFile(ctx);
            // Only the exact string "1" keeps the draft; an empty file is dropped as well.
            if (good && "1".equals(keep) && f.length() > 0) {
                // Example result: "/…/rec.m4a|4300|" followed by 64 hex characters; the duration
                // is clamped to MAX_MS.
                out[0] = f.getAbsolutePath() + "|" + Math.min(dur, MAX_MS) + "|" + bars();
            } else {
                wipe(f);
            }
            // Cleared after bars() has read the samples, so the waveform reflects this recording
            // only.
            synchronized (amps) { amps.clear(); }
            recSt = "";
            synchronized (lock) { done[0] = true; lock.notifyAll(); }
        }});
        synchronized (lock) {
            // The caller waits in 200 ms slices for at most 5 s; on timeout or interrupt it
            // returns whatever out[0] holds, which may still be "".
            long end = SystemClock.elapsedRealtime() + 5000;
            while (!done[0] && SystemClock.elapsedRealtime() < end) {
                try { lock.wait(200); } catch (InterruptedException e) { break; }
            }
        }
        return out[0];
    }

    /** 32 amplitude buckets (max each, 0..255) as 64 lowercase hex chars */
    static String bars() {
        StringBuilder b = new StringBuilder();
        synchronized (amps) {
            // With no samples the waveform is the empty string instead of 64 characters.
            int n = amps.size();
            if (n == 0) return "";
            int B = 32;
            for (int i = 0; i < B; i++) {
                // Buckets split the samples evenly: with 100 samples, bucket 0 covers indices 0..2
                // and bucket 31 covers 96..99. With fewer than 32 samples, hi is forced to lo+1,
                // so one sample fills several buckets: with 10 samples, buckets 0 and 1 both use
                // index 0.
                int lo = i * n / B, hi = Math.max(lo + 1, (i + 1) * n / B), mx = 0;
                for (int j = lo; j < hi && j < n; j++) mx = Math.max(mx, amps.get(j));
                b.append(String.format("%02x", mx));
            }
        }
        return b.toString();
    }

    /** silent cancel of any running or pending recording */
    static void recCancel(Context ctx) { if (rec != null || recSt.length() > 0) recStop(ctx, ""); }

    // ---------------- audio focus ----------------
    // Every playback path takes TRANSIENT focus; an incoming call / another app
    // raising it runs `loss`, which pauses ours.
    private static Runnable focusLoss;
    /**
     * Built once and reused, because abandoning focus on API 26+ needs the same request object
     * that was granted.
     */
    private static AudioFocusRequest focusReq;  // API26+ needs one request object reused
    private static final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(int f) {
            // Only full and transient loss pause playback; a duck-only loss is ignored.
            if (f == AudioManager.AUDIOFOCUS_LOSS || f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Runnable r = focusLoss; if (r != null) r.run();
            }
        }
    };

    static void focusTake(Context ctx, Runnable loss) {
        AudioManager am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // One shared slot: each new taker replaces the previous loss handler.
        focusLoss = loss;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusReq == null) focusReq = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(focusListener, main).build();
                am.requestAudioFocus(focusReq);
            } else {
                am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception ignored) {}
    }

    static void focusGive(Context ctx) {
        // Cleared first, so a loss callback arriving after focus is released does nothing.
        focusLoss = null;
        AudioManager am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusReq != null) am.abandonAudioFocusRequest(focusReq);
            } else {
                am.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {}
    }

    // ---------------- voice-note playback ----------------
    // "" idle | load | play | pause | end | fail — polled via playState().
    private static volatile String playSt = "";
    private static MediaPlayer player;
    /**
     * Kept because stopNow has no context parameter but still needs one to release focus.
     */
    private static Context appCtx;          // for giving focus back in stopNow()

    /** an incoming call / another app took the focus — pause if playing */
    private static final Runnable voiceLoss = new Runnable() {
        @Override public void run() {
            MediaPlayer p = player; if (p == null || !"play".equals(playSt)) return;
            try { p.pause(); playSt = "pause"; } catch (Exception ignored) {}
        }
    };

    /**
     * Everything is posted to the main thread, so the MediaPlayer callbacks arrive there too and
     * cannot run before player is assigned below.
     */
    public static void play(final Context ctx, final String path) {
        main.post(new Runnable() { @Override public void run() {
            // a new audio request stops whatever is still running
            stopNow();
            appCtx = ctx.getApplicationContext();
            // A path rejected by local() is never opened; the state goes straight to "fail".
            if (!local(path)) { playSt = "fail"; return; }
            playSt = "load";
            MediaPlayer p = null;
            try {
                p = new MediaPlayer();
                p.setDataSource(path);
                p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override public void onPrepared(MediaPlayer m) {
                        // stopNow or a newer play() has replaced player, so this stale player
                        // neither takes focus nor starts.
                        if (m != player) return;        // stopped while loading
                        // Focus is requested only once the media is ready, not while it loads.
                        focusTake(ctx, voiceLoss);
                        m.start(); playSt = "play";
                    }
                });
                p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer m) {
                        playSt = "end"; focusGive(ctx);
                    }
                });
                p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override public boolean onError(MediaPlayer m, int w, int x) {
                        // Returning true marks the error handled, so the completion listener is
                        // not called as well.
                        playSt = "fail"; focusGive(ctx); return true;
                    }
                });
                p.prepareAsync();
                player = p;
            } catch (Exception e) {
                if (p != null) try { p.release(); } catch (Exception x) {}
                playSt = "fail";
            }
        }});
    }

    /** poll: "state|posMs|durMs" */
    public static String playState(Context ctx) {
        MediaPlayer p = player; int pos = 0, dur = 0;
        // Position and duration are read only in play or pause, so the other states report e.g.
        // "end|0|0".
        if (p != null && ("play".equals(playSt) || "pause".equals(playSt))) {
            try { pos = p.getCurrentPosition(); dur = p.getDuration(); } catch (Exception ignored) {}
        }
        return playSt + "|" + pos + "|" + dur;
    }

    public static void playPause(final Context ctx, final String action) {
        main.post(new Runnable() { @Override public void run() {
            MediaPlayer p = player;
            if (p == null) return;
            try {
                // "1" pauses only while playing and "0" resumes only while paused; any other
                // action or state combination is ignored.
                if ("1".equals(action) && "play".equals(playSt)) { p.pause(); playSt = "pause"; }
                else if ("0".equals(action) && "pause".equals(playSt)) { focusTake(ctx, voiceLoss); p.start(); playSt = "play"; }
            } catch (Exception ignored) {}
        }});
    }

    public static void playStop(Context ctx) {
        main.post(new Runnable() { @Override public void run() { stopNow(); } });
        // also close an open video note
        final Round r = Round.cur; if (r != null) r.runOnUiThread(new Runnable() { @Override public void run() { Round.close(); } });
    }

    private static void stopNow() {
        // Clearing player before release makes a pending onPrepared for this player see a mismatch
        // and do nothing.
        MediaPlayer p = player; player = null; playSt = "";
        if (p != null) { try { p.stop(); } catch (Exception ignored) {} p.release();
            Context c = appCtx;
            if (c != null) focusGive(c); }
    }

    // ---------------- round video note ----------------
    // Plays a local video on a circular surface. "" idle | open | done | fail.
    public static void round(Context ctx, String path) {
        if (!local(path)) { Round.st = "fail"; return; }
        // Set before the activity launches, so a poll reads "open" until onDestroy sets "done", or
        // start sets "fail".
        Round.st = "open";
        Intent i = new Intent(ctx, Round.class);
        i.putExtra("url", path);
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public static String roundState(Context ctx) { return Round.st; }

    public static class Round extends Activity {
        /**
         * Points at the latest created instance; onDestroy clears it only if it still points at
         * that instance.
         */
        static volatile Round cur;          // so play-stop can close an open video
        static volatile String st = "";
        static void close() { final Round r = cur; if (r != null) r.finish(); }
        private MediaPlayer mp;
        private Surface surf;
        private View pausedView;
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            getWindow().addFlags(Sys.secureFlag());
            cur = this;
            final String path = getIntent().getStringExtra("url");
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(0xFF000000);
            final float d = getResources().getDisplayMetrics().density;
            // The circle is 85% of the shorter screen side: on a 1080x2400 display that is 918 px.
            int sz = (int) (Math.min(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels) * 0.85f);
            final FrameLayout clip = new FrameLayout(this);
            clip.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    // The oval is recomputed from the view's current size, and clipToOutline
                    // applies it to both children.
                    o.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
            clip.setClipToOutline(true);
            final TextureView tv = new TextureView(this);
            clip.addView(tv, new FrameLayout.LayoutParams(sz, sz));
            final TextView paused = new TextView(this);
            paused.setText("\u25b6");
            paused.setTextColor(0xCCFFFFFF);
            paused.setTextSize(64);
            paused.setGravity(Gravity.CENTER);
            paused.setVisibility(View.GONE);
            // The paused overlay has the same size as the video and sits above it inside the clip.
            clip.addView(paused, new FrameLayout.LayoutParams(sz, sz));
            pausedView = paused;
            clip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    MediaPlayer p2 = mp; if (p2 == null) return;
                    try {
                        if (p2.isPlaying()) { p2.pause(); paused.setVisibility(View.VISIBLE); }
                        else { focusTake(Round.this, focusLoss); p2.start(); paused.setVisibility(View.GONE); }
                    } catch (Exception ignored) {}
                }
            });
            root.addView(clip, new FrameLayout.LayoutParams(sz, sz, Gravity.CENTER));
            TextView x = new TextView(this);
            x.setText("\u2715");
            x.setTextColor(0xFFFFFFFF);
            x.setTextSize(26);
            x.setGravity(Gravity.CENTER);
            x.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { finish(); }
            });
            int bs = (int)(56 * d);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bs, bs, Gravity.END | Gravity.TOP);
            // The 56 dp close button is inset 24 dp from the top and 8 dp from the end.
            lp.setMargins(0, (int)(24 * d), (int)(8 * d), 0);
            root.addView(x, lp);
            root.setOnClickListener(new View.OnClickListener() {
                // Taps inside the circle are consumed by clip's own listener, so only taps on the
                // surrounding backdrop reach this one.
                @Override public void onClick(View v) { finish(); }     // tap backdrop -> close
            });
            setContentView(root);
            tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    // Playback cannot begin until the TextureView has a surface, so start is
                    // driven from this callback.
                    start(path, new Surface(st), tv);
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
                // Returning true lets the TextureView release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
            });
        }

        private void start(String path, Surface s, final TextureView tv) {
            // Releases any earlier player and surface, so a surface that becomes available again
            // does not leave two players running.
            if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
            if (surf != null) surf.release();
            surf = s;
            try {
                mp = new MediaPlayer();
                mp.setDataSource(path);
                mp.setSurface(s);
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override public void onPrepared(final MediaPlayer m) {
                        int vw = m.getVideoWidth(), vh = m.getVideoHeight();
                        if (vw > 0 && vh > 0) {
                            // TextureView scales the whole buffer to the view, so
                            // without this a wide video is squashed. Scale both axes
                            // by the same factor and centre-crop from inside the view:
                            // the frame keeps its shape and fills the circle edge to edge.
                            float s = Math.max((float) tv.getWidth() / vw, (float) tv.getHeight() / vh);
                            Matrix mtx = new Matrix();
                            mtx.setScale(vw * s / tv.getWidth(), vh * s / tv.getHeight(),
                                         tv.getWidth() / 2f, tv.getHeight() / 2f);
                            tv.setTransform(mtx);
                        }
                        // This video registers its own loss handler, replacing any voice-note
                        // handler in the shared slot.
                        focusTake(Round.this, new Runnable() {
                            @Override public void run() {           // call / other app
                                MediaPlayer p = mp; if (p == null) return;
                                try { if (p.isPlaying()) { p.pause();
                                    if (pausedView != null) pausedView.setVisibility(View.VISIBLE); } }
                                catch (Exception ignored) {}
                            }
                        });
                        m.start();
                    }
                });
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer m) { finish(); }
                });
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override public boolean onError(MediaPlayer m, int w, int x) {
                        // "fail" survives onDestroy, which only turns other states into "done".
                        st = "fail"; finish(); return true;
                    }
                });
                mp.prepareAsync();
            } catch (Exception e) { st = "fail"; finish(); }
        }

        @Override protected void onStop() {
            super.onStop();
            // Once the activity is no longer visible it finishes, so onDestroy releases the player
            // and focus.
            if (!isFinishing()) finish();       // backgrounding ends the video
        }

        @Override protected void onDestroy() {
            if (mp != null) { try { mp.stop(); } catch (Exception ignored) {} mp.release(); mp = null; }
            if (surf != null) { surf.release(); surf = null; }
            focusGive(this);
            // The final state for pollers is "done" after a normal finish or close, and "fail"
            // otherwise.
            if (!"fail".equals(st)) st = "done";
            if (cur == this) cur = null;
            super.onDestroy();
        }
    }

    // ---------------- mic permission ----------------
    /**
     * One-shot activity that asks for RECORD_AUDIO and starts the pending
     * recording once it is granted.
     */
    public static class Ask extends Activity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            // A non-null bundle means the activity was recreated while the permission request was
            // pending, so it is not sent a second time.
            if (b != null) return;              // restored: the dialog is already up
            requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO }, 4);
        }
        @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
            // The recording starts only if the state is still "ask"; a cancel in the meantime
            // resets it to "" and the grant is ignored.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED
                    && "ask".equals(recSt)) {
                recSt = "rec";
                final Context c = getApplicationContext();
                // begin itself checks for "rec" again before it opens the microphone.
                main.post(new Runnable() { @Override public void run() { begin(c); } });
            } else if ("ask".equals(recSt)) {
                recSt = "denied";
            }
            // Finishes on every outcome, so the activity never stays on screen after the dialog
            // closes.
            finish();
        }
    }
}
