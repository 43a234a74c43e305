// Stand-in for NewPipe Extractor's kiosk.KioskExtractor: the trending songs of a country, most viewed first. The
// country is the one forced on its KioskList, else NewPipe's preferred content country when the page is fetched.
package org.schabi.newpipe.extractor.kiosk;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StandInSite;
import org.schabi.newpipe.extractor.localization.ContentCountry;

public class KioskExtractor<T extends InfoItem> extends ListExtractor<T> {
    private final ContentCountry forcedCountry;

    KioskExtractor(ContentCountry forcedCountry) {
        this.forcedCountry = forcedCountry;
    }

    @Override
    protected String firstPageUrl() {
        ContentCountry c = forcedCountry != null ? forcedCountry : NewPipe.getPreferredContentCountry();
        return "/api/trending?country=" + StandInSite.enc(c == null ? "" : c.getCountryCode());
    }
}
