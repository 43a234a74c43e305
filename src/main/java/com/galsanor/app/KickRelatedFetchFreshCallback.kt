/*
 * Handles the first batch of tracks related to a seed track by appending them to the service
 * queue. When anything was added, it focuses the stream cache on that batch for 60 seconds and
 * logs the count.
 */
package com.galsanor.app

internal class KickRelatedFetchFreshCallback(
    private val service: MusicService,
    private val seed: MusicService.TrackItem
) : (List<MusicService.TrackItem>) -> Unit {
    override fun invoke(quick: List<MusicService.TrackItem>) {
        val addedQuick = service.appendToQueue(quick)
        // The URIs of the whole quick list are focused, not only the entries appendToQueue
        // reported as added.
        if (addedQuick > 0) {
            // Prioriza en la caché los temas recién añadidos durante 60 s.
            StreamFileCache.beginFocus(quick.map { it.uri.toString() }, 60_000L)
            MusicService.diagAppend("cantante: primera ola +$addedQuick tras «${seed.title}»")
        }
    }
}
