package com.galsanor.app

// Estado global de la app: si está en primer plano.
object AppState {
    @Volatile
    var foreground: Boolean = false

    /**
     * Espera, como mucho maxMs, a que la app esté en primer plano o suene música.
     * @return true si la app está en primer plano o hay música sonando; false si no, o si se interrumpe la espera.
     */
    fun awaitDoor(maxMs: Long): Boolean {
        var waited = 0L
        // Polls every 1500 ms, so the wait can run past maxMs by up to one step; a maxMs of zero
        // or less checks once without sleeping.
        while (!foreground && !MusicService.isPlaying() && waited < maxMs) {
            try {
                Thread.sleep(1500)
                waited += 1500
            } catch (e: InterruptedException) {
                return false
            }
        }
        return foreground || MusicService.isPlaying()
    }
}
