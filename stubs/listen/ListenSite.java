// Stand-in for the outside sites behind the "Escuchar" screens, one small HTTP server on this machine:
//  - the radio station directory (radio-browser style) and the stations' live streams,
//  - the podcast directory (iTunes-search style) and the shows' RSS feeds and episodes,
//  - archive.org for LibriVox audiobooks (advancedsearch, metadata, download, services/img).
// Every answer is computed from stations.tsv, podcasts.tsv and books.tsv beside this file; media/ holds the bytes
// (made by make-media.sh). The app reads its address from -Dradio.url, -Dpodcasts.url and -Darchive.url.
//   GET /json/stations/search?name=N&tag=T&limit=L   stations whose name has N and tags have T, most clicked first
//   GET /stream/UUID          endless live stream (the station's media looped, ADTS AAC)
//   GET /favicon/UUID.png     GET /art/ID.png      GET /services/img/IDENTIFIER      solid-colour pictures
//   GET /search?term=T&media=podcast&limit=L          shows whose title, author or genre has T
//   GET /feed/ID.xml          RSS of a show         GET /episode/ID/N.mp3 (Range)     one episode
//   GET /advancedsearch.php?q=Q&rows=N&output=json    LibriVox books (language:xxx, title:(..) OR creator:(..))
//   GET /metadata/IDENTIFIER  files of a book       GET /download/IDENTIFIER/FILE (Range)
// Start: java -cp target/classes listen.ListenSite [port]   (folder: -Dlisten.dir, default stubs/listen)
package listen;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.LocalSite;

public final class ListenSite extends LocalSite {
    private final List<Map<String, String>> stations, podcasts, books;
    private final File mediaDir;

    public ListenSite(File dir, int port) throws IOException {
        stations = table(new File(dir, "stations.tsv"));
        podcasts = table(new File(dir, "podcasts.tsv"));
        books = table(new File(dir, "books.tsv"));
        mediaDir = new File(dir, "media");
        serve(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        ListenSite site = new ListenSite(new File(System.getProperty("listen.dir", "stubs/listen")), port);
        System.out.println("Radio, podcast and archive stand-in on http://127.0.0.1:" + site.port());
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = base(ex);
            String[] p = path.split("/");
            if (path.equals("/json/stations/search")) {
                sendJson(ex, stationSearch(base, q));
            } else if (p.length == 3 && p[1].equals("stream") && row(stations, "uuid", p[2]) != null) {
                live(ex, new File(mediaDir, row(stations, "uuid", p[2]).get("stream")));
            } else if (p.length == 3 && p[1].equals("favicon") && row(stations, "uuid", strip(p[2])) != null) {
                png(ex, row(stations, "uuid", strip(p[2])).get("colour"));
            } else if (path.equals("/search")) {
                sendJson(ex, podcastSearch(base, q));
            } else if (p.length == 3 && p[1].equals("art") && row(podcasts, "id", strip(p[2])) != null) {
                png(ex, row(podcasts, "id", strip(p[2])).get("colour"));
            } else if (p.length == 3 && p[1].equals("feed") && row(podcasts, "id", strip(p[2])) != null) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed(base, row(podcasts, "id", strip(p[2]))));
            } else if (p.length == 4 && p[1].equals("episode") && row(podcasts, "id", p[2]) != null
                    && strip(p[3]).matches("\\d+") && Integer.parseInt(strip(p[3])) < parts(row(podcasts, "id", p[2]).get("episodes")).size()) {
                file(ex, new File(mediaDir, "voz.mp3"), "audio/mpeg");
            } else if (path.equals("/advancedsearch.php")) {
                sendJson(ex, bookSearch(q));
            } else if (p.length == 3 && p[1].equals("metadata")) {
                Map<String, String> b = row(books, "identifier", p[2]);
                // archive.org answers an unknown identifier with an empty object.
                sendJson(ex, b == null ? "{}" : metadata(b));
            } else if (p.length == 4 && p[1].equals("download") && row(books, "identifier", p[2]) != null
                    && p[3].matches(".*_\\d+_(64kb|128kb)\\.mp3")) {
                file(ex, new File(mediaDir, "voz.mp3"), "audio/mpeg");
            } else if (p.length == 4 && p[1].equals("services") && p[2].equals("img") && row(books, "identifier", p[3]) != null) {
                png(ex, "#8d6e63");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            // The client went away (a live stream that was stopped): nothing more to send.
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- radio directory ----

    private String stationSearch(String base, Map<String, String> q) {
        String name = norm(q.getOrDefault("name", "")), tag = norm(q.getOrDefault("tag", ""));
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> s : stations)
            if (norm(s.get("name")).contains(name) && norm(s.get("tags")).contains(tag)) hits.add(s);
        hits.sort(Comparator.comparingLong((Map<String, String> s) -> -Long.parseLong(s.get("clicks"))));
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < hits.size() && i < limit; i++) {
            Map<String, String> s = hits.get(i);
            String uuid = s.get("uuid");
            sb.append(i > 0 ? "," : "").append("{\"stationuuid\":").append(str(uuid))
                    .append(",\"name\":").append(str(s.get("name")))
                    .append(",\"url\":").append(str(base + "/stream/" + uuid))
                    .append(",\"url_resolved\":").append(str(base + "/stream/" + uuid))
                    .append(",\"favicon\":").append(str(base + "/favicon/" + uuid + ".png"))
                    .append(",\"tags\":").append(str(s.get("tags")))
                    .append(",\"countrycode\":").append(str(s.get("country")))
                    .append(",\"codec\":\"AAC\",\"bitrate\":48")
                    .append(",\"votes\":").append(s.get("votes"))
                    .append(",\"clickcount\":").append(s.get("clicks")).append("}");
        }
        return sb.append("]").toString();
    }

    /** A live stream: the station's ADTS file sent over and over, about in real time, until the client leaves. */
    private void live(HttpExchange ex, File f) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "audio/aac");
        ex.getResponseHeaders().set("icy-name", "stand-in");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        long until = System.currentTimeMillis() + 10 * 60_000L;
        while (System.currentTimeMillis() < until) {
            os.write(data);
            os.flush();
            try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
        }
        os.close();
    }

    // ---- podcasts ----

    private String podcastSearch(String base, Map<String, String> q) {
        List<String> words = words(q.getOrDefault("term", ""));
        int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Map<String, String> s : podcasts) {
            List<String> have = words(s.get("title") + " " + s.get("author") + " " + s.get("genre"));
            if (!have.containsAll(words) || n >= limit) continue;
            String id = s.get("id");
            sb.append(n++ > 0 ? "," : "").append("{\"collectionId\":").append(id)
                    .append(",\"collectionName\":").append(str(s.get("title")))
                    .append(",\"artistName\":").append(str(s.get("author")))
                    .append(",\"primaryGenreName\":").append(str(s.get("genre")))
                    .append(",\"artworkUrl600\":").append(str(base + "/art/" + id + ".png"))
                    .append(",\"feedUrl\":").append(str(base + "/feed/" + id + ".xml"))
                    .append(",\"trackCount\":").append(parts(s.get("episodes")).size()).append("}");
        }
        return "{\"resultCount\":" + n + ",\"results\":[" + sb + "]}";
    }

    private String feed(String base, Map<String, String> s) {
        String id = s.get("id");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>" + xml(s.get("title")) + "</title><itunes:author>" + xml(s.get("author")) + "</itunes:author>"
                + "<itunes:image href=\"" + base + "/art/" + id + ".png\"/>");
        List<String[]> eps = parts(s.get("episodes"));
        long day = 86_400_000L, newest = 1_780_000_000_000L;
        for (int i = 0; i < eps.size(); i++) {
            long secs = Long.parseLong(eps.get(i)[1]);
            String date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                    .format(new java.util.Date(newest - i * 7 * day));
            sb.append("<item><title>").append(xml(eps.get(i)[0])).append("</title><guid>").append(id).append("-").append(i)
                    .append("</guid><pubDate>").append(date).append("</pubDate><enclosure url=\"").append(base)
                    .append("/episode/").append(id).append("/").append(i).append(".mp3\" type=\"audio/mpeg\" length=\"")
                    .append(new File(mediaDir, "voz.mp3").length()).append("\"/><itunes:duration>")
                    .append(String.format(Locale.ROOT, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60))
                    .append("</itunes:duration></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    // ---- archive.org (LibriVox) ----

    private static final Pattern LANG = Pattern.compile("language:(\\w+)");
    private static final Pattern FIELD = Pattern.compile("title:\\(([^)]*)\\)");

    private String bookSearch(Map<String, String> q) {
        String query = q.getOrDefault("q", "");
        if (!query.contains("collection:librivoxaudio")) return "{\"response\":{\"numFound\":0,\"start\":0,\"docs\":[]}}";
        Matcher lang = LANG.matcher(query), field = FIELD.matcher(query);
        String language = lang.find() ? lang.group(1) : null;
        List<String> words = field.find() ? words(field.group(1)) : List.of();
        int rows = Integer.parseInt(q.getOrDefault("rows", "50"));
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> b : books) {
            if (language != null && !b.get("language").equals(language)) continue;
            // title:(words) OR creator:(words): every word in the title, or every word in the author.
            if (!words.isEmpty() && !words(b.get("title")).containsAll(words) && !words(b.get("creator")).containsAll(words)) continue;
            hits.add(b);
        }
        hits.sort(Comparator.comparingLong((Map<String, String> b) -> -Long.parseLong(b.get("downloads"))));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hits.size() && i < rows; i++) {
            Map<String, String> b = hits.get(i);
            sb.append(i > 0 ? "," : "").append("{\"identifier\":").append(str(b.get("identifier")))
                    .append(",\"title\":").append(str(b.get("title"))).append(",\"creator\":").append(str(b.get("creator"))).append("}");
        }
        return "{\"responseHeader\":{\"status\":0},\"response\":{\"numFound\":" + hits.size() + ",\"start\":0,\"docs\":[" + sb + "]}}";
    }

    /** The files of a book: each chapter as a 64 kbps and a 128 kbps MP3, plus the files that are not audio. */
    private String metadata(Map<String, String> b) {
        String id = b.get("identifier");
        StringBuilder sb = new StringBuilder("{\"metadata\":{\"identifier\":" + str(id) + ",\"title\":" + str(b.get("title"))
                + ",\"creator\":" + str(b.get("creator")) + "},\"files\":[{\"name\":" + str(id + ".xml") + ",\"format\":\"Metadata\"}"
                + ",{\"name\":" + str(id + "_cover.jpg") + ",\"format\":\"JPEG\"}");
        List<String[]> ch = parts(b.get("chapters"));
        // Listed last chapter first, as the archive does not promise an order.
        for (int i = ch.size() - 1; i >= 0; i--) {
            long secs = Long.parseLong(ch.get(i)[1]);
            String stem = id.replace("_librivox", "") + String.format(Locale.ROOT, "_%02d_", i + 1);
            sb.append(",{\"name\":").append(str(stem + "128kb.mp3")).append(",\"title\":").append(str(ch.get(i)[0]))
                    .append(",\"length\":").append(str(String.format(Locale.ROOT, "%.2f", secs + 0.4))).append(",\"format\":\"128Kbps MP3\"}");
            sb.append(",{\"name\":").append(str(stem + "64kb.mp3")).append(",\"title\":").append(str(ch.get(i)[0]))
                    .append(",\"length\":").append(str(String.format(Locale.ROOT, "%02d:%02d", secs / 60, secs % 60))).append(",\"format\":\"64Kbps MP3\"}");
        }
        return sb.append("]}").toString();
    }

    // ---- helpers ----

    private void file(HttpExchange ex, File f, String type) throws IOException {
        byte[] all = Files.readAllBytes(f.toPath());
        int start = 0, end = all.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        boolean partial = m != null && m.matches();
        if (partial) {
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(m.group(2)));
            if (start > end) { ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length); send(ex, 416, "text/plain", "range"); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        sendBytes(ex, partial ? 206 : 200, Arrays.copyOfRange(all, start, end + 1));
    }

    private void png(HttpExchange ex, String colour) throws IOException {
        png(ex, Color.decode(colour), 64, 64);
    }

    private static List<Map<String, String>> table(File f) throws IOException {
        List<Map<String, String>> out = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] c = line.split("\t", -1);
            if (head == null) { head = c; continue; }
            Map<String, String> r = new HashMap<>();
            for (int i = 0; i < head.length && i < c.length; i++) r.put(head[i], c[i].trim());
            out.add(r);
        }
        return out;
    }

    private static Map<String, String> row(List<Map<String, String>> t, String key, String value) {
        for (Map<String, String> r : t) if (r.get(key).equals(value)) return r;
        return null;
    }

    private static List<String[]> parts(String s) {
        List<String[]> out = new ArrayList<>();
        for (String x : s.split(";")) if (!x.isBlank()) out.add(x.split("\\|"));
        return out;
    }

    private static String strip(String file) {
        int dot = file.lastIndexOf('.');
        return dot > 0 ? file.substring(0, dot) : file;
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : norm(s).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
