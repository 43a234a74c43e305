/*
 * Passes a station only the first time its key is seen, and adds that key to the shared set so
 * later duplicates fail.
 */
package com.galsanor.app

internal class FirstSeenFilter(
    private val seenKeys: HashSet<String>
) : (RadioActivity.Station) -> Boolean {
    override fun invoke(st: RadioActivity.Station): Boolean {
        val key = RadioActivity.stationKey(st)
        if (seenKeys.contains(key)) return false
        seenKeys.add(key)
        return true
    }
}
