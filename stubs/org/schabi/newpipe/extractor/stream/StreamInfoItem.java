// Stand-in for NewPipe Extractor's stream.StreamInfoItem: one upload in a list (duration in seconds).
package org.schabi.newpipe.extractor.stream;

import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final List<Image> uploaderAvatars;
    private final long duration;
    private final long viewCount;

    /**
     * Takes every field at once, where the library's item gets most of its fields through setters.
     */
    public StreamInfoItem(String url, String name, String uploaderName, List<Image> thumbnails,
                          List<Image> uploaderAvatars, long duration, long viewCount) {
        super(url, name, thumbnails);
        this.uploaderName = uploaderName;
        this.uploaderAvatars = uploaderAvatars;
        this.duration = duration;
        this.viewCount = viewCount;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public List<Image> getUploaderAvatars() {
        return uploaderAvatars;
    }

    public long getDuration() {
        return duration;
    }

    public long getViewCount() {
        return viewCount;
    }
}
