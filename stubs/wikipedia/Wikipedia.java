// Stand-in for Wikipedia's API in Spanish (es.wikipedia.org/w/api.php), which LokyActivity asks for a fact about the
// artist that is playing: a small HTTP server on this machine that answers action=query&prop=extracts from the
// articles in articulos.txt beside this file. The app finds it through -Dwikipedia.url (default http://127.0.0.1:8768).
//   GET /w/api.php?action=query&prop=extracts&titles=T1|T2&format=json[&exintro][&explaintext]
//     exintro = only the text before the first section; explaintext = plain text (otherwise paragraphs as <p>).
//     Titles are normalised as the wiki does (spaces for '_', first letter upper case); a title with no article
//     is answered under a negative page id with "missing".
// Start: java -cp target/classes wikipedia.Wikipedia [port]   (folder: -Dwikipedia.dir, default stubs/wikipedia)
package wikipedia;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import standin.LocalSite;

public final class Wikipedia extends LocalSite {
    private static final class Article {
        int id;
        String title;
        final List<String> intro = new ArrayList<>();
        final List<String> rest = new ArrayList<>();   // section headings stay as "== X ==" lines
    }

    private final Map<String, Article> byTitle = new HashMap<>();
    private final AtomicInteger answered = new AtomicInteger();

    public Wikipedia(File dir, int port) throws IOException {
        Article a = null;
        for (String line : Files.readAllLines(new File(dir, "articulos.txt").toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.startsWith("#")) continue;
            if (t.startsWith("= ") && t.endsWith(" =")) {
                a = new Article();
                a.title = t.substring(2, t.length() - 2).trim();
                a.id = 1000 + 37 * byTitle.size();
                byTitle.put(a.title, a);
            } else if (a != null && !t.isEmpty()) {
                if (t.startsWith("==") || !a.rest.isEmpty()) a.rest.add(t); else a.intro.add(t);
            }
        }
        serve(port);
    }

    /** How many API queries it has answered so far. */
    public int answered() { return answered.get(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8768;
        Wikipedia w = new Wikipedia(new File(System.getProperty("wikipedia.dir", "stubs/wikipedia")), port);
        System.out.println("Wikipedia stand-in on http://127.0.0.1:" + w.port());
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (!ex.getRequestURI().getPath().equals("/w/api.php")) { send(ex, 404, "text/plain", "not found"); return; }
            if (!"query".equals(q.get("action")) || !"extracts".equals(q.get("prop")) || !q.containsKey("titles")) {
                send(ex, 200, "application/json", "{\"error\":{\"code\":\"badparams\",\"info\":"
                        + str("only action=query&prop=extracts&titles= is served") + "}}");
                return;
            }
            boolean intro = q.containsKey("exintro"), plain = q.containsKey("explaintext");
            List<String> pages = new ArrayList<>(), normalized = new ArrayList<>();
            int missing = 0;
            for (String asked : q.get("titles").split("\\|")) {
                String title = normalise(asked);
                if (!title.equals(asked)) normalized.add("{\"from\":" + str(asked) + ",\"to\":" + str(title) + "}");
                Article a = byTitle.get(title);
                if (a == null) {
                    pages.add(str(String.valueOf(--missing)) + ":{\"ns\":0,\"title\":" + str(title) + ",\"missing\":\"\"}");
                } else {
                    pages.add(str(String.valueOf(a.id)) + ":{\"pageid\":" + a.id + ",\"ns\":0,\"title\":" + str(a.title)
                            + ",\"extract\":" + str(extract(a, intro, plain)) + "}");
                }
            }
            String norm = normalized.isEmpty() ? "" : "\"normalized\":[" + String.join(",", normalized) + "],";
            send(ex, 200, "application/json; charset=utf-8",
                    "{\"batchcomplete\":\"\",\"query\":{" + norm + "\"pages\":{" + String.join(",", pages) + "}}}");
            answered.incrementAndGet();
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private static String extract(Article a, boolean intro, boolean plain) {
        List<String> lines = new ArrayList<>(a.intro);
        if (!intro) lines.addAll(a.rest);
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            boolean heading = l.startsWith("==");
            String text = heading ? l.replaceAll("^=+\\s*|\\s*=+$", "") : l;
            if (plain) sb.append(sb.length() > 0 ? (heading ? "\n\n\n" : "\n") : "").append(heading ? "== " + text + " ==" : text);
            else sb.append(heading ? "<h2>" + text + "</h2>" : "<p>" + text + "</p>").append("\n");
        }
        return sb.toString().trim();
    }

    private static String normalise(String t) {
        String s = t.replace('_', ' ').trim().replaceAll("\\s+", " ");
        return s.isEmpty() ? s : s.substring(0, s.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT) + s.substring(s.offsetByCodePoints(0, 1));
    }

    // Its own query() and send(), not LocalSite's: it keeps a key with no '=' and always sends the body.
    protected static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            m.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    protected static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
