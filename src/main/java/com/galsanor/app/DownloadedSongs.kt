package com.galsanor.app

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.File

/**
 * In-app download library: remembers "song page → downloaded file" so the song page can
 * open downloaded songs.
 */
object DownloadedSongs {
    private const val PREFS = "atomdown"
    private const val KEY = "downloaded_songs_json"

    // In-memory map page → uri; loaded once, persisted as a single JSON blob.
    private var map: MutableMap<String, String>? = null

    @Synchronized
    private fun load(ctx: Context): MutableMap<String, String> {
        // Loaded once per process; later calls reuse this map.
        map?.let { return it }
        val m = mutableMapOf<String, String>()
        // Falls back to the backup copy when the main blob can't be parsed
        for (key in listOf(KEY, KEY + "_bak")) {
            try {
                val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(key, null)
                if (raw != null) {
                    val obj = JSONObject(raw)
                    // Blank values are skipped, so every entry holds a non-blank uri.
                    obj.keys().forEach { k -> val v = obj.optString(k, ""); if (v.isNotBlank()) m[k] = v }
                }
                break
            } catch (e: Exception) { m.clear() }
        }
        map = m; return m
    }

    @Synchronized
    private fun persist(ctx: Context) {
        try {
            val obj = JSONObject(); load(ctx).forEach { (k, v) -> obj.put(k, v) }
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val ed = prefs.edit()
            // The previous main blob becomes the backup, so the backup is always one write behind.
            prefs.getString(KEY, null)?.let { if (it.isNotEmpty()) ed.putString(KEY + "_bak", it) }
            // apply() writes asynchronously; failures are silently ignored.
            ed.putString(KEY, obj.toString()).apply()
        } catch (_: Exception) {}
    }

    /** Remembers `uri` as the download of `page`; keeps at most 400 entries, dropping
     *  the oldest first. */
    @Synchronized
    fun register(ctx: Context, page: String, uri: String) {
        val m = load(ctx)
        // Skips the prefs write when nothing changed.
        if (m[page] == uri) return
        m[page] = uri
        // The map keeps insertion order, so the first key is the oldest page. Updating an existing
        // page keeps its position.
        while (m.size > 400) m.remove(m.keys.first())
        persist(ctx)
    }

    /**
     * Unlike fileFor, this doesn't check that the file still exists.
     */
    fun isDownloaded(ctx: Context, page: String): Boolean = load(ctx).containsKey(page)

    /**
     * The downloaded file uri if it still exists; drops a stale entry when the file
     * is gone, so "downloaded" never shows for a file that's no longer there.
     * Handles both content:// and file uris.
     */
    fun fileFor(ctx: Context, page: String): Uri? {
        val u = load(ctx)[page] ?: return null
        val uri = Uri.parse(u)
        val exists = try {
            // Any non-content scheme is treated as a file path. A uri with no path counts as
            // missing.
            if (uri.scheme != "content") {
                uri.path?.let { File(it).exists() } == true
            } else {
                // A content uri exists when the query returns at least one row.
                ctx.contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.SIZE), null, null, null)
                    ?.use { it.moveToFirst() } == true
            }
        } catch (_: Exception) { false }
        if (!exists) { forget(ctx, page); return null }
        return uri
    }

    @Synchronized
    private fun forget(ctx: Context, page: String) {
        if (load(ctx).remove(page) != null) persist(ctx)
    }
}
