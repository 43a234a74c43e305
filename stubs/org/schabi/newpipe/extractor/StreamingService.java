// Stand-in for NewPipe Extractor's StreamingService: the one service (id 0) of the stand-in video site.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class StreamingService {
    public StreamExtractor getStreamExtractor(String url) {
        return new StreamExtractor(url);
    }

    /** A new list each time: a country forced on it stays with it. */
    public KioskList getKioskList() {
        return new KioskList();
    }

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return new SearchQueryHandlerFactory();
    }

    public SearchExtractor getSearchExtractor(SearchQueryHandler query) {
        return new SearchExtractor(query);
    }
}
