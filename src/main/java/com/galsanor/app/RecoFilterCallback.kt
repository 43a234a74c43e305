/*
 * Passes tracks through the engine's play-count filter, keeps only entries that
 * TitleFilter.isAllowed accepts for their title, artist and URI, and hands the result to next.
 */
package com.galsanor.app

import android.content.Context

internal class RecoFilterCallback(private val next: (List<PlaylistStore.Entry>) -> Unit, private val context: Context) : (List<PlaylistStore.Entry>) -> Unit {

    override fun invoke(tracks: List<PlaylistStore.Entry>) {
        val eng = RecommendationEngine
        next(eng.applyPlayCountFilter(eng, context, tracks)
            .filter { c ->
                val e = c as PlaylistStore.Entry
                TitleFilter.isAllowed(context, e.titleText, e.artistName, e.uriString)
            })
    }
}
