package com.galsanor.app

/** Descending by the pair's second value. */
internal class PairSecondDescComparator : Comparator<Pair<*, Int>> {
    /**
     * Equal values return zero, so a stable sort keeps their input order.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = b.second.compareTo(a.second)
}
