package com.galsanor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Almacén de progreso de audiolibros: cada audiolibro guarda su posición (ms)
 * para poder retomarlo. JSON en SharedPreferences con respaldo y escrituras
 * debounced.
 */
object AudiobooksStore {
    private const val PREFS = "audiobooks_store"
    private const val KEY = "books"
    private const val KEY_BAK = "books_bak"
    /**
     * save keeps only the first 60 entries of the list it is given.
     */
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

    /**
     * Debounce state is shared by all books, not kept per URL. A write for one book can suppress
     * another within 10 s.
     */
    private var lastWriteAt = 0L
    private var lastWritePos = -1

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun isReadable(raw: String): Boolean =
        try { JSONArray(raw); true } catch (_: Exception) { false }

    /**
     * Returns books newest first by updatedAt. Unreadable data yields an empty list.
     */
    fun all(ctx: Context): List<Book> {
        // The backup is read when the main key is absent or its value fails to parse.
        val raw = prefs(ctx).getString(KEY, null)?.takeIf { isReadable(it) }
            ?: prefs(ctx).getString(KEY_BAK, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                try {
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val u = o.optString("u")
                    // Entries without a URL are dropped. Other malformed entries are skipped one
                    // by one.
                    if (u.isBlank()) return@mapNotNull null
                    Book(
                        url = u,
                        title = o.optString("t").ifBlank { "Audiolibro" },
                        author = o.optString("a"),
                        thumb = o.optString("th").takeIf { it.isNotBlank() },
                        durSec = o.optInt("d"),
                        posMs = o.optInt("p"),
                        updatedAt = o.optLong("at")
                    )
                } catch (_: Exception) { null }
            }.sortedByDescending { it.updatedAt }
        } catch (_: Exception) { emptyList() }
    }

    private fun save(ctx: Context, books: List<Book>) {
        try {
            val arr = JSONArray()
            // Input comes from all(), sorted newest first, so the entries dropped are the oldest.
            books.take(MAX_BOOKS).forEach { b ->
                arr.put(
                    JSONObject()
                        .put("u", b.url).put("t", b.title).put("a", b.author)
                        .put("th", b.thumb ?: "").put("d", b.durSec).put("p", b.posMs)
                        .put("at", b.updatedAt)
                )
            }
            val p = prefs(ctx)
            val old = p.getString(KEY, null)
            val ed = p.edit().putString(KEY, arr.toString())
            // The previous main value, when readable, becomes the backup in the same edit, so the
            // backup is one save behind.
            if (old != null && isReadable(old)) ed.putString(KEY_BAK, old)
            ed.apply()
        } catch (_: Exception) {}
    }

    /** Posición guardada de un audiolibro por su URL (0 si no hay). FAIL-SOFT. */
    fun positionFor(ctx: Context, url: String): Int =
        all(ctx).firstOrNull { it.url == url }?.posMs ?: 0

    /** Audiolibros a medio escuchar (posición válida y sin llegar al final). */
    fun inProgress(ctx: Context): List<Book> = all(ctx).filter {
        val endMs = it.durSec * 1000L
        // In progress means at least 30 s in and before 97% of the length. For a 600 s book that
        // is 30000 ≤ posMs < 582000. With no duration, only the 30 s floor applies.
        it.posMs >= 30_000 && (endMs <= 0 || it.posMs < endMs * 97 / 100)
    }

    /**
     * Registra/actualiza el progreso de un audiolibro. Escribe en disco con
     * debounce (≥10 s o cambio grande de posición). `force` guarda de inmediato.
     */
    fun noteProgress(ctx: Context, url: String, title: String, author: String, thumb: String?, durSec: Int, posMs: Int, force: Boolean = false) {
        if (url.isBlank() || posMs < 0) return
        val now = System.currentTimeMillis()
        // Skipped unless forced, 10 s have passed, or the position moved 15 s or more. Written at
        // 60000 ms, a call 5 s later at 70000 ms is skipped.
        if (!force && now - lastWriteAt < 10_000 && kotlin.math.abs(posMs - lastWritePos) < 15_000) return
        // The debounce state is updated before saving, so a failed save still delays the next
        // write.
        lastWriteAt = now
        lastWritePos = posMs
        val list = all(ctx).toMutableList()
        val idx = list.indexOfFirst { it.url == url }
        val book = Book(url, title, author, thumb, durSec, posMs, now)
        // New books go to the front. Known books are replaced in place with a fresh updatedAt.
        if (idx >= 0) list[idx] = book else list.add(0, book)
        save(ctx, list)
    }

    fun forget(ctx: Context, url: String) {
        // Goes through save, so the list before removal becomes the backup.
        save(ctx, all(ctx).filterNot { it.url == url })
    }
}
