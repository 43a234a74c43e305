package com.galsanor.app

/** Anota en el diagnóstico por qué la extracción ligera pasa al respaldo completo. */
internal object ResolveSharedReasonLog : (String) -> Unit {
    /**
     * Logs only; the reason text is inserted verbatim into the diagnostic line.
     */
    override fun invoke(reason: String) = MusicService.diagAppend(
        "[YT] extraccion ligera sin audio ($reason) — respaldo completo"
    )
}
