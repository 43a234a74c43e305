/*
 * Asks MusicService to extend the queue when the playlist is scrolled near its end. It passes
 * along a PlaylistReloadCallback built from the same dialog, lists and views, so that added tracks
 * reach the visible list.
 */
package com.galsanor.app

import android.app.Dialog
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

internal class PlaylistScrollListener(
    private val dialog: Dialog,
    private val tracks: MutableList<MusicService.QueueItem>,
    private val items: MutableList<Any>,
    private val activity: AudioPlayerActivity,
    private val listView: ListView,
    private val counter: TextView
) : AbsListView.OnScrollListener {
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Fires when the last visible row is within three rows of the end: 10 visible rows from
        // row 40 of 52 gives 50 ≥ 49. Every onScroll call inside that range sends another request.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
            MusicService.extendSearchResults(PlaylistReloadCallback(dialog, tracks, items, activity, listView, counter))
        }
    }
}
