// Stand-in for NewPipe Extractor's stream.StreamExtractor: reads one page (upload) of the site by the video id in
// its URL: title, streams and related uploads.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.StandInSite;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamExtractor {
    private final String url;
    private JSONObject page;

    public StreamExtractor(String url) {
        this.url = url;
    }

    /**
     * Fetches again on each call, where the library's fetchPage does nothing once the page is
     * fetched.
     */
    public void fetchPage() throws IOException, ExtractionException {
        page = StandInSite.get("/api/video?id=" + StandInSite.enc(StandInSite.idOf(url)));
    }

    private JSONObject page() {
        if (page == null) throw new IllegalStateException("Page is not fetched: call fetchPage() first");
        return page;
    }

    public String getName() {
        return page().optString("name");
    }

    public List<AudioStream> getAudioStreams() throws ExtractionException {
        List<AudioStream> out = new ArrayList<>();
        try {
            JSONArray a = page().getJSONArray("audioStreams");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new AudioStream(o.getString("url"), format(o), o.optInt("bitrate", -1)));
            }
        } catch (JSONException e) {
            throw new ExtractionException("Could not read the audio streams of " + url, e);
        }
        return out;
    }

    public List<VideoStream> getVideoStreams() throws ExtractionException {
        List<VideoStream> out = new ArrayList<>();
        try {
            JSONArray a = page().getJSONArray("videoStreams");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new VideoStream(o.getString("url"), format(o), o.optString("resolution"),
                        o.optString("codec"), o.optBoolean("videoOnly")));
            }
        } catch (JSONException e) {
            throw new ExtractionException("Could not read the video streams of " + url, e);
        }
        return out;
    }

    /**
     * Gives a plain list, empty when the page has none, where the library gives a collector of
     * items that may be null.
     */
    public List<InfoItem> getRelatedItems() throws ExtractionException {
        try {
            return StandInSite.items(page().optJSONArray("related"));
        } catch (JSONException e) {
            throw new ExtractionException("Could not read the related items of " + url, e);
        }
    }

    private static MediaFormat format(JSONObject o) {
        try {
            return MediaFormat.valueOf(o.optString("format"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
