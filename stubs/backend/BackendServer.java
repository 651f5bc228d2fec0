// Stand-in for the app's backend (www.sample-app.example), which is not here: an HTTP server on
// loopback that serves the notifications feed it is given, records every request it receives and
// serves files put on it. route() sends the app's https URLs for that host to it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BackendServer {
    public static final String HOST = "www.sample-app.example";
    private static final String PORT_PROPERTY = "backend.stand-in.port";
    private static URL defaultHttps;

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    private volatile int feedStatus = 200;
    private volatile String feedBody = "{\"notifications\":[]}";

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What the feed answers from now on: a status and a body. */
    public void feed(int status, String body) {
        feedStatus = status;
        feedBody = body;
    }

    public void put(String path, byte[] content) {
        files.put(path, content);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body));
        int status = 404;
        byte[] answer = new byte[0];
        if (path.equals("/api/notifications/feed/")) {
            status = feedStatus;
            answer = feedBody.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/api/notifications/register-device/") && exchange.getRequestMethod().equals("POST")) {
            status = 200;
            answer = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
        } else if (files.containsKey(path)) {
            status = 200;
            answer = files.get(path);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Sends https URLs for HOST to this server, as plain HTTP on loopback; other URLs are left alone. */
    public void route() throws IOException {
        System.setProperty(PORT_PROPERTY, Integer.toString(port()));
        synchronized (BackendServer.class) {
            if (defaultHttps != null) {
                return;
            }
            defaultHttps = new URL("https://" + HOST + "/");
            try {
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Router() : null);
            } catch (Error alreadySet) {
                // another class loader of this JVM routed them before; it reads the same port property
            }
        }
    }

    private static final class Router extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (url.getHost().equals(HOST)) {
                int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
            }
            return new URL(defaultHttps, url.toExternalForm()).openConnection();
        }
    }
}
