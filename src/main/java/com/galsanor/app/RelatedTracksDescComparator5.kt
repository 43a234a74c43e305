/*
 * Sorts triples by the Long middle element descending, so 10 precedes 4.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

internal class RelatedTracksDescComparator5<T> : Comparator<Triple<*, Long, *>> {
    override fun compare(a: Triple<*, Long, *>, b: Triple<*, Long, *>) = compareValues(b.second, a.second)
}
