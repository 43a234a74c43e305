/*
 * Finds lyrics for a track: first from a local .lrc file next to the audio file, then from the
 * lrclib web API, and last by scraping two lyrics websites for plain text. Both asynchronous entry
 * points check a shared LruCache, join concurrent requests for the same key into one pending
 * callback list, run the lookup on a three-thread pool, cache the outcome (including "nothing
 * found") and post callbacks to the main thread. Name-based lookups also record whether the match
 * was exact, and they deliver only to the most recent request id. Candidates are compared after
 * normalizeForMatch, using fuzzyMatch plus a duration tolerance. Timed results can later be
 * rescaled to the real track length with adjustForDuration.
 */
package com.galsanor.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so all state below is shared by every caller and thread. Every read and write of
 * the two caches and the two pending maps shown here happens while holding the lyricsCache
 * monitor.
 */
object LyricsProvider {

    // ══════════════════════════════════════════════════════════
    //  MODELOS
    // ══════════════════════════════════════════════════════════

    data class LyricLine(val timeMs: Long?, val text: String) {
        /**
         * timeMs is null for lines taken from plain text. This override only shortens the class
         * name in the default data-class output.
         */
        override fun toString(): String = "Line(timeMs=$timeMs, text=$text)"
    }

    /**
     * synced is true when the lines carry timestamps parsed from LRC text, and false for
     * plain-text lines whose timeMs are all null.
     */
    data class LyricsResult(
        val lines: List<LyricLine>,
        val synced: Boolean
    ) {
        override fun toString(): String = "Result(lines=$lines, synced=$synced)"
    }

    /**
     * A wrapper that lets a null result ("no lyrics found") be stored, because LruCache rejects
     * null values. A hit with a null result is delivered as null without searching again.
     */
    private class CacheEntry(val result: LyricsResult?)

    // ══════════════════════════════════════════════════════════
    //  ESTADO
    // ══════════════════════════════════════════════════════════

    private val executor: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Every callback is posted through this handler, so callers always get results on the main
     * looper, never inline.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds at most 100 entries, counted one per key. It is shared by the caller-supplied keys of
     * requestLyrics and the "byname:" keys of the name lookups, and it also serves as the lock for
     * all four maps.
     */
    private val lyricsCache = LruCache<String, CacheEntry>(100)
    /**
     * A key is present only while a requestLyrics worker for it is running. Later callers for that
     * key append here instead of starting a second worker.
     */
    private val pendingCallbacks = HashMap<String, MutableList<(LyricsResult?) -> Unit>>()
    /**
     * Ids for name lookups. A callback runs only if its id still equals the current value when the
     * post executes, so any newer name request, even for another song, silences older ones.
     */
    private val requestCounter = AtomicLong(0)
    /**
     * Holds the exact-match flag for "byname:" keys. It evicts independently of lyricsCache, so a
     * missing flag is read as false.
     */
    private val exactMatchCache = LruCache<String, Boolean>(100)
    /**
     * Each waiting callback keeps its own request id, so joined callers are still filtered by the
     * latest-request rule.
     */
    private val pendingNameCallbacks =
        HashMap<String, MutableList<Pair<Long, (LyricsResult?, Boolean) -> Unit>>>()

    // ══════════════════════════════════════════════════════════
    //  HELPERS DE NORMALIZACIÓN (para fuzzy matching)
    // ══════════════════════════════════════════════════════════

    fun stripNoise(raw: String): String {
        /**
         * Removes [...] and (...) segments, then everything from a whole word "ft" or "feat" to
         * the end, then collapses spaces. Example: "Song (Remastered) [Live] feat. X" becomes
         * "Song". "feature" is kept because the word boundary fails after "feat".
         */
        var out = raw
        out = out.replace(Regex("\\[[^\\]]*\\]"), " ")          // [Official Video]
        out = out.replace(Regex("\\([^)]*\\)"), " ")            // (Remastered 2011)
        out = out.replace(Regex("(?i)\\b(ft|feat)\\.?\\b.*$"), " ") // features
        return out.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Reduces text to lowercase ASCII letters, digits and single spaces. Example: "Él & Yo!"
     * becomes "el yo". Text written only in non-Latin scripts turns into a blank string, and
     * fuzzyMatch never accepts a blank string.
     */
    private fun normalizeForMatch(s: String): String {
        var out = s
        out = Normalizer.normalize(out, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "") // quitar tildes
        out = out.lowercase()
        // replace non-alphanumerics with spaces
        out = out.replace(Regex("[^a-z0-9 ]"), " ")
        out = out.replace(Regex("\\s+"), " ").trim()
        return out
    }

    /**
     * Decodes a fixed set of named entities, then decimal and hexadecimal numeric ones. Example:
     * "&#233;" becomes "é". A numeric entity whose digits do not fit in an Int is left as written.
     */
    private fun decodeHtmlEntities(s: String): String {
        var out = s
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
        out = Regex("&#(\\d+);").replace(out) { m ->
            m.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: m.value
        }
        return Regex("&#x([0-9a-fA-F]+);").replace(out) { m ->
            m.groupValues[1].toIntOrNull(16)?.toChar()?.toString() ?: m.value
        }
    }

    /**
     * Strings match when they are equal. Otherwise both must be at least 4 characters long and one
     * must contain the other. Example: "love" matches "love song", and so does "glove", but "up"
     * does not match "upside".
     */
    private fun fuzzyMatch(a: String, b: String): Boolean {
        if (a.isBlank() || b.isBlank()) return false
        if (a == b) return true
        if (min(a.length, b.length) < 4) return false
        return a.contains(b) || b.contains(a)
    }

    // ══════════════════════════════════════════════════════════
    //  CACHE (lookup por nombre)
    // ══════════════════════════════════════════════════════════

    private fun cacheKey(title: String, artist: String, durationSec: Int): String =
        "byname:${normalizeForMatch(title)}|${normalizeForMatch(artist)}|$durationSec"

    /**
     * Splits on the first " - " into artist (left) and title (right), and returns true as the
     * third value; in that case the passed artist is ignored. Example: "A - Song - Live" gives
     * title "Song - Live" and artist "A". Otherwise a trailing "- Topic" or "VEVO" is cut from the
     * artist, and a null artist becomes "".
     */
    fun splitArtistTitle(cleanTitle: String, cleanArtist: String?): Triple<String, String, Boolean> {
        val split = cleanTitle.indexOf(" - ")
        // The check is > 0 rather than >= 0, so a title that starts with " - " is not split into
        // an empty artist.
        if (split > 0) {
            val artistPart = cleanTitle.substring(0, split).trim()
            val titlePart = cleanTitle.substring(split + 3).trim()
            return Triple(titlePart, artistPart, true)
        }
        val artist = cleanArtist
            ?.replace(Regex("(?i)\\s*-\\s*topic$"), "")
            ?.replace(Regex("(?i)vevo$"), "")
            ?.trim().orEmpty()
        return Triple(cleanTitle, artist, false)
    }

    /** Solicita letras para una pista, usando caché y agrupando peticiones concurrentes. */
    fun requestLyrics(
        key: String,
        track: String,
        artist: String,
        durationSec: Int,
        requireSyncedTimes: Boolean,
        callback: (LyricsResult?) -> Unit
    ) {
        // Cache check, joining a pending request and claiming the key all happen under one lock,
        // so two callers for the same key can never both start a worker. Even a cache hit is
        // posted, so the callback always runs later on the main thread.
        synchronized(lyricsCache) {
            val cached = lyricsCache[key]
            if (cached != null) {
                val cachedResult = cached.result
                mainHandler.post { deliverResult(callback, cachedResult) }
                return
            }

            val pending = pendingCallbacks[key]
            if (pending != null) {
                pending.add(callback)
                return
            }
            // This caller now owns the key. Its own callback is first in the list that the worker
            // will drain.
            pendingCallbacks[key] = mutableListOf(callback)
        }

        // Exceptions are swallowed, so any failure ends as a cached null. That key is not searched
        // again until the entry is evicted.
        executor.execute {
            var result: LyricsResult? = null
            try {
                result = loadLocalLrc(key)
                    ?: lookupLyrics(track, artist, durationSec, requireSyncedTimes)
            } catch (e: Exception) {
                // ignore
            } finally {
                // Storing the result and removing the pending list happen in one lock. A caller
                // arriving afterwards therefore finds the cache entry instead of an empty pending
                // slot.
                val callbacks = synchronized(lyricsCache) {
                    lyricsCache.put(key, CacheEntry(result))
                    pendingCallbacks.remove(key)
                }
                // If the pending list were missing, only this request's own callback is delivered.
                val cbList = callbacks ?: listOf(callback)
                mainHandler.post {
                    for (cb in cbList) deliverResult(cb, result)
                }
            }
        }
    }

    /**
     * Busca letras por nombre. Solo se entrega el resultado a la petición más reciente;
     * el segundo argumento indica si la coincidencia fue exacta.
     */
    fun requestLyricsByName(
        track: String,
        artist: String,
        durationSec: Int = 0,
        callback: (LyricsResult?, Boolean) -> Unit
    ) {
        // The id is taken before the cache check. A later call made before this post runs will
        // therefore suppress even a cached answer.
        val requestId = requestCounter.incrementAndGet()
        // The key uses the normalized title and artist and the exact durationSec, so 200 and 201
        // seconds are separate cache entries.
        val key = cacheKey(track, artist, durationSec)
        synchronized(lyricsCache) {
            val cached = lyricsCache[key]
            if (cached != null) {
                val cachedResult = cached.result
                // The exact flag is read from the parallel cache. If it was evicted there alone,
                // it reports false.
                val cachedExact = exactMatchCache[key] ?: false
                mainHandler.post {
                    if (requestId == requestCounter.get()) callback(cachedResult, cachedExact)
                }
                return
            }

            val pending = pendingNameCallbacks[key]
            if (pending != null) {
                // A joined callback keeps its own id. When the shared result arrives, only the
                // entry whose id is still the latest gets called; the others are dropped without
                // notice.
                pending.add(requestId to callback)
                return
            }
            pendingNameCallbacks[key] = mutableListOf(requestId to callback)
        }

        executor.execute {
            var result: LyricsResult? = null
            var exact = false
            // There is no catch block here. If searchBestMatch throws, the finally block still
            // caches and posts a null result before the exception leaves the worker.
            try {
                val found = searchBestMatch(track, artist, durationSec)
                result = found.first
                exact = found.second
            } finally {
                // Result, exact flag and pending removal change together under the lock, as in
                // requestLyrics.
                val callbacks = synchronized(lyricsCache) {
                    lyricsCache.put(key, CacheEntry(result))
                    exactMatchCache.put(key, exact)
                    pendingNameCallbacks.remove(key)
                }
                val cbList = callbacks ?: listOf(requestId to callback)
                mainHandler.post {
                    for ((id, cb) in cbList) {
                        // The id is compared when the post runs, not when the result was computed.
                        if (id == requestCounter.get()) cb(result, exact)
                    }
                }
            }
        }
    }

    /**
     * Synchronous. On a cache miss it runs searchBestMatch, with its network requests, on the
     * calling thread. It does not register in pendingNameCallbacks, so a concurrent
     * requestLyricsByName for the same key may run the same search, and the last put wins.
     */
    fun hasLyrics(track: String, artist: String, durationSec: Int = 0): Boolean {
        val key = cacheKey(track, artist, durationSec)
        val cached = synchronized(lyricsCache) { lyricsCache[key] }
        // A cached null result answers false without searching again.
        if (cached != null) return cached.result != null
        val (lyrics, exact) = searchBestMatch(track, artist, durationSec)
        synchronized(lyricsCache) {
            lyricsCache.put(key, CacheEntry(lyrics))
            exactMatchCache.put(key, exact)
        }
        return lyrics != null
    }

    // ══════════════════════════════════════════════════════════
    //  APIS (búsqueda por nombre)
    // ══════════════════════════════════════════════════════════

    private fun deliverResult(callback: (LyricsResult?) -> Unit, result: LyricsResult?) {
        callback(result)
    }

    /**
     * Tries the lrclib exact-get endpoint, then two search passes, then the lyrics websites, and
     * returns the first non-null result.
     */
    private fun lookupLyrics(
        track: String,
        artist: String,
        durationSec: Int,
        requireSyncedTimes: Boolean
    ): LyricsResult? {
        // 1) /api/get exacto (con duración ayuda a desempatar)
        if (artist.isNotBlank()) {
            // The get endpoint is used only when an artist is known. Duration is added only when
            // it is positive.
            val url = buildString {
                append("https://lrclib.net/api/get?track_name=")
                append(urlEncode(track))
                append("&artist_name=")
                append(urlEncode(artist))
                if (durationSec > 0) {
                    append("&duration=")
                    append(durationSec)
                }
            }
            // A non-200 response, a failed request or unparseable JSON all fall through to the
            // search passes.
            httpGet(url)?.let { body ->
                val o = try { JSONObject(body) } catch (_: Exception) { null }
                // The returned record must still pass matchesGetResult before it is used.
                if (o != null && matchesGetResult(o, track, artist, durationSec)) {
                    // An instrumental record or one with empty lyrics gives null here and falls
                    // through to searching.
                    parseLyricsJson(o)?.let { return it }
                }
            }
        }

        // With artist "A" the attempts are (track, "A") and then (track, ""); with a blank artist
        // only (track, "") is tried.
        val searchAttempts = mutableListOf<Pair<String, String>>()
        if (artist.isNotBlank()) searchAttempts.add(track to artist)
        searchAttempts.add(track to "")

        // 2) /api/search — pass 1: título y artista, con guard de duración
        for ((qTrack, qArtist) in searchAttempts) {
            val searchUrl = buildString {
                append("https://lrclib.net/api/search?track_name=")
                append(urlEncode(qTrack))
                if (qArtist.isNotBlank()) {
                    append("&artist_name=")
                    append(urlEncode(qArtist))
                }
            }
            val body = httpGet(searchUrl) ?: continue
            val json = try { JSONArray(body) } catch (_: Exception) { continue }
            // The original artist is passed even on the title-only attempt, so that attempt still
            // filters candidates by artist.
            pickBestSearchResult(json, track, artist, durationSec)?.let { return it }
        }

        // When timed lyrics are required, the title-and-duration pass is skipped. The website
        // fallback used here only produces unsynced results.
        if (requireSyncedTimes) return fetchOnlineLyrics(track, artist)

        // 2b) pass 2: solo por título y duración cercana
        for ((qTrack, qArtist) in searchAttempts) {
            val searchUrl = buildString {
                append("https://lrclib.net/api/search?track_name=")
                append(urlEncode(qTrack))
                if (qArtist.isNotBlank()) {
                    append("&artist_name=")
                    append(urlEncode(qArtist))
                }
            }
            val body = httpGet(searchUrl) ?: continue
            val json = try { JSONArray(body) } catch (_: Exception) { continue }
            pickBestByTitle(json, track, durationSec)?.let { return it }
        }

        // 3) Fallback: letras planas desde letras.com / musica.com
        return fetchOnlineLyrics(track, artist)
    }

    /**
     * Keeps items whose title fuzzily matches and, when an artist is given, whose artist does too.
     * A non-exact pair also needs durationClose, and with no artist durationClose is always
     * required. The smallest duration difference wins; on a tie a synced result replaces an
     * unsynced one, and otherwise the earlier item stays.
     */
    private fun pickBestSearchResult(
        json: JSONArray,
        track: String,
        artist: String,
        durationSec: Int
    ): LyricsResult? {
        val wantedTitle = normalizeForMatch(track)
        val wantedArtist = normalizeForMatch(artist)
        var best: LyricsResult? = null
        var bestScore = Int.MAX_VALUE

        for (i in 0 until json.length()) {
            val item = json.optJSONObject(i) ?: continue
            val parsed = parseLyricsJson(item) ?: continue

            val itemTitle = normalizeForMatch(item.optString("trackName"))
            val itemArtist = normalizeForMatch(item.optString("artistName"))
            if (!fuzzyMatch(itemTitle, wantedTitle)) continue
            // Only validate artist if caller provided one.
            if (wantedArtist.isNotBlank()) {
                if (!fuzzyMatch(itemArtist, wantedArtist)) continue
            }

            // Para títulos exactos (misma canción, posibles versiones del catálogo),
            // aceptamos cualquiera. Para match difuso (contains), exigimos duración cercana.
            val exactTitle = itemTitle == wantedTitle
            // A blank wanted artist counts as an exact artist match.
            val exactArtist = wantedArtist.isBlank() || itemArtist == wantedArtist
            if (!exactTitle || !exactArtist) {
                if (!durationClose(item, durationSec)) continue
            }
            // The score is 0 when either duration is unknown, so such items tie with a perfect
            // duration match.
            val score = durationDiffMs(item, durationSec)
            // Without an artist, always require a close duration.
            if (wantedArtist.isBlank() && !durationClose(item, durationSec)) continue

            // Example: items with scores 2 (plain) and then 2 (synced) end with the synced one;
            // with scores 3 and then 2, the second wins outright.
            if (best == null || score < bestScore || (score == bestScore && parsed.synced && !best.synced)) {
                best = parsed
                bestScore = score
            }
        }
        return best
    }

    /**
     * Artist is ignored. Only the title fuzzy match and duration within 4 seconds filter
     * candidates, and ties go to synced results as in pickBestSearchResult.
     */
    private fun pickBestByTitle(json: JSONArray, track: String, durationSec: Int): LyricsResult? {
        // Without a known duration there is nothing to guard the loose title match, so no
        // candidate is accepted.
        if (durationSec <= 0) return null
        val wantedTitle = normalizeForMatch(track)
        var best: LyricsResult? = null
        var bestScore = Int.MAX_VALUE
        for (i in 0 until json.length()) {
            val item = json.optJSONObject(i) ?: continue
            val parsed = parseLyricsJson(item) ?: continue
            if (!fuzzyMatch(normalizeForMatch(item.optString("trackName")), wantedTitle)) continue
            if (!durationClose(item, durationSec)) continue
            val score = durationDiffMs(item, durationSec)
            if (best == null || score < bestScore || (score == bestScore && parsed.synced && !best.synced)) {
                best = parsed
                bestScore = score
            }
        }
        return best
    }

    /**
     * Busca en /api/search con variantes del título (sin año, sin sufijo tras " - ")
     * y devuelve el mejor resultado y si la coincidencia fue exacta.
     */
    private fun searchBestMatch(track: String, artist: String, durationSec: Int): Pair<LyricsResult?, Boolean> {
        // Used on title-only attempts, so their results can still be classed as by another artist.
        val requestedArtist = normalizeForMatch(artist)
        // Drops a trailing four-digit year starting 19 or 20, with or without parentheses.
        // Example: "Song (1999)" and "Song 1999" both become "Song".
        val trackNoYear = track
            .replace(Regex("\\s*\\(?\\b(?:19|20)\\d{2}\\)?\\s*$"), "")
            .trim()

        // Example: track "Song - Live 2011", artist "A" gives trackNoYear "Song - Live" and
        // trackMain "Song". The attempts are (Song - Live 2011, A), (Song - Live, A), (Song - Live
        // 2011, ""), (Song - Live, ""), (Song, A) and (Song, "").
        val attempts = mutableListOf<Pair<String, String>>()
        attempts.add(track to artist)
        if (trackNoYear.isNotBlank() && trackNoYear != track) attempts.add(trackNoYear to artist)
        if (artist.isNotBlank()) {
            attempts.add(track to "")
            if (trackNoYear.isNotBlank() && trackNoYear != track) attempts.add(trackNoYear to "")
        }
        val trackMain = trackNoYear
            .replace(Regex("\\s+-\\s+.*$"), "")
            .trim()
        if (trackMain.isNotBlank() && trackMain != trackNoYear) {
            attempts.add(trackMain to artist)
            if (artist.isNotBlank()) attempts.add(trackMain to "")
        }

        // best comes from the first attempt that has an artist-consistent candidate.
        // firstTitleMatch is the first title match seen in any attempt, whatever its artist.
        // otherArtistBest is the lowest-scoring artist mismatch across all attempts.
        var best: LyricsResult? = null
        var firstTitleMatch: LyricsResult? = null
        var bestExact = false
        var firstTitleDuration = 0
        var otherArtistBest: LyricsResult? = null
        var otherArtistDuration = 0
        var otherArtistScore = Int.MAX_VALUE

        for ((qTrack, qArtist) in attempts) {
            // Stops after the first attempt that produced an artist-consistent winner; later
            // variants are never requested.
            if (best != null) break
            val searchUrl = buildString {
                append("https://lrclib.net/api/search?track_name=")
                append(urlEncode(qTrack))
                if (qArtist.isNotBlank()) {
                    append("&artist_name=")
                    append(urlEncode(qArtist))
                }
            }
            val body = try { httpGet(searchUrl) } catch (_: Exception) { null }
            if (body == null) continue
            val json = try { JSONArray(body) } catch (_: Exception) { null }
            if (json == null) continue

            // The wanted title is the attempt's own query, so shortened variants are compared
            // against shorter titles.
            val wantedTitle = normalizeForMatch(qTrack)
            val wantedArtist = normalizeForMatch(qArtist)
            var attemptBest: LyricsResult? = null
            var attemptExact = false
            var attemptScore = Int.MAX_VALUE
            for (i in 0 until json.length()) {
                val item = json.optJSONObject(i) ?: continue
                val parsed = parseLyricsJson(item) ?: continue
                val itemTitle = normalizeForMatch(item.optString("trackName", ""))
                val itemArtist = normalizeForMatch(item.optString("artistName", ""))
                if (!fuzzyMatch(itemTitle, wantedTitle)) continue

                // Recorded before the artist check, so this can hold another artist's lyrics.
                if (firstTitleMatch == null) {
                    firstTitleDuration = item.optDouble("duration", 0.0).toInt()
                    firstTitleMatch = parsed
                }

                // On an attempt with an artist, items are compared with that artist; on a
                // title-only attempt, with the original artist. With no artist at all, nothing
                // counts as a mismatch.
                val artistMismatch = if (wantedArtist.isNotBlank()) {
                    !fuzzyMatch(itemArtist, wantedArtist)
                } else {
                    requestedArtist.isNotBlank() && !fuzzyMatch(itemArtist, requestedArtist)
                }

                // Fractional seconds are truncated, e.g. 215.7 becomes 215.
                val itemDuration = item.optDouble("duration", 0.0).toInt()
                // Sincronizadas con duración conocida puntúan por diferencia; el resto va al final.
                val score = if (parsed.synced && durationSec > 0 && itemDuration > 0) {
                    abs(itemDuration - durationSec)
                } else if (parsed.synced) {
                    10000
                } else {
                    100000
                }

                // Ties keep the earlier mismatch, because the comparison is strictly less-than.
                if (artistMismatch) {
                    if (score < otherArtistScore) {
                        otherArtistDuration = itemDuration
                        otherArtistScore = score
                        otherArtistBest = parsed
                    }
                } else {
                    // On equal scores an exact title-and-artist match replaces a non-exact one.
                    val exact = itemTitle == wantedTitle &&
                        (wantedArtist.isBlank() || itemArtist == wantedArtist)
                    if (score < attemptScore || (score == attemptScore && exact && !attemptExact)) {
                        attemptScore = score
                        attemptExact = exact
                        attemptBest = parsed
                    }
                }
            }
            if (attemptBest != null) {
                bestExact = attemptExact
                best = attemptBest
            }
        }

        // Última opción en lrclib: búsqueda libre "artista título".
        if (best == null && firstTitleMatch == null) {
            // Reached only when no attempt matched any title. The query is artist plus
            // trackNoYear, e.g. "A Song - Live".
            val query = listOf(artist, trackNoYear).filter { it.isNotBlank() }.joinToString(" ")
            if (query.isNotBlank()) {
                val body = try {
                    httpGet("https://lrclib.net/api/search?q=" + urlEncode(query))
                } catch (_: Exception) {
                    null
                }
                val json = if (body != null) {
                    try { JSONArray(body) } catch (_: Exception) { null }
                } else {
                    null
                }
                if (json != null) {
                    val wantedTitle = normalizeForMatch(trackNoYear)
                    for (i in 0 until json.length()) {
                        val item = json.optJSONObject(i) ?: continue
                        val parsed = parseLyricsJson(item) ?: continue
                        if (!fuzzyMatch(normalizeForMatch(item.optString("trackName", "")), wantedTitle)) continue
                        // Keeps the first title match unless a synced one appears, and stops at
                        // the first synced one. The result only fills firstTitleMatch, so the
                        // 45-second check still applies to it.
                        if (firstTitleMatch == null || parsed.synced) {
                            firstTitleDuration = item.optDouble("duration", 0.0).toInt()
                            firstTitleMatch = parsed
                        }
                        if (parsed.synced) break
                    }
                }
            }
        }

        // Aceptar otro artista o la primera coincidencia de título solo si la duración está a ≤45 s.
        val withOtherArtist = if (best == null && otherArtistBest != null && durationSec > 0 &&
            otherArtistDuration > 0 && abs(otherArtistDuration - durationSec) <= 45
        ) otherArtistBest else best
        // Fallback order: best; otherwise the other-artist result; otherwise the first title
        // match. Each fallback needs both durations known and at most 45 seconds apart. Example:
        // wanted 200 s, candidate 240 s is accepted (40 s apart); 250 s is rejected (50 s apart).
        val chosen = if (withOtherArtist == null && firstTitleMatch != null && durationSec > 0 &&
            firstTitleDuration > 0 && abs(firstTitleDuration - durationSec) <= 45
        ) firstTitleMatch else withOtherArtist

        // Website lookups try trackNoYear, then trackMain when it differs. Any result from them is
        // reported as not exact.
        if (chosen == null) {
            val online = fetchOnlineLyrics(trackNoYear, artist)
                ?: if (trackMain != trackNoYear) fetchOnlineLyrics(trackMain, artist) else null
            if (online != null) return online to false
        }
        // The exact flag can be true only when the chosen result is the artist-consistent best;
        // the fallbacks always report false.
        return chosen to (bestExact && best != null)
    }

    /** Parsea líneas LRC con marca de tiempo [mm:ss.xx] y las ordena por tiempo. */
    private fun parseLrc(lrc: String): List<LyricLine> {
        // Accepts minutes of 1–2 digits, seconds of 2 digits and an optional 1–3 digit fraction
        // after "." or ":". Lines without a leading timestamp, such as "[ar:...]" tags or bare
        // text, are dropped. Only the first timestamp of a line is read; any later tags stay in
        // the text.
        val lines = mutableListOf<LyricLine>()
        val pattern = Regex("""\[(\d{1,2}):(\d{2})(?:[.:](\d{1,3}))?\]\s?(.*)""")

        for (rawLine in lrc.lines()) {
            val m = pattern.matchEntire(rawLine.trim()) ?: continue
            val min = m.groupValues[1].toLong()
            val sec = m.groupValues[2].toLong()
            val fracStr = m.groupValues[3]
            // The fraction is scaled to milliseconds by its length: "5", "50" and "500" all give
            // 500. Example: "[01:23.45]" gives 60000 + 23000 + 450 = 83450.
            val frac = when (fracStr.length) {
                1 -> fracStr.toLong() * 100
                2 -> fracStr.toLong() * 10
                3 -> fracStr.toLong()
                else -> 0L
            }
            lines.add(LyricLine((min * 60_000) + (sec * 1_000) + frac, m.groupValues[4]))
        }
        // The sort is stable, so lines with equal times keep their order from the file.
        return lines.sortedBy { it.timeMs }
    }

    /**
     * Instrumental records give null, so they are never chosen as lyrics. Synced text is
     * preferred, but if it yields no timed lines the plain text is used.
     */
    private fun parseLyricsJson(obj: JSONObject): LyricsResult? {
        if (obj.optBoolean("instrumental", false)) return null

        val synced = obj.optString("syncedLyrics", "")
        if (synced.isNotBlank()) {
            val parsed = parseLrc(synced)
            if (parsed.isNotEmpty()) return LyricsResult(parsed, synced = true)
        }

        val plain = obj.optString("plainLyrics", "")
        if (plain.isNotBlank()) {
            // Blank lines are kept as stanza breaks. The result is rejected only if every line is
            // blank.
            val lines = plain.lines().map { LyricLine(null, it) }
            if (lines.isNotEmpty() && lines.any { it.text.isNotBlank() }) {
                return LyricsResult(lines, synced = false)
            }
        }

        return null
    }

    /**
     * Uses the same acceptance rule as search candidates: fuzzy title, fuzzy artist when given, an
     * exact normalized pair accepted outright, and otherwise duration within 4 seconds.
     */
    private fun matchesGetResult(
        obj: JSONObject,
        track: String,
        artist: String,
        durationSec: Int
    ): Boolean {
        val itemTitle = normalizeForMatch(obj.optString("trackName"))
        val itemArtist = normalizeForMatch(obj.optString("artistName"))
        val wantedTitle = normalizeForMatch(track)
        val wantedArtist = normalizeForMatch(artist)
        if (!fuzzyMatch(itemTitle, wantedTitle)) return false
        if (wantedArtist.isNotBlank() && !fuzzyMatch(itemArtist, wantedArtist)) return false
        if (itemTitle == wantedTitle && (wantedArtist.isBlank() || itemArtist == wantedArtist)) {
            return true
        }
        return durationClose(obj, durationSec)
    }

    /**
     * Both durations must be positive and at most 4.0 seconds apart, inclusive. Example: wanted
     * 200 matches 203.9 but not 204.5.
     */
    private fun durationClose(obj: JSONObject, durationSec: Int): Boolean {
        if (durationSec <= 0) return false
        val itemSec = obj.optDouble("duration", -1.0)
        if (itemSec <= 0) return false
        return abs(itemSec - durationSec) <= 4.0
    }

    /**
     * Returns the absolute difference in whole seconds, truncated (3.8 becomes 3), or 0 when
     * either duration is unknown.
     */
    private fun durationDiffMs(obj: JSONObject, durationSec: Int): Int {
        val itemSec = obj.optDouble("duration", -1.0)
        if (durationSec <= 0 || itemSec <= 0) return 0
        return kotlin.math.abs(itemSec - durationSec).toInt()
    }

    private fun loadLocalLrc(audioUrl: String): LyricsResult? {
        if (!audioUrl.startsWith("file://") && !audioUrl.startsWith("/")) return null
        return try {
            val audioPath = Uri.parse(audioUrl).path ?: return null
            val base = audioPath.substringBeforeLast('.', audioPath)
            val candidates = listOf(File("$base.lrc"), File("$audioPath.lrc"))
            val lrcFile = candidates.firstOrNull { it.isFile && it.length() in 1..2_000_000 }
                ?: return null
            val lines = parseLrc(lrcFile.readText(Charsets.UTF_8))
            // Fewer than four timed lines count as no local lyrics, so the lookup continues to the
            // network.
            if (lines.size < 4) return null
            LyricsResult(lines, lines.any { it.timeMs != null })
        } catch (_: Exception) {
            null
        }
    }

    fun adjustForDuration(result: LyricsResult, durationMs: Long): LyricsResult {
        if (!result.synced || durationMs <= 0) return result
        val times = result.lines.mapNotNull { it.timeMs }
        if (times.size < 4) return result
        // Only gaps from 0.5 to 15 seconds count, so long instrumental breaks do not skew the
        // estimate. The index size / 2 picks the upper median, e.g. [2000, 3000, 4000, 5000] gives
        // 4000.
        val gaps = times.zipWithNext { a, b -> b - a }.filter { it in 500..15_000 }.sorted()
        val avgGap = if (gaps.isEmpty()) 3_000L else gaps[gaps.size / 2]
        val lastLine = times.last()
        val lrcDuration = lastLine + avgGap
        if (lrcDuration <= 0) return result
        val ratio = durationMs.toDouble() / lrcDuration.toDouble()
        // Ratios outside ±10% are treated as a different recording, and ratios within 1% as not
        // worth changing, so the input is returned unchanged in both cases.
        if (ratio !in 0.9..1.1 || kotlin.math.abs(ratio - 1.0) < 0.01) return result
        return LyricsResult(
            result.lines.map { line ->
                LyricLine(line.timeMs?.let { (it * ratio).toLong() }, line.text)
            },
            synced = true
        )
    }

    // ── Online lyrics fallback ──

    private fun fetchOnlineLyrics(title: String, artist: String): LyricsResult? {
        // Each site's exceptions are swallowed, so a failure on the first site moves on to the
        // second.
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return null
        try { fetchLetrasCom(cleanTitle, artist)?.let { return it } } catch (_: Exception) {}
        try { searchMusicaCom(cleanTitle, artist)?.let { return it } } catch (_: Exception) {}
        return null
    }

    // ── letras.com: búsqueda directa por slug y parsing de párrafos <p> ──

    private fun fetchLetrasCom(track: String, artist: String): LyricsResult? {
        // The page URL is built from the artist slug, so this site cannot be tried without an
        // artist.
        if (artist.isBlank()) return null
        val slugA = slugify(artist)
        val slugT = slugify(track)
        // Example: artist "Él & Yo" becomes the path segment "el-yo".
        val url = "https://www.letras.com/$slugA/$slugT/"

        val html = httpGet(url, browser = true) ?: return null

        // Validate the page is for the right track/artist via <title> / og:title.
        val titleMatch = Regex("""(?i)<meta[^>]+property=["']og:title["'][^>]+content=["']([^"']+)["']""")
            .find(html) ?: Regex("""(?i)<title>([^<]+)</title>""").find(html)
            ?: return null
        val pageTitle = normalizeForMatch(decodeHtmlEntities(titleMatch.groupValues[1]))
        val wantedTrack = normalizeForMatch(track)
        val wantedArtist = normalizeForMatch(artist)
        // The page title must contain both the track and the artist by fuzzyMatch. A normalized
        // track name shorter than four characters passes only if it equals the whole page title.
        if (!fuzzyMatch(pageTitle, wantedTrack) || !fuzzyMatch(pageTitle, wantedArtist)) return null

        // The lyrics are in <p> tags right after "cnt-letra".
        val anchorIdx = html.indexOf("cnt-letra")
        if (anchorIdx < 0) return null
        // Parsing is limited to 100,000 characters after the marker.
        val region = html.substring(anchorIdx, minOf(html.length, anchorIdx + 100_000))

        val plain = parseLetrasParagraphs(region, track) ?: return null
        return LyricsResult(plain.map { LyricLine(null, it) }, synced = false)
    }

    /**
     * Extracts <p>...</p> blocks from a lyrics page region, stopping at the
     * first block that contains a link and skipping a leading block that only
     * repeats the track title. Returns the plain lines, or null if fewer than
     * six non-blank lines are found.
     */
    private fun parseLetrasParagraphs(region: String, track: String): List<String>? {
        // Reads at most 80 blocks. Each block has <br> turned into a line break, other tags
        // removed, entities decoded and lines trimmed; one blank line separates consecutive
        // blocks.
        val pBlockRegex = Regex("""(?is)<p[^>]*>(.*?)</p>""")
        val paragraphs = mutableListOf<String>()
        var firstBlockSkipped = false
        for (match in pBlockRegex.findAll(region).take(80)) {
            val body = match.groupValues[1]
            if (body.contains("href=", ignoreCase = true)) break
            val text = body
                .replace(Regex("""(?i)<br\s*/?>"""), "\n")
                .replace(Regex("""<[^>]+>"""), "")
            val lines = decodeHtmlEntities(text)
                .lines()
                .map { it.trim() }
            // The title check compares the raw track text case-insensitively with the block's
            // lines joined by spaces. Only a first block can be skipped.
            if (!firstBlockSkipped && paragraphs.isEmpty() && lines.joinToString(" ").equals(track, ignoreCase = true)) {
                firstBlockSkipped = true
                continue
            }
            firstBlockSkipped = true
            if (paragraphs.isNotEmpty()) paragraphs.add("")
            paragraphs.addAll(lines)
            // The 120-line limit is checked after a whole block is added, so the list may exceed
            // it by the lines of that last block.
            if (paragraphs.count { it.isNotBlank() } > 120) break
        }
        // Trim leading/trailing blanks.
        val trimmed = paragraphs.dropWhile { it.isBlank() }
            .dropLastWhile { it.isBlank() }
        val nonBlank = trimmed.count { it.isNotBlank() }
        return if (nonBlank >= 6) trimmed else null
    }

    /**
     * Like normalizeForMatch, but each run of other characters, spaces included, becomes one
     * hyphen, and edge hyphens are removed. Text without Latin letters or digits gives an empty
     * slug.
     */
    private fun slugify(s: String): String {
        var out = s
        out = Normalizer.normalize(out, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        out = out.lowercase()
        out = out.replace(Regex("[^a-z0-9]+"), "-")
        out = out.trim('-')
        return out
    }

    // ── musica.com: búsqueda por query y parsing de #letra para plain lyrics ──

    private fun searchMusicaCom(track: String, artist: String): LyricsResult? {
        // Searches with "artist track" first (when an artist is known) and then the track alone,
        // reading at most 10 listed results per search page.
        val wantedTitle = normalizeForMatch(track)
        val wantedArtist = normalizeForMatch(artist)

        val queries = mutableListOf<String>()
        if (artist.isNotBlank()) queries.add("$artist $track")
        queries.add(track)

        // Captures the detail link, the title and the performer from each result. If the page
        // markup differs from this pattern, nothing matches and the method returns null.
        val resultRegex = Regex(
            """(?is)<a href="(https://www\.musica\.com/letras\.asp\?letra=\d+)"[^>]*>.*?""" +
            """<div class="info-letra"><p>(.*?)</p><p class="interprete">(.*?)</p>"""
        )

        var fetched = 0
        for (q in queries) {
            val searchUrl = "https://www.musica.com/letras.asp?letra=" + urlEncode(q)
            val html = httpGet(searchUrl, browser = true) ?: continue
            for (m in resultRegex.findAll(html).take(10)) {
                // Tags are removed and entities decoded before the names are normalized for
                // matching.
                val foundTitle = decodeHtmlEntities(m.groupValues[2].replace(Regex("<[^>]+>"), "")).trim()
                val foundArtist = decodeHtmlEntities(m.groupValues[3].replace(Regex("<[^>]+>"), "")).trim()
                if (!fuzzyMatch(normalizeForMatch(foundTitle), wantedTitle)) continue
                if (wantedArtist.isNotBlank() && !fuzzyMatch(normalizeForMatch(foundArtist), wantedArtist)) continue

                // Try fetching the detail page at most 3 times across all queries.
                if (fetched >= 3) return null
                // The counter increases before the request, so a failed or unparseable detail page
                // still uses one of the three tries.
                fetched++
                val detailHtml = httpGet(m.groupValues[1], browser = true) ?: continue
                val anchor = detailHtml.indexOf("id=\"letra\"")
                if (anchor < 0) continue
                // Parsing is limited to 120,000 characters after the lyrics container, and the
                // same six-line minimum applies.
                val region = detailHtml.substring(anchor, minOf(detailHtml.length, anchor + 120_000))
                val plain = parseLetrasParagraphs(region, track) ?: continue
                return LyricsResult(plain.map { LyricLine(null, it) }, synced = false)
            }
        }
        return null
    }

    // ── HTTP helpers ──

    private fun urlEncode(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    /**
     * Sends a GET with 10-second connect and read timeouts. browser switches the User-Agent and
     * adds a Spanish Accept-Language. Only a 200 body is returned; other statuses and any
     * exception give null.
     */
    private fun httpGet(url: String, browser: Boolean = false): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val ua = if (browser) {
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
            } else {
                "Galsanor/2.9.0 (Example Studio)"
            }
            conn.setRequestProperty("User-Agent", ua)
            if (browser) {
                conn.setRequestProperty("Accept-Language", "es-ES,es;q=0.9")
            }
            // The early return still runs the finally block, so the connection is closed on every
            // path.
            if (conn.responseCode != 200) return null

            val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
            reader.use { r ->
                val sb = StringBuilder()
                val buf = CharArray(8192)
                var total = 0
                val maxChars = 2_000_000
                while (total < maxChars) {
                    // Each read asks only for the remaining allowance, so at most 2,000,000
                    // characters are kept and the rest of a longer body is dropped.
                    val len = r.read(buf, 0, minOf(buf.size, maxChars - total))
                    if (len < 0) break
                    sb.append(buf, 0, len)
                    total += len
                }
                sb.toString()
            }
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }
}
