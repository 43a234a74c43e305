package com.galsanor.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.kiosk.KioskList
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamExtractor
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Resuelve un `watchUrl` de YouTube a su URL de stream de solo audio usando
 * NewPipe Extractor.
 *
 * Flujo:
 * 1. [init] registra el [NewPipeDownloader] una sola vez.
 * 2. [getAudioUrl] obtiene un [StreamExtractor], selecciona el mejor
 *    `audioStream` (preferimos M4A) y devuelve su URL directa.
 */
internal object AudioUrlResolver {

    @Volatile
    private var initialized = false

    /**
     * Código país (ISO-3166, 2 letras). Se guarda aquí para inicializar
     * NewPipeExtractor después. Se establece desde [setCountryCode].
     */
    @Volatile
    private var countryCode: String = ""

    /**
     * Registra el código de país. Se puede invocar antes de [init] para que
     * el primer arranque ya use el país correcto.
     */
    @Synchronized
    fun setCountryCode(code: String) {
        // Locale.US keeps the upper-casing independent of the device locale.
        val normalized = code.uppercase(Locale.US)
        // Only the length is checked, so any two characters are accepted; other lengths are
        // ignored and the stored code is unchanged.
        if (normalized.length != 2) return
        // The code is stored even before init, so init picks it up on first start.
        countryCode = normalized
        // Si ya está inicializado, actualiza el país en caliente sin re-init.
        if (!initialized) return
        try {
            org.schabi.newpipe.extractor.NewPipe.setPreferredContentCountry(
                org.schabi.newpipe.extractor.localization.ContentCountry(normalized)
            )
            // Falls back to "es" when the system language is blank, as init does.
            val lang = java.util.Locale.getDefault().language
                .takeIf { it.isNotBlank() } ?: "es"
            org.schabi.newpipe.extractor.NewPipe.setPreferredLocalization(
                org.schabi.newpipe.extractor.localization.Localization(lang, normalized)
            )
        } catch (_: Throwable) {
            // fallo silencioso pero no propagado — no bloquear la búsqueda
        }
    }

    /**
     * Inicializa NewPipe. Si hay un código de país válido configura los
     * [Localization] y [ContentCountry] a partir de él más el idioma del
     * sistema. Se ejecuta una sola vez.
     */
    @Synchronized
    fun init() {
        if (initialized) return
        // The code is read once here; later changes go through setCountryCode.
        val code = countryCode
        if (code.length == 2) {
            val lang = java.util.Locale.getDefault().language
                .takeIf { it.isNotBlank() } ?: "es"
            NewPipe.init(
                NewPipeDownloader(),
                Localization(lang, code),
                ContentCountry(code)
            )
        } else {
            NewPipe.init(NewPipeDownloader())
        }
        // Set only after NewPipe.init returns, so a call that throws is retried on the next init.
        initialized = true
    }

    /**
     * Fuerza el país de los kiosks (listas públicas de YouTube) al [code]
     * dado.
     */
    @Synchronized
    fun applyCountryToKiosks(kiosks: KioskList, code: String) {
        kiosks.forceContentCountry(ContentCountry(code))
    }

    /**
     * Resuelve el [url] de una página de YouTube a la URL de su stream de audio.
     *
     * Por defecto (`forPlayback = false`) se queda con el flujo de audio más
     * cercano a 160 kbps. Si `forPlayback = true` se prefiere el más cercano
     * a 96 kbps.
     *
     * [onTrace]: callback opcional invocado cuando el primer intento no
     * devuelve flujos de audio, con el error obtenido o "0 flujos".
     *
     * Selección del stream reproducible:
     *  1. Si hay audio, se elige el más cercano a 96 kbps (o 160), prefiriendo M4A.
     *  2. Si no hay audio, intento directo contra `youtube-nocookie.com/embed/`.
     *  3. Si tampoco, se devuelve el stream muxed (audio+video) más cercano a
     *     360p, prefiriendo MPEG-4.
     */
    @Throws(IOException::class, ExtractionException::class)
    fun getAudioUrl(url: String, forPlayback: Boolean = false, onTrace: ((String) -> Unit)? = null): String {
        // Must run before getService, which relies on NewPipe being initialized.
        init()
        val service: StreamingService = NewPipe.getService(0) // YouTube

        var audioStreams: List<AudioStream> = emptyList()
        var lastError: String? = null

        // Intento 1: vía StreamExtractor.
        try {
            val extractor: StreamExtractor = service.getStreamExtractor(url)
            extractor.fetchPage()
            audioStreams = (extractor.audioStreams ?: emptyList())
                .filter { !it.content.isNullOrBlank() }
            lastError = null
        } catch (e: Exception) {
            // Errors from the first attempt are swallowed and only reported through onTrace. Those
            // from StreamInfo.getInfo below reach the caller only if the embed fallback also fails.
            lastError = e.message ?: e.javaClass.simpleName
            audioStreams = emptyList()
        }

        // Intento 2: vía StreamInfo. Si tampoco hay audio, se busca un stream
        // muxed (audio+video) como último recurso reproducible.
        var muxedFallbackStream: VideoStream? = null
        var infoError: Exception? = null
        if (audioStreams.isEmpty()) {
            onTrace?.invoke(lastError ?: "0 flujos")
            try {
                val info = StreamInfo.getInfo(service, url)
                audioStreams = (info.audioStreams ?: emptyList())
                    .filter { !it.content.isNullOrBlank() }
                if (audioStreams.isEmpty()) {
                    val videos = info.videoStreams ?: emptyList()
                    // The muxed stream is only picked when StreamInfo also has no audio. It is used
                    // after the embed attempt fails.
                    muxedFallbackStream = videos
                        .filter { !it.isVideoOnly && !it.content.isNullOrBlank() }
                        .minByOrNull { videoCost(it) }
                }
            } catch (e: Exception) {
                infoError = e
                audioStreams = emptyList()
            }
        }

        if (audioStreams.isEmpty()) {
            // Intento 3: extracción directa desde el embed de YouTube.
            fetchEmbedAudioUrl(url)?.takeIf { it.isNotBlank() }?.let { return it }

            // Fallback muxed (audio+video).
            if (muxedFallbackStream != null && !muxedFallbackStream.content.isNullOrBlank()) {
                return muxedFallbackStream.content!!
            }

            infoError?.let { throw it }

            // In this branch the list is always empty, so the message always reports 0 streams.
            throw IllegalStateException(
                "sin audio directo (flujos: ${audioStreams.size})"
            )
        }

        if (forPlayback) {
            val m4a = audioStreams.filter { it.format == MediaFormat.M4A }
            // If no M4A stream exists, any format is considered.
            val candidates = m4a.ifEmpty { audioStreams }
            return candidates.minByOrNull { audioCost(it, 96) }?.content
                ?: throw IllegalStateException("sin audio directo (flujos: ${audioStreams.size})")
        }

        // Cuando hay varios flujos de audio preferimos uno M4A (AAC).
        val m4a = audioStreams.filter { it.format == MediaFormat.M4A }
        val candidates = m4a.ifEmpty { audioStreams }
        val pick = candidates.minByOrNull { audioCost(it, 160) }
            ?: throw IllegalStateException("sin audio directo (flujos: ${audioStreams.size})")
        return pick.content
    }

    /**
     * Resuelve `videoId` contra `youtube-nocookie.com/embed/`, descarga la HTML
     * y extrae, del objeto `ytInitialPlayerResponse`, la URL directa del
     * stream de audio con bitrate más cercano a 128 kbps.
     *
     * Devuelve null cualquiera sea el fallo (ya sea de la descarga o del parsing
     * del JSON).
     */
    private fun fetchEmbedAudioUrl(watchUrl: String): String? {
        // An URL without a recognizable 11-character id returns null without any network request.
        val videoId = extractVideoId(watchUrl) ?: return null
        var conn: HttpURLConnection? = null
        return try {
            val page = "https://www.youtube-nocookie.com/embed/$videoId"
            conn = URL(page).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 10_000
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/124.0 Safari/537.36"
            )
            conn.setRequestProperty("Referer", "https://www.youtube.com/")
            // Non-2xx responses return null, so the caller falls through to the muxed stream.
            if (conn.responseCode !in 200..299) return null
            val html = conn.inputStream.bufferedReader(Charsets.UTF_8).use {
                // Acotamos la lectura a 4.000.000 caracteres.
                val sb = StringBuilder()
                val buf = CharArray(8_192)
                var total = 0
                while (total < 4_000_000) {
                    // The last read is shortened so the total never passes the cap. A truncated
                    // page can cut the JSON, and parsing then returns null.
                    val n = it.read(buf, 0, minOf(8_192, 4_000_000 - total))
                    if (n < 0) break
                    sb.append(buf, 0, n)
                    total += n
                }
                sb.toString()
            }
            parseEmbedAudio(html)
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Toma la HTML del embed, ubica `ytInitialPlayerResponse` y elige el audio
     * más cercano a 128 kbps con preferencia por `audio/mp4`.
     */
    private fun parseEmbedAudio(html: String): String? {
        val tag = "ytInitialPlayerResponse"
        val tagIdx = html.indexOf(tag)
        if (tagIdx < 0) return null
        // The scan starts at the first brace after the tag, which is assumed to open the object.
        val startBrace = html.indexOf('{', tagIdx)
        if (startBrace < 0) return null

        val json: String? = run {
            var depth = 0
            var inStr = false
            var esc = false
            var end = -1
            var i = startBrace
            // Braces are only counted outside string literals, and an escaped quote does not end a
            // string, so braces inside values do not end the object early.
            while (i < html.length) {
                val c = html[i]
                if (inStr) {
                    if (esc) esc = false
                    else if (c == '\\') esc = true
                    else if (c == '"') inStr = false
                } else {
                    when (c) {
                        '"' -> inStr = true
                        '{' -> depth++
                        '}' -> { depth--; if (depth == 0) { end = i + 1; break } }
                    }
                }
                i++
            }
            // Unbalanced braces up to the end of the page yield null.
            if (end < 0) null else html.substring(startBrace, end)
        }
        if (json == null) return null

        // A malformed object throws here, and the caller turns that into null.
        val root = JSONObject(json)
        val streaming = root.optJSONObject("streamingData") ?: return null
        val arrays = listOf(
            streaming.optJSONArray("adaptiveFormats"),
            streaming.optJSONArray("formats")
        )

        var bestUrl: String? = null
        var bestScore = Int.MAX_VALUE
        // adaptiveFormats is scanned before formats. Strict < keeps the first stream on ties.
        arrays.forEach { arr ->
            if (arr == null) return@forEach
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                val mime = f.optString("mimeType")
                if (!mime.startsWith("audio/")) continue
                val u = f.optString("url")
                if (u.isBlank()) continue
                val bps = f.optInt("bitrate", 0)
                val kbps = if (bps > 0) bps / 1000 else 0
                // For example, bitrate 130000 gives 130 kbps and base 2. A non-mp4 type adds 25,
                // so it scores 27. Missing bitrate scores 60.
                val base = if (kbps > 0) abs(kbps - 128) else 60
                val fmtBonus = if (mime.startsWith("audio/mp4")) 0 else 25
                val score = base + fmtBonus
                if (score < bestScore) {
                    bestScore = score
                    bestUrl = u
                }
            }
        }
        return bestUrl
    }

    private fun extractVideoId(url: String): String? =
        Regex("(?:v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})")
            .find(url)?.groupValues?.getOrNull(1)

    /** Diferencia absoluta vs. un objetivo de 360p. Sumamos penalización a formatos no-MP4. */
    private fun videoCost(v: VideoStream): Int {
        // "360p" becomes 360. An unparseable resolution costs 9999 - 360 = 9639.
        val h = v.resolution?.removeSuffix("p")?.toIntOrNull() ?: 9999
        val target = 360
        // The penalty is not absolute. A 720p MP4 costs 360, a 480p non-MP4 costs 120 + 1000 =
        // 1120, and an MP4 of unknown resolution (9639) loses to both.
        val penalty = if (v.format == MediaFormat.MPEG_4) 0 else 1000
        return abs(h - target) + penalty
    }

    /**
     * Distancia absoluta vs. un bitrate objetivo. Si NewPipeExtractor no
     * informó bitrate, usamos un costo plano.
     */
    private fun audioCost(a: AudioStream, targetBitrateKbps: Int): Int {
        val bps = a.averageBitrate
        // With target 160, averageBitrate 128 costs 32. A missing bitrate costs 60, so any stream
        // within 60 of the target beats it.
        return if (bps > 0) abs(bps - targetBitrateKbps) else 60
    }
}
