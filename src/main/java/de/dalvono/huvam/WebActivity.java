/*
 * Hosts a WebView on a private https origin whose requests are answered in-app: each request the
 * WebView asks about is refused with an empty 404 or served from bytes returned by GoLib.asset,
 * read as a JSON header line followed by the body. After each own-origin page finishes loading, a
 * new WebMessageChannel is made, one end posted to the page and the other kept in port; page
 * messages reach GoLib.msg on a background handler thread, and post() sends byte messages back to
 * the page on the main thread. Static fields are shared by every instance in the process, so
 * GoLib.init runs once and its result gates page loading, visibility reports, Back handling and
 * message delivery. The chrome client handles alerts, camera and microphone requests and file
 * picking.
 */
package de.dalvono.huvam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// WebActivity hosts a single WebView that shows the /web/ pages of a private origin, answered
// from GoLib assets, and exchanges messages with the page over one WebMessagePort.
public class WebActivity extends Activity {
    /**
     * The .invalid top-level name is reserved and never resolves, so pages on this origin exist
     * only through shouldInterceptRequest.
     */
    static final String HOST = "app.huvam.invalid";
    static final String ORIGIN = "https://" + HOST;
    static final String START = ORIGIN + "/web/";

    /**
     * These codes separate this class's own results in onRequestPermissionsResult and
     * onActivityResult; other permission codes go to Perm.onResult.
     */
    private static final int REQ_MEDIA = 51;
    private static final int REQ_FILE = 52;

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and onResume, and cleared in onDestroy only while it still points at the
     * dying instance, so a late onDestroy of an old activity cannot clear a newer one.
     */
    private static volatile WebActivity cur;
    /**
     * started makes GoLib.init run at most once per process; goOk keeps its result, so after a
     * failed init every later onStart shows the failure text again.
     */
    private static boolean started;
    private static boolean goOk;
    /**
     * Set before the try, so the service-worker setup is attempted once per process even if it
     * throws.
     */
    private static boolean swDone;
    /**
     * A single looper thread created on the first onCreate and kept for the process; port
     * callbacks run here in arrival order, so GoLib.msg does not run on the UI thread.
     */
    private static Handler portThread;

    static boolean own(Uri u) {
        // Only the app's own https origin, without explicit port or user info.
        return u != null
                && "https".equals(u.getScheme())
                && HOST.equals(u.getHost())
                && u.getPort() == -1
                && u.getUserInfo() == null;
    }

    /**
     * A null string gives false, so callers can pass URLs from WebView callbacks unchecked.
     */
    static boolean own(String u) {
        return u != null && own(Uri.parse(u));
    }

    /**
     * Callable from any thread; the bytes are decoded as UTF-8 and sent as one string message.
     * Nothing is queued: if no activity or no port exists when the runnable runs (after destroy,
     * or before a page's channel is made), the message is dropped.
     */
    public static void post(byte[] d) {
        if (d == null) {
            return;
        }
        // Deliver to the current page's port on the main thread.
        main.post(new Runnable() {
            @Override
            public void run() {
                // cur and its port are read when the runnable runs, not when post is called, so
                // the message goes to whatever page is current at that moment.
                WebActivity a = cur;
                WebMessagePort p = a == null ? null : a.port;
                if (p != null) {
                    try {
                        p.postMessage(new WebMessage(new String(d, StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Null after fail or onDestroy, and for a moment while a crashed renderer is being replaced.
     */
    private Web web;
    /**
     * Told with the old port when an own-origin page starts loading and with the port each time it
     * delivers a message; onBackPressed asks it, with the current port, whether Back goes to Go.
     */
    private final PageBack back = new PageBack();
    /**
     * Our end of the current channel; volatile because the port thread compares against it and the
     * main thread replaces it.
     */
    private volatile WebMessagePort port;
    /**
     * Only one camera or microphone request waits for the runtime permission dialog at a time; a
     * newer request denies the older one first.
     */
    private PermissionRequest media;
    private String[] mediaRes;
    /**
     * Pending file-chooser callback; it must be answered exactly once, so every path clears the
     * field before calling it.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Per instance: set once the start page has been loaded, so a restart after onStop does not
     * reload it.
     */
    private boolean loaded;
    /**
     * Last visibility reported to Go, so visible(true) and visible(false) calls alternate.
     */
    private boolean shown;
    /**
     * True between the start of an own-origin page and its first finish, so each such load makes
     * one channel.
     */
    private boolean fresh;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Secure flag is added before any content view is set.
        getWindow().addFlags(Sys.secureFlag());
        if (portThread == null) {
            HandlerThread t = new HandlerThread("huvam-port");
            t.start();
            portThread = new Handler(t.getLooper());
        }
        cur = this;
        // Runs before the first WebView exists, so service workers are locked down before any page
        // could register one.
        noServiceWorkers();
        makeWeb();
    }

    private static void noServiceWorkers() {
        // ServiceWorkerController needs API 24; older versions skip the setup.
        if (swDone || Build.VERSION.SDK_INT < 24) {
            return;
        }
        swDone = true;
        try {
            ServiceWorkerController c = ServiceWorkerController.getInstance();
            ServiceWorkerWebSettings s = c.getServiceWorkerWebSettings();
            s.setAllowContentAccess(false);
            s.setAllowFileAccess(false);
            s.setBlockNetworkLoads(true);
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
            c.setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest r) {
                    return notFound();
                }
            });
        } catch (Throwable e) {
            Log.w("huvam", "service worker: " + e);
        }
    }

    /**
     * Any Throwable, including a native library that failed to load, counts as not dev, which
     * keeps debugging and console logging off.
     */
    private static boolean dev() {
        try {
            return GoLib.dev();
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            Life.init(this);
            try {
                goOk = GoLib.init(getApplicationContext(), getFilesDir().getAbsolutePath());
            } catch (Throwable e) {
                Log.e("huvam", "GoLib.init: " + e);
                goOk = false;
            }
        }
        if (!goOk) {
            fail();
            return;
        }
        // A recreated activity has loaded false and loads START again in its new WebView.
        if (!loaded) {
            loaded = true;
            web.loadUrl(START);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        cur = this;
        Bg.clearMsg(this);
        // Below API 33 notifications need no runtime permission; from 33 on Sys.askFull runs only
        // once POST_NOTIFICATIONS is granted.
        if (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
            Sys.askFull(this);
        }
        // Go is told visible(true) only after a successful init and only if the last report was
        // false.
        if (goOk && !shown) {
            shown = true;
            GoLib.visible(true);
        }
    }

    @Override
    protected void onPause() {
        // onPause and onStop both hide; shown turns the second call into a no-op.
        hide();
        super.onPause();
    }

    @Override
    protected void onStop() {
        hide();
        super.onStop();
    }

    private void hide() {
        if (goOk && shown) {
            shown = false;
            GoLib.visible(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to Go only when init succeeded and back.toPage approves for the current port;
        // otherwise the task is sent to the background instead of finishing the activity.
        if (goOk && back.toPage(port)) {
            GoLib.back();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Detaches and destroys the WebView so nothing more loads, then shows the localized text; a
     * second call finds web null and only resets the text.
     */
    private void fail() {
        if (web != null) {
            ViewGroup p = (ViewGroup) web.getParent();
            if (p != null) {
                p.removeView(web);
            }
            web.destroy();
            web = null;
        }
        TextView tv = new TextView(this);
        tv.setText(failText(Locale.getDefault().getLanguage()));
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER);
        // 24 dp converted to pixels: at density 2.0 the padding is 48 px on each side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        setContentView(tv);
    }

    /**
     * Language code ru, uk or be selects the Russian text, de the German text, and any other code
     * the English text.
     */
    static String failText(String lang) {
        if ("ru".equals(lang) || "uk".equals(lang) || "be".equals(lang)) {
            return "HuVam не удалось запустить.\nЗакройте приложение и откройте снова. Если не поможет — перезагрузите телефон.";
        }
        if ("de".equals(lang)) {
            return "HuVam konnte nicht gestartet werden.\nSchließen Sie die App und öffnen Sie sie erneut. Hilft das nicht, starten Sie das Telefon neu.";
        }
        return "HuVam could not start.\nClose the app and open it again. If that does not help, restart the phone.";
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are answered before the WebView is destroyed: the chooser gets null
        // and a waiting media request is denied.
        if (cur == this) {
            cur = null;
        }
        closePort();
        if (chooser != null) {
            chooser.onReceiveValue(null);
            chooser = null;
        }
        if (media != null) {
            media.deny();
            media = null;
        }
        if (web != null) {
            ViewGroup p = (ViewGroup) web.getParent();
            if (p != null) {
                p.removeView(web);
            }
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private void closePort() {
        // The field is cleared before closing, so the p == port test in the message callback
        // already rejects the old port.
        WebMessagePort p = port;
        port = null;
        if (p != null) {
            try {
                p.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Closes the previous port first, then keeps pair[0] and transfers pair[1] to the page in a
     * "huvam-port" message targeted at ORIGIN, so it is delivered only if the main frame is on
     * that origin.
     */
    private void newChannel() {
        closePort();
        if (web == null) {
            return;
        }
        WebMessagePort[] pair = web.createWebMessageChannel();
        // The callback is bound to portThread before the far end is handed out, so no message can
        // arrive without a handler.
        pair[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort p, WebMessage m) {
                String s = m == null ? null : m.getData();
                // Only the still-current port is allowed to enter Go. Messages from a
                // replaced port are ignored by the identity test.
                if (s != null && p == port && goOk) {
                    back.heard(p);
                    GoLib.msg(s.getBytes(StandardCharsets.UTF_8));
                }
            }
        }, portThread);
        port = pair[0];
        web.postWebMessage(
                new WebMessage("huvam-port", new WebMessagePort[] {pair[1]}),
                Uri.parse(ORIGIN));
    }

    private void makeWeb() {
        // Remote debugging is enabled only when GoLib.dev reports a dev build.
        WebView.setWebContentsDebuggingEnabled(dev());
        web = new Web(this);
        WebSettings s = web.getSettings();
        // Script and DOM storage stay on for the page; file and content access, geolocation, saved
        // form data, popups, mixed content and caching are turned off.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setGeolocationEnabled(false);
        s.setSaveFormData(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Media may start playing without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setSafeBrowsingEnabled exists from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            s.setSafeBrowsingEnabled(false);
        }
        // Appends a fixed marker to the platform's default user agent.
        s.setUserAgentString(s.getUserAgentString() + " HuVamAndroid/1");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // Also called after a renderer crash; setContentView then replaces the destroyed view.
        setContentView(web);
    }

    /**
     * An empty 404 with no headers, used for every refused, missing or unparseable request.
     */
    private static WebResourceResponse notFound() {
        return new WebResourceResponse(
                "text/plain",
                "utf-8",
                404,
                "Not Found",
                new HashMap<String, String>(),
                new ByteArrayInputStream(new byte[0]));
    }

    // Builds a response from an asset: a JSON header line (status "s", type "t", headers "h"),
    // a newline, then the body bytes.
    private static WebResourceResponse response(byte[] p) {
        // The header ends at the first newline; an asset with no newline becomes a 404. Example:
        // {"s":200,"t":"text/html; charset=utf-8"} then a newline then <p>hi</p> gives status 200,
        // MIME type text/html, charset utf-8 and body <p>hi</p>.
        int h = -1;
        for (int i = 0; i < p.length; i++) {
            if (p[i] == '\n') {
                h = i;
                break;
            }
        }
        if (h < 0) {
            return notFound();
        }
        try {
            JSONObject o = new JSONObject(new String(p, 0, h, StandardCharsets.UTF_8));
            // A missing "s" gives 404, which passes the range check, so the asset body is still
            // served with status 404.
            int s = o.optInt("s", 404);
            // WebResourceResponse rejects 3xx and codes outside 100 to 599, so those, and 1xx here
            // too, are replaced by a plain 404; redirects are never produced.
            if (s < 200 || s > 599 || (s >= 300 && s < 400)) {
                return notFound();
            }
            // The MIME type is cut at the first ';'; a charset is taken only when the rest starts
            // with "charset=" in any case, so "text/html; boundary=x" gives MIME type text/html
            // and no charset.
            String t = o.optString("t", "application/octet-stream");
            String m = t;
            String cs = null;
            int semi = t.indexOf(';');
            if (semi >= 0) {
                m = t.substring(0, semi).trim();
                String rest = t.substring(semi + 1).trim();
                if (rest.toLowerCase().startsWith("charset=")) {
                    cs = rest.substring(8).trim();
                }
            }
            // Header values are read with optString, so non-string JSON values become their string
            // form.
            Map<String, String> hd = new HashMap<>();
            JSONObject mh = o.optJSONObject("h");
            if (mh != null) {
                Iterator<String> ks = mh.keys();
                while (ks.hasNext()) {
                    String k = ks.next();
                    hd.put(k, mh.optString(k, ""));
                }
            }
            // The body is every byte after the newline and may be empty.
            byte[] body = new byte[p.length - h - 1];
            System.arraycopy(p, h + 1, body, 0, body.length);
            return new WebResourceResponse(
                    m,
                    cs,
                    s,
                    s == 200 ? "OK" : "Error",
                    hd,
                    new ByteArrayInputStream(body));
        } catch (Exception e) {
            return notFound();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perm, int[] res) {
        if (code == REQ_MEDIA) {
            // Both fields are cleared first, so every exit leaves no request pending.
            PermissionRequest r = media;
            String[] req = mediaRes;
            media = null;
            mediaRes = null;
            if (r == null || req == null) {
                return;
            }
            // Each resource is granted only if its runtime permission now holds. Example: a
            // request for video and audio where the user allows only the camera grants video
            // alone; if nothing is allowed the request is denied.
            List<String> grant = new ArrayList<>();
            for (String x : req) {
                String need = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(x)
                        ? Manifest.permission.CAMERA
                        : Manifest.permission.RECORD_AUDIO;
                if (checkSelfPermission(need) == PackageManager.PERMISSION_GRANTED) {
                    grant.add(x);
                }
            }
            if (grant.isEmpty()) {
                r.deny();
            } else {
                r.grant(grant.toArray(new String[0]));
            }
        } else if (code == 3) {
            Sys.askFull(this);
        } else {
            Perm.onResult(this, code);
        }
    }

    @Override
    protected void onActivityResult(int code, int res, Intent data) {
        // The field is cleared before the callback, and Files.picked turns the result code and
        // intent into the value passed to the page.
        if (code == REQ_FILE) {
            ValueCallback<Uri[]> c = chooser;
            chooser = null;
            if (c != null) {
                c.onReceiveValue(Files.picked(res, data));
            }
        }
    }

    // WebView that asks the keyboard not to learn from input while incognito is on.
    static final class Web extends WebView {
        Web(Context c) {
            super(c);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo ia) {
            // The flag is added to the same EditorInfo that super filled in, which is what the
            // keyboard receives.
            InputConnection c = super.onCreateInputConnection(ia);
            if (Sys.incognito && ia != null) {
                ia.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return c;
        }
    }

    private final class Client extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            String path = u == null ? null : u.getEncodedPath();
            if (!own(u)
                    || !"GET".equalsIgnoreCase(r.getMethod())
                    || path == null
                    || !path.startsWith("/web/")) {
                // Only GET requests for the own origin under /web/ are served from Go assets.
                return notFound();
            }
            byte[] p = goOk ? GoLib.asset(path) : null;
            return p == null ? notFound() : response(p);
        }

        /**
         * Returning true cancels the navigation; own-origin navigations go ahead and are then
         * served by shouldInterceptRequest.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            // Block every navigation away from the own origin.
            return !own(r.getUrl());
        }

        /**
         * Older string form of the same check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return !own(url);
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap icon) {
            // Only own-origin pages mark fresh and tell back about loading, passing the port of
            // the page being replaced.
            fresh = own(url);
            if (fresh) {
                back.loading(port);
            }
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            // Only the first finish after an own-origin start makes a channel, so one load gets
            // one port.
            if (!fresh || !own(url)) {
                return;
            }
            fresh = false;
            newChannel();
        }

        /**
         * Returning true reports the crash as handled, so the app process keeps running.
         */
        @Override
        public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // Replace the crashed WebView with a fresh one and reload the start page.
            if (v != web) {
                // A crash of a WebView that is no longer current only needs acknowledging.
                return true;
            }
            closePort();
            ViewGroup p = (ViewGroup) web.getParent();
            if (p != null) {
                p.removeView(web);
            }
            web.destroy();
            web = null;
            // loaded stays true; the new page gets its channel through onPageStarted and
            // onPageFinished like any other load.
            makeWeb();
            web.loadUrl(START);
            return true;
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView v, String url, String message, JsResult r) {
            // While finishing, the dialog is skipped and the page's alert returns at once.
            if (isFinishing()) {
                r.cancel();
                return true;
            }
            // OK confirms; dismissing the dialog by Back or touching outside cancels the result.
            new AlertDialog.Builder(WebActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            r.confirm();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            r.cancel();
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView v, String url, String message, JsResult r) {
            if (isFinishing()) {
                r.cancel();
                return true;
            }
            // Cancel and dismissal both report false to the page's confirm().
            new AlertDialog.Builder(WebActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            r.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            r.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            r.cancel();
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView v, String url, String message, String value, JsPromptResult r) {
            // Every prompt() is cancelled, so the page gets null.
            r.cancel();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            // Location is refused and the refusal is not retained, so later requests arrive here
            // again.
            cb.invoke(origin, false, false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest r) {
            // Requests from another origin are denied outright.
            if (!own(r.getOrigin())) {
                r.deny();
                return;
            }
            List<String> res = new ArrayList<>();
            List<String> ask = new ArrayList<>();
            // Only video and audio capture are kept; if only other resources were asked for, res
            // stays empty and the request is denied.
            for (String x : r.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(x)) {
                    res.add(x);
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ask.add(Manifest.permission.CAMERA);
                    }
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(x)) {
                    res.add(x);
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ask.add(Manifest.permission.RECORD_AUDIO);
                    }
                }
            }
            if (res.isEmpty()) {
                r.deny();
                return;
            }
            // Example: video and audio requested, CAMERA held but RECORD_AUDIO not: ask holds
            // RECORD_AUDIO, the request is parked and the runtime dialog is shown; the outcome is
            // decided in onRequestPermissionsResult.
            if (ask.isEmpty()) {
                r.grant(res.toArray(new String[0]));
                return;
            }
            if (media != null) {
                media.deny();
            }
            media = r;
            mediaRes = res.toArray(new String[0]);
            Life.external(WebActivity.this, "d");
            requestPermissions(ask.toArray(new String[0]), REQ_MEDIA);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest r) {
            // Drops a parked request that WebView cancelled, so a later permission result neither
            // grants nor denies it.
            if (r == media) {
                media = null;
                mediaRes = null;
            }
        }

        @Override
        public boolean onShowFileChooser(
                WebView v,
                ValueCallback<Uri[]> c,
                FileChooserParams p) {
            // A still-pending earlier callback is answered with null first, since each callback
            // must get exactly one answer.
            if (chooser != null) {
                chooser.onReceiveValue(null);
            }
            chooser = c;
            Intent i = Files.pick(p.getAcceptTypes(), p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            Life.external(WebActivity.this, "1");
            try {
                // If no activity can take the intent the throw is caught, and the callback gets
                // null at once; returning true keeps the callback owned here.
                startActivityForResult(i, REQ_FILE);
            } catch (Exception e) {
                chooser = null;
                c.onReceiveValue(null);
            }
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage m) {
            // Returning true marks the message handled, and it is logged only in dev builds.
            if (dev()) {
                Log.d(
                        "huvam-web",
                        m.messageLevel() + " " + m.message() + " @" + m.lineNumber());
            }
            return true;
        }

    }
}
