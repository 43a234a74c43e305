/*
 * Sorts pairs by their Long second value, largest first, since o2 is compared against o1.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

internal class LongPairComparator : Comparator<Pair<*, Long>> {
    override fun compare(o1: Pair<*, Long>, o2: Pair<*, Long>): Int =
        compareValues(o2.second, o1.second)
}
