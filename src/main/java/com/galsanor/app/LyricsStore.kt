package com.galsanor.app

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Letras sincronizadas vía LRCLIB (API abierta, sin clave). */
object LyricsStore {
    data class Line(val timeMs: Long?, val text: String) { val lyricText: String get() = text }
    data class Result(val lines: List<Line>, val synced: Boolean)

    /**
     * A single thread serializes every lookup, so fetch and fetchByName requests run one at a time
     * in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null results are cached too, and containsKey tells them apart from absent keys, so a lookup
     * that found nothing is not repeated for the same key.
     */
    private val cache = HashMap<String, Result?>()
    private val netFailed = ThreadLocal<Boolean>()
    private val lrcRegex = Regex("""\[(\d{1,2}):(\d{2})(?:[.:](\d{1,3}))?\]\s?(.*)""")

    fun fetch(key: String, track: String, artist: String, durationSec: Int, strongArtist: Boolean, callback: (Result?) -> Unit) {
        synchronized(cache) {
            if (cache.containsKey(key)) {
                val hit = cache[key]
                // Even a cache hit is posted, so the callback always runs on the main thread and
                // never before fetch returns.
                mainHandler.post { callback(hit) }
                return
            }
        }
        executor.execute {
            // Un archivo local con su .lrc al lado no pregunta a la red (la clave es la ubicación del audio).
            netFailed.set(false)
            val result = try { localLrc(key) ?: search(track, artist, durationSec, strongArtist) } catch (e: Exception) { netFailed.set(true); null }
            if (result != null || netFailed.get() != true) synchronized(cache) { cache[key] = result }
            mainHandler.post { callback(result) }
        }
    }

    /**
     * Búsqueda por nombre de tema y artista en segundo plano.
     * callback(resultado, esCoincidenciaCerteraDeNombre) — "synced" no significa certeza:
     * una letra casada solo por duración NO es certera.
     */
    fun fetchByName(track: String, artist: String, refDurationSec: Int = 0, callback: (Result?, Boolean) -> Unit) {
        executor.execute {
            val (res, exact) = findByNameSync(track, artist, refDurationSec)
            mainHandler.post { callback(res, exact) }
        }
    }

    /** Comprobación síncrona (misma lógica que fetchByName). */
    fun hasLyricByName(track: String, artist: String, refDurationSec: Int = 0): Boolean =
        findByNameSync(track, artist, refDurationSec).first != null

    private fun findByNameSync(track: String, artist: String, refDurationSec: Int): Pair<Result?, Boolean> {
        // La certeza la da el NOMBRE (+ artista), nunca la duración.
        var exactMatch = false
        // Intentos: 1) tal cual; 2) título sin el año final; 3) sin artista
        // (verificado por nombre); 4) título sin lo que sigue a " - ".
        val plainArtist = Regex("""\s*\(?\b(?:19|20)\d{2}\)?\s*$""").replace(track, "").trim()
        val attempts = mutableListOf(track to artist)
        if (plainArtist.isNotBlank() && plainArtist != track) attempts.add(plainArtist to artist)
        if (artist.isNotBlank()) {
            attempts.add(track to "")
            if (plainArtist.isNotBlank() && plainArtist != track) attempts.add(plainArtist to "")
        }
        // Drops everything after the first " - ". Example: "Song - Live Version" becomes "Song".
        val trackNoFeat = Regex("""\s+-\s+.*$""").replace(plainArtist, "").trim()
        if (trackNoFeat.isNotBlank() && trackNoFeat != plainArtist) {
            attempts.add(trackNoFeat to artist)
            if (artist.isNotBlank()) attempts.add(trackNoFeat to "")
        }
        // Con varios emparejamientos válidos por el mismo nombre, gana la grabación
        // cuya duración se acerca al tema que se reproduce. Si no hay referencia
        // válida, la primera sincronizada.
        var best: Result? = null
        // Anclaje por artista pedido: en los intentos sin artista no sube letras
        // cuyo intérprete no es el de esta canción aunque compartan título.
        val realArtist = normalize(artist)
        var looseBest: Result? = null
        var looseScore = Int.MAX_VALUE
        var looseDur = 0
        var firstWithLyrics: Result? = null
        var firstWithLyricsDur = 0
        for ((t, a) in attempts) {
            // Attempts stop at the first one that yields an accepted entry; later, looser attempts
            // only run while nothing has been accepted.
            if (best != null) break
            val url = StringBuilder("https://lrclib.net/api/search?track_name=").append(enc(t))
            if (a.isNotBlank()) url.append("&artist_name=").append(enc(a))
            val body = try { httpGet(url.toString()) } catch (e: Exception) { null } ?: continue
            val arr = try { JSONArray(body) } catch (e: Exception) { continue }
            val wantT = normalize(t)
            val wantA = normalize(a)
            // Se recorren todas las entradas que cumplen el nombre y gana la de
            // mejor puntuación.
            var bestAttempt: Result? = null
            var attemptBestScore = Int.MAX_VALUE
            var attemptBestExact = false
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val r = entry(o) ?: continue
                val ct = normalize(o.optString("trackName", ""))
                val ca = normalize(o.optString("artistName", ""))
                if (nameMatch(ct, wantT)) {
                    // Primera entrada que cumple el nombre (aunque falle el
                    // artista): respuesta floja de último recurso.
                    if (firstWithLyrics == null) {
                        firstWithLyrics = r
                        firstWithLyricsDur = o.optDouble("duration", 0.0).toInt()
                    }
                    val artistOk = when {
                        // Intento con artista: aceptar solo si el intérprete
                        // casa con el nombre pedido.
                        wantA.isNotBlank() -> nameMatch(ca, wantA)
                        // Intento sin artista: si se conoce el artista, el
                        // intérprete debe casar con él.
                        else -> (realArtist.isBlank() || nameMatch(ca, realArtist))
                    }
                    // Artista que no casa: no entra a la puntuación principal,
                    // pero guarda una opción FLOJA (solo se usa con duración
                    // cercana — ver más abajo).
                    if (!artistOk) {
                        val fallbackDur = o.optDouble("duration", 0.0).toInt()
                        val fallbackScore = when {
                            !r.synced -> 100000
                            refDurationSec <= 0 || fallbackDur <= 0 -> 10000
                            else -> kotlin.math.abs(fallbackDur - refDurationSec)
                        }
                        if (fallbackScore < looseScore) {
                            looseScore = fallbackScore
                            looseBest = r
                            looseDur = fallbackDur
                        }
                        continue
                    }
                    val thisExact = ct == wantT && (wantA.isBlank() || ca == wantA)
                    val dur = o.optDouble("duration", 0.0).toInt()
                    // Puntuación: sincronizada con duración conocida = diferencia
                    // en segundos; sincronizada sin referencia = 10000; plana = 100000.
                    val score = when {
                        !r.synced -> 100000
                        refDurationSec <= 0 || dur <= 0 -> 10000
                        else -> kotlin.math.abs(dur - refDurationSec)
                    }
                    // Empate de puntuación: gana la que coincide exacta en nombre.
                    if (score < attemptBestScore ||
                        (score == attemptBestScore && thisExact && !attemptBestExact)) {
                        attemptBestScore = score
                        attemptBestExact = thisExact
                        bestAttempt = r
                    }
                }
            }
            if (bestAttempt != null) {
                best = bestAttempt
                exactMatch = attemptBestExact
            }
        }
        // /search?q= como colchón: cuando ningún intento por track_name dio nada,
        // búsqueda libre por artista+título verificando el nombre; se prefiere
        // la primera sincronizada.
        if (best == null && firstWithLyrics == null) {
            val q = listOf(artist, plainArtist).filter { it.isNotBlank() }.joinToString(" ")
            if (q.isNotBlank()) {
                val body = try { httpGet("https://lrclib.net/api/search?q=${enc(q)}") } catch (e: Exception) { null }
                if (body != null) {
                    val arr = try { JSONArray(body) } catch (e: Exception) { null }
                    if (arr != null) {
                        val wantT = normalize(plainArtist)
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            val r = entry(o) ?: continue
                            val ct = normalize(o.optString("trackName", ""))
                            if (!nameMatch(ct, wantT)) continue
                            // A synced entry replaces an earlier plain one, and the first synced
                            // entry ends the scan.
                            if (firstWithLyrics == null || r.synced) {
                                firstWithLyrics = r
                                firstWithLyricsDur = o.optDouble("duration", 0.0).toInt()
                            }
                            if (r.synced) break
                        }
                    }
                }
            }
        }
        // Colchón: opción floja SOLO si hay duración de referencia y difiere
        // como mucho 45 s.
        val finalRes = best
            ?: (looseBest?.takeIf {
                refDurationSec > 0 && looseDur > 0 && kotlin.math.abs(looseDur - refDurationSec) <= 45
            })
            ?: (firstWithLyrics?.takeIf {
                refDurationSec > 0 && firstWithLyricsDur > 0 &&
                    kotlin.math.abs(firstWithLyricsDur - refDurationSec) <= 45
            })
        if (finalRes == null) {
            // Sin letra en LRCLIB → fallback de última instancia a medios
            // genéricos de letras por web (mejor plano que nada).
            val web = webFallback(plainArtist, artist)
                ?: if (trackNoFeat != plainArtist) webFallback(trackNoFeat, artist) else null
            // Web results are plain text and always reported as not exact.
            if (web != null) return web to false
        }
        // Only an entry accepted by the main scoring can be exact; loose, title-only and web
        // answers always report false.
        return finalRes to (exactMatch && best != null)
    }

    private fun search(track: String, artist: String, durationSec: Int, strongArtist: Boolean): Result? {
        // Consulta exacta (/get) primero; solo se acepta si nombre y artista
        // casan y, cuando no son idénticos, la duración lo prueba.
        if (artist.isNotBlank()) {
            val url = StringBuilder("https://lrclib.net/api/get?track_name=").append(enc(track))
                .append("&artist_name=").append(enc(artist))
            // Without a known duration the parameter is omitted, so verified can only accept an
            // exact name match.
            if (durationSec > 0) url.append("&duration=").append(durationSec)
            httpGet(url.toString())?.let { body ->
                val o = try { JSONObject(body) } catch (e: Exception) { null }
                if (o != null && verified(o, track, artist, durationSec)) entry(o)?.let { return it }
            }
        }
        // Luego búsqueda: con artista (si viene) y sin él. Si nada casa y
        // strongArtist está activo, se salta el emparejamiento solo por título.
        val attempts = mutableListOf<Pair<String, String>>()
        if (artist.isNotBlank()) attempts.add(track to artist)
        attempts.add(track to "")
        for ((t, a) in attempts) {
            val url = StringBuilder("https://lrclib.net/api/search?track_name=").append(enc(t))
            if (a.isNotBlank()) url.append("&artist_name=").append(enc(a))
            val body = httpGet(url.toString()) ?: continue
            val arr = try { JSONArray(body) } catch (e: Exception) { continue }
            pick(arr, track, artist, durationSec)?.let { return it }
        }
        // With strongArtist set, the title-only pass is skipped, but the web lookup still runs.
        if (strongArtist) return webFallback(track, artist)
        for ((t, a) in attempts) {
            val url = StringBuilder("https://lrclib.net/api/search?track_name=").append(enc(t))
            if (a.isNotBlank()) url.append("&artist_name=").append(enc(a))
            val body = httpGet(url.toString()) ?: continue
            val arr = try { JSONArray(body) } catch (e: Exception) { continue }
            pickByTitle(arr, track, durationSec)?.let { return it }
        }
        return webFallback(track, artist)
    }

    /** ¿La respuesta de /get encaja de verdad con lo pedido? */
    private fun verified(o: JSONObject, track: String, artist: String, durationSec: Int): Boolean {
        val ct = normalize(o.optString("trackName", ""))
        val ca = normalize(o.optString("artistName", ""))
        val wantT = normalize(track)
        val wantA = normalize(artist)
        // Nombre y artista deben casar; si no son idénticos, la duración debe
        // probarlo (±4 s).
        if (!nameMatch(ct, wantT)) return false
        if (wantA.isNotBlank() && !nameMatch(ca, wantA)) return false
        val nameExact = ct == wantT && (wantA.isBlank() || ca == wantA)
        // Example: requested 240 s, entry of 243 s proves the match, 245 s does not.
        return if (nameExact) true else durationProves(o, durationSec)
    }

    /**
     * Match de nombre: iguales, o (si ambos tienen al menos 4 caracteres) uno
     * contiene al otro.
     */
    private fun nameMatch(candidate: String, wanted: String): Boolean {
        // Blank names never match, so a title that normalizes to nothing cannot be matched.
        if (candidate.isBlank() || wanted.isBlank()) return false
        if (candidate == wanted) return true
        // Below 4 characters only equality counts. Example: "halo" matches "halo remix", but "ab"
        // does not match "abc".
        if (minOf(candidate.length, wanted.length) < 4) return false
        return candidate.contains(wanted) || wanted.contains(candidate)
    }

    /**
     * Emparejamiento solo por título: exige nombre compatible y duración a
     * ±4 s de la referencia; gana la más cercana y, a igualdad, la sincronizada.
     */
    private fun pickByTitle(arr: JSONArray, track: String, durationSec: Int): Result? {
        if (durationSec <= 0) return null
        val wantT = normalize(track)
        var best: Result? = null
        var bestScore = Int.MAX_VALUE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val r = entry(o) ?: continue
            val ct = normalize(o.optString("trackName", ""))
            val nameOk = nameMatch(ct, wantT)
            if (!nameOk || !durationProves(o, durationSec)) continue
            val score = durationDiff(o, durationSec)
            if (best == null || score < bestScore ||
                (score == bestScore && r.synced && !best.synced)) {
                best = r
                bestScore = score
            }
        }
        return best
    }

    /** La duración de LRCLIB (segundos, campo "duration") prueba el ajuste si cae ≤ ±4 s. */
    private fun durationProves(o: JSONObject, refDurationSec: Int): Boolean {
        if (refDurationSec <= 0) return false
        val d = o.optDouble("duration", -1.0)
        return d > 0 && kotlin.math.abs(d - refDurationSec) <= 4
    }

    private fun durationDiff(o: JSONObject, refDurationSec: Int): Int {
        val d = o.optDouble("duration", -1.0)
        // Without a reference every entry scores 0, so ties are settled by the synced preference
        // alone.
        return if (refDurationSec <= 0 || d <= 0) 0 else kotlin.math.abs(d - refDurationSec).toInt()
    }

    /** Elige el candidato más cercano en duración entre los que casan nombre y artista. */
    private fun pick(arr: JSONArray, track: String, artist: String, durationSec: Int): Result? {
        val wantT = normalize(track)
        // wantA comes from the requested artist, not from the attempt, so the artist-less query in
        // search still filters candidates by the requested artist whenever one was given.
        val wantA = normalize(artist)
        var best: Result? = null
        var bestDelta = Int.MAX_VALUE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val r = entry(o) ?: continue
            val ct = normalize(o.optString("trackName", ""))
            val ca = normalize(o.optString("artistName", ""))
            if (!nameMatch(ct, wantT)) continue
            if (wantA.isNotBlank() && !nameMatch(ca, wantA)) continue
            val exact = ct == wantT && (wantA.isBlank() || ca == wantA)
            // Si los nombres no son idénticos, la duración tiene que probar
            // que ES esta canción.
            if (!(exact || durationProves(o, durationSec))) continue
            val delta = durationDiff(o, durationSec)
            // Sin artista solo vale si la duración lo prueba.
            if (wantA.isNotBlank() || durationProves(o, durationSec)) {
                // Desempate a igual diferencia: gana la SINCRONIZADA.
                if (best == null || delta < bestDelta ||
                    (delta == bestDelta && r.synced && !best.synced)) {
                    best = r
                    bestDelta = delta
                }
            }
        }
        return best
    }

    // synced == false ⇒ letra PLANA, sin tiempos.
    private fun entry(o: JSONObject): Result? {
        // Instrumental entries yield no result even when they carry lyrics.
        if (o.optBoolean("instrumental", false)) return null
        val synced = o.optString("syncedLyrics", "")
        // Synced text that produces no timed lines falls back to the plain lyrics.
        if (synced.isNotBlank()) {
            val lines = parseLrc(synced)
            if (lines.isNotEmpty()) return Result(lines, true)
        }
        val plain = o.optString("plainLyrics", "")
        if (plain.isNotBlank()) {
            val lines = plain.lines().map { Line(null, it) }
            // Plain lyrics made only of blank lines count as none.
            if (lines.any { it.text.isNotBlank() }) return Result(lines, false)
        }
        return null
    }

    /** La .lrc junto a un archivo de audio local ("canción.lrc" o "canción.mp3.lrc"). */
    private fun localLrc(audioUrl: String): Result? {
        if (!audioUrl.startsWith("file://") && !audioUrl.startsWith("/")) return null
        val path = android.net.Uri.parse(audioUrl).path ?: return null
        val base = path.substringBeforeLast('.', path)
        val file = listOf(java.io.File("$base.lrc"), java.io.File("$path.lrc"))
            .firstOrNull { it.isFile && it.length() in 1..2_000_000 } ?: return null
        val lines = parseLrc(file.readText(Charsets.UTF_8))
        return if (lines.size < 4) null else Result(lines, true)
    }

    private fun parseLrc(lrc: String): List<Line> {
        val out = ArrayList<Line>()
        for (raw in lrc.lines()) {
            // Lines without a leading timestamp, such as metadata tags, are skipped.
            val m = lrcRegex.matchEntire(raw.trim()) ?: continue
            val min = m.groupValues[1].toLong()
            val sec = m.groupValues[2].toLong()
            val fracRaw = m.groupValues[3]
            // The fraction is scaled by its digit count. Example: "[01:23.45]" gives 60000 + 23000
            // + 450 = 83450 ms, and ".5" counts as 500 ms.
            val frac = when (fracRaw.length) {
                1 -> fracRaw.toLong() * 100
                2 -> fracRaw.toLong() * 10
                3 -> fracRaw.toLong()
                else -> 0L
            }
            out.add(Line(min * 60000 + sec * 1000 + frac, m.groupValues[4]))
        }
        return out.sortedBy { it.timeMs }
    }

    /**
     * Reescala los tiempos a la DURACIÓN REAL. Se ESTIMA el final de la LRC
     * sumando al último sellado la mediana de los huecos entre sellados y se
     * compara con la duración real. El factor solo se aplica si cae en ±10 %
     * y se aparta de 1 al menos un 1 %; si no, no se toca nada.
     */
    fun retime(result: Result, realDurMs: Long): Result {
        // Plain lyrics and unknown durations are returned unchanged.
        if (!result.synced || realDurMs <= 0) return result
        val times = result.lines.mapNotNull { it.timeMs }
        // Con menos de 4 sellados no hay estimación fiable — mejor no tocar
        if (times.size < 4) return result
        // Huecos plausibles entre sellados (descarta pausas instrumentales)
        val diffs = times.zipWithNext { a, b -> b - a }.filter { it in 500..15000 }.sorted()
        // Mediana de los huecos; sin huecos válidos se supone uno de 3 s
        val medGap = if (diffs.isEmpty()) 3000L else diffs[diffs.size / 2]
        // Final estimado de la LRC ≈ último sellado + medGap
        val lrcTotal = times.last() + medGap
        if (lrcTotal <= 0) return result
        // Example: last stamp 200000 ms plus a median gap of 4000 gives 204000; a real duration of
        // 214200 ms gives factor 1.05, so every stamp is multiplied by 1.05. A real duration of
        // 204500 ms gives about 1.0025, below 1 %, so nothing changes.
        val factor = realDurMs.toDouble() / lrcTotal.toDouble()
        // LRC ya alineada (factor ~1) o factor fuera de rango: no tocar nada
        if (factor !in 0.90..1.10 || kotlin.math.abs(factor - 1.0) < 0.01) return result
        val scaled = result.lines.map { ln ->
            Line(ln.timeMs?.let { (it * factor).toLong() }, ln.text)
        }
        return Result(scaled, true)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Saneado de título para la búsqueda de letras: quita "[Official Video]",
     *  "(Lyric Video 4K)", "ft. ..." y similares para no ensuciar la query.
     *  Conserva el " - " de "Artista - Título" (se parte después con [splitTrackArtist]). */
    fun cleanQuery(raw: String): String =
        raw
            .replace(Regex("""\[[^\]]*\]"""), " ")
            .replace(Regex("""\([^)]*\)"""), " ")
            .replace(Regex("""(?i)\b(ft|feat)\.?\b.*$"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()

    /** Extrae (título, artista, esSeguro) del texto YA LIMPIO. Si trae el formato
     *  "Artista - Título" (se parte por el primer " - ") es seguro; el título
     *  es la parte derecha y el artista la izquierda. Si no, el artista sale
     *  del uploader sin " - Topic" ni "VEVO". */
    fun splitTrackArtist(cleanTitle: String, uploader: String?): Triple<String, String, Boolean> {
        val sep = cleanTitle.indexOf(" - ")
        // sep > 0 means a title that starts with " - " is not split.
        if (sep > 0) {
            val right = cleanTitle.substring(sep + 3).trim()
            val left = cleanTitle.substring(0, sep).trim()
            // "Artista - Título": el lado derecho se deja intacto.
            return Triple(right, left, true)
        }
        // Example: "Artist - Topic" and "ArtistVEVO" both become "Artist".
        val artist = (uploader ?: "").replace(Regex("""(?i)\s*-\s*topic$"""), "").replace(Regex("""(?i)vevo$"""), "").trim()
        return Triple(cleanTitle, artist, false)
    }

    /**
     * Fallback de letras por web cuando LRCLIB no tiene nada: letras.com y,
     * si falla, musica.com. Siempre texto PLANO; letras.com exige artista
     * conocido y que la página traiga título y artista.
     */
    private fun webFallback(track: String, artist: String): Result? {
        val t = track.trim()
        if (t.isBlank()) return null
        return (try { letrasCom(t, artist) } catch (e: Exception) { null })
            ?: (try { musicaCom(t, artist) } catch (e: Exception) { null })
    }

    /** letras.com: rutas por slug (/artista/tema/), texto desde "cnt-letra". */
    private fun letrasCom(track: String, artist: String): Result? {
        if (artist.isBlank()) return null
        // Example: "Beyoncé" becomes "beyonce", and "AC/DC" becomes "ac-dc".
        val url = "https://www.letras.com/${slugify(artist)}/${slugify(track)}/"
        val body = httpGet(url, browser = true) ?: return null
        val page = Regex("""(?i)<meta[^>]+property=["']og:title["'][^>]+content=["']([^"']+)["']""")
            .find(body)?.groupValues?.get(1)
            ?: Regex("""(?i)<title>([^<]+)</title>""").find(body)?.groupValues?.get(1)
            ?: return null
        val pageN = normalize(decodeHtml(page))
        if (!nameMatch(pageN, normalize(track))) return null
        // El slug pudo caer en otro tema distinto con el mismo nombre: exige
        // que la página sea DE ESE ARTISTA (anclaje duro, no solo el nombre).
        if (!nameMatch(pageN, normalize(artist))) return null
        val start = body.indexOf("cnt-letra").takeIf { it >= 0 } ?: return null
        // The segment is capped at 100000 characters from the marker, which bounds the regex work
        // over large pages.
        val seg = body.substring(start, minOf(body.length, start + 100_000))
        val lines = lyricLinesFromHtml(seg, track) ?: return null
        return Result(lines.map { Line(null, it) }, false)
    }

    /** musica.com: búsqueda en letras.asp (?letra=), primero con artista y
     *  título y luego solo con el título. Solo se abre un candidato cuyo título
     *  casa y, si se conoce el artista, cuyo intérprete también; como mucho 3
     *  páginas de candidato. El texto se toma desde id="letra".
     */
    private fun musicaCom(track: String, artist: String): Result? {
        val wantT = normalize(track)
        val wantA = normalize(artist)
        val queries = mutableListOf<String>()
        if (artist.isNotBlank()) queries += "$artist $track"
        queries += track
        val cand = Regex("""(?is)<a href="(https://www\.musica\.com/letras\.asp\?letra=\d+)"[^>]*>.*?<div class="info-letra"><p>(.*?)</p><p class="interprete">(.*?)</p>""")
        var fetches = 0
        for (q in queries) {
            val body = httpGet("https://www.musica.com/letras.asp?letra=${enc(q)}", browser = true) ?: continue
            // Only the first 10 candidates of each results page are considered.
            for (c in cand.findAll(body).take(10)) {
                val ct = normalize(decodeHtml(c.groupValues[2].replace(Regex("<[^>]+>"), "")).trim())
                val ca = normalize(decodeHtml(c.groupValues[3].replace(Regex("<[^>]+>"), "")).trim())
                if (!nameMatch(ct, wantT)) continue
                // Anclaje por artista si se conoce; el tope de páginas abiertas
                // acota el coste.
                if (wantA.isNotBlank() && !nameMatch(ca, wantA)) continue
                // The cap counts candidate pages opened across all queries; the fourth matching
                // candidate ends the whole lookup with null rather than moving on to the next
                // query.
                if (fetches >= 3) return null
                fetches++
                val page = httpGet(c.groupValues[1], browser = true) ?: continue
                val i = page.indexOf("id=\"letra\"").takeIf { it >= 0 } ?: continue
                val seg = page.substring(i, minOf(page.length, i + 120_000))
                lyricLinesFromHtml(seg, track)?.let { return Result(it.map { l -> Line(null, l) }, false) }
            }
        }
        return null
    }

    /** Extrae las líneas de letra de un segmento HTML: párrafos <p>…</p> hasta
     *  el primero que trae un enlace, sin etiquetas y con las entidades
     *  decodificadas. Se recortan las líneas en blanco de los extremos y se
     *  exigen al menos 6 líneas con texto. */
    private fun lyricLinesFromHtml(seg: String, trackTitle: String): List<String>? {
        val paras = Regex("""(?is)<p[^>]*>(.*?)</p>""").findAll(seg)
        val out = mutableListOf<String>()
        var first = true
        for (p in paras.take(80)) {
            val raw = p.groupValues[1]
            // The first paragraph that contains a link ends the lyrics, so footer and credit links
            // are never included.
            if (raw.contains("href=", true)) break
            val plain = raw.replace(Regex("""(?i)<br\s*/?>"""), "\n")
                .replace(Regex("<[^>]+>"), "")
            val block = decodeHtml(plain).lines().map { it.trim() }
            // El primer bloque puede repetir el título como cabecera: se omite.
            if (first && block.joinToString(" ").equals(trackTitle, ignoreCase = true)) {
                first = false; continue
            }
            first = false
            // Paragraphs are joined with one blank line between them to keep the stanza breaks.
            if (out.isNotEmpty()) out.add("")
            out.addAll(block)
            // At most 80 paragraphs are read, and reading stops once more than 120 non-blank lines
            // have been collected.
            if (out.count { it.isNotBlank() } > 120) break
        }
        val clean = out.dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
        // Fewer than 6 non-blank lines counts as no lyrics, which filters out stubs and error
        // pages.
        return clean.takeIf { it.count { l -> l.isNotBlank() } >= 6 }
    }

    private fun slugify(s: String): String =
        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            .replace(Regex("""\p{Mn}+"""), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("""[^a-z0-9]+"""), "-")
            .trim('-')

    /** Decodifica las entidades comunes que vienen en el HTML de los medios de letras. */
    private fun decodeHtml(s: String): String {
        // Named entities are replaced before the numeric ones.
        var t = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        t = Regex("""&#(\d+);""").replace(t) { m ->
            m.groupValues[1].toIntOrNull()?.let { it.toChar().toString() } ?: m.value
        }
        t = Regex("""&#x([0-9a-fA-F]+);""").replace(t) { m ->
            m.groupValues[1].toIntOrNull(16)?.let { it.toChar().toString() } ?: m.value
        }
        return t
    }

    /** Quita tildes y símbolos y pasa a minúsculas para comparar nombres. */
    private fun normalize(s: String): String =
        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            .replace(Regex("""\p{Mn}+"""), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("""[^a-z0-9 ]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()

    /** Con el ajuste lyrics.url (en este equipo, el sustituto local), los sitios de letras se piden en esa dirección. */
    internal fun siteUrl(url: String): String =
        System.getProperty("lyrics.url")?.let { it.trimEnd('/') + "/" + url.substringAfter("://") } ?: url

    private fun httpGet(url: String, browser: Boolean = false): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(siteUrl(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                // LRCLIB recibe el UA de la app; para las webs de letras se usa
                // un UA de navegador. Cualquier fallo devuelve null.
                setRequestProperty("User-Agent", if (browser)
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
                    else "Galsanor/2.9.0 (Example Labs)")
                if (browser) setRequestProperty("Accept-Language", "es-ES,es;q=0.9")
            }
            // Any status other than 200 returns null, and so does any exception, including a
            // timeout of 10 s on connect or 10 s on read.
            if (conn!!.responseCode != 200) null
            else conn!!.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            netFailed.set(true)
            null
        } finally {
            // Disconnect runs on every path, and any error it raises is ignored.
            try { conn?.disconnect() } catch (e: Exception) {}
        }
    }
}
