// Shared scaffolding of the stand-in servers (stubs/listen, stubs/videosite, stubs/lyricsites, stubs/wikipedia): the
// HTTP server on 127.0.0.1 that sends every request to the site's handle(), port(), stop(), and the small helpers
// that are the same in more than one of them (query string, JSON string, answers, address of the site, PNG picture).
// It stands in for nothing itself; each site's routes and data stay in its own file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public abstract class LocalSite {
    private HttpServer server;

    /** Answers one request. */
    protected abstract void handle(HttpExchange ex) throws IOException;

    /** Opens the server on 127.0.0.1:port (0 = any free port), every path going to handle(); not started yet. */
    protected final HttpServer open(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        return server;
    }

    /** Opens the server and starts it, each request on a daemon thread (so it never keeps a JVM alive). */
    protected final void serve(int port) throws IOException {
        open(port).setExecutor(Executors.newCachedThreadPool(t -> { Thread th = new Thread(t); th.setDaemon(true); return th; }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the client used to reach this site (its Host header), for the links in an answer. */
    protected final String base(HttpExchange ex) {
        return "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port());
    }

    protected static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A JSON string literal. */
    protected static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** A w x h picture of one colour. */
    protected static void png(HttpExchange ex, Color colour, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, colour.getRGB());
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        sendBytes(ex, 200, out.toByteArray());
    }

    protected static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json);
    }

    protected static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        sendBytes(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The body, or for HEAD only the headers. */
    protected static void sendBytes(HttpExchange ex, int code, byte[] body) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
