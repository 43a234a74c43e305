// Stand-in for NewPipe Extractor's localization.ContentCountry: the country whose content (trending) is asked for.
package org.schabi.newpipe.extractor.localization;

public class ContentCountry {
    private final String countryCode;

    public ContentCountry(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
