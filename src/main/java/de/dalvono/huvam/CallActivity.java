package de.dalvono.huvam;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Rational;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

// Full-screen window for one call.
public class CallActivity extends Activity {

  private WebView web; private String url;
  /**
   * Set in onCreate and cleared in onDestroy only while it still points at that instance, so an
   * older window's destroy never clears a newer one.
   */
  static CallActivity current; // live instance, null otherwise
  private final Handler handler = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock prox; // screen off next to the ear
  private ToneGenerator tone; // synthesized ringback tone
  private AudioManager am;
  private volatile boolean held;              // call on hold (another app has focus)
  private boolean telHold;                    // a phone call was seen while on hold
  private AudioFocusRequest focusReq;
  private AudioManager.OnCommunicationDeviceChangedListener route;
  private PermissionRequest camAsk; // camera request waiting for the runtime prompt
  private boolean speakerOn;  // current routing intent
  private int reroutes;         // caps automatic re-routes per call
  private boolean ending;     // call over: PiP off, focus released, no 30 s timer fires
  private boolean video;      // current call has camera -> PiP where the OS supports it

  // Open the call window for this call URL
  public static void start(Context ctx, String url) {
    Intent i = new Intent(ctx, CallActivity.class);
    i.putExtra("url", url);
    // SINGLE_TOP hands a new URL to a window already on top through onNewIntent instead of opening
    // a second one.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    ctx.startActivity(i);
  }

  // "1" while a call window is alive and not ending, empty otherwise
  public static String active(Context ctx) {
    CallActivity ca = current;
    // Read once into a local, so a concurrent clear between the null check and the field read
    // cannot fail.
    return ca != null && !ca.ending ? "1" : "";
  }

  // Bring a live call window back to the front; without one there is nothing to do
  public static void resume(Context ctx) {
    if (current == null) return;
    ctx.startActivity(new Intent(ctx, CallActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
  }

  // Ends the current call from outside the window
  public static void finishCall(Context ctx) {
    CallActivity ca = current;
    // Callers may be on any thread; teardown and WebView access must run on the UI thread.
    if (ca != null) ca.runOnUiThread(ca::close);
  }

  // End this call: PiP off, teardown, blank page, remove the task
  private void close() {
    // Makes close idempotent when both the page and an outside caller end the call.
    if (ending) return;
    ending = true;
    // Runs after ending is set, so the rebuilt parameters turn auto-enter off and the closing
    // window does not float away into PiP.
    pipParams();
    cleanup();
    web.loadUrl("about:blank");
    finishAndRemoveTask();
  }

  // Shared end teardown: stop ringback, drop focus, release the wake lock, clear
  // the call route, and take down the foreground service/notification.
  private void cleanup() {
    setRingback(false);
    handler.removeCallbacksAndMessages(null);
    abandonFocus();
    if (prox != null && prox.isHeld()) prox.release();
    if (am != null) {
      if (Build.VERSION.SDK_INT >= 31) {
        if (route != null) { am.removeOnCommunicationDeviceChangedListener(route); route = null; }
        am.clearCommunicationDevice();
      } else am.setSpeakerphoneOn(false);
      am.setMode(AudioManager.MODE_NORMAL);
    }
    CallService.stop(this);
  }

  // Own session check: the page URL carries the session in query param p;
  // events naming another session are ignored
  private boolean mine(String id) {
    // Events without a session id, or before a URL is known, always count as this window's.
    if (url == null || id == null || id.isEmpty()) return true;
    String p = Uri.parse(url).getQueryParameter("p");
    // A page URL without p accepts any session id.
    return p == null || p.equals(id);
  }

  // ===== PiP =====
  private PictureInPictureParams pip() {
    PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
      .setAspectRatio(new Rational(9, 16)); // Portrait vertical
    // Rebuilt on every call, so auto-enter follows the current video and ending state.
    if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(video && !ending);
    return b.build();
  }
  private void pipParams() {              // keep PiP parameters (incl. auto-enter) current
    // Any RuntimeException is swallowed; the previous PiP parameters then stay in effect.
    if (Build.VERSION.SDK_INT >= 26) try { setPictureInPictureParams(pip()); } catch (RuntimeException e) {}
  }
  // Explicit PiP entry (only video calls)
  private boolean enterPip() {
    if (Build.VERSION.SDK_INT < 26 || !video || ending) return false;
    try { return enterPictureInPictureMode(pip()); } catch (RuntimeException e) { return false; }
  }
  @Override protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (Build.VERSION.SDK_INT < 31) enterPip(); // before Android 12: enter PiP manually
  }                                       // Android 12+: auto-enter handles itself
  // The page styles itself for the floating window via the 'pip' class
  @Override public void onPictureInPictureModeChanged(boolean on, Configuration cfg) {
    super.onPictureInPictureModeChanged(on, cfg);
    // The boolean is concatenated as the JavaScript literal true or false.
    web.evaluateJavascript("document.body.classList.toggle('pip'," + on + ")", null);
  }

  // ===== ringback ======
  private void setRingback(boolean on) {
    // At most one tone at a time; a second request while playing does nothing. If creation fails,
    // tone stays null so a later request tries again.
    if (on && tone == null) try {
      tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
      tone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    } catch (RuntimeException e) { tone = null; }
    else if (!on && tone != null) { tone.stopTone(); tone.release(); tone = null; }
  }

  // ===== Audio session (AudioFocus) =====
  // Losing focus puts the call on hold, regaining it lifts the hold.
  private final AudioManager.OnAudioFocusChangeListener focusListener = ch -> {
    // Transient loss also holds the call; a duckable loss is not listed and leaves the call
    // running. Gain only matters while held.
    if (ch == AudioManager.AUDIOFOCUS_LOSS || ch == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) hold(true);
    else if (ch == AudioManager.AUDIOFOCUS_GAIN && held) unhold();
  };

  // Polls once a second while on hold: after a phone call has been seen and is
  // over again, focus is requested and the call continues.
  private final Runnable holdWatch = new Runnable() {
    @Override public void run() {
      // Returning without reposting ends the poll loop.
      if (!held || ending || am == null) return; // no longer on hold, next hold() starts anew
      int mode = am.getMode();
      boolean tel = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
        || (Build.VERSION.SDK_INT >= 30 && mode == AudioManager.MODE_CALL_SCREENING);
      // Only after a phone mode has been seen and then gone does the poll reclaim focus; a hold
      // caused by another app alone is never lifted here.
      if (tel) telHold = true; // phone call still active
      else if (telHold && requestFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { unhold(); return; }
      handler.postDelayed(this, 1000); // poll again
    }
  };

  private int requestFocus() {
    if (am == null) return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    if (Build.VERSION.SDK_INT >= 26) {
      // Built once and reused, so abandonAudioFocusRequest receives the same request object that
      // was granted.
      if (focusReq == null) focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false)
        .setOnAudioFocusChangeListener(focusListener, handler).build();
      return am.requestAudioFocus(focusReq);
    }
    return am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
  }

  private void abandonFocus() {
    if (am == null) return;
    if (Build.VERSION.SDK_INT >= 26) { if (focusReq != null) am.abandonAudioFocusRequest(focusReq); }
    else am.abandonAudioFocus(focusListener);
    held = false;
  }

  // Enter or leave hold: on hold stop ringback and start the watcher, otherwise
  // stop the watcher; the page is told the new state via hvHold.
  private void hold(boolean on) {
    if (ending || web == null) return;
    // The argument is the new hold state.
    held = on;
    if (on) setRingback(false);
    if (on) watchHold(); else handler.removeCallbacks(holdWatch);
    // The page is only notified if it defines hvHold.
    web.evaluateJavascript("window.hvHold && hvHold(" + held + "," + on + ")", null);
  }
  private void watchHold() {
    telHold = false;
    handler.removeCallbacks(holdWatch);
    handler.post(holdWatch); // immediately, not after a second
  }

  // Leave hold: restore the route first, then clear the hold state.
  private void unhold() {
    // Must come before setSpeaker, which returns early while held and would leave the route
    // unapplied.
    held = false;
    handler.removeCallbacks(holdWatch);
    setSpeaker(speakerOn);
    hold(false);
  }

  // Own routing intent: speaker, or else a connected headset, otherwise the earpiece.
  // Microphone stays unmuted.
  private void setSpeaker(boolean on) {
    if (am == null) return;
    // Stored even while held, so unhold applies the latest choice.
    speakerOn = on;
    if (held) return;                 // routing is applied when the hold ends
    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    am.setMicrophoneMute(false);
    if (Build.VERSION.SDK_INT >= 31) {
      int want = on ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
      if (!on) { // prefer a connected headset over the earpiece
        // The first headset in the device list wins.
        for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
          int t = d.getType();
          if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
              || t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
            want = t; break;
          }
        }
      }
      // If the wanted device is not offered, the current route stays as it is.
      for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
        if (d.getType() == want) { am.setCommunicationDevice(d); break; }
      }
    } else am.setSpeakerphoneOn(on); // < API 31: legacy setSpeakerphoneOn
  }

  @SuppressWarnings("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    current = this;
    getWindow().addFlags(Sys.secureFlag()                                // secure window
                       | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // no dimming during the call
    // Show over the lock screen and turn the screen on
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true); setTurnScreenOn(true);
    } else //noinspection deprecation
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                         | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Android 12+ may move the route to the loudspeaker on its own; while the
    // user wants the earpiece it is pulled back, capped at 10 times per call.
    if (Build.VERSION.SDK_INT >= 31 && am != null) {
      // The cap stops a loop if the system keeps moving the route back. It is reset for each new
      // session in onNewIntent.
      route = ad -> {
        if (ad != null && ad.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            && !speakerOn && !held && !ending && reroutes < 10) {
          reroutes++;
          setSpeaker(false);
        }
      };
      am.addOnCommunicationDeviceChangedListener(getMainExecutor(), route);
    }
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    // Without proximity support prox stays null and the page's proximity calls do nothing.
    if (pm != null
        && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
      prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "huvam:call");
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); // volume keys control the call
    // No focus -> start on hold and wait for it
    if (requestFocus() == AudioManager.AUDIOFOCUS_REQUEST_FAILED) { held = true; watchHold(); }
    // The foreground service needs the microphone permission; without it,
    // it is started after the grant
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED)
      CallService.start(this);

    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false); // autoplay
    web.addJavascriptInterface(new Bridge(), "Android");
    web.setWebViewClient(new LocalOnly());
    web.setWebChromeClient(new WebChromeClient() {
      // Media permissions only for the local page
      @Override public void onPermissionRequest(PermissionRequest r) {
        if (!LocalOnly.local(r.getOrigin())) { r.deny(); return; }
        // Requests without the camera, such as microphone only, are granted at once.
        if (!Arrays.asList(r.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
          r.grant(r.getResources());
          return;
        }
        // Camera only with the Android runtime permission, otherwise ask for it first
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          r.grant(r.getResources());
        } else {
          // Only one camera request waits at a time; an older one is denied rather than left
          // unanswered.
          if (camAsk != null) camAsk.deny();
          camAsk = r;
          // Request code 2 marks the camera prompt in onRequestPermissionsResult; 1 is the
          // microphone.
          requestPermissions(new String[] { Manifest.permission.CAMERA }, 2);
        }
      }
    });
    setContentView(web);

    url = getIntent().getStringExtra("url"); // may come later via onNewIntent
    // Without a URL after 30 s the window closes
    if (url == null) web.postDelayed(() -> { if (url == null) close(); }, 30000);

    // Microphone permission first, only then load the page
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
    else load();
  }

  /**
   * Every code other than 2 is treated as the microphone prompt.
   */
  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // Camera prompt for a pending page request
    if (code == 2) {
      PermissionRequest r = camAsk; camAsk = null;
      if (r == null) return;
      // An empty result, as from a cancelled prompt, counts as a denial.
      if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
        r.grant(r.getResources());
        CallService.start(this); // update service types (camera)
      } else r.deny();
      return;
    }
    // Microphone prompt: start the service and load the page whatever the answer
    CallService.start(this);
    // The page loads whether or not the microphone was granted.
    load();
  }

  /**
   * Only URLs accepted by LocalOnly.local are loaded; anything else leaves the WebView as it is.
   */
  private void load() { if (LocalOnly.local(url)) web.loadUrl(url); }

  // A new call URL for the live window starts a fresh session
  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    String u = i.getStringExtra("url");
    // An intent without a URL, or with the same one, only brings the window forward.
    if (u != null && !u.equals(url)) { url = u; ending = false; reroutes = 0;
      // The hold state is cleared before focus is requested, so the new session starts without the
      // previous session's watcher.
      handler.removeCallbacks(holdWatch); held = false;
      // New session: claim focus again
      if (requestFocus() == AudioManager.AUDIOFOCUS_REQUEST_FAILED) { held = true; watchHold(); }
      load(); }
  }

  // Back keeps the call running: PiP for video calls, otherwise the task moves to the back
  @Override public void onBackPressed() {
    if (enterPip()) return;
    moveTaskToBack(true);
  }

  @Override protected void onDestroy() {
    if (current == this) current = null;
    // Destroyed without a regular end: tell the page and the server, then tear down
    if (!ending) {
      web.evaluateJavascript("window.hvEnd && hvEnd()", null);
      String end = null;
      // The end URL keeps the query, so the session goes along; for example
      // ".../web/call/call.html?p=x" becomes ".../api/end?p=x".
      if (url != null) if (url.contains("/web/gcall/"))
        end = url.replace("/web/gcall/gcall.html", "/api/gcall/end");
      else
        end = url.replace("/web/call/call.html", "/api/end");
      if (end != null) {
        final String e = end;
        // Network calls are not allowed on the main thread; this thread outlives the activity.
        new Thread(() -> {
          HttpURLConnection c = null;
          try {
            c = (HttpURLConnection) new URL(e).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(3000);
            c.setReadTimeout(20000);
            c.getOutputStream().write("{\"reason\":\"hangup\"}".getBytes("UTF-8"));
            // Blocks until the server answers or the 20 s read timeout passes; failures are
            // ignored.
            c.getResponseCode(); // wait for delivery
          } catch (Exception e2) {
          } finally { if (c != null) c.disconnect(); }
        }).start();
      }
      if (tone != null) { tone.stopTone(); tone.release(); tone = null; }
      handler.removeCallbacksAndMessages(null);
      abandonFocus();
      if (prox != null && prox.isHeld()) prox.release();
      if (am != null) {
        if (Build.VERSION.SDK_INT >= 31) {
          if (route != null) { am.removeOnCommunicationDeviceChangedListener(route); route = null; }
          am.clearCommunicationDevice();
        } else am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
      }
      CallService.stop(this);
    }
    web.destroy();
    super.onDestroy();
  }

  // JS bridge for the call page
  final class Bridge {
    @JavascriptInterface public void proximity(boolean near) {
      runOnUiThread(() -> {
        if (prox == null) return;
        // A wake lock is reference counted by default, hence acquire only when not held. The
        // timeout is 4*60*60*1000 = 14,400,000 ms, after which the lock releases itself.
        if (near && !prox.isHeld())  prox.acquire(4L*60*60*1000); // safety cap 4 h
        if (!near && prox.isHeld()) prox.release();
      });
    }
    // Close only when the ended session is this window's
    @JavascriptInterface public void ended(String id) {
      // Bridge methods are called on a WebView background thread, not the UI thread.
      runOnUiThread(() -> { if (mine(id)) close(); });
    }
    // Whether the call is on hold (false once ending)
    @JavascriptInterface public boolean held() {
      // Answers directly on the bridge thread without switching to the UI thread; held is volatile
      // for this read.
      return held && !ending;
    }
    // Ringback tone for this window's session, never while on hold
    @JavascriptInterface public void ringback(boolean on, String id) {
      // Ringback is suppressed while the call is on hold.
      runOnUiThread(() -> { if (mine(id)) setRingback(on && !held); });
    }
    // Only video calls enter PiP
    @JavascriptInterface public void video(boolean on) {
      runOnUiThread(() -> { video = on; pipParams(); });
    }
    // Page asks to continue a held call: only if focus is granted
    @JavascriptInterface public void resume() {
      runOnUiThread(() -> {
        if (held && !ending && requestFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) unhold();
      });
    }
    @JavascriptInterface public void speaker(boolean on) {
      runOnUiThread(() -> setSpeaker(on));
    }
  }
}
