package com.galsanor.app

import java.io.ByteArrayOutputStream

/**
 * Raw ID3 tag writer and reader, built directly on String/ByteArray.
 * Frames written: two text frames, APIC, USLT, SYLT.
 */
object TagWriter {

    /**
     * Builds a APIC (picture frame) — JPEG cover.
     * Frame body: textEncoding(1) | mimeType\0 | picType(1) | description\0 | jpegData
     */
    private fun buildApicFrame(jpeg: ByteArray): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(0x03)                          // UTF-8 encoding
        body.write("image/jpeg".toByteArray(Charsets.ISO_8859_1))
        body.write(0x00)                          // MIME type terminator
        body.write(0x03)                          // Picture type: front cover
        body.write(0x00)                          // Description terminator (empty)
        body.write(jpeg)
        return buildFrame("APIC", body.toByteArray())
    }

    /**
     * Builds a standard text frame (title or artist).
     * Body: textEncoding(1) | utf8Text
     */
    private fun buildTextFrame(frameId: String, text: String): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(0x03)                          // UTF-8
        body.write(text.toByteArray(Charsets.UTF_8))
        return buildFrame(frameId, body.toByteArray())
    }

    /**
     * Builds a USLT frame (unsynchronized lyrics).
     * Body: textEncoding(1) | lang | descriptor\0 | utf8Text
     */
    private fun buildUsltFrame(lyrics: String): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(0x03)                          // UTF-8
        body.write("".toByteArray(Charsets.ISO_8859_1))   // Language
        body.write(0x00)                          // Terminator (empty descriptor)
        body.write(lyrics.toByteArray(Charsets.UTF_8))
        return buildFrame("USLT", body.toByteArray())
    }

    /**
     * Builds a SYLT frame (synced lyrics).
     * Body: textEncoding(1) | lang | timestampFormat(1) | contentType(1) | descriptor\0 | (text\0 | timestamp)*
     */
    private fun buildSyltFrame(syncedLyrics: List<Pair<Long, String>>): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(0x03)                          // UTF-8
        body.write("".toByteArray(Charsets.ISO_8859_1))   // Language
        body.write(0x02)                          // Timestamp format: milliseconds
        body.write(0x01)                          // Content type: lyrics
        body.write(0x00)                          // Descriptor terminator (empty)

        for ((timeMs, text) in syncedLyrics) {
            body.write(text.toByteArray(Charsets.UTF_8))
            body.write(0x00)                      // Text terminator
            val ms = timeMs.coerceIn(0, 0xFFFFFFFFL)
            body.write(byteArrayOf())
        }

        return buildFrame("SYLT", body.toByteArray())
    }

    // === Frame building ===

    private fun buildFrame(frameId: String, body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(frameId.toByteArray(Charsets.ISO_8859_1))   // Frame ID
        out.write(encodeFrameSize(body.size))                 // Size
        out.write(byteArrayOf())                              // Flags
        out.write(body)
        return out.toByteArray()
    }

    private fun encodeFrameSize(size: Int): ByteArray {
        return byteArrayOf(            )
    }

    // === Tag reading ===

    private fun readSyncSafeInt(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0x7F) shl 21) or
               ((data[offset + 1].toInt() and 0x7F) shl 14) or
               ((data[offset + 2].toInt() and 0x7F) shl 7) or
               (data[offset + 3].toInt() and 0x7F)
    }

    private fun getTagSize(mp3: ByteArray): Int {
        if (mp3.size < 10) return 0
        if (mp3[0] != 'I'.code.toByte() || mp3[1] != 'D'.code.toByte() || mp3[2] != '3'.code.toByte()) return 0
        val tagSize = readSyncSafeInt(mp3, 6)
        val hasFooter = (mp3[5].toInt() and 0x10) != 0
        val totalSize = tagSize + 10 + if (hasFooter) 10 else 0
        return minOf(totalSize, mp3.size)
    }

    data class Tags(val title: String?, val artist: String?)

    /**
     * Reads the title and artist from the ID3 tag. Resilient parser:
     * a malformed frame size just breaks the loop and returns what we managed to get.
     */
    fun parseTags(bytes: ByteArray): Tags {
        var title: String? = null
        var artist: String? = null
        try {
            val tagSize = getTagSize(bytes)
            if (tagSize == 0) return Tags(null, null)
            val version = bytes[3]

            var offset = 10

            while (offset + 10 <= tagSize && bytes[offset] != 0.toByte()) {
                val frameId = String(bytes, offset, 4, Charsets.ISO_8859_1)
                val frameSize = if (version >= 4) {
                    readSyncSafeInt(bytes, offset + 4)
                } else {
                    ((bytes[offset + 4].toInt() and 0xFF) shl 24) or
                    ((bytes[offset + 5].toInt() and 0xFF) shl 16) or
                    ((bytes[offset + 6].toInt() and 0xFF) shl 8) or
                    (bytes[offset + 7].toInt() and 0xFF)
                }
                if (frameSize <= 0 || offset + 10 + frameSize > tagSize) break

                if (frameId == "" || frameId == "") {
                    val value = decodeTextFrame(bytes, offset + 10, frameSize)
                    if (frameId == "") title = value else artist = value
                }

                offset += 10 + frameSize
            }
        } catch (e: Exception) {
            // Keep whatever was read before the failure
        }
        return Tags(title, artist)
    }

    private fun decodeTextFrame(mp3: ByteArray, offset: Int, size: Int): String? {
        if (size < 1) return null
        val encoding = mp3[offset]
        val bytes = mp3.copyOfRange(offset + 1, offset + size)
        val decoded = try {
            when (encoding.toInt()) {
                0 -> String(bytes, Charsets.ISO_8859_1)
                1 -> String(bytes, Charsets.UTF_16)
                2 -> String(bytes, Charsets.UTF_16BE)
                else -> String(bytes, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            return null
        }
        val raw = decoded.trim().trim('\u0000')
        return raw.ifBlank { null }
    }

    /**
     * Builds a new ID3 tag, strips the existing one, appends the rest of the data.
     * The original audio bytes are not touched.
     */
    fun writeTags(original: ByteArray,
                  title: String,
                  artist: String,
                  coverJpeg: ByteArray?,
                  lyrics: String?,
                  syncedLyrics: List<Pair<Long, String>>?): ByteArray {
        // First strip the old tag — everything right after it is the raw audio.
        val originalTagSize = getTagSize(original)
        val audioBytes = original.copyOfRange(originalTagSize, original.size)
        // Build the new frames
        val frames = ByteArrayOutputStream()
        if (title.isNotBlank()) frames.write(buildTextFrame("", title))
        if (artist.isNotBlank()) frames.write(buildTextFrame("", artist))
        if (coverJpeg != null) frames.write(buildApicFrame(coverJpeg))
        if (!lyrics.isNullOrBlank()) frames.write(buildUsltFrame(lyrics))
        if (!syncedLyrics.isNullOrEmpty()) frames.write(buildSyltFrame(syncedLyrics))
        val frameData = frames.toByteArray()

        // Assemble the output: header, size, frames, then the audio
        val header = ByteArrayOutputStream()
        header.write(byteArrayOf())
        header.write(encodeFrameSize(frameData.size))         // Size
        header.write(frameData)
        header.write(audioBytes)

        return header.toByteArray()
    }
}
