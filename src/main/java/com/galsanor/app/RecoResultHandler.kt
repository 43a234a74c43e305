/*
 * Handles a recommendation result by clearing requestInFlight. Unless requestIdCount has moved
 * past requestId, non-empty entries are stored as the "loky_reco" playlist for the given day, the
 * timestamp is saved and liked tracks are synced. onDone runs on every path.
 */
package com.galsanor.app

import android.content.Context

internal class RecoResultHandler(private val requestId: Int, private val onDone: () -> Unit, private val context: Context, private val day: String, private val fallback: PlaylistStore.Playlist?) : (List<PlaylistStore.Entry>) -> Unit {

    override fun invoke(entries: List<PlaylistStore.Entry>) {
        val eng = RecommendationEngine
        eng.requestInFlight = false
        if (requestId != eng.requestIdCount) {
            onDone()
            return
        }
        if (entries.isNotEmpty()) {
            val reco = PlaylistStore.Playlist("loky_reco", "Loky te recomienda", "loky", entries, day)
            PlaylistStore.savePlaylist(context, reco)
            eng.saveRecoTimestampFrom(eng, context)
            eng.syncLikedTracks(context, entries)
            MusicService.w("reco: llegó con ${entries.size} canciones")
        } else {
            // With no saved fallback entries to keep, history entries replace the playlist. An
            // empty history is saved only when fallback is null, so an existing empty playlist is
            // left untouched.
            if (fallback == null || fallback.entryList.isEmpty()) {
                val fb = eng.loadHistoryEntries(context)
                MusicService.w("reco: la búsqueda volvió vacía; respaldo = ${fb.size}")
                if (fb.isNotEmpty() || fallback == null) {
                    PlaylistStore.savePlaylist(context, PlaylistStore.Playlist("loky_reco", "Loky te recomienda", "loky", fb, ""))
                }
            } else {
                MusicService.w("reco: la búsqueda volvió vacía; se queda la guardada (${fallback.entryList.size})")
            }
        }
        onDone()
    }
}
