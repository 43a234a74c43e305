/*
 * Reads a media file with MediaExtractor, either to report its length in whole seconds or to copy
 * a time range into an MPEG-4 file through MediaMuxer without re-encoding. The duration is the
 * longest track duration. The copy adds every track to the muxer, seeks to the sync sample at or
 * before the start, and writes the samples until the end time. Each call creates and releases its
 * own extractor, so calls share no state.
 */
package com.galsanor.app

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/** Recorte con MediaExtractor + MediaMuxer (sin FFmpeg). */
object MediaTrimmer {

    fun getDurationSeconds(file: File): Long {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            var maxUs = 0L
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                if (!fmt.containsKey(MediaFormat.KEY_DURATION)) continue
                val durUs = fmt.getLong(MediaFormat.KEY_DURATION)
                if (durUs > maxUs) maxUs = durUs
            }
            // Integer division truncates: 90_500_000 µs gives 90. A track without KEY_DURATION
            // is skipped.
            maxUs / 1_000_000L
        } catch (_: Exception) {
            // Any failure, such as an unreadable file or an unsupported format, returns 0 instead
            // of throwing, so a caller cannot tell it apart from a clip shorter than one second.
            0L
        } finally {
            extractor.release()
        }
    }

    /**
     * Copia [startSec, endSec] de [src] a [dst] (contenedor MPEG-4).
     */
    fun copySegment(src: File, dst: File, startSec: Long, endSec: Long): Boolean {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        return try {
            extractor.setDataSource(src.absolutePath)
            val trackCount = extractor.trackCount
            // This return runs inside the try, so the finally block still releases the extractor;
            // the muxer is still null at this point.
            if (trackCount == 0) return false

            muxer = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Maps each extractor track index to the index that addTrack returned, and the write
            // loop looks the muxer track up here.
            val trackMap = IntArray(trackCount)
            // The read buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE that any
            // track declares.
            var buf = 1024 * 1024

            for (i in 0 until trackCount) {
                // Every track is selected, so readSampleData returns samples from all tracks
                // interleaved in time order.
                extractor.selectTrack(i)
                val fmt = extractor.getTrackFormat(i)
                trackMap[i] = muxer.addTrack(fmt)
                if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    buf = maxOf(buf, fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
            }

            // All addTrack calls must come before start, because MediaMuxer rejects new tracks
            // once it has started.
            muxer.start()

            val startUs = startSec * 1_000_000L
            val endUs = endSec * 1_000_000L
            // Output starts on a key frame, so it can begin before startSec: with startSec 10 and
            // key frames at 8 s and 12 s, copying starts at 8 s.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val buffer = ByteBuffer.allocate(buf + 8192)
            val info = MediaCodec.BufferInfo()
            var baseUs = -1L

            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break

                val ts = extractor.sampleTime
                if (ts < 0) break
                // An endSec of 0 or less copies to the end of the file. With endSec 30, the loop
                // stops at the first sample after 30_000_000 µs.
                if (endUs > 0 && ts > endUs) break

                // Timestamps are rebased on the first sample written: 8_000_000 µs becomes 0 and
                // 8_040_000 becomes 40_000.
                if (baseUs < 0) baseUs = ts
                info.offset = 0
                info.size = size
                info.presentationTimeUs = ts - baseUs
                info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                    MediaCodec.BUFFER_FLAG_KEY_FRAME else 0

                val trackIdx = extractor.sampleTrackIndex
                if (trackIdx >= 0) {
                    muxer.writeSampleData(trackMap[trackIdx], buffer, info)
                }
                if (!extractor.advance()) break
            }
            muxer.stop()
            dst.exists() && dst.length() > 0
        } catch (_: Exception) {
            false
        } finally {
            // Errors from stop and release are swallowed here, so the extractor below is still
            // released.
            try { muxer?.stop() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
            extractor.release()
        }
    }
}
