/*
 * Opens HTTP(S) connections with timeouts and, for HTTPS to a host that is not loopback, connects
 * at once and checks the server certificate before returning. open builds the connection, loopback
 * decides whether the check is skipped, and check validates the chain against the OS trust store
 * through a cached X509TrustManagerExtensions. It then requires the SHA-256 of the verified root's
 * public key to match an entry in ROOTS. On any failure open disconnects and rethrows, so the
 * caller gets either a checked HTTPS connection or an exception.
 */
package de.dalvono.huvam;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Пиннинг корневого центра для HTTPS-подключений приложения (кроме loopback): цепь проверяет
// система, SPKI корня проверенной цепи должен быть в ROOTS.
public class Pin {
    // SHA-256 SubjectPublicKeyInfo допустимых корней (base64).
    static final String[] ROOTS = {
        "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="
    };
    /**
     * Built once by the synchronized ext() and reused by every later check.
     */
    private static X509TrustManagerExtensions ext;
    private static synchronized X509TrustManagerExtensions ext() throws Exception {
        if (ext != null) return ext;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null); // хранилище доверия ОС
        // Takes the first X509TrustManager the factory offers; if there is none, the throw leaves
        // ext null, so the next call tries again.
        for (TrustManager tm : tmf.getTrustManagers())
            if (tm instanceof X509TrustManager)
                return ext = new X509TrustManagerExtensions((X509TrustManager) tm);
        throw new Exception("нет проверки сертификатов");
    }

    /** HttpURLConnection с таймаутами; для HTTPS (кроме loopback) — соединение и проверка
     *  сертификата (в т.ч. пиннинг) до возврата. При ошибке проверки соединение закрывается. */
    static HttpURLConnection open(String url, int ct, int rt, boolean post) throws Exception {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(ct); c.setReadTimeout(rt);
        if (post) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); }
        // Plain HTTP and loopback HTTPS are returned unconnected and unchecked.
        if (c instanceof HttpsURLConnection && !loopback(u.getHost())) {
            c.setInstanceFollowRedirects(false); // редирект не должен уйти мимо проверки
            // connect() must come first because the server certificates are only available after
            // the handshake.
            try { c.connect(); check((HttpsURLConnection) c, u.getHost()); }
            catch (Exception e) { c.disconnect(); throw e; }
        }
        return c;
    }

    static boolean loopback(String h) {
        if (h == null) return false;
        // A bracketed IPv6 host such as "[::1]" becomes "::1" before the comparisons.
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        if (h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1")) return true;
        if (h.matches("[0-9.]+") || h.contains(":")) { // только IP-литералы
            try { return InetAddress.getByName(h).isLoopbackAddress(); } catch (Exception e) { return false; }
        }
        return false;
    }

    // Цепь проверяется доверием ОС; последний сертификат проверенной цепи (корень) должен иметь SPKI из ROOTS.
    private static void check(HttpsURLConnection c, String host) throws Exception {
        Certificate[] peer = c.getServerCertificates();
        X509Certificate[] chain = new X509Certificate[peer.length];
        for (int i = 0; i < peer.length; i++) chain[i] = (X509Certificate) peer[i];
        if (chain.length == 0) throw new Exception("нет сертификата сервера");
        // The auth type follows the leaf key: an EC key gives ECDHE_ECDSA, and any other key gives
        // ECDHE_RSA.
        String auth = "EC".equals(chain[0].getPublicKey().getAlgorithm()) ? "ECDHE_ECDSA" : "ECDHE_RSA";
        // Given the host, the platform builds and verifies the chain up to a trust anchor and
        // throws if the chain is not trusted.
        List<X509Certificate> pinned = ext().checkServerTrusted(chain, auth, host);
        if (pinned == null || pinned.isEmpty()) throw new Exception("сертификат сервера не прошёл проверку (pinning)");
        X509Certificate root = pinned.get(pinned.size() - 1);
        // Hashes the DER-encoded SubjectPublicKeyInfo and encodes it as base64 without line
        // breaks, the same form as ROOTS.
        String spki = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(root.getPublicKey().getEncoded()), Base64.NO_WRAP);
        for (String r : ROOTS) if (r.equals(spki)) return;
        throw new Exception("сертификат сервера не прошёл проверку (pinning)");
    }
}
