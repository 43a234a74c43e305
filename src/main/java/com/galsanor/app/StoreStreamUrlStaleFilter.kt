package com.galsanor.app

/** Entradas de URL guardadas hace más de 5 horas respecto a [now]. */
internal class StoreStreamUrlStaleFilter(private val now: Long) : (Map.Entry<String, Pair<String, Long>>) -> Boolean {
    /**
     * Strictly older than 18,000,000 ms (5 h); an entry exactly 5 h old stays.
     */
    override fun invoke(entry: Map.Entry<String, Pair<String, Long>>): Boolean = now - entry.value.second > 5 * 60 * 60 * 1000L
}
