/*
 * Orders radio stations by clicks, highest first, for descending sorts.
 */
package com.galsanor.app

import java.util.Comparator

internal class StationClicksDescComparator : Comparator<RadioActivity.Station> {
    override fun compare(a: RadioActivity.Station, b: RadioActivity.Station) = b.clicks.compareTo(a.clicks)
}
