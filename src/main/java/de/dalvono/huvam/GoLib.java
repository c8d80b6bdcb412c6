package de.dalvono.huvam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// The app's core as the platform code sees it: it answers the /web/ pages from the app's assets
// and runs the page's bridge calls ({"id","call":"Class.method","arg"}) against the platform
// functions of this package, answering each through WebActivity.post.
public class GoLib {
    private static volatile Context app;

    // Keeps the application context for the calls below; true once the data directory exists.
    public static boolean init(Context c, String dir) {
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        File d = new File(dir);
        return d.isDirectory() || d.mkdirs();
    }

    // GET path under /web/: a JSON header line, a newline, then the asset's bytes; null if none.
    public static byte[] asset(String path) {
        String name = path.substring(1);
        if (name.endsWith("/")) name += "index.html";
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new JSONObject().put("s", 200).put("t", type(name)).toString()
                    .getBytes(StandardCharsets.UTF_8));
            o.write('\n');
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
            return o.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "text/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    // One message from the page; the answer goes back to the page with the same id.
    public static void msg(byte[] m) {
        JSONObject r = new JSONObject();
        try {
            JSONObject q = new JSONObject(new String(m, StandardCharsets.UTF_8));
            r.put("id", q.opt("id"));
            try {
                r.put("result", call(q.optString("call", ""), q.optString("arg", "")));
            } catch (InvocationTargetException e) {
                r.put("error", String.valueOf(e.getCause()));
            } catch (Exception e) {
                r.put("error", String.valueOf(e));
            }
        } catch (Exception e) {
            // Not a JSON object: there is no id to answer.
            return;
        }
        WebActivity.post(r.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Runs the public static name(Context[, String]) of the class, returning a String or nothing.
    private static String call(String call, String arg) throws Exception {
        int dot = call.indexOf('.');
        if (dot <= 0) throw new NoSuchMethodException(call);
        Class<?> k = Class.forName(GoLib.class.getPackage().getName() + "." + call.substring(0, dot));
        String name = call.substring(dot + 1);
        for (Method x : k.getMethods()) {
            Class<?>[] p = x.getParameterTypes();
            if (!x.getName().equals(name) || !Modifier.isStatic(x.getModifiers())
                    || (x.getReturnType() != String.class && x.getReturnType() != void.class)
                    || p.length < 1 || p.length > 2 || p[0] != Context.class
                    || (p.length == 2 && p[1] != String.class)) continue;
            Object v = p.length == 1 ? x.invoke(null, app) : x.invoke(null, app, arg);
            return v == null ? "" : (String) v;
        }
        throw new NoSuchMethodException(call);
    }

    // The window came up (true) or went away (false).
    public static void visible(boolean on) {
        Sys.visible(app, on ? "1" : "");
    }

    // The back key belongs to the page.
    public static void back() {
        WebActivity.post("{\"back\":true}".getBytes(StandardCharsets.UTF_8));
    }

    // Build switch for debugging the page, like Sys.SECURE.
    static final boolean DEV = false;

    public static boolean dev() {
        return DEV;
    }
}
