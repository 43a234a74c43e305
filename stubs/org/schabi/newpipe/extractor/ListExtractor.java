// Stand-in for NewPipe Extractor's ListExtractor: a paged list of the stand-in video site. fetchPage loads the
// first page; each page's JSON carries its items and, when there are more, the URL of the next page.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public abstract class ListExtractor<T extends InfoItem> {
    private InfoItemsPage<T> initialPage;

    /** Path (or URL) of the first page on the site. */
    protected abstract String firstPageUrl();

    public void fetchPage() throws IOException, ExtractionException {
        initialPage = getPage(new Page(firstPageUrl()));
    }

    public InfoItemsPage<T> getInitialPage() {
        if (initialPage == null) throw new IllegalStateException("Page is not fetched: call fetchPage() first");
        return initialPage;
    }

    @SuppressWarnings("unchecked")
    public InfoItemsPage<T> getPage(Page page) throws IOException, ExtractionException {
        JSONObject o = StandInSite.get(page.getUrl());
        try {
            String next = o.optString("nextPage", "");
            return new InfoItemsPage<>((List<T>) (List<?>) StandInSite.items(o.getJSONArray("items")),
                    next.isEmpty() ? null : new Page(next));
        } catch (JSONException e) {
            throw new ExtractionException("Could not read the list of " + page.getUrl(), e);
        }
    }

    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        public boolean hasNextPage() {
            return nextPage != null;
        }

        public Page getNextPage() {
            return nextPage;
        }
    }
}
