package com.galsanor.app

import android.content.Context
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import java.util.Locale
import kotlin.math.abs

/**
 * Fotos de artistas (avatar tipo canal) vía extractor de NewPipe.
 * En búsqueda de canciones / Trending las portadas son miniaturas del video,
 * no la foto del cantante.
 */
object SingerAvatars {

    data class Singer(
        val name: String,
        val avatar: String?,
        val fallbackThumb: String?
    )

    @Volatile private var singerCache: Map<String, String>? = null

    /** Persiste avatares en las preferencias para reutilizarlos sin nueva búsqueda. */
    @Synchronized
    private fun saveAvatar(context: Context, name: String, avatar: String) {
        if (name.isBlank() || avatar.isBlank()) return
        try {
            val prefs = context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            val json = try { JSONObject(prefs.getString("singer_avatars", null) ?: "{}") } catch (_: Exception) { JSONObject() }
            // Skips the write when the stored value is already the same.
            if (json.optString(name) == avatar) return // ya estaba, no reescribir
            json.put(name, avatar)
            // Tope para no crecer sin medida
            if (json.length() > 300) {
                val it = json.keys()
                while (json.length() > 300 && it.hasNext()) { json.remove(it.next()); }
            }
            prefs.edit().putString("singer_avatars", json.toString()).apply()
            // Drops the memory map so the next lookup reloads preferences and sees this entry.
            singerCache = null
        } catch (_: Exception) {}
    }

    private fun buildSingers(items: List<StreamInfoItem>, limit: Int): List<Singer> {
        val byName = LinkedHashMap<String, Singer>()
        for (item in items) {
            if (byName.size >= limit) break
            val rawName = item.uploaderName ?: continue
            val key = normalizeName(rawName)
            // Dedupes by normalized key, so "Name", "Name - Topic" and "NameVEVO" collapse into
            // one entry and the first item seen wins.
            if (key.isBlank() || key == "sin artista" || byName.containsKey(key)) continue

            // Avatar de mayor ancho del canal
            val avatar = item.uploaderAvatars
                .maxByOrNull { it.width }?.url
                ?.takeIf { it.isNotBlank() }

            // Picks the thumbnail whose width is closest to 480; with widths 320, 480 and 1280 it
            // takes 480.
            val thumb = item.thumbnails.minByOrNull { abs(it.width - 480) }?.url
            byName[key] = Singer(stripTopicSuffix(rawName), avatar, thumb)
        }
        return byName.values.toList()
    }

    /**
     * Devuelve el avatar ya resuelto de un artista si está en caché
     * (memoria o preferencias), sin búsqueda en red.
     */
    fun getCachedAvatar(ctx: Context, name: String): String? {
        val key = normalizeName(name)
        if (key.isBlank()) return null
        // Once loaded, the in-memory map is authoritative: a miss returns null without rereading
        // preferences until saveAvatar clears it.
        singerCache?.let { return it[key] } // null = artista sin foto guardada
        try {
            val prefs = ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            val raw = prefs.getString("singer_avatars", null) ?: return null
            val json = JSONObject(raw)
            val map = HashMap<String, String>()
            val it = json.keys()
            // Blank values are skipped, so they read as no avatar.
            while (it.hasNext()) { val k = it.next(); val v = json.optString(k); if (v.isNotBlank()) map[k] = v }
            singerCache = map
            return map[key]
        } catch (_: Exception) { return null }
    }

    /** Nombre visible del artista: sin sufijo " - Topic" (Topic = canal de música de YouTube). */
    fun stripTopicSuffix(uploader: String): String {
        var s = uploader.trim()
        s = s.replace("\\s+".toRegex(), " ")
        if (s.endsWith(" - Topic", ignoreCase = true)) {
            // 8 is the length of " - Topic".
            s = s.dropLast(8).trim()
        }
        return s
    }

    fun normalizeName(uploader: String): String {
        var s = uploader.trim()
        s = s.replace("\\s+".toRegex(), " ")
        if (s.endsWith(" - Topic", ignoreCase = true)) {
            s = s.dropLast(8).trim()
        }
        // The length check keeps a name that is exactly "VEVO" from becoming empty; "AdeleVEVO"
        // becomes "adele".
        if (s.length > 4 && s.endsWith("VEVO", ignoreCase = true)) {
            s = s.dropLast(4).trim()
        }
        // Locale.ROOT keeps keys identical whatever the device language, so stored keys still
        // match.
        return s.lowercase(Locale.ROOT)
    }

    /** Busca un artista por nombre y devuelve la foto de su canal de YouTube. */
    fun fetchAvatarUrl(ctx: Context, name: String): String? {
        // 1. Caché en memoria/disco — respuesta instantánea
        getCachedAvatar(ctx, name)?.let { return it }

        // 2. Búsqueda en red si no está en caché
        return try {
            OnlineAudio.ensureNewPipe()
            val service = NewPipe.getService(0)
            val query = service.searchQHFactory.fromQuery(name, listOf("videos"), "")
            val search = service.getSearchExtractor(query)
            search.fetchPage()
            val key = normalizeName(name)
            val items = search.initialPage.items.filterIsInstance<StreamInfoItem>()
            // Accepts only a result whose uploader normalizes to the same key as the query, so
            // another channel's photo is not cached under this name.
            val item = items.firstOrNull { it.uploaderAvatars.isNotEmpty() && normalizeName(it.uploaderName ?: "") == key }
            val avatar = item?.uploaderAvatars?.maxByOrNull { it.width }?.url
            // Stored under the normalized key, which is the form getCachedAvatar looks up.
            if (!avatar.isNullOrBlank()) saveAvatar(ctx, key, avatar)
            avatar?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    fun searchSingers(query: String, limit: Int = 9): List<Singer> {
        if (query.isBlank()) return emptyList()
        return try {
            OnlineAudio.ensureNewPipe()
            val service = NewPipe.getService(0)
            val search = service.getSearchExtractor(
                service.searchQHFactory.fromQuery(query, listOf("videos"), "")
            )
            search.fetchPage()
            buildSingers(search.initialPage.items.filterIsInstance<StreamInfoItem>(), limit)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun getTrendingSingers(ctx: Context, country: String, limit: Int = 15): List<Singer> {
        return try {
            OnlineAudio.ensureNewPipe()
            // Anything other than a two-letter code falls back to "PE".
            val cc = country.uppercase(Locale.ROOT).takeIf { it.length == 2 } ?: "PE"
            val service = NewPipe.getService(0)
            val kioskList = service.kioskList
            kioskList.forceContentCountry(ContentCountry(cc))
            val ext = kioskList.getExtractorById("trending_music", null)
            ext.fetchPage()
            buildSingers(ext.initialPage.items.filterIsInstance<StreamInfoItem>(), limit)
        } catch (_: Exception) {
            emptyList()
        }
    }
}
