// Stand-in for NewPipe Extractor's Page: the URL of the next page of a list, as the site gave it.
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;

    public Page(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
