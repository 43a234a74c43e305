package com.galsanor.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compartir listas por texto: se exportan las canciones "online" de una lista
 * como un código de texto que otro usuario puede pegar e importar como una
 * lista nueva.
 *
 * Formato del código:  GALSANOR-LISTA:<base64(gzip(JSON))>
 *  - JSON:      {"v":1,"n":"NOMBRE","e":[{"t":"","a":"","u":"","th":""},...]}
 *  - "t"=título, "a"=artista, "u"=URI, "th"=miniatura.
 *
 * Solo se exportan entradas "online".
 *
 * Seguridad: el JSON se parsea desde datos que vienen de afuera (pegados por
 * el usuario), por eso:
 *  - tope de tamaño descomprimido contra "zip bombs",
 *  - tope de cantidad de entradas,
 *  - solo se aceptan URIs que empiezan con "http".
 */
object SharedListCodec {

    /**
     * The code is the prefix, then one base64 token with no whitespace inside it. decode reads
     * from the first occurrence of this prefix.
     */
    const val LIST_PREFIX = "GALSANOR-LISTA:"
    private const val MAX_JSON_BYTES = 512 * 1024   // tope descomprimido
    private const val MAX_IMPORT_ENTRIES = 500      // tope de entradas

    /**
     * Codifica la lista como código de texto.
     * Devuelve null si la lista no tiene entradas online (nada que compartir).
     */
    fun encode(p: PlaylistsStore.Playlist): String? {
        // Only online entries are exported. If none are online, encode returns null and no code is
        // produced.
        val online = p.entries.filter { it.online }
        if (online.isEmpty()) return null
        val json = JSONObject().apply {
            put("v", 1)
            put("n", p.name)
            put("e", JSONArray().apply {
                for (e in online) {
                    put(JSONObject().apply {
                        put("t", e.title)
                        put("a", e.artist ?: "")
                        put("u", e.uri)
                        put("th", e.thumb ?: "")
                    })
                }
            })
        }
        val comprimido = ByteArrayOutputStream().also { bos ->
            GZIPOutputStream(bos).use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        }.toByteArray()
        // NO_WRAP keeps the code on one line. decode stops at the first whitespace, so a wrapped
        // code would be cut short.
        return LIST_PREFIX + Base64.encodeToString(comprimido, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /** Datos de una lista importada (aún no convertida en Playlist). */
    data class Imported(val name: String, val entries: List<PlaylistsStore.Entry>)

    /**
     * Convierte el texto (puede traer texto extra alrededor: clipboard, chat)
     * buscando el código con el prefijo. Devuelve null si no hay una lista
     * válida.
     */
    fun decode(text: String): Imported? {
        val i = text.indexOf(LIST_PREFIX)
        if (i < 0) return null
        /**
         * Trim first so leading spaces or newlines after the prefix don't produce an empty first
         * token.
         */
        val b64 = text.substring(i + LIST_PREFIX.length).trim().split(Regex("\\s")).firstOrNull()
            ?: return null
        val jsonStr = try {
            GZIPInputStream(ByteArrayInputStream(Base64.decode(b64, Base64.URL_SAFE)))
                .use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8 * 1024)
                    var total = 0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The cap is checked before writing, so the buffered output never exceeds
                        // MAX_JSON_BYTES (512 KiB) of decompressed data.
                        if (total > MAX_JSON_BYTES) throw IOException("código de lista demasiado grande")
                        out.write(buf, 0, n)
                    }
                    String(out.toByteArray(), Charsets.UTF_8)
                }
        } catch (e: Exception) {
            // Bad base64, data that isn't gzip, and oversize input all end here as null.
            return null
        }
        return try {
            val root = JSONObject(jsonStr)
            // A missing or blank name becomes "Lista compartida".
            val nombre = root.optString("n", "Lista compartida")
                .ifBlank { "Lista compartida" }
            val arr = root.optJSONArray("e") ?: JSONArray()
            val entries = mutableListOf<PlaylistsStore.Entry>()
            // At most 500 array slots are read. Skipped or invalid entries still count toward that
            // limit.
            for (k in 0 until minOf(arr.length(), MAX_IMPORT_ENTRIES)) {
                val o = arr.optJSONObject(k) ?: continue
                try {
                    val u = o.optString("u", "")
                    if (!u.startsWith("http")) continue   // solo URIs remotas http(s)
                    val uri = Uri.parse(u)
                    val titulo = PlaylistsStore.keyOf(uri, true)
                    val title = o.optString("t", "Canción")
                    val artist = o.optString("a", "").ifBlank { null }
                    val thumb = o.optString("th", "").ifBlank { null }
                    entries.add(PlaylistsStore.Entry(titulo, title, artist, u, true, thumb))
                } catch (e: Exception) { /* saltar entrada inválida */ }
            }
            // A well-formed JSON with no usable entries also gives null.
            if (entries.isEmpty()) null else Imported(nombre, entries)
        } catch (e: Exception) {
            null
        }
    }

    /** Crea una lista nueva con los datos importados. */
    fun toPlaylist(ctx: Context, imp: Imported): PlaylistsStore.Playlist =
        PlaylistsStore.createUserList(ctx, imp.name).copy(entries = imp.entries.distinctBy { it.key })
            .also { PlaylistsStore.put(ctx, it) }
}
