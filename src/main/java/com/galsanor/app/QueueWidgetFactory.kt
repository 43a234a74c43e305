/*
 * Supplies the rows of the queue widget's list from a snapshot of the MusicService queue and its
 * current index, taken in onDataSetChanged and read by getCount and getViewAt. Each row shows its
 * 1-based number or a play mark for the current track, a cleaned title, and a duration read from
 * file metadata and cached by URI in a map shared by all instances. Tapping any cell of a row
 * fills in the row's position as the "index" extra.
 */
package com.galsanor.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Factoria del widget de cola con RemoteViewsFactory.
 * Lee la lista en vivo desde MusicService.
 */
class QueueWidgetFactory(private val context: Context): RemoteViewsService.RemoteViewsFactory {

    private var items: List<MusicService.TrackItem> = emptyList()
    /**
     * -1 matches no position, so no row is highlighted before the first refresh.
     */
    private var current: Int = -1

    override fun onCreate() {}

    override fun onDataSetChanged() {
        items = MusicService.queueSnapshot()
        current = MusicService.queueIndexNow()
    }

    override fun onDestroy() { items = emptyList() }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.widget_queue_row)
        // A position outside the snapshot gets a blank row instead of throwing.
        val item = items.getOrNull(position) ?: run {
            rv.setTextViewText(R.id.rowNum, ""); rv.setTextViewText(R.id.rowTitle, "")
            rv.setTextViewText(R.id.rowDur, ""); return rv
        }
        val isCur = (position == current)
        rv.setTextViewText(R.id.rowNum, if (isCur) "▶" else "${position + 1}")
        rv.setTextViewText(R.id.rowTitle, cleanTitle(item.title))
        rv.setTextColor(R.id.rowTitle, if (isCur) Color.parseColor("#00DDEA") else Color.parseColor("#E8EEF9"))
        rv.setTextColor(R.id.rowNum, if (isCur) Color.parseColor("#00DDEA") else Color.parseColor("#7E93BC"))
        // Duración solo bajo demanda: evita escanear toda la cola.
        rv.setTextViewText(R.id.rowDur, durationOf(item))
        // Al tocar la fila, la plantilla de clic del widget recibe este índice.
        val fill = Intent().putExtra("index", position)
        rv.setOnClickFillInIntent(R.id.rowNum, fill)
        rv.setOnClickFillInIntent(R.id.rowTitle, fill)
        rv.setOnClickFillInIntent(R.id.rowDur, fill)
        return rv
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = true

    companion object {
        // Caché estática compartida (sobrevive a recreate de la factoría).
        private val durCache = HashMap<String, String>()
    }

    private fun cleanTitle(n: String): String {
        var t = n
        // dot > 0 leaves a name that starts with a dot whole; e.g. "Song [AT].mp3" loses ".mp3"
        // and then " [AT]", giving "Song".
        val dot = t.lastIndexOf('.')
        if (dot > 0) t = t.substring(0, dot)
        if (t.endsWith(" [AT]")) t = t.dropLast(5)
        if (t.endsWith(" [Galsanor]")) t = t.dropLast(10)
        return t.trim()
    }

    private fun durationOf(item: MusicService.TrackItem): String {
        val key = item.uri.toString()
        // The lookup runs under the lock; an empty result is cached too, so a failed read is not
        // retried.
        synchronized(durCache) { durCache[key]?.let { return it } }
        var dur = ""
        try {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(context, item.uri)
                val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                // E.g. 185000 ms gives 185 s, shown as "3:05".
                if (ms > 0) { val s = ms / 1000; dur = "%d:%02d".format(s / 60, s % 60) }
            } finally { r.release() }
        } catch (_: Exception) { }
        synchronized(durCache) { durCache[key] = dur }
        return dur
    }
}
