// Stand-in only (no such class in NewPipe Extractor): the address of the stand-in video site (stubs/videosite)
// and the GET that every extractor call makes through the Downloader given to NewPipe.init.
// Address: system property "videosite.url", default http://127.0.0.1:8765.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class StandInSite {
    private static final Pattern VIDEO_ID =
            Pattern.compile("(?:v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})");

    private StandInSite() {
    }

    public static String base() {
        return System.getProperty("videosite.url", "http://127.0.0.1:8765");
    }

    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The video id of a page URL (watch?v=, youtu.be/, shorts/, embed/, live/). */
    public static String idOf(String url) throws ExtractionException {
        Matcher m = VIDEO_ID.matcher(url);
        if (!m.find()) throw new ExtractionException("Not a video URL: " + url);
        return m.group(1);
    }

    /** GETs a path of the site (or an absolute URL it gave) and parses the JSON answer. */
    public static JSONObject get(String pathOrUrl) throws IOException, ExtractionException {
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : base() + pathOrUrl;
        Downloader d = NewPipe.getDownloader();
        if (d == null) throw new ExtractionException("NewPipe.init was not called");
        Response r = d.execute(new Request("GET", url, new HashMap<>(), null));
        if (r.responseCode() == 404) throw new ExtractionException("Content not available: " + url);
        if (r.responseCode() != 200) throw new IOException("HTTP " + r.responseCode() + " for " + url);
        try {
            return new JSONObject(r.responseBody());
        } catch (JSONException | NullPointerException e) {
            throw new ExtractionException("Could not parse the answer of " + url, e);
        }
    }

    public static List<Image> images(JSONArray a) throws JSONException {
        List<Image> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            out.add(new Image(o.getString("url"), o.optInt("width", -1)));
        }
        return out;
    }

    public static List<InfoItem> items(JSONArray a) throws JSONException {
        List<InfoItem> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            out.add(new StreamInfoItem(o.getString("url"), o.optString("name"), o.optString("uploaderName"),
                    images(o.optJSONArray("thumbnails")), images(o.optJSONArray("uploaderAvatars")),
                    o.optLong("duration", -1), o.optLong("viewCount", -1)));
        }
        return out;
    }
}
