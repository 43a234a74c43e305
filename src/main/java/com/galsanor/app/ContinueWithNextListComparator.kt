/*
 * Ranks playlists in three tiers (id "loky_reco" as 0, other "loky"-owned lists as 1, the rest as
 * 2) and compares the ranks ascending.
 */
package com.galsanor.app

import kotlin.comparisons.compareValues

internal class ContinueWithNextListComparator<T> : Comparator<PlaylistsStore.Playlist> {
    override fun compare(a: PlaylistsStore.Playlist, b: PlaylistsStore.Playlist) = compareValues(
        when {
            // The id check runs first, so "loky_reco" ranks 0 even when owned by "loky".
            a.id == "loky_reco" -> 0
            a.owner == "loky" -> 1
            else -> 2
        },
        when {
            b.id == "loky_reco" -> 0
            b.owner == "loky" -> 1
            else -> 2
        }
    )
}
