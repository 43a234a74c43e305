package com.galsanor.app

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Cliente de LibriVox vía Internet Archive, SIN API keys. Busca items de la
 *  colección librivoxaudio de archive.org; saco la lista de capítulos de
 *  /metadata y armo las URLs de descarga directas. */
object LibriVoxClient {

    data class LvBook(val id: String, val title: String, val author: String)
    data class Chapter(val title: String, val url: String, val durSec: Int)

    /** Archivo mp3 de un item tal como viene de /metadata. */
    private data class Raw(val name: String, val title: String, val durSec: Int, val light: Boolean)

    /** URL de carátula de un item de Archive. */
    fun coverUrl(id: String) = "https://archive.org/services/img/$id"

    private fun fetchJson(url: String): JSONObject? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 12_000; c.readTimeout = 15_000
        c.setRequestProperty("User-Agent", "Galsanor/3.0 (Android; Example Labs)")
        // The inner catch covers the request, reading and JSON parsing. The outer catch covers URL
        // and connection setup. Both return null, and disconnect runs on every path through the
        // inner block.
        try {
            if (c.responseCode !in 200..299) null
            else JSONObject(NetUtils.readUtf8(c.inputStream, 2_000_000))
        } catch (e: Exception) {
            MusicService.w("[LIBRO] LibriVox falló: ${e.javaClass.simpleName}"); null
        } finally {
            try { c.disconnect() } catch (_: Exception) {}
        }
    } catch (e: Exception) {
        MusicService.w("[LIBRO] LibriVox falló: ${e.javaClass.simpleName}"); null
    }

    private fun urlEncode(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Búsqueda de audiolibros en español (o en cualquier idioma) vía
     *  advancedsearch de archive.org. Devuelve items de la colección librivoxaudio. */
    fun searchBooks(query: String, es: Boolean, limit: Int): List<LvBook> {
        val q = StringBuilder("collection:librivoxaudio")
        if (es) q.append(" AND language:spa")
        if (query.isNotBlank()) {
            // los campos del lucene se rompen con comillas/dos puntos/paréntesis y AND/OR/NOT: los neutralizo
            val clean = query.replace("\"", " ").replace(":", " ").replace("(", " ").replace(")", " ")
                .replace(Regex("\\b(AND|OR|NOT)\\b"), " ").trim()
            if (clean.isNotBlank()) q.append(" AND (title:($clean) OR creator:($clean))")
        }
        val url = "https://archive.org/advancedsearch.php" +
            "?q=${urlEncode(q.toString())}" +
            "&fl[]=identifier&fl[]=title&fl[]=creator" +
            "&rows=$limit&sort[]=downloads+desc&output=json"
        // A network failure, a bad reply or a missing "docs" array all give an empty list, the
        // same as no results.
        val root = fetchJson(url) ?: return emptyList()
        val docs = root.optJSONObject("response")?.optJSONArray("docs") ?: return emptyList()
        val out = ArrayList<LvBook>()
        // Each doc has its own try, so one bad entry is skipped without losing the rest.
        for (i in 0 until docs.length()) try {
            val d = docs.optJSONObject(i) ?: continue
            val id = d.optString("identifier")
            if (id.isBlank()) continue
            out.add(LvBook(id,
                d.optString("title").ifBlank { "Audiolibro" },
                d.optString("creator")))
        } catch (_: Exception) {}
        return out
    }

    /** duración "1:23:45" o "45:12" o "63" (o segundos con decimales) → segundos */
    private fun parseDuration(s: String): Int {
        val clean = s.trim()
        if (clean.isBlank()) return 0
        // Without a colon the value is read as seconds and the decimals are dropped, so "63.7"
        // gives 63. Unparseable text gives 0.
        if (!clean.contains(":")) return clean.toDoubleOrNull()?.toInt() ?: 0
        // Each part shifts the total by 60: "1:23:45" gives ((1*60)+23)*60+45 = 5025. A part that
        // is not a number counts as 0.
        return clean.split(":").fold(0) { acc, p -> acc * 60 + (p.trim().toIntOrNull() ?: 0) }
    }

    /** Devuelve los capítulos reproducibles (mp3) de un item, ordenados por nombre de archivo. */
    fun listChapters(bookId: String): List<Chapter> {
        val root = fetchJson("https://archive.org/metadata/$bookId") ?: return emptyList()
        val files = root.optJSONArray("files") ?: return emptyList()
        val mp3s = ArrayList<Raw>()
        for (i in 0 until files.length()) try {
            val f = files.optJSONObject(i) ?: continue
            val name = f.optString("name")
            if (!name.endsWith(".mp3", true)) continue
            val fmt = f.optString("format")   // "64Kbps MP3" = versión ligera
            val light = fmt.contains("64Kbps")
            mp3s.add(Raw(name, f.optString("title"), parseDuration(f.optString("length")), light))
        } catch (_: Exception) {}
        // Si hay versiones ligeras (64 kbps), me quedo solo con esas.
        val hasLight = mp3s.any { it.light }
        // If any file is 64 kbps, only those are kept. Otherwise every mp3 is kept.
        val chosen = mp3s.filter { !hasLight || it.light }
            .sortedBy { it.name }
        return chosen.map { f ->
            val t = f.title.ifBlank { f.name.removeSuffix(".mp3") }
            // nombre de archivo codificado entero (también las "/")
            val enc = Uri.encode(f.name)
            Chapter(t, "https://archive.org/download/$bookId/$enc", f.durSec)
        }
    }
}
