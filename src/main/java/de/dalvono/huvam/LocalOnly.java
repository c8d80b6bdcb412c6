package de.dalvono.huvam;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// WebViewClient of the call and scanner windows: only local pages, never a navigation away.
class LocalOnly extends WebViewClient {
    // An absolute file path, or http(s) on a loopback host.
    static boolean local(String u) {
        if (u == null) return false;
        if (u.startsWith("/")) return true;
        Uri p = Uri.parse(u);
        return ("http".equals(p.getScheme()) || "https".equals(p.getScheme())) && Pin.loopback(p.getHost());
    }

    static boolean local(Uri u) {
        return u != null && local(u.toString());
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        return !local(r.getUrl());
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        return !local(url);
    }
}
