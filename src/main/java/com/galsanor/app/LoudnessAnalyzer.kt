package com.galsanor.app

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Mide la sonoridad percibida (nivel medio, no pico) de un audio y deja guardada la
 * "ganancia" que conviene aplicarle para que todas las canciones suenen parecido.
 *
 * Analiza el audio con MediaExtractor + MediaCodec, calcula la sonoridad media por
 * cuadrados y la compara contra un objetivo estable.
 *
 * El análisis corre en un hilo aparte, en segundo plano; el resultado queda guardado por clave.
 */
object LoudnessAnalyzer {

    /**
     * One thread, so analyses run one at a time in submission order.
     */
    private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    private const val LOUDNESS_KEY = "loudness_gains"
    private const val MAX_ENTRIES = 2000
    /** Sonoridad objetivo (LUFS aproximado; aquí se usa como referencia relativa). */
    private const val TARGET_LOUDNESS = -22.0
    /** Tope de muestras a analizar para no gastar CPU en archivos enormes. */
    private const val ANALYSIS_LIMIT_US = 52_920_000L
    /** Saltar archivos demasiado grandes (no son una canción normal). */
    private const val MAX_FILE_BYTES = 15_000_000L
    /** Duración máxima de la pista a analizar. */
    private const val MAX_DURATION_US = 20 * 60 * 1_000_000 // 20 minutos

    /**
     * Keys queued or running. Guarded by its own monitor, not the object lock.
     */
    private val PENDING_KEYS = HashSet<String>()

    /**
     * Running totals across decoder buffers; rms = sqrt(sumSquares / count).
     */
    private class Accumulator {

        var sumSquares = 0.0
        var count = 0L
    }

    /**
     * Lanza en segundo plano el análisis de sonoridad de [file] y guarda la ganancia
     * bajo [key]. No hace nada si [key] ya está en cola. Al terminar actualiza la clave
     * "loudness_gains".
     */
    fun requestAnalysis(ctx: Context, key: String, file: File) {
        // A duplicate request returns here without queuing a second analysis.
        synchronized(PENDING_KEYS) {
            if (!PENDING_KEYS.add(key)) return
        }
        // Only the application context is captured, so the caller's Activity is not held by the
        // queued task.
        val app = ctx.applicationContext
        EXECUTOR.execute {
            try {
                val gain = measureGain(file)
                if (gain != null) saveGain(app, key, gain)
            } catch (e: Exception) {
            } finally {
                // Removed in finally, so a failed or null analysis can be requested again later.
                synchronized(PENDING_KEYS) {
                    PENDING_KEYS.remove(key)
                }
            }
        }
    }

    /** Devuelve la ganancia medida para [key], o null si todavía no se ha analizado. */
    @Synchronized
    fun getGain(ctx: Context, key: String): Float? {
        // Corrupt stored JSON or a non-numeric value reads as "not analysed" (null).
        return try {
            val prefs = prefs(ctx)
            val raw = prefs.getString(LOUDNESS_KEY, null) ?: return null
            val json = JSONObject(raw)
            if (json.has(key)) {
                val g = json.optDouble(key, Double.NaN)
                if (!g.isNaN()) g.toFloat() else null
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Shares the object lock with getGain, so a read never interleaves with the read-modify-write
     * here.
     */
    @Synchronized
    private fun saveGain(ctx: Context, key: String, gain: Float) {
        try {
            val prefs = prefs(ctx)
            val json = try {
                // Unparsable stored data is replaced by an empty map, discarding every saved gain.
                JSONObject(prefs.getString(LOUDNESS_KEY, "{}") ?: "{}")
            } catch (e: Exception) {
                JSONObject()
            }
            json.put(key, gain.toDouble())
            // Mantén el mapa de tamaño acotado (quita las entradas más viejas si se pasa)
            if (json.length() > MAX_ENTRIES) {
                val names = json.names()
                if (names != null) {
                    var i = 0
                    // Trims from 2001 entries down to 1500 in the map's iteration order, leaving
                    // room before the next trim.
                    while (json.length() > (MAX_ENTRIES * 3 / 4) && i < names.length()) {
                        json.remove(names.optString(i))
                        i++
                    }
                }
            }
            prefs.edit().putString(LOUDNESS_KEY, json.toString()).apply()
        } catch (e: Exception) {
        }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE)

    /**
     * Calcula la sonoridad del archivo (hasta el tope de muestras) y devuelve la ganancia
     * en dB, acotada entre -12 y 3, que la lleva al objetivo. Solo lee un archivo (no guarda
     * nada de sus metadatos). null si el archivo no se puede analizar.
     */
    private fun measureGain(file: File): Float? {
        // Missing, empty or over-15 MB files give null without touching the decoder.
        if (!file.isFile) return null
        val len = file.length()
        if (len <= 0 || len > MAX_FILE_BYTES) return null
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSource(file.absolutePath)
            var audioIndex = -1
            var format: MediaFormat? = null
            // Only the first audio track is measured.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    audioIndex = i
                    format = f
                    break
                }
            }
            val fmt = format ?: return null
            // A track without a duration field is still analysed.
            if (fmt.containsKey(MediaFormat.KEY_DURATION) && fmt.getLong(MediaFormat.KEY_DURATION) > MAX_DURATION_US) return null
            extractor.selectTrack(audioIndex)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: return null
            val dec = MediaCodec.createDecoderByType(mime)
            codec = dec
            dec.configure(fmt, null, null, 0)
            dec.start()
            val info = MediaCodec.BufferInfo()
            val acc = Accumulator()
            // Assumed until the decoder reports its output format.
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    // 10000 µs = 10 ms wait, so the loop keeps draining output while input is
                    // busy.
                    val inIdx = dec.dequeueInputBuffer(10000)
                    if (inIdx >= 0) {
                        val inBuf = dec.getInputBuffer(inIdx)
                        if (inBuf != null) {
                            inBuf.clear()
                            val size = extractor.readSampleData(inBuf, 0)
                            if (size < 0) {
                                // End of stream is queued once; the loop then ends when output
                                // returns that flag.
                                dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                dec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                }
                val outIdx = dec.dequeueOutputBuffer(info, 10000)
                when {
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // El decodificador ya dijo en qué formato entrega el audio (p. ej. FLOAT)
                        val outFmt = dec.outputFormat
                        if (outFmt.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            encoding = outFmt.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        }
                    }
                    outIdx >= 0 -> {
                        val outBuf = dec.getOutputBuffer(outIdx)
                        if (outBuf != null && info.size > 0) {
                            // The bytes outside offset..offset+size are not audio, so the buffer
                            // is narrowed first.
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            val bytes = ByteArray(info.size)
                            outBuf.get(bytes)
                            accumulateSamples(bytes, encoding, ANALYSIS_LIMIT_US - acc.count, acc)
                        }
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                        // Must be released every time or the decoder runs out of output buffers.
                        dec.releaseOutputBuffer(outIdx, false)
                        if (acc.count >= ANALYSIS_LIMIT_US) outputDone = true
                    }
                }
            }
            if (acc.count <= 0) return null
            val rms = sqrt(acc.sumSquares / acc.count)
            if (rms <= 0.0) return null
            // Sonoridad medida (escala LUFS aproximada) y ganancia para llegar al objetivo
            val measured = 20.0 * log10(rms)
            // Example: rms 0.1 → -20 dB → gain -2. A constant 0.5 gives -6.02 dB → -15.98, clamped
            // to -12.
            val gain = (TARGET_LOUDNESS - measured).toFloat().coerceIn(-12.0f, 3.0f)
            // Gains under 0.5 dB in either direction are treated as none.
            if (abs(gain) < 0.5f) 0.0f else gain
        } catch (e: Exception) {
            null
        } finally {
            // Each release is guarded separately so one failure does not skip the rest.
            try {
                codec?.stop()
            } catch (e: Exception) {
            }
            try {
                codec?.release()
            } catch (e: Exception) {
            }
            try {
                extractor.release()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * remaining caps how many samples this call adds; channels are counted as separate samples.
     */
    private fun accumulateSamples(bytes: ByteArray, encoding: Int, remaining: Long, acc: Accumulator) {
        if (remaining <= 0) return
        var limit = remaining
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            while (bb.remaining() >= 4 && limit > 0) {
                val v = bb.float.toDouble()
                acc.sumSquares += v * v
                limit--
                acc.count++
            }
        } else {
            // PCM de 16 bits
            while (bb.remaining() >= 2 && limit > 0) {
                // Scales to the float range: -16384 → -0.5, -32768 → -1.0.
                val v = bb.short / 32768.0
                acc.sumSquares += v * v
                limit--
                acc.count++
            }
        }
    }
}
