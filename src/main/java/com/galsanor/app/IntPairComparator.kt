/*
 * Sorts pairs by their Int second value, largest first, e.g. 5 before 2.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

internal class IntPairComparator : Comparator<Pair<*, Int>> {
    override fun compare(o1: Pair<*, Int>, o2: Pair<*, Int>): Int =
        compareValues(o2.second, o1.second)
}
