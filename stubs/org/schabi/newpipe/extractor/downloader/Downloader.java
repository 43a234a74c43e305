// Stand-in for NewPipe Extractor's downloader.Downloader: what the app implements (NewPipeDownloader) so that
// the extractor's requests go over its HTTP client.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
