package com.galsanor.app

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Recorte de vídeo SIN re-encodificar (stream copy). Se apoya en las primitivas MediaExtractor +
 * MediaMuxer del SDK.
 * Corta al KEYFRAME anterior más cercano (no es milimétrico, depende de la GOP).
 */
object TrimUtil {

    /**
     * Recorta [src] entre [startSec] y [endSec] (en segundos) clonando las pistas, y lo escribe en [dst].
     * Devuelve true si salió bien y el destino quedó con datos. No toca el original.
     */
    fun trim(src: File, dst: File, startSec: Long, endSec: Long): Boolean {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(src.absolutePath)
            val trackCount = extractor.trackCount
            if (trackCount == 0) return false

            muxer = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val indexMap = IntArray(trackCount)
            var maxInput = 1 shl 20 // mínimo 1 MB de buffer
            for (i in 0 until trackCount) {
                extractor.selectTrack(i)
                val fmt = extractor.getTrackFormat(i)
                indexMap[i] = muxer.addTrack(fmt)
                if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    val m = fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    if (m > maxInput) maxInput = m
                }
            }
            muxer.start()

            val startUs = startSec * 1_000_000L
            val endUs = endSec * 1_000_000L
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val buffer = ByteBuffer.allocate(maxInput + 8192)
            val info = MediaCodec.BufferInfo()
            var baseUs = -1L
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val t = extractor.sampleTime
                if (t < 0 || (endUs > 0 && t > endUs)) break
                if (baseUs < 0) baseUs = t
                info.offset = 0
                info.size = size
                info.presentationTimeUs = t - baseUs
                info.flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                    MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                val trackIdx = extractor.sampleTrackIndex
                if (trackIdx >= 0) muxer.writeSampleData(indexMap[trackIdx], buffer, info)
                if (!extractor.advance()) break
            }
            muxer.stop()
            return dst.exists() && dst.length() > 0L
        } catch (e: Exception) {
            return false
        } finally {
            try { muxer?.stop() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
            extractor.release()
        }
    }

    /** Duración del vídeo en segundos leyendo el formato del extractor (sin MediaMetadataRetriever). */
    fun durationSec(file: File): Long {
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(file.absolutePath)
            var maxUs = 0L
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if (!f.containsKey(MediaFormat.KEY_DURATION)) continue
                val d = f.getLong(MediaFormat.KEY_DURATION)
                if (d > maxUs) maxUs = d
            }
            maxUs / 1_000_000L
        } catch (e: Exception) {
            0L
        } finally {
            ex.release()
        }
    }
}
