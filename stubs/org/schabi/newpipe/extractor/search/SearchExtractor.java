// Stand-in for NewPipe Extractor's search.SearchExtractor: the site's search, paged, with the query's content filter.
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.StandInSite;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

/**
 * Concrete and tied to no service, unlike NewPipe Extractor's abstract, per-service
 * SearchExtractor.
 */
public class SearchExtractor extends ListExtractor<InfoItem> {
    private final SearchQueryHandler query;

    public SearchExtractor(SearchQueryHandler query) {
        this.query = query;
    }

    @Override
    protected String firstPageUrl() {
        String filter = query.getContentFilters().isEmpty() ? "" : query.getContentFilters().get(0);
        return "/api/search?q=" + StandInSite.enc(query.getSearchString()) + "&filter=" + StandInSite.enc(filter);
    }
}
