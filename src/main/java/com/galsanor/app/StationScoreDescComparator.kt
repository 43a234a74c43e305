/*
 * Orders station and score pairs by their Int score, highest first; the stations are not compared.
 */
package com.galsanor.app

import java.util.Comparator

internal class StationScoreDescComparator : Comparator<Pair<RadioActivity.Station, Int>> {
        override fun compare(a: Pair<RadioActivity.Station, Int>, b: Pair<RadioActivity.Station, Int>) = b.second.compareTo(a.second)
    }
