/*
 * Supplies rows for the widget's queue list. onDataSetChanged copies the queue and current index
 * from MusicService. getViewAt then builds each row with a cleaned title, a cached duration,
 * highlighting for the playing row and a fill-in intent carrying the row index. Durations come
 * from MediaMetadataRetriever and go into a cache shared by all instances.
 */
package com.galsanor.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.widget.RemoteViews
import android.widget.RemoteViewsService

class QueueRemoteViewsFactory(private val context: Context) :
    RemoteViewsService.RemoteViewsFactory {

    private var tracks: List<MusicService.QueueItem> = emptyList()
    /**
     * -1 matches no row, so nothing is highlighted before the first refresh.
     */
    private var currentIndex = -1

    override fun onCreate() {}

    override fun onDataSetChanged() {
        tracks = MusicService.getQueueItems()
        currentIndex = MusicService.queueIndexNow()
    }

    override fun onDestroy() { tracks = emptyList() }

    override fun getCount(): Int = tracks.size

    private fun cleanTitle(title: String): String {
        // Example: "Song [AT].mp3" loses ".mp3" here and " [AT]" below, giving "Song"; ".mp3"
        // alone is kept whole because its dot is at index 0.
        var t = title.let { val i = it.lastIndexOf('.'); if (i > 0) it.substring(0, i) else it }
        if (t.endsWith(" [AT]")) t = t.dropLast(5)
        if (t.endsWith(" [Sonavel]")) t = t.dropLast(10)
        return t.trim()
    }

    companion object {
        // Shared duration cache, cleared once it reaches 300 entries.
        private val durationCache = HashMap<String, String>()
    }

    private fun getDurationText(item: MusicService.QueueItem): String {
        val cacheKey = item.getContentUri().toString()
        // Failed reads are cached as "" too, so a track is not read again until the cache is
        // cleared.
        synchronized(durationCache) { durationCache[cacheKey]?.let { return it } }
        val text = try {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(context, item.getContentUri())
                val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()?.takeIf { it > 0 }
                if (ms != null) {
                    // Example: 185000 ms gives s = 185, shown as "3:05"; hours are not split out,
                    // so 3725 s shows as "62:05".
                    val s = ms / 1000; String.format("%d:%02d", s / 60, s % 60)
                } else ""
            } finally { r.release() }
        } catch (_: Exception) { "" }
        synchronized(durationCache) {
            // The whole cache is emptied rather than single entries evicted, so every duration is
            // read again afterwards.
            if (durationCache.size >= 300) durationCache.clear()
            durationCache[cacheKey] = text
        }
        return text
    }

    override fun getViewAt(position: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_queue_row)
        // A position outside the current snapshot yields a blank row instead of throwing.
        val item = tracks.getOrNull(position) ?: run {
            views.setTextViewText(R.id.rowNum,   "")
            views.setTextViewText(R.id.rowTitle, "")
            views.setTextViewText(R.id.rowDur,   "")
            return views
        }
        val isPlaying = position == currentIndex
        views.setTextViewText(R.id.rowNum,   if (isPlaying) "▶" else "${position + 1}")
        views.setTextViewText(R.id.rowTitle, cleanTitle(item.getDisplayTitle()))
        views.setTextColor(R.id.rowTitle, if (isPlaying) Color.parseColor("#00DDEA") else Color.parseColor("#E8EEF9"))
        views.setTextColor(R.id.rowNum,   if (isPlaying) Color.parseColor("#00DDEA") else Color.parseColor("#7E93BC"))
        views.setTextViewText(R.id.rowDur, getDurationText(item))

        // Fill-in intent carries the index of the tapped row.
        val fillIntent = android.content.Intent().putExtra("index", position)
        views.setOnClickFillInIntent(R.id.rowNum,   fillIntent)
        views.setOnClickFillInIntent(R.id.rowTitle, fillIntent)
        views.setOnClickFillInIntent(R.id.rowDur,   fillIntent)
        return views
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Ids are positions, so they change when the queue changes order, consistent with hasStableIds
     * returning false.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
}
