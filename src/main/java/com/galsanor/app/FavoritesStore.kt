package com.galsanor.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local "❤️ Favoritos" list. Songs you tap the heart on, plus songs that
 * "stick": when a song is played 4 times it gets added to your favorites
 * automatically (the user rule: "si reproduzco una canción 4 veces completas
 * automáticamente se ponga como favorita"). Stored as its own JSON array in
 * shared preferences.
 */
object FavoritesStore {

    data class Fav(
        val key: String,
        val title: String,
        val artist: String?,
        val uri: String,
        val online: Boolean,
        val thumb: String?,
        val auto: Boolean, // added by the automatic play-count rule (vs manual heart)
        val dur: Long = 0L // duración en ms (0 si desconocida)
    )

    private const val PREFS = "atomdown"
    private const val KEY_FAVS = "favorites_json"
    private const val KEY_COUNTS = "fav_play_counts"
    private const val KEY_AUTO_DONE = "fav_auto_done"
    private const val KEY_HISTORY = "play_history_json"
    const val AUTO_THRESHOLD = 4 // plays before auto-favoriting

    /**
     * Online songs are keyed by video id, so different URL forms of the same video share one "yt:"
     * key. If no id is found, the whole URL is used.
     */
    fun keyOf(uri: Uri, online: Boolean): String =
        if (online) "yt:${youtubeId(uri.toString()) ?: uri.toString()}" else "local:$uri"

    /** Video id after "v=", "youtu.be/" or "/shorts/"; null unless it is 6..20 chars long. */
    private fun youtubeId(page: String): String? {
        // The markers are checked in order, so a URL that contains "v=" always uses it, even if it
        // also has "youtu.be/".
        val marker = when {
            page.contains("v=") -> "v="
            page.contains("youtu.be/") -> "youtu.be/"
            page.contains("/shorts/") -> "/shorts/"
            else -> return null
        }
        val start = page.indexOf(marker) + marker.length
        // If indexOf returned -1, start would be marker.length - 1. This also rejects a marker at
        // the very end of the string.
        if (start < marker.length || start >= page.length) return null
        // The id stops at the first character outside [A-Za-z0-9-_]. For example,
        // "youtu.be/abc123XYZ?t=5" gives "abc123XYZ" (9 chars, accepted).
        val id = page.substring(start).takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }
        return if (id.length in 6..20) id else null
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun all(ctx: Context): List<Fav> {
        val s = prefs(ctx).getString(KEY_FAVS, null) ?: return emptyList()
        // Si el principal no parsea, caer al backup del último JSON bueno.
        // Si lo anterior se corrompió en algún descuido, leer el
        // backup evita PERDER la lista entera. Si ambos fallan, lista vacía (no crashea).
        val arr = try { JSONArray(s) }
            catch (e: Exception) { try { JSONArray(prefs(ctx).getString(KEY_FAVS + "_bak", null) ?: throw e) } catch (e2: Exception) { return emptyList() } }
        val out = mutableListOf<Fav>()
        for (i in 0 until arr.length()) {
            try {
                // Entries that are not objects are skipped. A missing "k" or "u" throws, which
                // drops only that entry. Every other field falls back to a default.
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    Fav(
                        key = o.getString("k"),
                        title = o.optString("t", "Canción"),
                        artist = o.optString("a", "").ifBlank { null },
                        uri = o.getString("u"),
                        online = o.optBoolean("on", false),
                        thumb = o.optString("th", "").ifBlank { null },
                        auto = o.optBoolean("au", false),
                        dur = o.optLong("d", 0L)
                    )
                )
            } catch (e: Exception) { /* skip corrupt entry, keep the rest */ }
        }
        return out
    }

    @Synchronized
    private fun save(ctx: Context, favs: List<Fav>) {
        val arr = JSONArray()
        for (f in favs) {
            arr.put(JSONObject().apply {
                put("k", f.key); put("t", f.title); put("a", f.artist ?: "")
                put("u", f.uri); put("on", f.online); put("th", f.thumb ?: ""); put("au", f.auto)
                put("d", f.dur)
            })
        }
        // Red: guarda un respaldo del ÚLTIMO JSON bueno antes de sobrescribir.
        // Si el nuevo se corrompe, la lista se recupera del backup al leer favoritos.
        val ed = prefs(ctx).edit()
        // The backup is written only when the stored value is non-empty and parses. A corrupt main
        // value never overwrites the last good backup.
        prefs(ctx).getString(KEY_FAVS, null)
            ?.takeIf { it.isNotEmpty() && runCatching { JSONArray(it) }.isSuccess }
            ?.let { ed.putString(KEY_FAVS + "_bak", it) }
        // The backup and the new list go out in the same editor, so they land together.
        ed.putString(KEY_FAVS, arr.toString()).apply()
    BackupSync.pushSoon(ctx) // favoritos tocados → pedir respaldo
    }

    @Synchronized
    fun isFav(ctx: Context, key: String): Boolean = all(ctx).any { it.key == key }

    /** Adds a favorite at the top of the list, unless its key is already there. */
    @Synchronized
    fun add(ctx: Context, fav: Fav) {
        val cur = all(ctx)
        // Duplicate keys are ignored, so a manual heart and an automatic add can't both create an
        // entry.
        if (cur.any { it.key == fav.key }) return
        save(ctx, listOf(fav) + cur)
    }

    @Synchronized
    fun remove(ctx: Context, key: String) {
        save(ctx, all(ctx).filterNot { it.key == key })
    }

    /**
     * Merge favoritos importados. Se SUMAN sin pisar los que ya tenés: omite
     * los que ya están (por clave única) y agrega el resto tal como vienen.
     */
    @Synchronized
    fun importAll(ctx: Context, favs: List<Fav>) {
        if (favs.isEmpty()) return
        val cur = all(ctx)
        val keys = cur.map { it.key }.toHashSet()
        // Imported entries whose key already exists are dropped, and the stored versions win. The
        // new ones go after the current list.
        val nuevos = favs.filter { it.key !in keys }
        if (nuevos.isEmpty()) return
        save(ctx, cur + nuevos) // merge aditivo, nada se borra
    }

    /**
     * Call on every play. Records it in the listening history and counts plays
     * per song; once a song reaches AUTO_THRESHOLD plays it's added to FAVORITES
     * automatically (once, even if the user later removes it — it won't come
     * back). Returns true only the moment it crosses the threshold, so callers
     * can (optionally) notify.
     */
    @Synchronized
    fun notePlay(ctx: Context, item: MusicService.TrackItem, online: Boolean): Boolean {
        // History is recorded before the favorite checks, so plays of songs that are already
        // favorites still count toward "más escuchadas".
        recordHeard(ctx, item, online) //  escuchados (ranking más-escuchadas)
        val key = keyOf(item.uri, online)
        // Favorites never increment the auto counter.
        if (isFav(ctx, key)) return false // already a favorite — nothing to automate
        val done = readAutoDone(ctx)
        // The done set persists, so a song removed after auto-promotion is never promoted again.
        if (key in done) return false // already auto-promoted once before; never again
        val counts = readCounts(ctx)
        val n = counts.optInt(key, 0) + 1
        counts.put(key, n)
        // Tope: poda las claves más viejas para no crecer sin límite.
        if (counts.length() > 300) {
            val keys = counts.keys()
            // This removes keys from the start of keys() iteration until 300 remain.
            while (keys.hasNext() && counts.length() > 300) { counts.remove(keys.next()) }
        }
        prefs(ctx).edit().putString(KEY_COUNTS, counts.toString()).apply()
        // The count is saved before this check, so plays below the threshold accumulate across
        // calls. With AUTO_THRESHOLD = 4, the fourth counted play proceeds.
        if (n < AUTO_THRESHOLD) return false
        // Kids songs are never auto-favorited; mark them done so they aren't counted again.
        if (KidsFilter.isKids(item.title, item.artist)) {
            // Adding the key to done makes every later call return at the done check, so its count
            // stops growing.
            done.add(key)
            val dArr = JSONArray(); done.forEach { dArr.put(it) }
            prefs(ctx).edit().putString(KEY_AUTO_DONE, dArr.toString()).apply()
            return false
        }
        // dur is not passed, so auto favorites keep the 0 default.
        add(ctx, Fav(key, item.title, item.artist, item.uri.toString(), online, item.artUrl ?: item.thumbUrl, auto = true))
        done.add(key)
        val arr2 = JSONArray(); done.forEach { arr2.put(it) }
        // Because the key goes into done, this path returns true at most once per key.
        prefs(ctx).edit().putString(KEY_AUTO_DONE, arr2.toString()).apply()
        return true
    }

    /** Skips are LOGGED per song (capped at 300 songs). Local, offline. */
    private const val KEY_SKIPS = "fav_skip_counts"
    private fun readSkips(ctx: Context): JSONObject =
        prefs(ctx).getString(KEY_SKIPS, null)?.let { try { JSONObject(it) } catch (e: Exception) { JSONObject() } } ?: JSONObject()

    @Synchronized
    fun noteSkip(ctx: Context, item: MusicService.TrackItem, online: Boolean) {
        try {
            val key = keyOf(item.uri, online)
            val m = readSkips(ctx)
            m.put(key, m.optInt(key, 0) + 1)
            // Tope — podar las claves más viejas si crece mucho.
            if (m.length() > 300) {
                val ks = m.keys(); while (ks.hasNext() && m.length() > 300) { m.remove(ks.next()) }
            }
            prefs(ctx).edit().putString(KEY_SKIPS, m.toString()).apply()
        } catch (e: Exception) { /* never break playback for the model */ }
    }

    /** Skips logged for one song, by its uri string. */
    fun skipCountFor(ctx: Context, uri: String, online: Boolean): Int {
        // The stored uri string is re-parsed so that the key matches the one noteSkip built. An
        // unparsable uri counts as 0 skips.
        val key = try { keyOf(Uri.parse(uri), online) } catch (e: Exception) { return 0 }
        return readSkips(ctx).optInt(key, 0)
    }

    /**
     * Artist affinity: artistKey(lowercased artist) → int[]{plays, skips}.
     * Plays come from your listening history by artist, skips from the log.
     */
    fun singerProfile(ctx: Context): Map<String, IntArray> {
        val out = HashMap<String, IntArray>()
        try {
            val hist = JSONArray(prefs(ctx).getString(KEY_HISTORY, "[]"))
            val skips = readSkips(ctx)
            for (i in 0 until hist.length()) {
                val o = hist.optJSONObject(i) ?: continue
                // Locale.ROOT keeps the lowercasing independent of the device language. Names that
                // differ only in case or surrounding spaces merge.
                val a = o.optString("a", "").trim().lowercase(Locale.ROOT)
                if (a.isEmpty()) continue
                val cell = out.getOrPut(a) { intArrayOf(0, 0) }
                cell[0] += o.optInt("n", 0)
                // Skips are looked up by each history entry's key, so only songs still in the
                // history add skips.
                cell[1] += skips.optInt(o.optString("k", ""), 0)
            }
        } catch (e: Exception) { /* casual */ }
        return out
    }

    /** Cuenta una escucha entera en el historial ("más escuchadas"), sin tocar el conteo de auto-favoritos. */
    @Synchronized
    fun noteFullListen(ctx: Context, item: MusicService.TrackItem, online: Boolean) {
        recordHeard(ctx, item, online)
    }

    @Synchronized
    private fun recordHeard(ctx: Context, item: MusicService.TrackItem, online: Boolean) {
        try {
            val key = keyOf(item.uri, online)
            val hist = try { JSONArray(prefs(ctx).getString(KEY_HISTORY, "[]")) } catch (e: Exception) { JSONArray() }
            var idx = -1
            // An existing entry is matched by key and updated in place, so a song never has two
            // rows.
            for (i in 0 until hist.length()) if (hist.optJSONObject(i)?.optString("k") == key) { idx = i; break }
            val now = System.currentTimeMillis()
            if (idx >= 0) {
                val e = hist.getJSONObject(idx)
                e.put("n", e.optInt("n", 0) + 1); e.put("ts", now)
                e.put("t", item.title); e.put("th", item.artUrl ?: item.thumbUrl ?: "")
            } else {
                hist.put(JSONObject().apply {
                    put("k", key); put("t", item.title); put("a", item.artist ?: "")
                    put("u", item.uri.toString()); put("on", online)
                    put("th", item.artUrl ?: item.thumbUrl ?: "")
                    put("n", 1); put("ts", now)
                })
            }
            // Se conserva la recién escuchada más las 99 más escuchadas ordenadas por conteo (empates: la más
            // reciente primero), así el JSON queda acotado y deja de crecer sin límite.
            val rows = (0 until hist.length()).mapNotNull { hist.optJSONObject(it) }
                .sortedWith(compareByDescending<JSONObject> { it.optString("k") == key }.thenByDescending { it.optInt("n", 0) }.thenByDescending { it.optLong("ts", 0L) })
                .take(100)
            val capped = JSONArray(); rows.forEach { capped.put(it) }
            prefs(ctx).edit().putString(KEY_HISTORY, capped.toString()).apply()
        } catch (e: Exception) { /* never break playback */ }
    }

    /** "Más escuchadas": entradas con más de 10 escuchas (más de 15 si son kids). */
    @Synchronized
    fun mostListened(ctx: Context, limit: Int): List<Heard> =
        topHeard(ctx, 200).filter {
            val th = if (KidsFilter.isKids(it.title, it.artist)) 15 else 10
            // The comparison is strict, so a song needs 11 plays, or 16 for kids songs.
            it.plays > th
        }.take(limit)

    data class Heard(val title: String, val artist: String?, val uri: String, val thumb: String?, val plays: Int)

    /**
     * The blank-uri filter runs after take, so fewer than limit results can come back.
     */
    fun topHeard(ctx: Context, limit: Int): List<Heard> {
        val s = prefs(ctx).getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                // Solo entradas online; las que no tienen campo "on" quedan fuera.
                .filter { it.optBoolean("on", false) }
                .sortedWith(compareByDescending<JSONObject> { it.optInt("n", 0) }.thenByDescending { it.optLong("ts", 0L) })
                .take(limit)
                .map { it -> Heard(it.optString("t", "Canción"), it.optString("a", "").ifBlank { null }, it.optString("u", ""), it.optString("th", "").ifBlank { null }, it.optInt("n", 0)) }
                .filter { it.uri.isNotBlank() }
        } catch (e: Exception) { emptyList() }
    }

    /** Las últimas escuchadas (locales y online), la más reciente primero ("Para ti"). */
    fun recentHeard(ctx: Context, limit: Int): List<Heard> = historyRows(ctx)
        .sortedByDescending { it.optLong("ts", 0L) }.take(limit)
        .map { Heard(it.optString("t", "Canción"), it.optString("a", "").ifBlank { null }, it.optString("u", ""), it.optString("th", "").ifBlank { null }, it.optInt("n", 0)) }
        .filter { it.uri.isNotBlank() }

    /** Totales del historial para el resumen: escuchas sumadas y canciones distintas. */
    fun getTotalPlayCount(ctx: Context): Int = historyRows(ctx).sumOf { it.optInt("n", 0) }
    fun getPlayHistoryCount(ctx: Context): Int = historyRows(ctx).size

    private fun historyRows(ctx: Context): List<JSONObject> = try {
        val a = JSONArray(prefs(ctx).getString(KEY_HISTORY, "[]"))
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    } catch (e: Exception) { emptyList() }

    @Synchronized private fun readCounts(ctx: Context): JSONObject {
        val s = prefs(ctx).getString(KEY_COUNTS, null) ?: return JSONObject()
        return try { JSONObject(s) } catch (e: Exception) { JSONObject() }
    }
    @Synchronized private fun readAutoDone(ctx: Context): MutableSet<String> {
        val s = prefs(ctx).getString(KEY_AUTO_DONE, null) ?: return mutableSetOf()
        return try {
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { a.optString(it).ifBlank { null } }.toMutableSet()
        } catch (e: Exception) { mutableSetOf() }
    }
}
