// Stand-in for NewPipe Extractor's stream.StreamInfo: everything the StreamExtractor reads of one page.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamInfo {
    private final String name;
    private final List<AudioStream> audioStreams;
    private final List<VideoStream> videoStreams;
    private final List<InfoItem> relatedItems;

    private StreamInfo(StreamExtractor ex) throws ExtractionException {
        name = ex.getName();
        audioStreams = ex.getAudioStreams();
        videoStreams = ex.getVideoStreams();
        // A failure here makes getInfo throw, where the library's StreamInfo records the error for
        // related items and goes on.
        relatedItems = ex.getRelatedItems();
    }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        StreamExtractor ex = service.getStreamExtractor(url);
        ex.fetchPage();
        return new StreamInfo(ex);
    }

    public String getName() {
        return name;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }
}
