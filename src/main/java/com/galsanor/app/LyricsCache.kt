package com.galsanor.app

/**
 * Estado de letras compartido en proceso.
 */
object LyricsCache {

    data class Snapshot(
        val title: String = "",
        val artist: String = "",
        val lines: List<LyricsProvider.LyricLine> = emptyList(),
        val synced: Boolean = false,
        val resolved: Boolean = false,
    )

    /**
     * Each write replaces the whole Snapshot. Reading currentSnapshot once gives consistent
     * fields. The separate getters read the snapshot again on each call and may mix two updates.
     */
    @Volatile
    private var snapshot = Snapshot()

    /** Publica el resultado de la letra (sincronizada o no sincronizada) y la marca como resuelta. */
    fun update(title: String, artist: String, result: LyricsProvider.LyricsResult?) {
        val lines = result?.lyricLines ?: emptyList()
        /**
         * A null result still marks the lyrics as resolved, with no lines and not synced.
         */
        val synced = result?.hasSyncedTimes() == true
        snapshot = Snapshot(title, artist, lines, synced, resolved = true)
    }

    /**
     * Registra el tema actual y vacía cualquier letra anterior, sin marcarla como resuelta.
     */
    fun updateBasic(title: String, artist: String) {
        snapshot = Snapshot(title = title, artist = artist)
    }

    val currentSnapshot: Snapshot get() = snapshot
    val artist: String get() = snapshot.artist
    val title: String get() = snapshot.title
    val lines: List<LyricsProvider.LyricLine> get() = snapshot.lines
    val isResolved: Boolean get() = snapshot.resolved
    val isSynced: Boolean get() = snapshot.synced
}
