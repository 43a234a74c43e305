/*
 * Orders playlist entries by the weight stored under their URI, highest first; URIs missing from
 * the map count as 0.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

class WeightDescComparator<T>(private val weights: HashMap<String, Long>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val eA = a as PlaylistStore.Entry
        val eB = b as PlaylistStore.Entry
        return compareValues(weights[eB.uriString] ?: 0L, weights[eA.uriString] ?: 0L)
    }
}
