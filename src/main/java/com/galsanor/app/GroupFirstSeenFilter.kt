/*
 * Passes a station only the first time its key is seen and only if its genre matches the given
 * genre's label. Mismatched stations are rejected before their key is recorded.
 */
package com.galsanor.app

internal class GroupFirstSeenFilter(
    private val seenKeys: HashSet<String>,
    private val activity: RadioActivity,
    private val genre: RadioActivity.GenreDef
) : (RadioActivity.Station) -> Boolean {
    override fun invoke(st: RadioActivity.Station): Boolean {
        val key = RadioActivity.stationKey(st)
        if (seenKeys.contains(key)) return false
        if (activity.genreOfStation(st) != genre.genreLabel) return false
        seenKeys.add(key)
        return true
    }
}
