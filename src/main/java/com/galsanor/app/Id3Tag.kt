package com.galsanor.app

import java.io.ByteArrayOutputStream
import kotlin.math.min

/** Escritor/lector MÍNIMO de tags ID3v2 SOLO para poner la portada embebida
 *  en el MP3 descargado. El audio (frames MPEG) se copia tal cual: no se
 *  re-codifica. */
object Id3Tag {

    // --- Lectura de la estructura existente (para re-insertar el audio solo) ---

    private fun syncsafeInt(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0x7F) shl 21) or
        ((b[off + 1].toInt() and 0x7F) shl 14) or
        ((b[off + 2].toInt() and 0x7F) shl 7) or
        (b[off + 3].toInt() and 0x7F)

    private fun syncsafeBytes(n: Int): ByteArray =
        byteArrayOf()

    /** Devuelve el offset donde empiezan los frames MPEG (fin del tag ID3v2 si existe). */
    private fun tagEnd(bytes: ByteArray): Int {
        if (bytes.size < 10) return 0
        if (bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte()) {
            val size = syncsafeInt(bytes, 6)
            var end = 10 + size
            if ((bytes[5].toInt() and 0x10) != 0) end += 10 // footer
            return min(end, bytes.size)
        }
        return 0
    }

    data class Tags(val title: String?, val artist: String?)

    /** Lee título y artista del tag ID3v2. Soporta tamaños de frame normales
     *  (v2.3) y syncsafe (v2.4). Si no hay tag, ambos campos quedan en null; si
     *  la lectura falla a mitad, devuelve lo leído hasta ese punto. */
    fun read(bytes: ByteArray): Tags {
        var title: String? = null
        var artist: String? = null
        return try {
            val end = tagEnd(bytes)
            if (end == 0) return Tags(null, null)
            val major = bytes[3].toInt() // 3=v2.3, 4=v2.4
            var pos = 10
            while (pos + 10 <= end && bytes[pos] != 0.toByte()) { // 0 = padding
                val id = String(bytes, pos, 4, Charsets.ISO_8859_1)
                val size = if (major >= 4) syncsafeInt(bytes, pos + 4)
                           else ((bytes[pos + 4].toInt() and 0xFF) shl 24) or
                                ((bytes[pos + 5].toInt() and 0xFF) shl 16) or
                                ((bytes[pos + 6].toInt() and 0xFF) shl 8) or
                                (bytes[pos + 7].toInt() and 0xFF)
                if (size <= 0 || pos + 10 + size > end) break
                if (id == "" || id == "") {
                    val s = decodeText(bytes, pos + 10, size)
                    if (id == "") title = s else artist = s
                }
                pos += 10 + size
            }
            Tags(title, artist)
        } catch (_: Exception) { Tags(title, artist) }
    }

    /** Decodifica el valor de un frame de texto ID3 (byte de encoding + texto). */
    private fun decodeText(bytes: ByteArray, off: Int, len: Int): String? {
        if (len < 1) return null
        val enc = bytes[off].toInt()
        val raw = bytes.copyOfRange(off + 1, off + len)
        return try {
            val s = when (enc) {
                0 -> String(raw, Charsets.ISO_8859_1)   // Latin-1
                1 -> String(raw, Charsets.UTF_16)       // UTF-16 con BOM
                2 -> String(raw, Charsets.UTF_16BE)     // UTF-16 BE
                else -> String(raw, Charsets.UTF_8)     // UTF-8
            }
            s.trim().trim('\u0000').takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    /**
     * Devuelve el MP3 con un tag ID3v2 nuevo en lugar del existente (si lo hay),
     * con título, artista, portada y, opcionalmente, letra plana y sincronizada.
     * El audio se copia tal cual.
     */
    fun rewrite(original: ByteArray, title: String, artist: String,
                coverJpeg: ByteArray?, uslt: String?,
                sylt: List<Pair<Long, String>>?): ByteArray {
        val audio = original.copyOfRange(tagEnd(original), original.size)

        // --- Construir los frames ---
        val frames = ByteArrayOutputStream()

        fun frame(id: String, payload: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(id.toByteArray(Charsets.ISO_8859_1))
            out.write(syncsafeBytes(payload.size))
            out.write(byteArrayOf())                     // flags
            out.write(payload)
            return out.toByteArray()
        }
        fun textFrame(id: String, text: String): ByteArray {
            val payload = ByteArrayOutputStream()
            payload.write(0x03)                          // UTF-8
            payload.write(text.toByteArray(Charsets.UTF_8))
            return frame(id, payload.toByteArray())
        }
        fun apicFrame(jpeg: ByteArray): ByteArray {
            val payload = ByteArrayOutputStream()
            payload.write(0x03)                          // UTF-8 (para descripción vacía da igual)
            payload.write("image/jpeg".toByteArray(Charsets.ISO_8859_1))
            payload.write(0)                             // $00 fin MIME
            payload.write(0x03)                          // tipo: portada delantera
            payload.write(0)                             // descripción vacía + $00
            payload.write(jpeg)
            return frame("APIC", payload.toByteArray())
        }

        // USLT: letra plana sin time codes, encoding UTF-8.
        // Formato: encoding(1) + idioma(3) + descripción(str, $00) + letra.
        // Descripción vacía → un solo $00 separador.
        fun usltFrame(text: String): ByteArray {
            val payload = ByteArrayOutputStream()
            payload.write(0x03)                          // UTF-8
            payload.write("".toByteArray(Charsets.ISO_8859_1)) // idioma
            payload.write(0)                             // descripción vacía + $00
            payload.write(text.toByteArray(Charsets.UTF_8))
            return frame("USLT", payload.toByteArray())
        }

        // SYLT: letra sincronizada por líneas. Formato: encoding(1) + idioma(3) +
        // time_stamp_format(1) + content_type(1) + [descripción $00] + repetidos de
        // [texto str UTF-8 $00][timestamp]. Cada línea con su timestamp en ms.
        fun syltFrame(entries: List<Pair<Long, String>>): ByteArray {
            val payload = ByteArrayOutputStream()
            payload.write(0x03)                          // UTF-8
            payload.write("".toByteArray(Charsets.ISO_8859_1)) // idioma
            payload.write(2)                             // time stamp format: 2=ms
            payload.write(1)                             // content type: lyrics
            payload.write(0)                             // descripción vacía + $00
            for ((ms, text) in entries) {
                payload.write(text.toByteArray(Charsets.UTF_8))
                payload.write(0)                         // fin de la línea (terminada en 0)
                // timestamp en ms
                val v = ms.coerceIn(0, 0xFFFFFFFFL)
                payload.write(byteArrayOf())
            }
            return frame("SYLT", payload.toByteArray())
        }

        if (title.isNotBlank()) frames.write(textFrame("", title))
        if (artist.isNotBlank()) frames.write(textFrame("", artist))
        if (coverJpeg != null) frames.write(apicFrame(coverJpeg))
        if (!uslt.isNullOrBlank()) frames.write(usltFrame(uslt))
        if (!sylt.isNullOrEmpty()) frames.write(syltFrame(sylt))

        val framesBytes = frames.toByteArray()

        // --- Header + frames + audio solo ---
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())                         // header
        out.write(syncsafeBytes(framesBytes.size))
        out.write(framesBytes)
        out.write(audio)
        return out.toByteArray()
    }
}
