/*
 * Keeps a music player's favorites, per-track play and skip counters, the set of auto-favorited
 * keys and a capped play history as JSON strings in one private SharedPreferences file. Every
 * stored item is looked up by the key from buildTrackKey, so callers must pass the same online
 * flag for a track each time. recordPlay drives the flow: it updates the history first, then
 * counts the play and, at PLAY_THRESHOLD, adds the track to the favorites and marks its key as
 * done so it is never counted again. The history readers parse the stored array again on each call
 * and then filter and sort it. Every public method that writes is @Synchronized on the object, so
 * read-modify-write sequences inside this process do not interleave.
 */
package com.galsanor.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object FavoriteStore {

    private const val PREFS_NAME        = "atomdown"
    private const val KEY_FAVORITES     = "favorites_json"
    private const val KEY_PLAY_COUNTS   = "fav_play_counts"    // {"yt:ID": 12, ...}
    private const val KEY_AUTO_DONE     = "fav_auto_done"       // JSON set of keys auto-favorited
    private const val KEY_SKIP_COUNTS   = "fav_skip_counts"     // {"yt:ID": 7, ...}
    private const val KEY_PLAY_HISTORY  = "play_history_json"   // [{k,t,a,u,on,th,n(plays),ts(lastMs)}]

    /** Reproducciones necesarias para que una canción se auto-añada a Favoritos. */
    const val PLAY_THRESHOLD = 4

    /**
     * Saved by saveFavorites under short JSON names; auto is true only for entries that recordPlay
     * adds, and duration is stored as "d", defaulting to 0 when missing.
     */
    data class Favorite(
        val key: String,
        val title: String,
        val artist: String?,
        val uri: String,
        val online: Boolean,
        val thumb: String?,
        val auto: Boolean,
        val duration: Long = 0L
    )

    /**
     * Built from a history entry by historyEntryToTrack; plays is that entry's "n" counter, not
     * the play count used for auto-favorites.
     */
    data class PlayedTrack(
        val title: String,
        val artist: String?,
        val uri: String,
        val thumb: String?,
        val plays: Int
    )

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Key helpers ──────────────────────────────────────────────────────────

    /** Generate a stable key for a track — YouTube video ID or local URI. */
    fun buildTrackKey(uri: Uri, online: Boolean): String =
        if (online) "yt:${extractYoutubeId(uri.toString()) ?: uri.toString()}"
        else "local:$uri"

    private fun extractYoutubeId(urlStr: String): String? {
        for (marker in listOf("v=", "youtu.be/", "/shorts/")) {
            val idx = urlStr.indexOf(marker)
            if (idx >= 0) {
                val sub = urlStr.substring(idx + marker.length)
                val clean = sub.takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }
                return clean.takeIf { it.length in 6..20 }
            }
        }
        return null
    }

    // ── Auto-favorites ───────────────────────────────────────────────────────

    @Synchronized
    private fun getPlayCounts(context: Context): JSONObject {
        // A missing or unparsable value yields an empty object, so counting starts again from zero
        // instead of failing.
        val json = getPrefs(context).getString(KEY_PLAY_COUNTS, null) ?: return JSONObject()
        return try { JSONObject(json) } catch (e: Exception) { JSONObject() }
    }

    /**
     * Not synchronized itself; each caller is.
     */
    private fun getSkipCounts(context: Context): JSONObject {
        val json = getPrefs(context).getString(KEY_SKIP_COUNTS, null) ?: return JSONObject()
        return try { JSONObject(json) } catch (e: Exception) { JSONObject() }
    }

    @Synchronized
    private fun getAutoDoneKeys(context: Context): MutableSet<String> {
        // Stored as a JSON array. Blank entries are dropped, and the result is a mutable
        // insertion-ordered set so callers can add a key and pass it straight to saveAutoDoneKeys.
        val json = getPrefs(context).getString(KEY_AUTO_DONE, null) ?: return mutableSetOf()
        return try {
            val arr = JSONArray(json)
            val set = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                val k = arr.optString(i)
                if (k.isNotBlank()) set.add(k)
            }
            set
        } catch (e: Exception) { mutableSetOf() }
    }

    private fun saveAutoDoneKeys(context: Context, keys: Set<String>) {
        // Keep the set bounded so it doesn't grow forever
        val trimmed = if (keys.size > 1000) keys.toList().takeLast(1000) else keys.toList()
        val arr = JSONArray()
        trimmed.forEach { arr.put(it) }
        getPrefs(context).edit().putString(KEY_AUTO_DONE, arr.toString()).apply()
    }

    // ── Play history ─────────────────────────────────────────────────────────

    @Synchronized
    private fun updatePlayHistory(context: Context, item: MusicService.QueueItem, online: Boolean) {
        // Registrar la reproducción por título y artista.
        SingerScores.recordTitlePlay(context, item.displayTitle, item.artistName)
        // Historial de reproducción (preserva "más puestas", aunque se des-favorezcan).
        try {
            val k = buildTrackKey(item.contentUri, online)
            // A missing or corrupt history starts as an empty array, and the next save overwrites
            // it.
            val hist = try { JSONArray(getPrefs(context).getString(KEY_PLAY_HISTORY, "[]")) } catch (_: Exception) { JSONArray() }
            // Linear search by key; the history is at most 100 entries after each save.
            var found = -1; for (i in 0 until hist.length()) { if (hist.optJSONObject(i)?.optString("k") == k) { found = i; break } }
            val now = System.currentTimeMillis()
            // "th" = artworkUrl, o thumbnailUrl si no hay.
            if (found >= 0) {
                // A repeat play raises n, refreshes ts, title and thumbnail; artist, uri and
                // online keep the values from the first play.
                val o = hist.getJSONObject(found); o.put("n", o.optInt("n", 0) + 1); o.put("ts", now)
                o.put("t", item.displayTitle); o.put("th", item.artworkUrl ?: item.thumbnailUrl ?: "")
            } else {
                val o = JSONObject()
                o.put("k", k); o.put("t", item.displayTitle); o.put("a", item.artistName ?: "")
                o.put("u", item.contentUri.toString()); o.put("on", online); o.put("th", item.artworkUrl ?: item.thumbnailUrl ?: ""); o.put("n", 1); o.put("ts", now); hist.put(o)
            }
            // History keeps the entry just played plus 99 ranked by plays, then by last play.
            val sorted = (0 until hist.length()).mapNotNull { hist.optJSONObject(it) }.sortedWith(compareByDescending<JSONObject> { it.optString("k") == k }.thenByDescending { it.optInt("n", 0) }.thenByDescending { it.optLong("ts", 0) }).take(100)
            // The ranking is what gets stored, so index 0 is always the last track played. With
            // 101 entries, the 101st by plays and recency is dropped even if it was just added
            // before another play.
            val out = JSONArray(); sorted.forEach { out.put(it) }
            // Any failure here is swallowed, so a history problem never stops recordPlay from
            // counting the play afterwards.
            getPrefs(context).edit().putString(KEY_PLAY_HISTORY, out.toString()).apply()
        } catch (_: Exception) {}
    }

    /** Solo registra la reproducción en el historial, sin contar para auto-favoritos. */
    @Synchronized
    fun recordHistory(ctx: Context, item: MusicService.QueueItem, online: Boolean) {
        // Leaves play counts, the auto-done set and favorites untouched.
        updatePlayHistory(ctx, item, online)
    }

    /**
     * Missing fields fall back to a default title, an empty uri or zero plays; blank artist and
     * thumbnail become null.
     */
    private fun historyEntryToTrack(o: JSONObject): PlayedTrack =
        PlayedTrack(
            title  = o.optString("t", "Canción"),
            artist = o.optString("a", "").takeIf { it.isNotBlank() },
            uri    = o.optString("u", ""),
            thumb  = o.optString("th", "").takeIf { it.isNotBlank() },
            plays  = o.optInt("n", 0)
        )

    /** Número de entradas del historial. */
    @Synchronized
    fun getHistorySize(ctx: Context): Int {
        // Counts only elements that are JSON objects; a missing or corrupt history gives 0.
        val hist = getPrefs(ctx).getString(KEY_PLAY_HISTORY, null) ?: return 0
        return try {
            val arr = JSONArray(hist)
            var c = 0
            for (i in 0 until arr.length()) {
                if (arr.optJSONObject(i) != null) c++
            }
            c
        } catch (_: Exception) { 0 }
    }

    /** Suma de reproducciones de todo el historial. */
    @Synchronized
    fun getTotalPlays(ctx: Context): Int {
        // Sums only entries still in the capped history, so plays of evicted tracks are not
        // included.
        val hist = getPrefs(ctx).getString(KEY_PLAY_HISTORY, null) ?: return 0
        return try {
            val arr = JSONArray(hist)
            var c = 0
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                c += o.optInt("n", 0)
            }
            c
        } catch (_: Exception) { 0 }
    }

    /** Canciones online puestas al menos 3 veces y no oídas en los últimos 30 días,
     *  ordenadas por reproducciones. */
    @Synchronized
    fun getForgottenTracks(ctx: Context, limit: Int): List<PlayedTrack> {
        val hist = getPrefs(ctx).getString(KEY_PLAY_HISTORY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(hist)
            // 2_592_000_000 ms is 30 × 86,400,000. The range 1 until cutoff also excludes entries
            // with no ts (0) and anything played at or after the cutoff.
            val cutoff = System.currentTimeMillis() - 2_592_000_000L // 30 días
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optBoolean("on", false) && it.optInt("n", 0) >= 3 && it.optLong("ts", 0L) in 1L until cutoff }
                .sortedWith(compareByDescending<JSONObject> { it.optInt("n", 0) })
                .take(limit)
                .map { historyEntryToTrack(it) }
                .filter { it.uri.isNotBlank() }
        } catch (_: Exception) { emptyList() }
    }

    /** Canciones online del historial, de la más reciente a la más antigua. */
    @Synchronized
    fun getRecentOnline(ctx: Context, limit: Int): List<PlayedTrack> {
        // Local tracks are excluded; order is by the last-play timestamp only.
        val hist = getPrefs(ctx).getString(KEY_PLAY_HISTORY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(hist)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optBoolean("on", false) }
                .sortedWith(compareByDescending<JSONObject> { it.optLong("ts", 0L) })
                .take(limit)
                .map { historyEntryToTrack(it) }
                .filter { it.uri.isNotBlank() }
        } catch (_: Exception) { emptyList() }
    }

    /** Canciones online del historial por reproducciones (y después por recientes). */
    @Synchronized
    fun getTopOnline(ctx: Context, limit: Int): List<PlayedTrack> {
        // Equal play counts are ordered by the more recent last play.
        val hist = getPrefs(ctx).getString(KEY_PLAY_HISTORY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(hist)
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optBoolean("on", false) }
                .sortedWith(compareByDescending<JSONObject> { it.optInt("n", 0) }.thenByDescending { it.optLong("ts", 0L) })
                .take(limit)
                .map { historyEntryToTrack(it) }
                .filter { it.uri.isNotBlank() }
        } catch (_: Exception) { emptyList() }
    }

    /** Canciones online con más de 10 reproducciones (más de 15 si es contenido infantil). */
    @Synchronized
    fun getHeavyRotation(ctx: Context, limit: Int): List<PlayedTrack> =
        getTopOnline(ctx, 200)
            .filter { it.plays > (if (KidsFilter.isKidsContent(it.title, it.artist)) 15 else 10) }
            .take(limit)

    /**
     * Incrementa el contador del track y, si acaba de cruzar el umbral, lo añade
     * automáticamente a Favoritos. Devuelve true si fue auto-añadido.
     *
     * Un track YA en favoritos no vuelve a contar (anti-spam).
     *
     * Los tracks con contenido infantil nunca se auto-favoritan; al cruzar el
     * umbral solo se marcan como ya procesados.
     */
    @Synchronized
    fun recordPlay(context: Context, item: MusicService.QueueItem, online: Boolean): Boolean {
        // The history is updated before any early return, so it grows even for favorites and for
        // keys already auto-handled.
        updatePlayHistory(context, item, online)

        val key    = buildTrackKey(item.contentUri, online)
        if (isFavorite(context, key)) return false                   // let manual curation alone
        if (getAutoDoneKeys(context).contains(key)) return false     // already auto-favorited before

        // Count this play (incluso si es infantil)
        val counts = getPlayCounts(context)
        // Example: the 3rd counted play gives 3 and returns false below; the 4th gives 4 and
        // reaches PLAY_THRESHOLD.
        val current = counts.optInt(key, 0) + 1
        counts.put(key, current)
        // Trim to avoid unbounded growth
        if (counts.length() > 300) {
            // Removes keys in the order keys() yields them until only 300 remain.
            val keys = counts.keys().asSequence().toList()
            for (k in keys) { if (counts.length() > 300) counts.remove(k) else break }
        }
        getPrefs(context).edit().putString(KEY_PLAY_COUNTS, counts.toString()).apply()

        // The counter is not cleared after the threshold; the auto-done check above stops further
        // counting.
        if (current < PLAY_THRESHOLD) return false

        // Threshold crossed — auto-favorite, EXCEPTO contenido infantil: ver nota.
        if (KidsFilter.isKidsContent(item.displayTitle, item.artistName)) {
            // Marking the key done makes later plays return early at the auto-done check, so its
            // count stops growing.
            val s = getAutoDoneKeys(context).apply { add(key) }
            saveAutoDoneKeys(context, s)
            return false
        }
        // addFavorite puts the new entry at the front and does nothing if the key appeared
        // meanwhile.
        addFavorite(context, Favorite(
            key    = key,
            title  = item.displayTitle,
            artist = item.artistName,
            uri    = item.contentUri.toString(),
            online = online,
            thumb  = item.artworkUrl ?: item.thumbnailUrl,
            auto   = true
        ))
        // The set is read again after addFavorite, then the key is added and saved.
        val s = getAutoDoneKeys(context).apply { add(key) }
        saveAutoDoneKeys(context, s)
        return true
    }

    /** Suma un salto a la canción (contador fav_skip_counts). */
    @Synchronized
    fun recordSkip(context: Context, item: MusicService.QueueItem, online: Boolean) {
        try {
            // Counts skips for any track, favorite or not, with the same 300-key trimming as play
            // counts.
            val key = buildTrackKey(item.contentUri, online)
            val counts = getSkipCounts(context)
            val current = counts.optInt(key, 0) + 1
            counts.put(key, current)
            if (counts.length() > 300) {
                val keys = counts.keys().asSequence().toList()
                for (k in keys) { if (counts.length() > 300) counts.remove(k) else break }
            }
            getPrefs(context).edit().putString(KEY_SKIP_COUNTS, counts.toString()).apply()
        } catch (_: Exception) {}
    }

    /** Estadísticas del historial agregadas POR ARTISTA (lowercase): total de
     *  puestas y total de saltos, como [plays, skips]. Lee play_history_json +
     *  fav_skip_counts. */
    @Synchronized
    fun getArtistStats(ctx: Context): Map<String, IntArray> {
        // Artists are trimmed and lowercased, so "Ana " with n=3 and "ana" with n=5 merge into
        // plays 8. Entries with no artist are skipped, and skips count only for keys still in the
        // history.
        val res = HashMap<String, IntArray>() // [plays, skips]
        try {
            val hist = JSONArray(getPrefs(ctx).getString(KEY_PLAY_HISTORY, "[]"))
            val skips = getSkipCounts(ctx)
            for (i in 0 until hist.length()) {
                val o = hist.optJSONObject(i) ?: continue
                val a = o.optString("a", "").trim().lowercase()
                if (a.isEmpty()) continue
                val e = res.getOrPut(a) { intArrayOf(0, 0) }
                e[0] += o.optInt("n", 0)
                e[1] += skips.optInt(o.optString("k", ""), 0)
            }
        } catch (_: Exception) {}
        return res
    }

    /** Saltos acumulados de una canción por su [uri] (contador fav_skip_counts). */
    @Synchronized
    fun getSkipCount(ctx: Context, uri: String, online: Boolean): Int {
        // An unparsable uri gives 0. The online flag must match the one recordSkip used, or the
        // key differs and 0 is returned.
        val key = try { buildTrackKey(Uri.parse(uri), online) } catch (e: Exception) { return 0 }
        return getSkipCounts(ctx).optInt(key, 0)
    }

    @Synchronized
    fun addFavorite(ctx: Context, fav: Favorite) {
        val favs = getFavorites(ctx)
        // A duplicate key is a no-op; otherwise the new favorite goes first.
        if (favs.any { it.key == fav.key }) return
        saveFavorites(ctx, listOf(fav) + favs)
    }

    /** Añade al final los favoritos cuya clave aún no está guardada. */
    @Synchronized
    fun addFavorites(ctx: Context, favs: List<Favorite>) {
        if (favs.isEmpty()) return
        val current = getFavorites(ctx)
        val keys = current.map { it.key }.toHashSet()
        // Only keys missing from the stored list are appended, after the existing ones.
        val missing = favs.filter { it.key !in keys }
        if (missing.isEmpty()) return
        saveFavorites(ctx, current + missing)
    }

    @Synchronized
    fun removeFavorite(ctx: Context, key: String) {
        // An unknown key still rewrites the list, which also refreshes the backup copy.
        val filtered = getFavorites(ctx).filterNot { it.key == key }
        saveFavorites(ctx, filtered)
    }

    /**
     * Parses the whole favorites list on every call; recordPlay calls this for each play.
     */
    @Synchronized
    fun isFavorite(ctx: Context, key: String): Boolean =
        getFavorites(ctx).any { it.key == key }

    @Synchronized
    fun getFavorites(ctx: Context): List<Favorite> {
        // When the primary key is absent, the result is empty without checking the backup.
        val json = getPrefs(ctx).getString(KEY_FAVORITES, null) ?: return emptyList()
        val arr = try { JSONArray(json) } catch (e: Exception) {
            // Primary is corrupt — try backup
            val bak = getPrefs(ctx).getString("${KEY_FAVORITES}_bak", null)
            // The backup is used only when the primary fails to parse; if both fail, the list is
            // empty.
            try { if (bak != null) JSONArray(bak) else return emptyList() } catch (_: Exception) { return emptyList() }
        }
        val list = mutableListOf<Favorite>()
        for (i in 0 until arr.length()) {
            // Entries without "k" or "u" make getString throw and are skipped one by one, so one
            // bad entry does not lose the rest.
            val o = arr.optJSONObject(i) ?: continue
            try {
                list.add(Favorite(
                    key    = o.getString("k"),
                    title  = o.optString("t", "Canción"),
                    artist = o.optString("a").takeIf { it.isNotBlank() },
                    uri    = o.getString("u"),
                    online = o.optBoolean("on", false),
                    thumb  = o.optString("th").takeIf { it.isNotBlank() },
                    auto   = o.optBoolean("au", false),
                    duration = o.optLong("d", 0L)
                ))
            } catch (_: Exception) {}
        }
        return list
    }

    @Synchronized
    private fun saveFavorites(ctx: Context, favorites: List<Favorite>) {
        // Uses the same short names that getFavorites reads back, plus "au" and "d".
        val arr = JSONArray()
        favorites.forEach { f ->
            arr.put(JSONObject().apply {
                put("k",  f.key)
                put("t",  f.title)
                put("a",  f.artist ?: "")
                put("u",  f.uri)
                put("on", f.online)
                put("th", f.thumb ?: "")
                put("au", f.auto)
                put("d",  f.duration)
            })
        }
        val prefs = getPrefs(ctx)
        val editor = prefs.edit()
        // Backup: guardar valor anterior antes de sobrescribir
        val old = prefs.getString(KEY_FAVORITES, null)
        // The old value becomes the backup only if it parses as an array, so a corrupt primary
        // never replaces a good backup. Backup and new primary are written with the same apply.
        if (!old.isNullOrEmpty()) {
            try { JSONArray(old); editor.putString("${KEY_FAVORITES}_bak", old) } catch (_: Exception) {}
        }
        editor.putString(KEY_FAVORITES, arr.toString()).apply()
        // Called after every save, including removals.
        BackupManager.requestUpload(ctx)
    }
}
