/*
 * Runs after a page download and checks that service.loadGen still equals the captured gen. If so,
 * it starts downloading the page after next, unless that page equals next or currentPage.
 */
package com.galsanor.app

internal class ScheduleCacheWorkPrefetch(
    private val gen: Int,
    private val service: MusicService,
    private val next: String,
    private val currentPage: String,
    private val svc: MusicService
) : () -> Unit {
    override fun invoke() {
        if (gen != service.loadGen) return
        val nn = service.peekNextNextOnlinePage() ?: return
        if (nn == next || nn == currentPage) return
        StreamFileCache.ensureDownload(svc, nn)
    }
}
