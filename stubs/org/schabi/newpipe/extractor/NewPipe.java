// Stand-in for NewPipe Extractor's NewPipe (org.schabi.newpipe.extractor.NewPipe), written from the app's calls.
// Holds the Downloader the app hands to init; every extractor call goes through it to the stand-in video site
// (stubs/videosite, address: StandInSite).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static final StreamingService SERVICE = new StreamingService();
    private static volatile Downloader downloader;
    private static volatile Localization localization;
    private static volatile ContentCountry contentCountry;

    private NewPipe() {
    }

    public static void init(Downloader d) {
        init(d, null, null);
    }

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
        contentCountry = c;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    /** Only service 0 (the video site) exists. */
    public static StreamingService getService(int serviceId) throws ExtractionException {
        if (serviceId != 0) throw new ExtractionException("There is no service with the id " + serviceId);
        return SERVICE;
    }

    public static void setPreferredLocalization(Localization l) {
        localization = l;
    }

    public static void setPreferredContentCountry(ContentCountry c) {
        contentCountry = c;
    }

    public static ContentCountry getPreferredContentCountry() {
        return contentCountry;
    }
}
