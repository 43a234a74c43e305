/*
 * Clears the engine's fetching flag, then drops the list with onResult(false) if requestId no
 * longer equals requestIdCount. A non-empty list is saved as the "loky_reco" playlist dated today,
 * the timestamp is saved, liked tracks are synced and onResult gets true; an empty list gives
 * false.
 */
package com.galsanor.app

import android.content.Context

internal class FreshRecoCallback(private val requestId: Int, private val onResult: (Boolean) -> Unit, private val context: Context) : (List<PlaylistStore.Entry>) -> Unit {

    override fun invoke(fresh: List<PlaylistStore.Entry>) {
        val eng = RecommendationEngine
        eng.fetching = false
        if (requestId != eng.requestIdCount) {
            onResult(false)
            return
        }
        if (fresh.isNotEmpty()) {
            PlaylistStore.savePlaylist(context, PlaylistStore.Playlist("loky_reco", "Loky te recomienda", "loky", fresh, eng.todayDateOf(eng)))
            eng.saveRecoTimestampFrom(eng, context)
            eng.syncLikedTracks(context, fresh)
            onResult(true)
        } else {
            onResult(false)
        }
    }
}
