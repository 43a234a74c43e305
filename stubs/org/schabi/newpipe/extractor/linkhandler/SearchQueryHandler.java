// Stand-in for NewPipe Extractor's linkhandler.SearchQueryHandler: a query and its content filters
// ("music_songs", "videos").
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class SearchQueryHandler {
    private final String searchString;
    private final List<String> contentFilters;

    public SearchQueryHandler(String searchString, List<String> contentFilters) {
        this.searchString = searchString;
        this.contentFilters = contentFilters;
    }

    public String getSearchString() {
        return searchString;
    }

    public List<String> getContentFilters() {
        return contentFilters;
    }
}
