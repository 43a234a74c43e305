package com.galsanor.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlin.math.min

/**
 * Motor de emisoras en vivo. Abre el flujo por HTTP, lee los marcos AAC ADTS o MP3,
 * los alimenta a un [MediaCodec] y el audio decodificado a un [AudioTrack]. Si la
 * emisora se corta después de sonar, reconecta sola.
 */
class RadioEngine(
    context: Context,
    private val url: String,
    private val onPlaying: () -> Unit,
    private val onFail: (String) -> Unit
) {
    private val appCtx: Context = context.applicationContext

    @Volatile private var stopped = false
    @Volatile private var pausedFlag = false
    @Volatile private var playingFlag = false

    // Contadores de reconexión: se da por vencida tras 10 cortes seguidos.
    @Volatile private var drops = 0
    @Volatile private var everPlayed = false
    private var conn: HttpURLConnection? = null

    // La apertura falló por red antes de haber sonado nunca.
    @Volatile private var openNetFail = false
    // Motivo exacto de la última falla de apertura, para el diagnóstico.
    @Volatile private var openFailReason: String? = null
    private var connectAttempts = 0
    private var firstAttemptAtMs = 0L

    // Se está reconectando tras un corte en vivo.
    @Volatile private var reconnecting = false
    // Marca si falló el intento de reconexión en curso.
    @Volatile private var attemptFailed = false

    // Estado del decodificador y de la pista de salida.
    private var codec: MediaCodec? = null
    private var track: AudioTrack? = null
    @Volatile private var framesFed = 0

    private var worker: Thread? = null

    fun start() {
        // A daemon thread does not keep the process alive.
        worker = Thread({ runLoop() }, "atplay-radio").apply { isDaemon = true; this@apply.start() }
    }

    /**
     * This is false while paused, even though the stream keeps being read.
     */
    fun isPlaying(): Boolean = playingFlag && !pausedFlag

    fun pause() {
        pausedFlag = true
        // Flush drops queued PCM so that resume does not replay stale audio.
        try { track?.pause(); track?.flush() } catch (e: Exception) {}
    }

    fun resume() {
        pausedFlag = false
        try { track?.play() } catch (e: Exception) {}
    }

    fun setVolume(gain: Float) {
        try { track?.setVolume(gain.coerceIn(0f, 1f)) } catch (e: Exception) {}
    }

    fun stop() {
        stopped = true
        playingFlag = false
        try { conn?.disconnect() } catch (e: Exception) {}
        val w = worker
        // The worker does not join itself when stop() is called from its own thread, for example
        // from a callback.
        if (w != null && w != Thread.currentThread()) {
            // This waits at most 400 ms, and teardown continues even if the worker is still
            // running.
            try { w.interrupt(); w.join(400) } catch (e: Exception) {}
        }
        worker = null
        conn = null
        try { track?.stop() } catch (e: Exception) {}
        try { codec?.stop() } catch (e: Exception) {}
        try { track?.release() } catch (e: Exception) {}
        try { codec?.release() } catch (e: Exception) {}
        track = null
        codec = null
    }

    /** Durante una reconexión solo marca el intento fallido; si no, para y avisa una vez. */
    private fun fail(reason: String) {
        // After sound has played, a failed reconnection only sets a flag, and runLoop decides
        // whether to give up.
        if (reconnecting && everPlayed) {
            attemptFailed = true
            MusicService.diagAppend("radio motor: reconexión falló — $reason")
            return
        }
        // stopped is never cleared, so onFail runs at most once from here.
        if (!stopped) {
            stopped = true
            playingFlag = false
            MusicService.diagAppend("radio motor: no pudo — $reason")
            onFail(reason)
        }
    }

    /** Abre el flujo; si la respuesta es una lista, la sigue hasta dos niveles. */
    private fun openStream(streamUrl: String, depth: Int): InputStream? {
        return try {
            val c = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
                // The connection is kept so stop() can disconnect it and unblock a read in the
                // worker.
                conn = this
                instanceFollowRedirects = true
                connectTimeout = 12000
                readTimeout = 20000
                // Sin metadatos ICY intercalados en el flujo.
                setRequestProperty("User-Agent", "Galsanor/2.9.98")
                setRequestProperty("Accept", "*/*")
                setRequestProperty("Icy-MetaData", "0")
            }
            val code = c.responseCode
            if (code !in 200..299) {
                fail("la emisora respondió $code")
                return null
            }
            // ¿Nos pasaron una lista de emisora en vez del flujo?
            val low = streamUrl.lowercase()
            val ctype = (c.contentType ?: "").lowercase()
            val isList = low.endsWith(".m3u8") || low.endsWith(".m3u") || low.endsWith(".pls")
                || ctype.contains("mpegurl") || ctype.contains("x-mpegurl") || ctype.contains("scpls")
            // Lists are parsed at depth 0 and 1. At depth 2 the body is returned as the stream.
            if (isList && depth < 2) {
                val text = try { c.inputStream.bufferedReader().readText() } catch (e: Exception) { "" }
                try { c.disconnect() } catch (e: Exception) {}
                val media = parsePlaylist(text, streamUrl)
                if (media != null) {
                    MusicService.diagAppend("radio motor: lista → $media")
                    return openStream(media, depth + 1)
                }
                // Una lista con segmentos .ts es HLS por trozos, que este motor no reproduce.
                if (text.contains(".ts")) {
                    fail("esta emisora solo trae HLS por trozos")
                } else {
                    fail("la lista no trae una emisora")
                }
                return null
            }
            c.inputStream
        } catch (e: Exception) {
            if (!stopped) {
                if (everPlayed) fail("red: " + e.javaClass.simpleName)
                else { openNetFail = true; openFailReason = "red: " + e.javaClass.simpleName }
            }
            null
        }
    }

    /** Saca la primera emisora de una lista PLS o M3U, resolviendo rutas relativas
     *  contra la lista. Devuelve null si la lista trae segmentos .ts. */
    private fun parsePlaylist(text: String, base: String): String? {
        if (text.isBlank()) return null
        // PLS: "File1=...".
        if (text.contains("[playlist]")) {
            // This takes the first FileN entry of a PLS, case-insensitive, with one entry per
            // line.
            val m = Regex("(?im)^File\\d+=(.+)$").find(text)?.groupValues?.get(1)?.trim()
            return if (m.isNullOrBlank()) null else resolveAgainst(base, m)
        }
        for (line in text.lines()) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#")) continue
            // If the first non-comment entry ends in .ts, the list is treated as segmented HLS and
            // yields null.
            if (t.lowercase().endsWith(".ts")) return null   // HLS por trozos
            return resolveAgainst(base, t)
        }
        return null
    }

    /**
     * Relative entries resolve against the list URL. If resolution throws, the raw entry is used.
     */
    private fun resolveAgainst(base: String, raw: String): String =
        try { java.net.URL(java.net.URL(base), raw).toString() } catch (e: Exception) { raw }

    private fun runLoop() {
        while (!stopped) {
            var ended = false
            var input: InputStream? = null
            try {
                // An attempt counts as a reconnection only after at least one drop.
                reconnecting = drops > 0
                attemptFailed = false
                input = openStream(url, 0)
                if (input == null) {
                    // Nunca sonó y la red no abrió: se reintenta con espera creciente,
                    // hasta 3 intentos dentro de 60 s; después se avisa.
                    if (!everPlayed && openNetFail && !stopped) {
                        if (firstAttemptAtMs == 0L) firstAttemptAtMs = System.currentTimeMillis()
                        val elapsed = System.currentTimeMillis() - firstAttemptAtMs
                        if (connectAttempts < 3 && elapsed < 60000) {
                            connectAttempts++
                            MusicService.diagAppend("radio motor: ${openFailReason ?: "red"} — reintentando la conexión ($connectAttempts de 3)")
                            openNetFail = false
                            // Waits grow as 1.5 s, 3 s and 4.5 s. Sleeping in 250 ms steps lets
                            // stop() take effect within a quarter second.
                            val waitMs = 1500L * connectAttempts
                            var waited = 0L
                            while (!stopped && waited < waitMs) { try { Thread.sleep(250) } catch (e: Exception) {} ; waited += 250 }
                            continue
                        }
                        fail(openFailReason ?: "red")
                        return
                    }
                    // The open failed before playing for a non-network reason, and fail() has
                    // already notified.
                    if (!everPlayed) return
                    ended = true
                } else {
                    val res = pump(input)   // 0 parada · 1 corte · 2 fallo duro ya notificado
                    if (res == PUMP_FATAL) {
                        teardownAudio()
                        // La reconexión falló sin volver a sonar: se avisa una vez.
                        if (attemptFailed && !stopped) {
                            stopped = true
                            playingFlag = false
                            onFail("la emisora se cortó y no volvió")
                        }
                        break
                    }
                    ended = res == PUMP_ENDED
                }
            } catch (e: Exception) {
                // Corte o desconexión. Aún no arrancó jamás = no hay nada que conservar.
                if (everPlayed || playingFlag) ended = true
                else { if (!stopped) fail("red: " + e.javaClass.simpleName); return }
            } finally {
                try { input?.close() } catch (e: Exception) {}
                // Un decodificador o una pista creados después de stop() se sueltan aquí.
                if (stopped) teardownAudio()
            }
            if (!ended || stopped) return
            // Tenía señal y se cayó: reconecta en silencio con espera creciente.
            drops++
            teardownAudio()
            // After more than 10 consecutive drops, reconnecting is cleared so that fail()
            // notifies instead of only flagging.
            if (drops > 10) { reconnecting = false; fail("la emisora se cortó y no volvió"); return }
            MusicService.diagAppend("radio motor: corte en vivo — reconectando ($drops)")
            // The wait is 2 s per drop, capped at 12 s. Drop 3 waits 6 s, and drop 6 and later
            // wait 12 s.
            val waitMs = (drops * 2000L).coerceAtMost(12000L)
            var waited = 0L
            while (!stopped && waited < waitMs) { try { Thread.sleep(250) } catch (e: Exception) {} ; waited += 250 }
        }
    }

    /** Suelta el decodificador y la pista entre cortes para reabrir el flujo. */
    private fun teardownAudio() {
        try { codec?.stop() } catch (e: Exception) {}
        try { codec?.release() } catch (e: Exception) {}
        try { track?.stop() } catch (e: Exception) {}
        try { track?.release() } catch (e: Exception) {}
        codec = null; track = null
        playingFlag = false
        framesFed = 0
    }

    /** Lee marcos ADTS o MP3 del flujo y los decodifica. Devuelve 0 si se paró la
     *  radio, 1 si el flujo se cortó tras sonar (hay que reconectar), 2 si hubo fallo
     *  duro que ya se notificó. */
    private fun pump(input: InputStream): Int {
        val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        var buf = ByteArray(0)
        val chunk = ByteArray(8192)
        var firstBytesLogged = false
        var configured = false
        var format = 0               // 0 = sin decidir, 1 = ADTS AAC, 2 = MP3
        var noSyncBytes = 0
        var totalIn = 0L
        var sync: Int = 0
        val info = MediaCodec.BufferInfo()
        while (!stopped) {
            val n = input.read(chunk)
            if (n < 0) {
                // El flujo acabó: tras sonar se reconecta; si nunca sonó, es fallo.
                if (everPlayed) return PUMP_ENDED
                fail("la emisora cerró el flujo")
                return PUMP_FATAL
            }
            if (n == 0) continue
            totalIn += n
            // Los primeros bytes, una vez, para el diagnóstico del formato.
            if (!firstBytesLogged) {
                firstBytesLogged = true
                val head = chunk.copyOf(min(n, 8)).joinToString(" ") { "%02X".format(it) }
                MusicService.diagAppend("radio motor: primeros bytes $head")
            }
            buf = buf + chunk.copyOf(n)

            // Sin formato decidido: saltar etiquetas ID3 y detectar el sync word.
            // 0xFF 0xFx = ADTS AAC (layer=00); 0xFF 0xFB/0xFA = MP3.
            if (format == 0 && buf.size >= 10) {
                if (buf[0] == 0x49.toByte() && buf[1] == 0x44.toByte() && buf[2] == 0x33.toByte()) {
                    // The ID3v2 size is syncsafe: four bytes of 7 bits each, plus the 10-byte tag
                    // header. For example, size bytes 00 00 02 01 give (2 shl 7) or 1 = 257, so
                    // tagSize = 267.
                    val tagSize = 10 + (((buf[6].toInt() and 0x7F) shl 21) or ((buf[7].toInt() and 0x7F) shl 14)
                        or ((buf[8].toInt() and 0x7F) shl 7) or (buf[9].toInt() and 0x7F))
                    if (tagSize > 1024 * 1024 + 10) { fail("etiqueta ID3 demasiado grande"); return PUMP_FATAL }
                    // Wait until the whole tag and two more bytes are buffered, so the sync check
                    // after stripping can read buf[0] and buf[1].
                    if (buf.size < tagSize + 2) continue
                    buf = buf.copyOfRange(tagSize, buf.size)
                }
                val s0 = (0 until buf.size - 1).firstOrNull {
                    (buf[it].toInt() and 0xFF) == 0xFF && (buf[it + 1].toInt() and 0xE0) == 0xE0
                }
                if (s0 != null) {
                    // The layer bits decide the format: 00 means ADTS and anything else means MP3.
                    // For example, 0xF1 gives AAC and 0xFB gives MP3.
                    format = if ((buf[s0 + 1].toInt() and 0x06) == 0) 1 else 2
                    MusicService.diagAppend(if (format == 2) "radio motor: MP3" else "radio motor: AAC ADTS")
                }
            }

            var i = 0
            // Decodifica cada marco completo dentro del buffer.
            scan@ while (true) {
                if (format == 0) {
                    // Sin formato (aún no hay sync word): descarta lo leído hasta aquí.
                    noSyncBytes += (buf.size - 1).coerceAtLeast(0)
                    if (noSyncBytes > 32 * 1024) { fail("el flujo no es audio reconocible"); return PUMP_FATAL }
                    sync = (buf.size - 1).coerceAtLeast(0)
                    break
                }
                sync = -1
                // Sync word + coherencia (AAC: layer 00; MP3: layer no cero).
                while (i + 1 < buf.size) {
                    if ((buf[i].toInt() and 0xFF) == 0xFF && ((buf[i + 1].toInt() and 0xE0) == 0xE0)) {
                        val layerOk = if (format == 1) (buf[i + 1].toInt() and 0x06) == 0
                            else (buf[i + 1].toInt() and 0x06) != 0
                        // A sync word with the wrong layer for the already chosen format is
                        // skipped, so the format never switches mid-stream.
                        if (!layerOk) { i++; continue }
                        sync = i; break
                    }
                    i++
                }
                if (sync < 0) {
                    // Demasiada basura sin sync = no es audio.
                    if (buf.size > 256 * 1024 && configured) return PUMP_ENDED
                    if (buf.size > 32 * 1024 && !configured) { fail("se perdió el audio"); return PUMP_FATAL }
                    // Sin sync todavía: se conserva el último byte y se espera más red.
                    sync = (buf.size - 1).coerceAtLeast(0)
                    break
                }
                if (format == 2) {
                    // --- MP3: cabecera de 4 bytes ---
                    if (buf.size - sync < 4) break
                    val hdr = mp3Header(buf, sync)
                    // If the header at a candidate sync is invalid, rescan from the next byte.
                    if (hdr == null) { i = sync + 1; continue@scan }
                    val (flen, rate, ch) = hdr
                    if (buf.size - sync < flen) break
                    if (!configured) { configured = setupMp3Audio(rate, ch); if (!configured) return PUMP_FATAL }
                    feedFrame(buf, sync, flen, info)
                    // If 60 frames go in with no PCM written, the decoder is treated as silent.
                    // This check runs only when not paused, since paused output is never written.
                    if (!playingFlag && !pausedFlag && framesFed >= 60) {
                        if (everPlayed) return PUMP_ENDED
                        fail("el decodificador no entrega sonido (60 marcos sin salida)"); return PUMP_FATAL
                    }
                    i = sync + flen
                    continue
                }
                // --- ADTS AAC ---
                if (buf.size - sync < 7) break
                val profile = ((buf[sync + 2].toInt() shr 6) and 0x03)       // 0 = AAC Main … 1 = LC
                val rateIdx = ((buf[sync + 2].toInt() shr 2) and 0x0F)
                // The channel configuration spans the last bit of byte 2 and the top two bits of
                // byte 3.
                val ch = ((buf[sync + 2].toInt() and 0x01) shl 2) or ((buf[sync + 3].toInt() shr 6) and 0x03)
                // The 13-bit frame length includes the header. For example, low bits of byte 3 =
                // 0, byte 4 = 0x2E and top bits of byte 5 = 0 give 46 shl 3 = 368 bytes.
                val frameLen = ((buf[sync + 3].toInt() and 0x03) shl 11) or ((buf[sync + 4].toInt() and 0xFF) shl 3) or
                    ((buf[sync + 5].toInt() shr 5) and 0x07)
                // Reject a header whose length is shorter than a header, whose rate index is past
                // the table, or whose channel config is 0. The scan then moves one byte on.
                if (frameLen < 7 || rateIdx >= rates.size || ch == 0) { i = sync + 1; continue@scan }
                if (buf.size - sync < frameLen) break
                if (!configured) { configured = setupAudio(profile, rateIdx, ch, rates); if (!configured) return PUMP_FATAL }
                // If protection_absent is 1, there is no CRC and the header is 7 bytes. If it is
                // 0, a 2-byte CRC follows and the header is 9 bytes.
                val hdrLen = if ((buf[sync + 1].toInt() and 0x01) == 1) 7 else 9
                val dataLen = frameLen - hdrLen
                // Only the raw AAC payload is fed. The decoder gets its configuration from csd-0,
                // not from the ADTS header.
                if (dataLen > 0) feedFrame(buf, sync + hdrLen, dataLen, info)
                if (!playingFlag && !pausedFlag && framesFed >= 60) {
                    if (everPlayed) return PUMP_ENDED
                    fail("el decodificador no entrega sonido (60 marcos sin salida)"); return PUMP_FATAL
                }
                i = sync + frameLen
            }
            // Drop the consumed bytes and keep from the pending sync, which is either a partial
            // frame or the retained last byte.
            if (sync > 0) buf = buf.copyOfRange(sync, buf.size)
            drainOutput(info)
        }
        return PUMP_OK
    }

    /** Cabecera MP3 (MPEG-1/2/2.5 Layer III): devuelve (largo de marco, tasa, canales). */
    private fun mp3Header(buf: ByteArray, sync: Int): Triple<Int, Int, Int>? {
        val b1 = buf[sync + 1].toInt() and 0xFF
        val b2 = buf[sync + 2].toInt() and 0xFF
        val b3 = buf[sync + 3].toInt() and 0xFF
        // Version 1 is reserved and is rejected, and only Layer III is accepted.
        val version = (b1 shr 3) and 0x03   // 3=v1, 2=v2, 0=v2.5
        val layer = (b1 shr 1) and 0x03     // 1=Layer III
        if (version == 1 || layer != 1) return null
        val brIdx = (b2 shr 4) and 0x0F
        val srIdx = (b2 shr 2) and 0x03
        // Free-format bitrate (0), bad bitrate (15) and reserved rate index (3) make the header
        // invalid.
        if (brIdx == 0 || brIdx == 15 || srIdx == 3) return null
        val brV1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        val brV2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)
        val v1rates = intArrayOf(44100, 48000, 32000)
        val v2rates = intArrayOf(22050, 24000, 16000)
        val v25rates = intArrayOf(11025, 12000, 8000)
        val rate = when (version) { 3 -> v1rates[srIdx]; 2 -> v2rates[srIdx]; else -> v25rates[srIdx] }
        val br = (if (version == 3) brV1 else brV2)[brIdx]
        val padding = (b2 shr 1) and 0x01
        val samples = if (version == 3) 144 else 72
        // Layer III frame length is 144 (MPEG-1) or 72 (MPEG-2/2.5) times bitrate over rate, plus
        // padding. For example, 128 kbps at 44100 Hz gives 144*128000/44100 = 417, or 418 with
        // padding.
        val flen = samples * br * 1000 / rate + padding
        if (flen < 4) return null
        val chMode = (b3 shr 6) and 0x03
        // Channel mode 3 is single channel, so the track is mono. Every other mode gives 2
        // channels.
        return Triple(flen, rate, if (chMode == 3) 1 else 2)
    }

    private fun setupMp3Audio(rate: Int, ch: Int): Boolean {
        return try {
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, rate, ch)
            val dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG)
            dec.configure(fmt, null, null, 0)
            dec.start()
            codec = dec
            val at = makeTrack(rate, ch)
            if (at == null) { teardownAudio(); fail("salida de audio: no se pudo abrir"); return false }
            track = at
            MusicService.diagAppend("radio motor: MP3 $rate Hz, $ch canales")
            true
        } catch (e: Exception) { fail("decodificador: " + e.javaClass.simpleName); false }
    }

    /** Configura el decodificador AAC y la pista de salida. */
    private fun setupAudio(profile: Int, rateIdx: Int, ch: Int, rates: IntArray): Boolean {
        val rate = rates[rateIdx]
        // The ADTS profile field is the audioObjectType minus one.
        val objType = profile + 1 // ADTS profile 1 = AAC LC  →  audioObjectType 2
        return try {
            // Especificación de audio AAC (2 bytes): objeto(5b) | índice de tasa(4b) | canales(4b) | relleno(3b)
            val csd = ByteArray(2)
            // AudioSpecificConfig for LC (2), index 4 (44100 Hz) and 2 channels is (2 shl 11) or
            // (4 shl 7) or (2 shl 3) = 0x1210, so the bytes are 0x12 0x10.
            val spec = (objType shl 11) or (rateIdx shl 7) or (ch shl 3)
            csd[0] = ((spec shr 8) and 0xFF).toByte()
            csd[1] = (spec and 0xFF).toByte()
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch)
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
            val dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            dec.configure(fmt, null, null, 0)
            dec.start()
            codec = dec
            val at = makeTrack(rate, ch)
            if (at == null) { teardownAudio(); fail("salida de audio: no se pudo abrir"); return false }
            track = at
            MusicService.diagAppend("radio motor: AAC $rate Hz, $ch canales")
            true
        } catch (e: Exception) {
            fail("decodificador: " + e.javaClass.simpleName); false
        }
    }

    private fun makeTrack(rate: Int, ch: Int): AudioTrack? {
        val mask = if (ch >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        return try {
            val minBuf = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(mask).build())
                .setBufferSizeInBytes(maxOf(minBuf * 4, 32768))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
                .apply { play() }
        } catch (e: Exception) { null }
    }

    private fun feedFrame(buf: ByteArray, off: Int, len: Int, info: MediaCodec.BufferInfo) {
        val dec = codec ?: return
        try {
            // Wait up to 10 ms for an input buffer. If none is free, the frame is dropped and not
            // counted in framesFed.
            val idx = dec.dequeueInputBuffer(10_000)
            if (idx >= 0) {
                val inb = dec.getInputBuffer(idx)
                if (inb != null) {
                    inb.clear()
                    // A frame larger than the input buffer is truncated to its capacity.
                    val put = min(len, inb.capacity())
                    inb.put(buf, off, put)
                    dec.queueInputBuffer(idx, 0, put, 0, 0)
                    framesFed++
                }
            }
        } catch (e: Exception) { /* marco suelto: se sigue */ }
        // Drain after every frame so output buffers are returned and input buffers free up.
        drainOutput(info)
    }

    private fun drainOutput(info: MediaCodec.BufferInfo) {
        val dec = codec ?: return
        if (track == null) return
        while (true) {
            try {
                // A timeout of 0 makes this call non-blocking, and the loop returns as soon as no
                // output is ready.
                when (val idx = dec.dequeueOutputBuffer(info, 0)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // El formato real de la salida puede no coincidir con la cabecera
                        // (p. ej. mono → estéreo): la pista se rehace a lo decodificado.
                        try {
                            val of = dec.outputFormat
                            val rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            val ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            val cur = track
                            // The track is rebuilt only when the rate or channel count differs.
                            // The new track is swapped in before the old one is released. If
                            // creation fails, the old track stays.
                            if (cur != null && (cur.sampleRate != rate || cur.channelCount != ch)) {
                                val fresh = makeTrack(rate, ch)
                                if (fresh != null) {
                                    track = fresh
                                    try { cur.stop() } catch (e: Exception) {}
                                    try { cur.release() } catch (e: Exception) {}
                                    MusicService.diagAppend("radio motor: pista recreada a $rate Hz, $ch canales (salida real)")
                                }
                            }
                        } catch (e: Exception) { /* formato incompleto: se sigue */ }
                    }
                    else -> {
                        // Sin salida lista (u otro aviso del códec): se vuelve.
                        if (idx < 0) return
                        val out = dec.getOutputBuffer(idx)
                        if (out != null && info.size > 0) {
                            val tmp = ByteArray(info.size)
                            out.position(info.offset); out.limit(info.offset + info.size); out.get(tmp)
                            // While paused, decoded PCM is discarded, but the buffer is still
                            // released below.
                            if (!pausedFlag) {
                                track?.write(tmp, 0, tmp.size)
                                // The first written buffer marks the engine as playing. drops is
                                // reset, so the limit counts consecutive cuts only.
                                if (!playingFlag) {
                                    playingFlag = true
                                    everPlayed = true
                                    drops = 0
                                    MusicService.diagAppend("radio motor: sonando")
                                    onPlaying()
                                }
                            }
                        }
                        dec.releaseOutputBuffer(idx, false)
                    }
                }
            } catch (e: Exception) { return }
        }
    }

    private companion object {
        const val PUMP_OK = 0
        const val PUMP_ENDED = 1
        const val PUMP_FATAL = 2
    }
}
