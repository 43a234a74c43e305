/*
 * Polls MusicService every 1.5 seconds while the playlist dialog is showing and keeps the dialog's
 * list current. Each pass does three things. It copies the queue into the shared tracks and items
 * lists when the queue's size or the MusicService.bufferLevel index has moved. It shows or hides a
 * loading row. It refreshes the adapter when the count of resolved tracks changes. The lastIndex
 * and resolvedCount refs carry state from one pass to the next, and the task reposts itself on
 * handler until the dialog closes.
 */
package com.galsanor.app

import android.app.Dialog
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import cache.ArtworkLoader
import com.galsanor.app.AudioPlayerActivity.QueueAdapter
import kotlin.jvm.internal.Ref

internal class PlaylistRefreshTask(
    private val dialog: Dialog,
    private val tracks: MutableList<MusicService.QueueItem>,
    private val lastIndex: Ref.IntRef,
    private val items: MutableList<Any>,
    private val activity: AudioPlayerActivity,
    private val listView: ListView,
    private val counter: TextView,
    private val loadingText: TextView,
    private val loadingRow: LinearLayout,
    private val resolvedCount: Ref.IntRef,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Returning here also ends the polling loop, because the repost at the end is never
        // reached.
        if (!dialog.isShowing) return
        val fresh = MusicService.queueItems
        // bufferLevel is used as the zero-based index of the current track in the queue.
        val curIdx = MusicService.bufferLevel

        // Check if anything changed
        val changed = fresh.size != tracks.size || curIdx != lastIndex.element
        // Only size and index are compared, so if entries are replaced without changing the
        // queue's length, the lists are not reloaded here.
        if (changed) {
            lastIndex.element = curIdx
            tracks.clear()
            tracks.addAll(fresh)
            items.clear()
            // items is rebuilt by buildItems from the queue size and current index, and only then
            // is the adapter told its data changed.
            items.addAll(buildItems(activity, fresh.size, curIdx))
            (listView.adapter as? QueueAdapter)?.notifyDataSetChanged()
            // Shown one-based: index 4 in a 20-track queue reads "5 de 20".
            counter.text = "${curIdx + 1} de ${fresh.size}"
        }

        // Show loading state while the next page is being fetched
        if (MusicService.isAudioEffectsReady) {
            val pageName = MusicService.currentPageKey
            // A null or blank currentPageKey falls back to a generic message instead of naming the
            // page.
            loadingText.text = if (pageName.isNullOrBlank()) "Cargando más canciones…" else "Cargando las canciones de $pageName…"
            loadingRow.visibility = View.VISIBLE
        } else if (loadingRow.visibility == View.VISIBLE) {
            // The row is hidden only when it is currently visible, so a pass with nothing loading
            // makes no visibility change.
            loadingRow.visibility = View.GONE
        }

        // Count the tracks that are not remote or that the artwork loader already knows
        val resolved = tracks.count { item ->
            val uri = item.contentUri.toString()
            // Any URI that does not start with "http" counts at once (the prefix also matches
            // "https"); other tracks count only once ArtworkLoader.findHeadInfo returns a non-null
            // result for them.
            val hasNet = !uri.startsWith("http") || ArtworkLoader.findHeadInfo(activity, uri) != null
            hasNet
        }
        // Comparing against the previous count limits adapter refreshes to passes where the number
        // of resolved tracks actually changed.
        if (resolved != resolvedCount.element) {
            resolvedCount.element = resolved
            (listView.adapter as? QueueAdapter)?.notifyDataSetChanged()
        }

        // Reposting this same instance keeps a single loop running, and the 1500 ms delay sets the
        // polling rate.
        handler.postDelayed(this, 1500)
    }
}
