// Stand-in for NewPipe Extractor's kiosk.KioskList: the site's one kiosk, "trending_music".
package org.schabi.newpipe.extractor.kiosk;

import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class KioskList {
    private ContentCountry forcedCountry;

    /** The kiosks of this list use [country] instead of NewPipe's preferred content country. */
    public void forceContentCountry(ContentCountry country) {
        forcedCountry = country;
    }

    public KioskExtractor<StreamInfoItem> getExtractorById(String kioskId, Page nextPage) throws ExtractionException {
        if (!"trending_music".equals(kioskId)) throw new ExtractionException("No kiosk with the id " + kioskId);
        return new KioskExtractor<>(forcedCountry);
    }
}
