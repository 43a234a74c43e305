/*
 * Keeps the user's playlists of tracks as a process-wide list backed by a JSON string in private
 * shared preferences. getPlaylists parses the stored JSON once and then serves the cached list.
 * Each mutator loads that list, builds a changed copy and passes the whole list to savePlaylists.
 * savePlaylists rewrites the JSON, keeps the previous valid JSON as a backup string and replaces
 * the cache. All public mutators are synchronized on the object, so one load-modify-save sequence
 * never interleaves with another.
 */
package com.galsanor.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Simple store for user-created playlists.
 *
 * Playlists are persisted as a JSON array in [SharedPreferences] under key "playlists_json".
 * Each playlist contains an id, name, owner, list of entries and a day string.
 */
object PlaylistStore {

    /** Owner id for user-created playlists. */
    const val USER_OWNER = "user"
    const val SOURCE_TAG = "loky"

    private const val PREFS_NAME = "atomdown"
    private const val PLAYLISTS_KEY = "playlists_json"

    /**
     * Null until the first successful parse. After that, every read returns this list, so stored
     * data changed outside this object is not read again.
     */
    private var playlistsCache: List<Playlist>? = null

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun getPlaylists(ctx: Context): List<Playlist> {
        // Empty results from the early returns below are not cached, so a missing or unreadable
        // store is read again on the next call.
        playlistsCache?.let { return it }
        val raw = prefs(ctx).getString(PLAYLISTS_KEY, null) ?: return emptyList()
        val arr = try {
            JSONArray(raw)
        } catch (e: Exception) {
            // The backup is used only when the primary string fails to parse; a missing primary
            // key returns empty without looking at it.
            val bak = prefs(ctx).getString("playlists_json_bak", null) ?: return emptyList()
            try {
                JSONArray(bak)
            } catch (_: Exception) {
                return emptyList()
            }
        }
        val out = mutableListOf<Playlist>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            try {
                val entries = mutableListOf<Entry>()
                val ea = o.optJSONArray("e") ?: JSONArray()
                for (j in 0 until ea.length()) {
                    val eo = ea.optJSONObject(j) ?: continue
                    // An entry lacking "k" or "u" makes getString throw and is dropped on its own,
                    // while the rest of the playlist still loads.
                    try {
                        entries += Entry(
                            key = eo.getString("k"),
                            title = eo.optString("t", "Canción"),
                            artist = eo.optString("a", "").takeIf { !it.isNullOrBlank() },
                            uri = eo.getString("u"),
                            online = eo.optBoolean("on", false),
                            thumb = eo.optString("th", "").takeIf { !it.isNullOrBlank() },
                            dur = eo.optLong("d", 0L)
                        )
                    } catch (_: Exception) {
                        continue
                    }
                }
                // A playlist object without "id" is skipped entirely, along with the entries
                // already parsed for it.
                out += Playlist(
                    id = o.getString("id"),
                    name = o.optString("n", "Lista"),
                    owner = o.optString("ow", USER_OWNER),
                    entries = entries,
                    day = o.optString("d", "")
                )
            } catch (_: Exception) {
                continue
            }
        }
        playlistsCache = out
        return out
    }

    @Synchronized
    private fun savePlaylists(context: Context, playlists: List<Playlist>) {
        val arr = JSONArray()
        playlists.forEach { p ->
            val o = JSONObject()
            o.put("id", p.id)
            o.put("n", p.name)
            o.put("ow", p.owner)
            o.put("d", p.day)
            val ea = JSONArray()
            p.entries.forEach { e ->
                val eo = JSONObject()
                eo.put("k", e.key)
                eo.put("t", e.title)
                eo.put("a", e.artist.orEmpty())
                eo.put("u", e.uri)
                eo.put("on", e.online)
                eo.put("th", e.thumb.orEmpty())
                eo.put("d", e.dur)
                ea.put(eo)
            }
            o.put("e", ea)
            arr.put(o)
        }
        // Keep a .bak copy of the previous save when it is still valid JSON.
        val editor = prefs(context).edit()
        // This is the value being replaced, so the backup holds the state from one save earlier,
        // and only if that string parsed as a JSON array.
        val prev = prefs(context).getString(PLAYLISTS_KEY, null)
        if (!prev.isNullOrEmpty()) {
            try { JSONArray(prev); editor.putString("playlists_json_bak", prev) } catch (_: Exception) {}
        }
        // apply writes to disk asynchronously, so the cache update on the next line is what makes
        // the new state visible at once to later calls.
        editor.putString(PLAYLISTS_KEY, arr.toString()).apply()
        playlistsCache = playlists
        // Request a backup upload of the new state.
        BackupManager.requestUpload(context)
    }

    @Synchronized
    fun createPlaylist(ctx: Context, name: String): Playlist {
        // Ids have the form user_ followed by the current time in milliseconds.
        val p = Playlist(
            id = "user_${System.currentTimeMillis()}",
            name = name,
            owner = USER_OWNER,
            entries = emptyList(),
            day = ""
        )
        savePlaylist(ctx, p)
        return p
    }

    /** Creates [name] and fills it with [entries] in one save, skipping duplicate keys. */
    @Synchronized
    fun createPlaylistWith(ctx: Context, name: String, entries: List<Entry>): Playlist {
        val seen = HashSet<String>()
        // HashSet.add returns false for a key already seen, so only the first entry of each key is
        // kept, in input order.
        val dedup = entries.filter { seen.add(it.key) }
        val p = Playlist(
            id = "user_${System.currentTimeMillis()}",
            name = name,
            owner = USER_OWNER,
            entries = dedup,
            day = ""
        )
        savePlaylist(ctx, p)
        return p
    }

    @Synchronized
    fun getPlaylist(ctx: Context, id: String): Playlist? = getPlaylists(ctx).find { it.id == id }

    @Synchronized
    fun savePlaylist(ctx: Context, playlist: Playlist) {
        val all = getPlaylists(ctx).toMutableList()
        val idx = all.indexOfFirst { it.id == playlist.id }
        // An existing playlist is replaced in place to keep its position; a new one is appended at
        // the end.
        if (idx >= 0) all[idx] = playlist else all.add(playlist)
        savePlaylists(ctx, all)
    }

    @Synchronized
    fun removePlaylist(ctx: Context, id: String) {
        val all = getPlaylists(ctx).filterNot { it.id == id }
        savePlaylists(ctx, all)
    }

    @Synchronized
    fun renamePlaylist(ctx: Context, id: String, name: String) {
        val p = getPlaylist(ctx, id) ?: return
        savePlaylist(ctx, p.copy(name = name))
    }

    @Synchronized
    fun addEntry(ctx: Context, id: String, entry: Entry): Boolean {
        val p = getPlaylist(ctx, id) ?: return false
        // Keys stay unique within a playlist, so adding a key that is already present changes
        // nothing and returns false.
        if (p.entries.any { it.key == entry.key }) return false
        savePlaylist(ctx, p.copy(entries = p.entries + entry))
        return true
    }

    /** Adds many tracks in a single save, skipping dupes. Returns the number added. */
    @Synchronized
    fun addEntries(ctx: Context, id: String, entries: List<Entry>): Int {
        if (entries.isEmpty()) return 0
        val all = getPlaylists(ctx).toMutableList()
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return 0
        val p = all[idx]
        val existing = p.entries.map { it.key }.toHashSet()
        // The set starts with the playlist's keys and grows as entries pass, so both existing keys
        // and repeats within the input are dropped. With existing {a} and input [a, b, b], only b
        // is added and 1 is returned.
        val add = entries.filter { existing.add(it.key) }
        if (add.isEmpty()) return 0
        all[idx] = p.copy(entries = p.entries + add)
        savePlaylists(ctx, all)
        return add.size
    }

    @Synchronized
    fun removeEntry(ctx: Context, id: String, key: String) {
        val p = getPlaylist(ctx, id) ?: return
        savePlaylist(ctx, p.copy(entries = p.entries.filter { it.key != key }))
    }

    @Synchronized
    fun clearPlaylist(ctx: Context, id: String) {
        val p = getPlaylist(ctx, id) ?: return
        savePlaylist(ctx, p.copy(entries = emptyList()))
    }

    /** Moves the entry with [key] by [to] positions; does nothing if the target is out of range. */
    @Synchronized
    fun moveEntry(ctx: Context, id: String, key: String, to: Int) {
        val p = getPlaylist(ctx, id) ?: return
        val from = p.entries.indexOfFirst { it.key == key }
        if (from < 0) return
        // to is an offset, not an index. For entries [x, y, z], moving y by 1 gives toIdx 2, and
        // removing y then inserting it at 2 yields [x, z, y]. Moving y by -2 gives -1 and returns
        // without saving.
        val toIdx = from + to
        if (toIdx !in p.entries.indices) return
        val list = p.entries.toMutableList()
        list.add(toIdx, list.removeAt(from))
        savePlaylist(ctx, p.copy(entries = list))
    }

    @Synchronized
    fun importPlaylists(ctx: Context, lists: List<Playlist>) {
        val existing = getPlaylists(ctx)
        val existingIds = existing.map { it.id }.toHashSet()
        // Only user-owned playlists whose ids are not already stored are appended, and stored
        // playlists with a matching id are left unchanged.
        val toAdd = lists.filter { it.owner == USER_OWNER && it.id !in existingIds }
        if (toAdd.isEmpty()) return
        savePlaylists(ctx, existing + toAdd)
    }

    /**
     * Builds a track key from the uri and online flag with FavoriteStore.buildTrackKey.
     */
    fun resolveUri(uri: Uri, online: Boolean): String = FavoriteStore.buildTrackKey(uri, online)

    // Entry describes a saved track with a stable key, display info and how to play it.
    data class Entry(
        val key: String,
        val title: String,
        val artist: String?,
        val uri: String,
        val online: Boolean,
        val thumb: String?,
        val dur: Long = 0L
    )

    data class Playlist(
        val id: String,
        val name: String,
        val owner: String,
        val entries: List<Entry>,
        val day: String
    )
}
