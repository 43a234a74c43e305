package com.galsanor.app

import java.util.HashSet

/** Deja pasar cada estación una sola vez según su clave. */
internal class UnseenStationFilter(private val shown: HashSet<String>) : (RadioActivity.Station) -> Boolean {
    override fun invoke(st: RadioActivity.Station): Boolean {
        val k = RadioActivity.stationKey(st)
        return if (shown.contains(k)) false else run { shown.add(k); true }
    }
}
