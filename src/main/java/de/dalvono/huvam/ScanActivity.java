package de.dalvono.huvam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Fullscreen scanner: the scan URL loaded in a WebView, its camera auto-started. */
public class ScanActivity extends Activity
{
	/** Set to "1" when the scanner screen is gone or could not be opened; cleared on each start. */
	private static volatile String closed = "";

	/**
	 * Resets closed and opens the scanner only for a local URL. Otherwise, or if starting fails,
	 * closed is "1" at once.
	 */
	public static void start(Context c, String url)
	{
		// Stamp this open; destroy is charged only to the newest opening, so a
		// delayed onDestroy of a replaced window does not mark the new one closed.
		final int gen;
		// The counter and the reset happen under one lock so that onDestroy compares against a
		// consistent value.
		synchronized (ScanActivity.class) { gen = ++lastGeneration; closed = ""; }
		// Only local URLs are opened.
		if (!LocalOnly.local(url)) { closed = "1"; return; }
		Intent i = new Intent(c, ScanActivity.class)
			.putExtra("url", url).putExtra("gen", gen);
		if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A failed start marks the scanner closed before the exception propagates.
		try { c.startActivity(i); } catch (RuntimeException e) { closed = "1"; throw e; }
	}

	public static String closed(Context c) { return closed; }

	private static int lastGeneration;
	/**
	 * The page calls Android.done(). JavaScript interface calls do not run on the UI thread, so
	 * finish is posted there.
	 */
	final class Bridge
	{
		@JavascriptInterface public void done()
		{
			runOnUiThread(new Runnable() { public void run() { finish(); } });
		}
	}

	private WebView wv;
	private String url;
	private int generation;
	private PermissionRequest ask;

	@Override protected void onCreate(Bundle st)
	{
		super.onCreate(st);
		getWindow().addFlags(Sys.secureFlag()
			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		wv = new WebView(this);
		WebSettings s = wv.getSettings();
		s.setJavaScriptEnabled(true);
		s.setMediaPlaybackRequiresUserGesture(false); // let the scanner start its camera
		wv.addJavascriptInterface(new Bridge(), "Android");
		wv.setWebViewClient(new LocalOnly());
		// Local pages get the camera and nothing else; other origins are denied.
		wv.setWebChromeClient(new WebChromeClient()
		{
			@Override public void onPermissionRequest(PermissionRequest req)
			{
				if (!LocalOnly.local(req.getOrigin())) { req.deny(); return; }
				// Only video capture is granted, whatever else the page requested.
				req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
			}
		});
		setContentView(wv);

		url = getIntent().getStringExtra("url");
		generation = getIntent().getIntExtra("gen", 0);

		// The page's camera needs the app's camera permission.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
		else
			load();
	}

	/**
	 * Loads whether or not the permission was granted; without it the page's camera cannot start.
	 */
	@Override public void onRequestPermissionsResult(int code, String[] p, int[] g) { load(); }

	private void load()
	{
		// Re-checked right before loading.
		if (!LocalOnly.local(url)) return;
		wv.loadUrl(url);
	}

	@Override protected void onDestroy()
	{
		// Only the newest opening marks the scanner as closed, and a rotation's recreation does not.
		synchronized (ScanActivity.class) { if (generation == lastGeneration && !isChangingConfigurations()) closed = "1"; }
		wv.destroy();
		super.onDestroy();
	}
}
