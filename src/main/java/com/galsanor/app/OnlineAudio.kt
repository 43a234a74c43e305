package com.galsanor.app

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Resuelve una URL web (p. ej. YouTube) a una URL de audio directo usando NewPipeExtractor.
 */
object OnlineAudio {

    @Volatile
    private var newPipeReady = false

    @Volatile
    private var contentCountry = ""

    @Synchronized
    fun ensureNewPipe() {
        if (!newPipeReady) {
            // contentCountry is read once, so init uses one consistent value. Only the first call
            // initializes; later country changes go through applyContentCountry.
            val cc = contentCountry
            if (cc.length == 2) {
                // Init con Localization+ContentCountry desde el arranque; si luego cambia se aplica
                // en vivo (applyContentCountry).
                val lang = Locale.getDefault().language.ifBlank { "es" }
                NewPipe.init(NewPipeDownloader(), Localization(lang, cc), ContentCountry(cc))
            } else {
                // Fallback sin región.
                NewPipe.init(NewPipeDownloader())
            }
            newPipeReady = true
        }
    }

    /** Fija el país de contenido (código de 2 letras); otros valores se ignoran. */
    @Synchronized
    fun applyContentCountry(code: String) {
        // Locale.US keeps uppercasing locale-independent, e.g. "es" → "ES". The 2-letter check
        // comes after it.
        val cc = code.uppercase(Locale.US)
        if (cc.length != 2) return
        contentCountry = cc
        if (!newPipeReady) return // se aplica en el init
        try {
            NewPipe.setPreferredContentCountry(ContentCountry(cc))
            val lang = Locale.getDefault().language.ifBlank { "es" }
            NewPipe.setPreferredLocalization(Localization(lang, cc))
        } catch (_: Throwable) {
            // Los errores al aplicar en caliente se ignoran.
        }
    }

    /**
     * Devuelve una URL de audio directo para [pageUrl].
     * Prueba primero el extractor ligero; si no da flujos avisa por [onLightFail] y recurre a
     * StreamInfo y luego a la página embed. Lanza si falla.
     */
    fun resolveAudioUrl(pageUrl: String, fast: Boolean = false, onLightFail: ((String) -> Unit)? = null): String {
        ensureNewPipe()
        val info = NewPipe.getService(0)
        // Extractor ligero primero; StreamInfo.getInfo queda de respaldo.
        var streams: List<AudioStream> = emptyList()
        var lightFail: String? = null
        try {
            val ex = info.getStreamExtractor(pageUrl)
            ex.fetchPage()
            // Streams with blank content are dropped, so any stream picked later always has a URL.
            streams = (ex.audioStreams ?: emptyList<AudioStream>()).filter { !it.content.isNullOrBlank() }
        } catch (e: Exception) {
            lightFail = e.message ?: e.javaClass.simpleName
        }
        var fallbackVideo: String? = null
        var infoError: Exception? = null
        if (streams.isEmpty()) {
            // The callback gets the exception message, or "0 flujos" when the extractor ran but
            // left no usable stream.
            onLightFail?.invoke(lightFail ?: "0 flujos")
            // Respaldo: StreamInfo completo (a veces sí da el progresivo).
            val full = try { StreamInfo.getInfo(info, pageUrl) } catch (e: Exception) { infoError = e; null }
            streams = (full?.audioStreams ?: emptyList()).filter { !it.content.isNullOrBlank() }
            if (streams.isEmpty()) {
                // Only muxed (audio+video) streams qualify, because video-only ones carry no
                // sound.
                fallbackVideo = (full?.videoStreams ?: emptyList())
                    .filter { !it.isVideoOnly && !it.content.isNullOrBlank() }
                    .minByOrNull { videoScore(it) }?.content
            }
        }
        if (streams.isEmpty()) {
            // Último recurso: página embed de youtube-nocookie.
            val embedUrl = resolveViaEmbed(pageUrl)
            if (!embedUrl.isNullOrBlank()) return embedUrl
            // Si el embed tampoco y quedó SOLO un progresivo (audio+video), lo usamos.
            if (!fallbackVideo.isNullOrBlank()) return fallbackVideo
            // Un error de StreamInfo llega al que llama solo si el embed tampoco dio audio.
            infoError?.let { throw it }
        }

        // Modo rápido: bitrate cercano a 96kbps = audio más chico => arranca antes.
        if (fast) {
            val fastPool = streams.filter { it.format == MediaFormat.M4A }.ifEmpty { streams }
            fastPool.minByOrNull { bitrateScore(it.averageBitrate, 96) }?.content
                ?.takeIf { it.isNotBlank() }?.let { return it }
        }

        // Por defecto: preferir M4A, elegir el bitrate más cercano a 160kbps.
        val m4a = streams.filter { it.format == MediaFormat.M4A }
        val pool = m4a.ifEmpty { streams }
        // This reaches error only when no stream is left at all.
        return pool.minByOrNull { bitrateScore(it.averageBitrate, 160) }?.content
            ?: error("sin audio directo (flujos: ${streams.size})")
    }

    /**
     * A bitrate of zero or less means unknown and scores a flat 60. So any known bitrate within 60
     * of the target wins. Example: target 160, stream 128 → 32.
     */
    private fun bitrateScore(br: Int, target: Int) =
        if (br > 0) Math.abs(br - target) else 60

    // Puntaje de progresivo: lo más cercano a 360p, penalizando lo que no sea MP4.
    private fun videoScore(v: org.schabi.newpipe.extractor.stream.VideoStream): Int {
        // A missing or unparseable resolution becomes 9999, so it ranks last. Example: "720p" in
        // MP4 → 360; "360p" not MP4 → 1000.
        val res = v.resolution?.removeSuffix("p")?.toIntOrNull() ?: 9999
        val penalty = if (v.format == org.schabi.newpipe.extractor.MediaFormat.MPEG_4) 0 else 1000
        return Math.abs(res - 360) + penalty
    }

    private fun youtubeIdOf(url: String): String? {
        val re = Regex("""(?:v=|youtu\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})""")
        return re.find(url)?.groupValues?.getOrNull(1)
    }

    /**
     * Pide la página embed de youtube-nocookie y busca en su `ytInitialPlayerResponse` un formato
     * de audio con URL directa en `streamingData`. Devuelve la URL de audio o null.
     */
    private fun resolveViaEmbed(pageUrl: String): String? {
        val id = youtubeIdOf(pageUrl) ?: return null
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("https://www.youtube-nocookie.com/embed/$id").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"
                )
                setRequestProperty("Referer", "https://www.youtube.com/")
            }
            if (conn.responseCode !in 200..299) return null
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            // Extraer el JSON de `ytInitialPlayerResponse = {...};` balanceando llaves (respetando
            // strings/escapes para no cerrar de más).
            val key = "ytInitialPlayerResponse"
            val at = html.indexOf(key)
            if (at < 0) return null
            val start = html.indexOf('{', at)
            if (start < 0) return null
            var depth = 0
            var end = -1
            var inStr = false
            var esc = false
            // Braces are counted only outside JSON strings: a quote opens a string, a backslash
            // skips the next character, and the next unescaped quote closes it. This way a brace
            // inside a string value never changes depth. end is exclusive; it stays -1 if the
            // object never closes.
            for (i in start until html.length) {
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
            }
            if (end < 0) return null
            val pr = JSONObject(html.substring(start, end))
            val sd = pr.optJSONObject("streamingData") ?: return null
            // Elegir el audio más cercano a 128kbps con URL directa, prefiriendo audio/mp4.
            val pools = listOf(sd.optJSONArray("adaptiveFormats"), sd.optJSONArray("formats"))
            var best: String? = null
            var bestScore = Int.MAX_VALUE
            for (arr in pools) {
                if (arr == null) continue
                for (i in 0 until arr.length()) {
                    val f = arr.optJSONObject(i) ?: continue
                    val mime = f.optString("mimeType")
                    if (!mime.startsWith("audio/")) continue
                    // Formats without a plain url are skipped.
                    val u = f.optString("url").takeIf { it.isNotBlank() } ?: continue // sin cifrar
                    val br = f.optInt("bitrate", 0) / 1000
                    // Bitrate is in bps, so it is converted to kbps first. Example: 160000 → 160 →
                    // |160−128| = 32, plus 25 if not audio/mp4 = 57. An unknown bitrate counts as
                    // 60.
                    val s = (if (br > 0) Math.abs(br - 128) else 60) + (if (mime.startsWith("audio/mp4")) 0 else 25)
                    if (s < bestScore) { bestScore = s; best = u }
                }
            }
            best
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
