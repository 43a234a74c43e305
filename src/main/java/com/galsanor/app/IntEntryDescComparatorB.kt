/*
 * Orders map entries by Int value, largest first, through swapped compareValues arguments, so
 * entries with null values come last.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

class IntEntryDescComparatorB<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val eA = a as MutableMap.MutableEntry<*, *>
        val eB = b as MutableMap.MutableEntry<*, *>
        return compareValues(eB.value as Int?, eA.value as Int?)
    }
}
