/*
 * Robolectric tests for WebActivity's WebView: the start page served through
 * shouldInterceptRequest, the message-port bridge, back handling, the failure text, and refusal of
 * other origins, methods and paths. get builds a minimal main-frame request and calls the
 * WebViewClient directly; reply parses one message received on the page port as JSON. Both helpers
 * are static, so Start reuses get.
 */
package de.dalvono.huvam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Only the URL, method and main-frame flag vary; headers are always empty and the request is
     * never a redirect.
     */
    static WebResourceResponse get(WebView w, String method, String url) {
        return w.getWebViewClient().shouldInterceptRequest(w, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    static JSONObject reply(RoboWebMessagePort page, int i) throws Exception {
        return new JSONObject(page.getReceivedMessages().get(i));
    }

    @Test
    public void launchServesStartPageAndBridgesThePort() throws Exception {
        ActivityController<Activity> c = App.launch();
        WebView w = App.web(c.get());
        // On launch the view loads START, which is served as 200 text/html containing
        // "huvam-port".
        assertEquals(WebActivity.START, shadowOf(w).getLastLoadedUrl());
        WebResourceResponse r = get(w, "GET", WebActivity.START);
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("huvam-port"));

        RoboWebMessagePort page = App.page(c.get());
        // Calls are {"id","call","arg"} JSON; each reply carries the same id with "result", or
        // with "error" for an unknown call.
        page.postMessage(new WebMessage("{\"id\":1,\"call\":\"Sys.version\",\"arg\":\"\"}"));
        page.postMessage(new WebMessage("{\"id\":2,\"call\":\"Sys.nothing\"}"));
        App.idle();
        assertEquals("1.0", reply(page, 0).getString("result"));
        assertEquals(2, reply(page, 1).getInt("id"));
        assertTrue(reply(page, 1).has("error"));
    }

    @Test
    public void backGoesToThePageOnlyAfterItTalked() throws Exception {
        ActivityController<Activity> c = App.launch();
        RoboWebMessagePort page = App.page(c.get());
        // Before the page has sent anything, back moves the task to the back and posts nothing;
        // after one message, back goes to the page as {"back":true}, at index 1 after the version
        // reply.
        c.get().onBackPressed();
        App.idle();
        assertTrue(shadowOf(c.get()).isTaskMovedToBack());
        assertTrue(page.getReceivedMessages().isEmpty());
        page.postMessage(new WebMessage("{\"id\":1,\"call\":\"Sys.version\"}"));
        App.idle();
        c.get().onBackPressed();
        App.idle();
        assertTrue(reply(page, 1).getBoolean("back"));
    }

    @Test
    public void coreThatCannotStartShowsTheFailureText() throws Exception {
        // The files directory is replaced with a plain file so the core cannot start; the window
        // then shows failText("en") in a TextView.
        java.io.File files = App.app().getFilesDir();
        files.delete();
        files.createNewFile();
        Activity a = App.launch().get();
        assertEquals(WebActivity.failText("en"), ((android.widget.TextView) App.root(a)).getText().toString());
    }

    @Test
    public void otherOriginsMethodsAndPathsAreNotFound() throws Exception {
        WebView w = App.web(App.launch().get());
        // Another origin, a non-GET method, a path off /web/ and a missing file all give 404;
        // navigation to another origin is overridden, while a page under START loads.
        assertEquals(404, get(w, "GET", "https://evil.invalid/web/").getStatusCode());
        assertEquals(404, get(w, "POST", WebActivity.START).getStatusCode());
        assertEquals(404, get(w, "GET", WebActivity.ORIGIN + "/api/x").getStatusCode());
        assertEquals(404, get(w, "GET", WebActivity.START + "missing.js").getStatusCode());
        assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(w, "https://evil.invalid/"));
        assertFalse(w.getWebViewClient().shouldOverrideUrlLoading(w, WebActivity.START + "x.html"));
    }
}
