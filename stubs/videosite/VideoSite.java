// Stand-in for the video site behind the NewPipe Extractor (YouTube): a small HTTP server on this machine. Every
// answer is computed from catalogue.tsv beside this file; media/ holds the bytes its streams point at (made by
// make-media.sh). The extractor stand-in (stubs/org/schabi/newpipe/extractor) reads it at -Dvideosite.url.
//   GET /api/video?id=ID                         one upload: title, streams, related (404 if the site lacks it)
//   GET /api/search?q=Q&filter=F&page=N          music_songs = songs only; videos (or none) = every upload
//   GET /api/trending?country=CC&page=N          songs trending in CC (all songs if blank), most viewed first
//   GET /api/suggest?q=Q                         up to 10 search suggestions (JSON array of strings)
//   GET /media/FILE  (Range)   /thumb/ID/WxH.png   /avatar/ID/S.png (picture of the uploader of ID)
// Start: java -cp target/classes videosite.VideoSite [port]   (folder: -Dvideosite.dir, default stubs/videosite)
package videosite;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.LocalSite;

public final class VideoSite extends LocalSite {
    private static final int PAGE_SIZE = 10;
    private static final Pattern AUDIO_FILE = Pattern.compile("(\\d+)k\\.(m4a|webm)");
    private static final Pattern VIDEO_FILE = Pattern.compile("(\\d+)p\\.mp4");

    private static final class Row {
        String id, title, artist, kind, colour, media;
        long seconds, views;
        List<String> countries, related;
        Set<String> words;
    }

    private final List<Row> rows = new ArrayList<>();
    private final Map<String, Row> byId = new HashMap<>();
    private final File mediaDir;

    public VideoSite(File dir, int port) throws IOException {
        List<String> lines = Files.readAllLines(new File(dir, "catalogue.tsv").toPath(), StandardCharsets.UTF_8);
        String[] head = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (head == null) { head = f; continue; }
            Map<String, String> c = new HashMap<>();
            for (int i = 0; i < head.length && i < f.length; i++) c.put(head[i], f[i].trim());
            Row r = new Row();
            r.id = c.get("id"); r.title = c.get("title"); r.artist = c.get("artist"); r.kind = c.get("kind");
            r.colour = c.get("colour"); r.media = c.get("media");
            r.seconds = Long.parseLong(c.get("seconds")); r.views = Long.parseLong(c.get("views"));
            r.countries = list(c.get("countries")); r.related = list(c.get("related"));
            r.words = new LinkedHashSet<>(words(r.title + " " + r.artist + " " + c.get("tags")));
            rows.add(r);
            byId.put(r.id, r);
        }
        mediaDir = new File(dir, "media");
        serve(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        VideoSite site = new VideoSite(new File(System.getProperty("videosite.dir", "stubs/videosite")), port);
        System.out.println("Video site stand-in on http://127.0.0.1:" + site.port());
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = base(ex);
            String[] p = path.split("/");
            if (path.equals("/api/video")) {
                Row r = byId.get(q.getOrDefault("id", ""));
                if (r == null) { send(ex, 404, "application/json", "{\"error\":\"not found\"}"); return; }
                sendJson(ex, video(base, r));
            } else if (path.equals("/api/search")) {
                List<String> qw = words(q.getOrDefault("q", ""));
                boolean songsOnly = "music_songs".equals(q.get("filter"));
                List<Row> hits = new ArrayList<>();
                for (Row r : rows) if ((!songsOnly || r.kind.equals("song")) && score(r, qw) > 0) hits.add(r);
                hits.sort(Comparator.comparingInt((Row r) -> -score(r, qw)).thenComparingLong(r -> -r.views));
                sendJson(ex, page(base, hits, q, "/api/search?q=" + enc(q.getOrDefault("q", ""))
                        + "&filter=" + enc(q.getOrDefault("filter", ""))));
            } else if (path.equals("/api/trending")) {
                String cc = q.getOrDefault("country", "").toUpperCase(Locale.ROOT);
                List<Row> hits = new ArrayList<>();
                for (Row r : rows) if (r.kind.equals("song") && (cc.isEmpty() || r.countries.contains(cc))) hits.add(r);
                hits.sort(Comparator.comparingLong(r -> -r.views));
                sendJson(ex, page(base, hits, q, "/api/trending?country=" + enc(cc)));
            } else if (path.equals("/api/suggest")) {
                sendJson(ex, suggest(norm(q.getOrDefault("q", "")).trim()));
            } else if (p.length == 3 && p[1].equals("media")) {
                media(ex, new File(mediaDir, p[2]));
            } else if (p.length == 4 && (p[1].equals("thumb") || p[1].equals("avatar")) && byId.containsKey(p[2])) {
                Matcher m = Pattern.compile("(\\d+)(?:x(\\d+))?\\.png").matcher(p[3]);
                if (!m.matches()) { send(ex, 404, "text/plain", "not found"); return; }
                int w = Integer.parseInt(m.group(1));
                int h = m.group(2) != null ? Integer.parseInt(m.group(2)) : w;
                Row r = byId.get(p[2]);
                if (p[1].equals("avatar")) r = firstOf(r.artist);
                // Thumbnails and avatars are one flat colour from the catalogue row, at most 1920
                // pixels a side, where YouTube serves real pictures.
                png(ex, Color.decode(r.colour), Math.min(w, 1920), Math.min(h, 1920));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e);
        } finally {
            ex.close();
        }
    }

    // ---- answers ----

    private String item(String base, Row r) {
        Row a = firstOf(r.artist);
        return "{\"type\":\"stream\",\"id\":" + str(r.id) + ",\"url\":" + str(base + "/watch?v=" + r.id)
                + ",\"name\":" + str(r.title) + ",\"uploaderName\":" + str(r.artist)
                + ",\"duration\":" + r.seconds + ",\"viewCount\":" + r.views
                + ",\"thumbnails\":[" + image(base + "/thumb/" + r.id + "/320x180.png", 320, 180) + ","
                + image(base + "/thumb/" + r.id + "/480x360.png", 480, 360) + ","
                + image(base + "/thumb/" + r.id + "/1280x720.png", 1280, 720) + "]"
                + ",\"uploaderAvatars\":[" + image(base + "/avatar/" + a.id + "/68.png", 68, 68) + ","
                + image(base + "/avatar/" + a.id + "/176.png", 176, 176) + "]}";
    }

    private String video(String base, Row r) {
        StringBuilder audio = new StringBuilder(), video = new StringBuilder(), related = new StringBuilder();
        String[] files = mediaDir.list();
        if (files != null) {
            Arrays.sort(files);
            for (String f : files) {
                if (!f.startsWith(r.media + "-")) continue;
                String rest = f.substring(r.media.length() + 1), url = base + "/media/" + enc(f);
                Matcher m = AUDIO_FILE.matcher(rest);
                if (m.matches()) {
                    String format = m.group(2).equals("m4a") ? "M4A" : "WEBMA_OPUS";
                    audio.append(audio.length() > 0 ? "," : "").append("{\"url\":").append(str(url))
                            .append(",\"format\":\"").append(format).append("\",\"bitrate\":").append(m.group(1)).append("}");
                }
                m = VIDEO_FILE.matcher(rest);
                if (m.matches()) {
                    // Every video stream is marked as having sound and gets the same codec string,
                    // whereas YouTube also serves video-only streams in several codecs.
                    video.append(video.length() > 0 ? "," : "").append("{\"url\":").append(str(url))
                            .append(",\"format\":\"MPEG_4\",\"resolution\":\"").append(m.group(1))
                            .append("p\",\"codec\":\"avc1.42c01e\",\"videoOnly\":false}");
                }
            }
        }
        for (String id : r.related) {
            Row o = byId.get(id);
            if (o != null) related.append(related.length() > 0 ? "," : "").append(item(base, o));
        }
        String it = item(base, r);
        return it.substring(0, it.length() - 1) + ",\"audioStreams\":[" + audio + "],\"videoStreams\":[" + video
                + "],\"related\":[" + related + "]}";
    }

    private String page(String base, List<Row> hits, Map<String, String> q, String self) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int from = Math.min(hits.size(), (page - 1) * PAGE_SIZE), to = Math.min(hits.size(), from + PAGE_SIZE);
        StringBuilder sb = new StringBuilder("{\"items\":[");
        for (int i = from; i < to; i++) sb.append(i > from ? "," : "").append(item(base, hits.get(i)));
        sb.append("]");
        if (to < hits.size()) sb.append(",\"nextPage\":").append(str(base + self + "&page=" + (page + 1)));
        return sb.append("}").toString();
    }

    /** Artists and "title artist" of the most viewed uploads whose words begin with the typed text. */
    private String suggest(String typed) {
        List<Row> byViews = new ArrayList<>(rows);
        byViews.sort(Comparator.comparingLong(r -> -r.views));
        Set<String> out = new LinkedHashSet<>();
        for (Row r : byViews) {
            for (String s : new String[] {r.artist, r.title.contains(r.artist) ? r.title : r.title + " " + r.artist}) {
                String n = norm(s);
                // Suggestions come only from the catalogue's artists and titles, lower-cased,
                // where YouTube suggests popular searches.
                if (!typed.isEmpty() && out.size() < 10 && (n.startsWith(typed) || n.contains(" " + typed)))
                    out.add(s.toLowerCase(Locale.ROOT));
            }
        }
        StringBuilder sb = new StringBuilder("[");
        for (String s : out) sb.append(sb.length() > 1 ? "," : "").append(str(s));
        return sb.append("]").toString();
    }

    private void media(HttpExchange ex, File f) throws IOException {
        if (!f.isFile() || !f.getParentFile().equals(mediaDir)) { send(ex, 404, "text/plain", "not found"); return; }
        long total = f.length(), start = 0, end = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) start = Math.max(0, total - Long.parseLong(m.group(2)));
            else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= total || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, "text/plain", "range not satisfiable");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        String name = f.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".m4a") ? "audio/mp4"
                : name.endsWith(".webm") ? "audio/webm" : "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(start);
            raf.readFully(body);
        }
        sendBytes(ex, partial ? 206 : 200, body);
    }

    // ---- helpers ----

    private Row firstOf(String artist) {
        for (Row r : rows) if (r.artist.equals(artist)) return r;
        throw new IllegalStateException(artist);
    }

    /** How many of the query's words the upload has (title, artist, tags); words of two letters or fewer and "más" do not count. */
    private static int score(Row r, List<String> qw) {
        int n = 0;
        for (String w : qw) if (w.length() > 2 && !w.equals("mas") && r.words.contains(w)) n++;
        return n;
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : norm(s).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    private static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        for (String x : s.split(",")) if (!x.isBlank()) out.add(x.trim());
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String image(String url, int w, int h) {
        return "{\"url\":" + str(url) + ",\"width\":" + w + ",\"height\":" + h + "}";
    }
}
