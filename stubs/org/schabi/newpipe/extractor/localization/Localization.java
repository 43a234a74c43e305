// Stand-in for NewPipe Extractor's localization.Localization: language and country of the texts (the stand-in
// site answers in one language, so it is only kept).
package org.schabi.newpipe.extractor.localization;

public class Localization {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }
}
