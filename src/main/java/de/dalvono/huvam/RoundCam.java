/*
 * Records one circular front-camera video of at most a minute and hands its path and length to the
 * caller through shared preferences. start clears any earlier file and result before opening the
 * screen, and roundResult reads the result back and clears it. Inside the activity the order is:
 * permissions, then waitSurface, then openCam for the preview, then startRec and stopRec on the
 * one button. Every exit, including cancel, failure and leaving the screen, goes through done.
 * done runs only once, frees the camera, deletes the file unless a path is being returned, and
 * writes the result string.
 */
package de.dalvono.huvam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Records one short round video (at most 60 seconds) with the front camera, shown in a
 * circular preview, with its own UI (one button to start and stop, one to cancel) and a
 * running clock while recording. The result is handed back via shared preferences as
 * the file path plus its measured duration.
 */
public class RoundCam extends Activity
{
	/**
	 * Passed to MediaRecorder as the hard limit, and also the cap on the duration reported by
	 * stopRec.
	 */
	static final int MAX_MS = 60_000;

	static File file(Context c)
	{
		return new File(c.getNoBackupFilesDir(), "round.mp4");
	}

	/** Deletes the old recording, then opens the round camera UI. */
	public static void start(Context c, String labelsAndHint)
	{
		Media.wipe(file(c));
		// Clears the stored result so that a later roundResult returns "" until this new session
		// ends.
		c.getSharedPreferences("huvam", MODE_PRIVATE).edit().putString("round", "").apply();
		Intent i = new Intent(c, RoundCam.class).putExtra("labels", labelsAndHint);
		if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

	/** "" while unfinished, "-" after cancel, otherwise "FILE|ms", possibly prefixed with "once:". */
	public static String roundResult(Context c)
	{
		// Reads and then clears the result, so only the first call after a finished session sees
		// it; later calls get "" again.
		String s = c.getSharedPreferences("huvam", MODE_PRIVATE).getString("round", "");
		if (s.length() > 0) c.getSharedPreferences("huvam", MODE_PRIVATE).edit().putString("round", "").apply();
		return s;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Camera camera;
	private MediaRecorder recorder;
	private SurfaceTexture previewTexture;
	private TextureView textureView;
	private Button startButton;
	private CheckBox onceBox;
	private TextView timeView;
	private boolean finished;
	/**
	 * camId stays -1 until openCam picks a camera; 640x480 is kept as the video size when the
	 * camera lists no sizes.
	 */
	private int camId = -1, videoWidth = 640, videoHeight = 480;
	private long startTime;

	private final Runnable clockTick = new Runnable()
	{
		@Override public void run()
		{
			if (recorder == null) return;
			// Rounds elapsed time up to whole seconds: 0 ms gives 0:00, 1 ms to 1000 ms gives
			// 0:01, and 59,001 ms gives 1:00.
			long s = (SystemClock.elapsedRealtime() - startTime + 999) / 1000;
			timeView.setText(s / 60 + ":" + String.format("%02d", s % 60) + " / 1:00");
			// The timer reposts itself every 250 ms and stops on its own once stopRec or release
			// sets recorder to null.
			handler.postDelayed(this, 250);
		}
	};

	/** Saves the outcome and closes the screen (only ever once). */
	private void done(String result)
	{
		// The finished flag makes the first call win; a later onStop, permission result or
		// max-duration stop has no effect.
		if (finished) return;
		finished = true;
		// Absolute paths start with "/" and "-" does not, so the file is deleted only for cancel
		// or failure.
		release(!result.startsWith("/"));
		// The "once:" prefix is added only to a successful path, and only when the optional
		// checkbox exists and is ticked.
		if (result.startsWith("/") && onceBox != null && onceBox.isChecked()) result = "once:" + result;
		getSharedPreferences("huvam", MODE_PRIVATE).edit().putString("round", result).apply();
		finish();
	}

	@Override protected void onCreate(Bundle st)
	{
		super.onCreate(st);
		getWindow().addFlags(Sys.secureFlag());
		// The fields are stop label, cancel label, start label and an optional checkbox label.
		// The limit -1 keeps trailing empty fields, so f[0] to f[2] always exist; f[3] may be missing.
		String[] f = (getIntent().getStringExtra("labels") + "||").split("\\|", -1);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.BLACK);

		// The circle is 80% of the screen width; the texture inside it is 4:3 and taller than
		// wide, matching the upright portrait preview, and the circular outline cuts off its top
		// and bottom.
		int px = (int)(getResources().getDisplayMetrics().widthPixels * 0.8f);
		FrameLayout clip = new FrameLayout(this);  // clips the window's corners into a circle
		clip.setOutlineProvider(new ViewOutlineProvider()
		{
			@Override public void getOutline(View v, Outline out) { out.setOval(0, 0, v.getWidth(), v.getHeight()); }
		});
		clip.setClipToOutline(true);
		// The video itself stays a 4:3 box centred in the circle.
		textureView = new TextureView(this);
		clip.addView(textureView, new FrameLayout.LayoutParams(px, px * 4 / 3, Gravity.CENTER));
		root.addView(clip, new LinearLayout.LayoutParams(px, px));

		timeView = new TextView(this);
		timeView.setTextColor(Color.WHITE);
		timeView.setTextSize(20f);
		timeView.setGravity(Gravity.CENTER);
		timeView.setText("0:00 / 1:00");
		root.addView(timeView, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The checkbox is created only when a fourth, non-empty label is given, so onceBox may be
		// null elsewhere.
		if (f.length > 3 && f[3].length() > 0)
		{
			onceBox = new CheckBox(this);
			onceBox.setText(f[3]);
			onceBox.setTextColor(Color.WHITE);
			onceBox.setTextSize(16f);
			onceBox.setButtonTintList(ColorStateList.valueOf(0xFF7FC8A0));
			LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cl.gravity = Gravity.CENTER_HORIZONTAL;
			root.addView(onceBox, cl);
		}

		float d = getResources().getDisplayMetrics().density;
		startButton = new Button(this);
		// Falls back to a symbol when no start label is given.
		startButton.setText(f[2].length() > 0 ? f[2] : "\u25CF");
		startButton.setAllCaps(false);
		startButton.setTextColor(Color.WHITE);
		startButton.setTextSize(17f);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xFF2F6F4F);
		bg.setCornerRadius(24 * d);
		startButton.setBackground(bg);
		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// The button toggles on whether recording is running: it starts recording on the
				// first tap and stops it on the second.
				if (recorder == null) startRec(); else stopRec();
			}
		});
		LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, (int)(52 * d));
		int mg = (int)(32 * d);
		sl.setMargins(mg, (int)(16 * d), mg, (int)(8 * d));
		root.addView(startButton, sl);

		Button cancel = new Button(this);
		cancel.setText(f[1]);
		cancel.setAllCaps(false);
		cancel.setTextColor(0xFFD0D0D0);
		cancel.setTextSize(16f);
		cancel.setBackgroundColor(Color.TRANSPARENT);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { done("-"); }
		});
		LinearLayout.LayoutParams kl = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		kl.setMargins(mg, 0, mg, 0);
		root.addView(cancel, kl);
		// The stop label is parked in the tag and swapped onto the button by startRec once
		// recording has begun.
		startButton.setTag(f[0]);

		setContentView(root);

		if (st != null) { done("-"); return; } // activity re-created: cancel
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
			&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
		{
			waitSurface();
		}
		else
		{
			requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 5);
		}
	}

	@Override public void onRequestPermissionsResult(int code, String[] p, int[] g)
	{
		// Any denied permission cancels the session.
		for (int r : g) if (r != PackageManager.PERMISSION_GRANTED) { done("-"); return; }
		// An empty result array means the request was interrupted, and it is treated as a denial.
		if (g.length == 0) { done("-"); return; }
		waitSurface();
	}

	/**
	 * The camera needs a ready SurfaceTexture, so openCam runs at once if the texture exists,
	 * otherwise from the listener when it appears.
	 */
	private void waitSurface()
	{
		if (textureView.isAvailable()) { openCam(textureView.getSurfaceTexture()); return; }
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
		{
			@Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) { openCam(t); }
			@Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {}
			@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) { return true; }
			@Override public void onSurfaceTextureUpdated(SurfaceTexture t) {}
		});
	}

	private void openCam(SurfaceTexture t)
	{
		try
		{
			Camera.CameraInfo ci = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++)
			{
				Camera.getCameraInfo(i, ci);
				// Takes the first front-facing camera; with none, camera 0 is used.
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { camId = i; break; }
			}
			if (camId < 0) camId = 0;
			camera = Camera.open(camId);
			Camera.Parameters p = camera.getParameters();
			// Of the video sizes (or preview sizes if none are listed), take the one
			// whose area is closest to 640x480.
			List<Camera.Size> vs = p.getSupportedVideoSizes();
			if (vs == null) vs = p.getSupportedPreviewSizes();
			Camera.Size best = null;
			for (Camera.Size s : vs)
				if (best == null || Math.abs(s.width * s.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480))
					best = s;
			// Example: against a target of 307,200 pixels, 720x480 (off by 38,400) beats 352x288
			// (off by 205,824).
			if (best != null) { videoWidth = best.width; videoHeight = best.height; }
			// The preview takes the preview size whose area is closest to the video size; some
			// devices list video sizes that the preview does not take.
			Camera.Size pv = null;
			for (Camera.Size s : p.getSupportedPreviewSizes())
				if (pv == null || Math.abs(s.width * s.height - videoWidth * videoHeight) < Math.abs(pv.width * pv.height - videoWidth * videoHeight))
					pv = s;
			// If no preview size is listed, the chosen video size is requested for the preview as
			// well.
			p.setPreviewSize(pv == null ? videoWidth : pv.width, pv == null ? videoHeight : pv.height);
			camera.setParameters(p);
			camera.setDisplayOrientation(90); // show the preview upright
			previewTexture = t;
			camera.setPreviewTexture(t);
			camera.startPreview();
		}
		catch (Exception e)
		{
			// Any failure here, such as the camera being busy, cancels the whole session.
			done("-");
		}
	}

	private void startRec()
	{
		if (camera == null) return;
		MediaRecorder rec = null;
		try
		{
			File out = file(this);
			Media.wipe(out);
			// The camera must be unlocked before MediaRecorder can take it over via setCamera.
			camera.unlock();
			rec = new MediaRecorder();
			rec.setCamera(camera);
			// MediaRecorder needs its sources set before the output format, and the format before
			// the encoders, so this order matters.
			rec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			rec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			rec.setVideoSize(videoWidth, videoHeight);
			rec.setVideoFrameRate(30);
			rec.setVideoEncodingBitRate(600_000);
			rec.setAudioChannels(1);
			rec.setAudioEncodingBitRate(32_000);
			// camera image is landscape; this turns it straight for the portrait window
			rec.setOrientationHint(270);
			rec.setMaxDuration(MAX_MS);
			rec.setOutputFile(out.getAbsolutePath());
			rec.setOnInfoListener(new MediaRecorder.OnInfoListener()
			{
				@Override public void onInfo(MediaRecorder r, int what, int extra)
				{
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
						handler.post(new Runnable() { public void run() { stopRec(); } });
				}
			});
			rec.prepare();
			rec.start();
			// recorder is set only after start succeeds, so the button and timer see recording
			// only once it is really running.
			recorder = rec;
			startTime = SystemClock.elapsedRealtime();
			startButton.setText((String) startButton.getTag());
			handler.post(clockTick);
		}
		catch (Exception e)
		{
			// On failure the half-built recorder is released and the camera locked back before the
			// session is cancelled.
			try { if (rec != null) rec.release(); } catch (Exception ig) {}
			recorder = null;
			try { if (camera != null) camera.lock(); } catch (Exception ig) {}
			done("-");
		}
	}

	private void stopRec()
	{
		// Returns early if no recording is running or the session has already ended, so a tap and
		// the max-duration callback can't both stop it.
		if (recorder == null || finished) return;
		MediaRecorder r = recorder;
		// Clearing recorder first stops the timer's next tick and makes a second call return at
		// once.
		recorder = null;
		handler.removeCallbacks(clockTick);
		// The measured time is kept between 1 ms and MAX_MS; for example, 60,300 ms is reported as
		// 60,000.
		long dur = Math.max(1, Math.min(MAX_MS, SystemClock.elapsedRealtime() - startTime));
		boolean ok = true;
		try { r.stop(); } catch (Exception e) { ok = false; } // fails when no valid data was recorded
		r.release();
		File out = file(this);
		// Success needs both a clean stop and a non-empty file; the result then looks like
		// "/.../round.mp4|12345".
		done(ok && out.length() > 0 ? out.getAbsolutePath() + "|" + dur : "-");
	}

	private void release(boolean wipe)
	{
		handler.removeCallbacks(clockTick);
		if (recorder != null)
		{
			// A recording still running at cancel is stopped here; its stop error is ignored
			// because the file is deleted anyway.
			try { recorder.stop(); } catch (Exception e) {}
			recorder.release();
			recorder = null;
		}
		if (camera != null)
		{
			try { camera.stopPreview(); camera.release(); } catch (Exception e) {}
			camera = null;
		}
		if (wipe) Media.wipe(file(this));
	}

	@Override protected void onStop()
	{
		super.onStop();
		// Because done acts only once, this does nothing after a normal finish, but if the screen
		// is left mid-recording it ends as cancelled.
		done("-"); // leaving the screen cancels
	}
}
