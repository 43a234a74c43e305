package com.galsanor.app

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.text.Charsets

/**
 * Convierte a MP3 un archivo de audio que MediaCodec sepa decodificar,
 * en CBR 320 kbps con un encoder LAME nativo (libatomlame.so), más un
 * tag ID3v2 mínimo con el título.
 *
 * Notas:
 *  - Solo se acepta PCM 16-bit a la salida del decoder; otro encoding se
 *    rechaza sin convertir.
 *  - Un lock serializa las conversiones: hay un solo LAME, que se cierra
 *    al terminar cada una.
 *  - Si la conversión se aborta o falla a mitad, el .mp3 parcial queda en
 *    disco; solo se borra cuando termina vacío.
 */
object Mp3Converter {

    /**
     * Fixed bit rate passed to AtomLame.init for every conversion.
     */
    private const val TAG = "AtomMp3"
    private const val BITRATE_KBPS = 320
    /** Timeout de dequeue de MediaCodec, en µs. */
    private const val TIMEOUT_US = 10_000L

    private val lock = ReentrantLock()

    /**
     * @return true si el .mp3 escrito en [output] no quedó vacío.
     * Ante cualquier fallo devuelve false.
     */
    fun convert(
        input: File,
        output: File,
        title: String,
        onProgress: (percent: Int) -> Unit,
        aborted: () -> Boolean,
    ): Boolean {
        // Checked before taking the lock, so callers return at once without waiting when the
        // library is absent.
        if (!AtomLame.available) {
            Log.w(TAG, "libatomlame.so no cargó en este dispositivo")
            return false
        }
        lock.withLock {
            return try {
                convertLocked(input, output, title, onProgress, aborted)
            } catch (e: Exception) {
                Log.w(TAG, "Conversión fallida: ${e.javaClass.simpleName}: ${e.message}")
                false
            } finally {
                // Runs after every attempt, including ones that never reached init, so the next
                // conversion starts from a closed encoder.
                runCatching { AtomLame.close() }
            }
        }
    }

    private fun convertLocked(
        input: File,
        output: File,
        title: String,
        onProgress: (Int) -> Unit,
        aborted: () -> Boolean,
    ): Boolean {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var out: BufferedOutputStream? = null
        try {
            extractor.setDataSource(input.absolutePath)
            var trackIndex = -1
            var trackFormat: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                // Only the first audio track is used. A missing MIME becomes "", so it never
                // matches.
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                    trackIndex = i; trackFormat = f; break
                }
            }
            if (trackIndex < 0 || trackFormat == null) {
                Log.w(TAG, "Sin pista de audio en ${input.name}")
                return false
            }
            extractor.selectTrack(trackIndex)

            // The chosen track's MIME is known non-null here, because the loop only picks a format
            // whose MIME starts with "audio/".
            codec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(trackFormat, null, null, 0)
            codec.start()

            var sampleRate = trackFormat.intOf(MediaFormat.KEY_SAMPLE_RATE, 44100)
            var channels = trackFormat.intOf(MediaFormat.KEY_CHANNEL_COUNT, 2)
            // Frames per channel expected, from the µs duration. For example, 180,000,000 µs at
            // 44100 Hz gives 7,938,000. It stays -1 when the duration is unknown, and then no
            // progress is reported.
            val totalPerChannel = trackFormat.longOf(MediaFormat.KEY_DURATION, -1L)
                .let { dur -> if (dur > 0) dur * sampleRate / 1_000_000L else -1L }

            out = BufferedOutputStream(FileOutputStream(output))
            var encoderReady = false
            var processedPerChannel = 0L
            var lastPct = -1

            // El tag ID3v2 va al inicio del archivo.
            out.write(id3v2Tag(title))

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (aborted()) {
                    Log.i(TAG, "Conversión abortada por el usuario")
                    return false
                }
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        // A null input buffer ends the conversion as a failure.
                        val buf = codec.getInputBuffer(inIndex) ?: return false
                        val size = extractor.readSampleData(buf, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(
                                inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = codec.outputFormat
                        sampleRate = of.intOf(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
                        channels = of.intOf(MediaFormat.KEY_CHANNEL_COUNT, channels)
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> {
                        if (outIndex >= 0) {
                            val buf = codec.getOutputBuffer(outIndex)
                            if (buf != null && info.size > 0) {
                                // LAME is initialised lazily because the decoder's real rate and
                                // channels may only appear in the output format after a format
                                // change.
                                if (!encoderReady) {
                                    // El formato real del PCM se lee con el primer buffer con datos.
                                    val of = codec.outputFormat
                                    val encoding =
                                        of.intOf(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                                    if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
                                        Log.w(TAG, "PCM no 16-bit ($encoding): sin conversión")
                                        return false
                                    }
                                    sampleRate = of.intOf(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
                                    channels = of.intOf(MediaFormat.KEY_CHANNEL_COUNT, channels)
                                    if (!AtomLame.init(sampleRate, channels, BITRATE_KBPS)) {
                                        Log.w(TAG, "LAME rechazó $sampleRate Hz/$channels ch")
                                        return false
                                    }
                                    encoderReady = true
                                    Log.i(TAG, "LAME ${AtomLame.version()} · $sampleRate Hz · $channels ch · $BITRATE_KBPS kbps")
                                }
                                val frames = encodePcm(buf, info, channels, out)
                                // Returns without flushing, so the output keeps only the frames
                                // already written.
                                if (frames < 0) return false // error de LAME → fuera
                                processedPerChannel += frames
                                if (totalPerChannel > 0) {
                                    val pct = (processedPerChannel * 100 / totalPerChannel)
                                        .toInt().coerceIn(0, 99)
                                    if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                                }
                            }
                            // Every dequeued buffer is released, empty or not. End of stream may
                            // arrive on an empty buffer, so the flag is checked after release.
                            codec.releaseOutputBuffer(outIndex, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                outputDone = true
                            }
                        }
                    }
                }
            }
            // No PCM ever arrived, so LAME was never initialised and there is nothing to flush.
            if (!encoderReady) return false
            // Vaciar los frames pendientes de LAME.
            val tail = AtomLame.flush() ?: return false
            if (tail.isNotEmpty()) out.write(tail)
            out.flush()
            // Closed before length() so buffered bytes reach the file. Setting it to null stops
            // the finally block from closing it again.
            try { out.close() } catch (e: Exception) {}
            out = null
            val ok = output.length() > 0L
            if (!ok) output.delete()
            return ok
        } finally {
            try { out?.close() } catch (e: Exception) {}
            try { codec?.stop() } catch (e: Exception) {}
            try { codec?.release() } catch (e: Exception) {}
            try { extractor.release() } catch (e: Exception) {}
        }
    }

    /**
     * Encodea el contenido del buffer PCM. Devuelve frames por canal
     * procesados, o -1 ante un error de LAME.
     */
    private fun encodePcm(
        buf: ByteBuffer,
        info: MediaCodec.BufferInfo,
        channels: Int,
        out: BufferedOutputStream,
    ): Long {
        // Narrows the view to this buffer's valid bytes. The slice restarts at index 0 and reads
        // 16-bit samples little-endian.
        buf.position(info.offset)
        buf.limit(info.offset + info.size)
        val slice = buf.slice().order(ByteOrder.LITTLE_ENDIAN)
        val shorts = slice.asShortBuffer()
        val totalShorts = shorts.remaining()
        if (totalShorts <= 0) return 0L
        val pcm = ShortArray(totalShorts)
        shorts.get(pcm)
        // Samples are interleaved. For example, 4096 shorts in stereo give 2048 frames. An odd
        // leftover short is dropped.
        val perChannel = totalShorts / channels.coerceAtLeast(1)
        if (perChannel <= 0) return 0L
        val mp3 = AtomLame.encode(pcm, perChannel) ?: return -1L
        if (mp3.isNotEmpty()) out.write(mp3)
        return perChannel.toLong()
    }

    /** Tag ID3v2.3 con TIT2 (título) en UTF-16. Vacío si el título queda vacío. */
    private fun id3v2Tag(title: String): ByteArray {
        // At most 120 chars, so the text is at most 240 bytes and every size fits easily.
        val clean = title.trim().take(120)
        if (clean.isEmpty()) return ByteArray(0)
        // UTF_16LE writes no BOM, so the BOM is added by hand below.
        val text = clean.toByteArray(Charsets.UTF_16LE) // con BOM FF FE abajo
        // Contenido del frame: encoding(1) + BOM(2) + texto + terminador(2)
        val payloadSize = text.size + 3 + 2
        // Frame completo: id(4) + tamaño(4) + flags(2) + contenido
        val frameSize = payloadSize + 10
        val tagSize = frameSize + 10
        val bytes = ByteArray(tagSize + 10)
        var p = 0
        fun put(b: Int) { bytes[p++] = b.toByte() }
        fun putText(s: String) { for (c in s) put(c.code) }
        // Sync-safe format uses 7 bits per byte with the top bit always zero, which allows 28 bits
        // at most.
        fun putSyncSafe(v: Int) {
            put((v shr 21) and 0x7F)
            put((v shr 14) and 0x7F)
            put((v shr 7) and 0x7F)
            put(v and 0x7F)
        }
        fun putBE32(v: Int) {
            put((v shr 24) and 0xFF)
            put((v shr 16) and 0xFF)
            put((v shr 8) and 0xFF)
            put(v and 0xFF)
        }
        // Header ID3
        putText("ID3"); put(3); put(0); put(0) // v2.3
        // The header size counts only what follows the 10-byte header. For the title "Hi", that is
        // 4 text bytes, a payload of 9 and a frame of 19, so the header says 19 and the tag is 29
        // bytes.
        putSyncSafe(frameSize)
        // Frame TIT2
        putText("TIT2")
        // Per ID3v2.3, a frame size is plain big-endian and excludes the frame's own 10-byte
        // header.
        putBE32(payloadSize)
        put(0)          // flags hi
        put(0)          // flags lo
        put(1)          // encoding UTF-16 con BOM
        put(0xFF); put(0xFE) // BOM
        for (b in text) put(b.toInt())
        put(0); put(0)  // terminador UTF-16
        // The array is bigger than needed, so it is trimmed to the bytes actually written.
        return bytes.copyOf(p)
    }

    /**
     * The key is checked first because MediaFormat's getters throw when the key is absent.
     */
    private fun MediaFormat.intOf(key: String, default: Int): Int =
        if (containsKey(key)) getInteger(key) else default

    private fun MediaFormat.longOf(key: String, default: Long): Long =
        if (containsKey(key)) getLong(key) else default
}
