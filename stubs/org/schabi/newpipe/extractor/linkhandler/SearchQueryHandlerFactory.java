// Stand-in for NewPipe Extractor's linkhandler.SearchQueryHandlerFactory.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class SearchQueryHandlerFactory {
    /**
     * Unlike the library's factory, this builds no URL.
     */
    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        return new SearchQueryHandler(query, contentFilters);
    }
}
