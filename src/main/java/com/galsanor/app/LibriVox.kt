/*
 * Looks up LibriVox audiobooks on archive.org over HTTP and turns the JSON replies into book and
 * chapter lists. search builds an advanced-search query and maps the returned docs to LvBook,
 * while chapters reads a book's metadata file list and builds mp3 download URLs. Both go through
 * getJson, which yields null on a non-2xx status or any exception, so callers return empty lists
 * instead of failing. The base address is read again on every call.
 */
package com.galsanor.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Audiolibros de LibriVox vía archive.org. */
object LibriVox {

    data class LvBook(val id: String, val title: String, val author: String)
    data class Chapter(val title: String, val url: String, val durSec: Int)

    // Dirección de archive.org; la propiedad del sistema "archive.url" la cambia (en este equipo, el sustituto local).
    private fun base(): String = System.getProperty("archive.url", "https://archive.org")!!

    /**
     * Only builds the image address from the identifier and makes no request, so it never checks
     * that the book exists.
     */
    fun coverUrl(id: String): String =
        "${base()}/services/img/$id"

    private fun getJson(urlText: String): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlText).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12000; readTimeout = 15000
                setRequestProperty("User-Agent", "Galsanor/3.0 (Android; Example Studio)")
            }
            // A non-2xx status returns null without logging, but the finally block still
            // disconnects.
            if (conn.responseCode !in 200..299) return null
            val txt = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(txt)
        } catch (e: Exception) {
            MusicService.diagAppend("[LIBRO] LibriVox falló: ${e.javaClass.simpleName}")
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * limit is passed unchanged as the rows parameter, and results are ordered by download count,
     * highest first.
     */
    fun search(query: String, spanishOnly: Boolean, limit: Int): List<LvBook> {
        val q = StringBuilder("collection:librivoxaudio")
        if (spanishOnly) q.append(" AND language:spa")
        if (query.isNotBlank()) {
            // Quotes, colons and parentheses are blanked, and the words AND, OR and NOT dropped, so
            // the user's text cannot end a phrase or group, name another search field or act as an
            // operator inside the query.
            val clean = query.replace("\"", " ").replace(":", " ").replace("(", " ").replace(")", " ")
                .replace(Regex("\\b(AND|OR|NOT)\\b"), " ").trim()
            // If cleaning leaves nothing, for example a query of just "AND", the search runs on
            // the collection filter and optional language filter alone.
            if (clean.isNotBlank()) q.append(" AND (title:($clean) OR creator:($clean))")
        }
        val url = "${base()}/advancedsearch.php" +
            "?q=${enc(q.toString())}" +
            "&fl[]=identifier&fl[]=title&fl[]=creator" +
            "&rows=$limit&sort[]=downloads+desc&output=json"
        val root = getJson(url) ?: return emptyList()
        val docs = root.optJSONObject("response")?.optJSONArray("docs") ?: return emptyList()
        val out = ArrayList<LvBook>()
        // Entries that are not objects, lack an identifier or throw are skipped, so fewer than
        // limit books may come back.
        for (i in 0 until docs.length()) {
            try {
                val d = docs.optJSONObject(i) ?: continue
                val id = d.optString("identifier"); if (id.isBlank()) continue
                out.add(LvBook(id, d.optString("title").ifBlank { "Audiolibro" }, d.optString("creator")))
            } catch (_: Exception) {}
        }
        return out
    }

    /** Capítulos desde metadata; prefiere calidad ligera y orden por nombre de archivo. */
    fun chapters(bookId: String): List<Chapter> {
        val root = getJson("${base()}/metadata/$bookId") ?: return emptyList()
        val files = root.optJSONArray("files") ?: return emptyList()
        data class Raw(val name: String, val title: String, val durSec: Int, val light: Boolean)
        val raws = ArrayList<Raw>()
        for (i in 0 until files.length()) {
            try {
                val f = files.optJSONObject(i) ?: continue
                val name = f.optString("name")
                // The extension check ignores case, so "x.MP3" is accepted.
                if (!name.endsWith(".mp3", true)) continue
                raws.add(Raw(
                    name,
                    f.optString("title"),
                    parseLength(f.optString("length")),
                    f.optString("format").contains("64Kbps")))
            } catch (_: Exception) {}
        }
        val hasLight = raws.any { it.light }
        // Preferir los de 64Kbps; si no hay, aceptar todos los mp3.
        val chosen = raws.filter { !hasLight || it.light }.sortedBy { it.name }
        return chosen.map { r ->
            Chapter(
                title = r.title.ifBlank { r.name.removeSuffix(".mp3") },
                url = "${base()}/download/$bookId/${r.name}",
                durSec = r.durSec
            )
        }
    }

    /** "HH:MM:SS" | "MM:SS" | segundos → segundos. */
    private fun parseLength(raw: String): Int {
        val s = raw.trim(); if (s.isBlank()) return 0
        // A plain number is read as seconds with the fraction dropped, so "125.7" gives 125.
        if (!s.contains(":")) return s.toDoubleOrNull()?.toInt() ?: 0
        var acc = 0
        for (part in s.split(":")) {
            // Each part shifts the total by 60, so "01:02:03" gives ((0*60+1)*60+2)*60+3 = 3723.
            // An unreadable part counts as 0, so "1:xx" gives 60.
            acc = acc * 60 + (part.trim().toIntOrNull() ?: 0)
        }
        return acc
    }
}
