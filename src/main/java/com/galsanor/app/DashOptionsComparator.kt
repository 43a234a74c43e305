package com.galsanor.app

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Ordena Pairs por su primer valor (Int), de mayor a menor. */
class DashOptionsComparator<T> : Comparator<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any, b: Any): Int =
        compareValues((b as Pair<Int?, Any?>).first, (a as Pair<Int?, Any?>).first)
}
