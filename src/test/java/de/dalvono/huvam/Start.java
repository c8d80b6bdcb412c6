package de.dalvono.huvam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

// The start: Robolectric is the host. It runs the manifest's launcher and prints what its window
// shows: the URL loaded, the start page's status and type, and one bridge call's reply.
// Run it with: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Activity a = App.launch().get();
        WebView w = App.web(a);
        if (w == null) {
            System.out.println("window: " + ((android.widget.TextView) App.root(a)).getText());
            return;
        }
        String url = shadowOf(w).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse r = WebActivityTest.get(w, "GET", url);
        System.out.println("start page: " + r.getStatusCode() + " " + r.getMimeType());
        RoboWebMessagePort page = App.page(a);
        page.postMessage(new WebMessage("{\"id\":1,\"call\":\"Sys.version\",\"arg\":\"\"}"));
        App.idle();
        System.out.println("Sys.version: " + page.getReceivedMessages());
    }
}
