/*
 * Passing b before a to compareValues reverses natural order; equal seconds compare as zero.
 */
package com.galsanor.app

/**
 * Comparator that orders pairs by their Int second value, largest first.
 */
class SecondDescendingComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = compareValues(b.second, a.second)
}
