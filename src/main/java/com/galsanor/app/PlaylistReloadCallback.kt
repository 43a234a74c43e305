/*
 * Receives the number of tracks added after a request to extend the queue. If any were added while
 * the dialog is still open, it copies MusicService.queueItems into the shared tracks and items
 * lists, refreshes the adapter and updates the one-based position counter.
 */
package com.galsanor.app

import android.app.Dialog
import android.widget.ListView
import android.widget.TextView
import com.galsanor.app.AudioPlayerActivity.QueueAdapter

internal class PlaylistReloadCallback(
    private val dialog: Dialog,
    private val tracks: MutableList<MusicService.QueueItem>,
    private val items: MutableList<Any>,
    private val activity: AudioPlayerActivity,
    private val listView: ListView,
    private val counter: TextView
) : (Int) -> Unit {
    override fun invoke(added: Int) {
        // A zero or negative count, or a closed dialog, leaves the lists and the counter
        // untouched.
        if (added <= 0 || !dialog.isShowing) return
        val fresh = MusicService.queueItems
        tracks.clear()
        tracks.addAll(fresh)
        items.clear()
        items.addAll(buildItems(activity, fresh.size, MusicService.bufferLevel))
        (listView.adapter as? QueueAdapter)?.notifyDataSetChanged()
        counter.text = "${MusicService.bufferLevel + 1} de ${fresh.size}"
    }
}
