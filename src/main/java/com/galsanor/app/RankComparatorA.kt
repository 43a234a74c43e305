/*
 * Sorts stations by click count, highest first; ties compare equal.
 */
package com.galsanor.app

internal class RankComparatorA : Comparator<RadioActivity.Station> {
    override fun compare(o1: RadioActivity.Station, o2: RadioActivity.Station): Int =
        o2.clickCount.compareTo(o1.clickCount)
}
