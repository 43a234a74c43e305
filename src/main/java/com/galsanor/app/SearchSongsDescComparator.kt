/*
 * Orders pairs by their Long second value descending, e.g. 9 before 4.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

internal class SearchSongsDescComparator<T> : Comparator<Pair<*, Long>> {
    override fun compare(a: Pair<*, Long>, b: Pair<*, Long>) = compareValues(b.second, a.second)
}
