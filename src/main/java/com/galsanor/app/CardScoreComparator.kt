/*
 * Orders artist groups by plays count, highest first, because o2 is passed to compareValues before
 * o1.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

internal class CardScoreComparator : Comparator<RecommendationsActivity.ArtistGroup> {
    override fun compare(o1: RecommendationsActivity.ArtistGroup, o2: RecommendationsActivity.ArtistGroup): Int =
        compareValues(o2.getPlaysCount(), o1.getPlaysCount())
}
