/*
 * Predicate that keeps stations of one genre, passing each station key at most once across filters
 * that share the same set.
 */
package com.galsanor.app

import java.util.HashSet

internal class GenreStationFilter(
    private val shown: HashSet<String>,
    private val activity: RadioActivity,
    private val def: RadioActivity.GenreDef
) : (RadioActivity.Station) -> Boolean {
    override fun invoke(st: RadioActivity.Station): Boolean {
        val k = RadioActivity.stationKey(st)
        // The checks short-circuit, so the key is recorded only when it is unseen and the genre
        // matches.
        return !shown.contains(k) && activity.genreOf(st) == def.label &&
            run { shown.add(k); true }
    }
}
