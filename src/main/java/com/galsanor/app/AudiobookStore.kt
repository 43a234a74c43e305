package com.galsanor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Guarda los audiolibros abiertos y su progreso en su propio SharedPreferences:
 * URL, datos del libro y posición en ms, hasta 60 libros (el más reciente primero).
 * Al guardar, la versión anterior válida queda como copia de respaldo.
 */
object AudiobookStore {
    private const val PREFS_NAME = "audiobooks_store"
    private const val BOOKS_KEY = "books"
    private const val BACKUP_KEY = "books_bak"
    private const val MAX_BOOKS = 60

    data class Book(
        val url: String,
        val title: String,
        val author: String,
        val thumb: String?,
        val durSec: Int,
        val posMs: Int,
        val updatedAt: Long
    )

    private class RecencyComparator : Comparator<Book> {
        // Más reciente primero.
        override fun compare(a: Book, b: Book) = compareValues(b.updatedAt, a.updatedAt)
    }

    /**
     * Returns null only when raw is missing or not a JSON array, so the caller can fall back to
     * the backup. Entries that are not objects, have a blank URL or fail to parse are skipped. An
     * empty list is a valid result.
     */
    private fun parseBooks(raw: String?): List<Book>? {
        raw ?: return null
        val out = mutableListOf<Book>()
        val arr = try { JSONArray(raw) } catch (_: Exception) { return null }
        for (i in 0 until arr.length()) {
            try {
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("u"); if (url.isBlank()) continue
                out += Book(
                    url = url,
                    title = o.optString("t").ifBlank { "Audiolibro" },
                    author = o.optString("a"),
                    thumb = o.optString("th").ifBlank { null },
                    durSec = o.optInt("d"),
                    posMs = o.optInt("p"),
                    updatedAt = o.optLong("at")
                )
            } catch (_: Exception) {}
        }
        return out
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    private fun saveBooks(context: Context, books: List<Book>) {
        try {
            val arr = JSONArray()
            // Books past the first 60 are dropped from the list as passed, so callers should pass
            // it most recent first.
            books.take(MAX_BOOKS).forEach { b ->
                arr.put(JSONObject()
                    .put("u", b.url).put("t", b.title).put("a", b.author)
                    .put("th", b.thumb ?: "").put("d", b.durSec)
                    .put("p", b.posMs).put("at", b.updatedAt))
            }
            val p = prefs(context)
            val existing = p.getString(BOOKS_KEY, null)
            val edit = p.edit().putString(BOOKS_KEY, arr.toString())
            // The old value becomes the backup only if it still parses, so a corrupt main entry
            // never replaces a good backup.
            if (existing != null) {
                try { JSONArray(existing); edit.putString(BACKUP_KEY, existing) } catch (_: Exception) {}
            }
            edit.apply()
        } catch (_: Exception) {}
    }

    @Synchronized
    fun getBooks(ctx: Context): List<Book> {
        val p = prefs(ctx)
        // The backup is read only when the main entry is missing or unreadable, not when it holds
        // an empty list.
        val books = parseBooks(p.getString(BOOKS_KEY, null))
            ?: parseBooks(p.getString(BACKUP_KEY, null))
            ?: return emptyList()
        return books.sortedWith(RecencyComparator())
    }

    /** Quita un audiolibro de la lista guardada. */
    @Synchronized
    fun removeBook(ctx: Context, url: String) {
        // This rewrites the whole list, so the 60-book cap also applies here.
        saveBooks(ctx, getBooks(ctx).filter { it.url != url })
    }

    /**
     * Libros con al menos 30 s escuchados y sin terminar: duración desconocida o
     * posición por debajo del 97 % de la duración.
     */
    fun getUnfinishedBooks(ctx: Context): List<Book> = getBooks(ctx).filter { b ->
        val totalMs = b.durSec * 1000L
        // For example, 600 s gives 600000 ms, and 97 % of that is 582000 ms. A position of 582000
        // counts as finished.
        b.posMs >= 30_000 && (totalMs <= 0 || b.posMs.toLong() < totalMs * 97 / 100)
    }

    // Último guardado de progreso, para limitar la frecuencia de escritura.
    private var lastRecordMillis = 0L
    /**
     * Throttle state is shared across all contexts.
     */
    private var lastPosMs = -1
    private var lastUrl: String? = null

    @Synchronized
    fun saveProgress(
        ctx: Context,
        url: String,
        title: String,
        author: String,
        thumb: String?,
        durationSec: Int,
        positionMs: Int,
        force: Boolean = false
    ) {
        // Blank URLs and negative positions are never stored.
        if (url.isBlank() || positionMs < 0) return
        val now = System.currentTimeMillis()
        // Salvo que se fuerce, se omite si es el mismo libro, hace menos de 10 s y la posición cambió menos de 15 s.
        if (!force && url == lastUrl && now - lastRecordMillis < 10_000 && abs(positionMs - lastPosMs) < 15_000) return
        lastRecordMillis = now; lastPosMs = positionMs; lastUrl = url

        val all = getBooks(ctx).toMutableList()
        val idx = all.indexOfFirst { it.url == url }
        val book = Book(url, title, author, thumb, durationSec, positionMs, now)
        // An existing entry is replaced in place, and getBooks re-sorts by updatedAt on the next
        // read.
        if (idx >= 0) all[idx] = book else all.add(0, book)
        saveBooks(ctx, all)
    }

    /** Posición guardada de un libro (0 si no existe) para reanudar. */
    fun getPosition(ctx: Context, url: String): Int =
        getBooks(ctx).firstOrNull { it.url == url }?.posMs ?: 0
}
