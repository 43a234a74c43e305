/*
 * Sorts map entries by their Int value, highest first, by swapping the compareValues arguments;
 * null values sort last.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

class IntEntryDescComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val eA = a as MutableMap.MutableEntry<*, *>
        val eB = b as MutableMap.MutableEntry<*, *>
        return compareValues(eB.value as Int?, eA.value as Int?)
    }
}
