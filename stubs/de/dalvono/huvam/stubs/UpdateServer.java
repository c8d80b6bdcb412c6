// Stand-in for the maker's download server: serves the files of one folder over HTTP on 127.0.0.1.
package de.dalvono.huvam.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

// GET /<name> answers the file <name> of the folder (the query is ignored), 404 when there is
// none. Point the app at it with -Dhuvam.base=<base()>.
public final class UpdateServer implements AutoCloseable {
    private final HttpServer http;
    public final AtomicInteger requests = new AtomicInteger();

    public UpdateServer(File dir) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            requests.incrementAndGet();
            File f = new File(dir, x.getRequestURI().getPath().substring(1));
            boolean ok = "GET".equals(x.getRequestMethod()) && f.isFile()
                    && f.getParentFile().equals(dir);
            byte[] b = ok ? Files.readAllBytes(f.toPath()) : new byte[0];
            x.sendResponseHeaders(ok ? 200 : 404, ok ? b.length : -1);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        });
        http.start();
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @Override public void close() {
        http.stop(0);
    }
}
