package com.galsanor.app

import kotlin.jvm.functions.Function0

internal class ShowSongMenuAction(
    private val folderNow: MusicLibraryActivity.Folder?,
    private val activity: MusicLibraryActivity,
    private val song: MusicLibraryActivity.Song
) : Function0<kotlin.Unit> {
    override fun invoke() {
        folderNow?.let { folder ->
            val idx = folder.songs.indexOfFirst { it.uri == song.uri }
            if (idx >= 0) {
                activity.playFolder(folder, idx)
            }
        }
    }
}
