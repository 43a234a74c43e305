// Stand-in for NewPipe Extractor's stream.VideoStream: a direct media URL of the site with its format, resolution
// ("360p"), codec, and whether it has no sound.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class VideoStream {
    private final String content;
    private final MediaFormat format;
    private final String resolution;
    private final String codec;
    private final boolean videoOnly;

    public VideoStream(String content, MediaFormat format, String resolution, String codec, boolean videoOnly) {
        this.content = content;
        this.format = format;
        this.resolution = resolution;
        this.codec = codec;
        this.videoOnly = videoOnly;
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public String getResolution() {
        return resolution;
    }

    public String getCodec() {
        return codec;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }
}
