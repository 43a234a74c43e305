package com.galsanor.app

internal class ScheduleCacheWorkDownload(
    private val gen: Int,
    private val service: MusicService,
    private val currentPage: String,
    private val svc: MusicService
) : () -> Unit {
    override fun invoke() {
        // Aborts if another load started after this was scheduled.
        if (gen != service.loadGen) return
        val next = service.peekNextOnlinePage() ?: return
        // Nothing to download when the next page is the current one.
        if (next == currentPage) return
        // Solo la siguiente; la de después espera a que esta termine de bajar.
        StreamFileCache.ensureDownload(svc, next, ScheduleCacheWorkPrefetch(gen, service, next, currentPage, svc))
    }
}
