/*
 * Prefetches pages for up to 12 recent and 8 top history entries whose URIs start with http, then
 * refreshes the activity layout.
 */
package com.galsanor.app

internal class SavePlaylistAction(
    private val recentTracks: List<FavoriteStore.HistoryEntry>,
    private val topTracks: List<FavoriteStore.HistoryEntry>,
    private val activity: RecommendationsActivity
) : () -> Unit {
    override fun invoke() = savePlaylist()

    private fun savePlaylist() {
        try {
            val tracksToCache = mutableListOf<Pair<String, Long>>()
            // Each URI is paired with 0L for CacheManager.prefetchAll, and non-http URIs are
            // skipped, so 20 entries can yield fewer pairs.
            recentTracks.take(12).forEach { if (it.getUriValue().startsWith("http")) tracksToCache.add(it.getUriValue() to 0L) }
            topTracks.take(8).forEach { if (it.getUriValue().startsWith("http")) tracksToCache.add(it.getUriValue() to 0L) }
            // An empty list skips both prefetch calls.
            if (tracksToCache.isNotEmpty()) {
                MusicService.prefetchPagesInBackground(tracksToCache.map { it.first })
                CacheManager.prefetchAll(activity, tracksToCache)
            }
        } catch (e: Exception) {
            // Prefetching is best-effort; the layout is refreshed regardless.
        }
        RecommendationsActivity.refreshLayout(activity)
    }
}
