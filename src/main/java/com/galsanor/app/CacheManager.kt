package com.galsanor.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Caché en disco para streams de audio.
 *
 * Guarda canciones completas (.bin) y trozos de inicio (.head + .meta) en
 * cacheDir/atplay_stream. Un inicio guardado se puede retomar y agrandar después
 * con un pedido Range desde donde quedó.
 */
object CacheManager {

    private val downloadExecutor = Executors.newFixedThreadPool(2)
    /** Canciones con descarga completa en cola o en curso. */
    private val activeKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    private const val MAX_SONG_BYTES = 14 * 1024 * 1024L
    private const val FALLBACK_CHUNK_BYTES = 256_000L  // tajada por defecto si no hay tamaño estimado

    // ── Caché de inicios ──
    private val headExecutor = Executors.newFixedThreadPool(8) { r ->
        Thread(r, "atplay-heads").apply { isDaemon = true }
    }
    /** Inicios con descarga en cola o en curso (una por canción a la vez). */
    private val inFlightKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /** Prefetches que chocan con una canción que arranca se DIFIEREN aquí, no se caen. */
    private val yieldScheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "atplay-yield").apply { isDaemon = true }
    }
    /** Evita spamear el log: solo logueamos el "cede" cada 15 s. */
    @Volatile private var lastYieldLogMillis = 0L
    /** Timestamp hasta el que los prefetches quedan pausados. */
    @Volatile private var prefetchBlockedUntil = 0L
    /** Timestamp hasta el que solo cuentan las páginas en foco. */
    @Volatile private var focusUntilMillis = 0L
    /** Páginas en foco: mientras dure el foco, solo estas se prefetchean. */
    private val focusPages: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Pone páginas en foco por durationMs; si el foco sigue activo, se suman a las que ya había. */
    fun setFocusPages(pages: Collection<String>, durationMs: Long) {
        synchronized(focusPages) {
            // The set is cleared only once the focus has expired, so calls that overlap merge
            // their pages.
            if (!isFocusActive()) focusPages.clear()
            focusPages.addAll(pages)
        }
        val until = System.currentTimeMillis() + durationMs
        // This only ever extends the focus. A shorter call made during a longer focus adds pages
        // but leaves the end time as it was.
        if (until > focusUntilMillis) focusUntilMillis = until
    }

    fun isFocusActive(): Boolean = System.currentTimeMillis() < focusUntilMillis
    fun isFocused(page: String): Boolean = focusPages.contains(page)

    /** Un prefetch que cede reintenta pasado este tiempo. */
    private const val YIELD_RETRY_MS = 3000L
    /** Tope de reintentos por canción (3 s × 20 = 60 s). */
    private const val YIELD_MAX_RETRIES = 20
    /** Estado de un inicio guardado (persistido en el .meta). */
    data class HeadInfo(val key: String, val page: String, val url: String, val total: Long, val headBytes: Long)

    private val TIER_A_CACHE_BYTES = 150L * 1024 * 1024
    private val TIER_MAX_CACHE_BYTES = 1000L * 1024 * 1024
    private val FREE_SPACE_TIER_A = 400_000_000L
    private val FREE_SPACE_TIER_MAX = 2_000_000_000L

    /** Tope de la caché de canciones completas según el espacio libre. */
    private fun songCacheLimit(dir: File): Long {
        // For example, 7 GB free gives 250 MiB, and 25 GB free gives 1000 MiB.
        return tierLimit(dir.usableSpace, TIER_A_CACHE_BYTES, 250L * 1024 * 1024, 500L * 1024 * 1024, TIER_MAX_CACHE_BYTES)
    }

    /** Borra los .bin más viejos hasta quedar bajo el tope, sin tocar [keep]. */
    private fun trimSongCache(dir: File, keep: File) {
        try {
            val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".bin") }
                ?.sortedBy { it.lastModified() } ?: return
            var total = files.sumOf { it.length() }
            val limit = songCacheLimit(dir)
            for (file in files) {
                if (total <= limit) break
                // [keep] is never deleted, even when it alone is over the limit. The loop can then
                // end above the limit.
                if (file.absolutePath == keep.absolutePath) continue
                total -= file.length()
                file.delete()
            }
        } catch (_: Exception) {
        }
    }

    /** Modo de búfer elegido por el usuario: 0, 1 o 2. */
    fun bufferMode(context: Context): Int =
        context.getSharedPreferences("atomdown", Context.MODE_PRIVATE).getInt("buffer_mode", 1).coerceIn(0, 2)

    /**
     * Mode table: 0 gives factor 4 with a 200,000 cap, 1 gives 7 with 512,000, and 2 gives 20 with
     * 1,000,000.
     */
    private fun parallelCount(context: Context): Long = when (bufferMode(context)) {
        0 -> 4L
        1 -> 7L
        else -> 20L
    }
    private fun maxChunkBytes(context: Context): Long = when (bufferMode(context)) {
        0 -> 200_000L
        1 -> 512_000L
        else -> 1_000_000L
    }

    /** Tope de tajada en el modo de búfer normal. */
    private const val DEFAULT_WINDOW_BYTES = 512_000L
    /** Factor de tajada en el modo de búfer normal. */
    private const val DEFAULT_PARALLEL_FACTOR = 7L
    /** Primer tramo del inicio, que se publica antes de seguir bajando. */
    private const val PARALLEL_CHUNK_BYTES = 64_000L

    /** Piso de la tajada de inicio. */
    private const val MIN_CHUNK_BYTES = 96_000L

    /** Un .meta más viejo que esto no se usa (la URL guardada ya no sirve). */
    private const val MAX_HEAD_AGE_MS = 72 * 60 * 60 * 1000L

    /**
     * The key carries the quality suffix. Changing the quality setting looks under a different key
     * and leaves older files unmatched.
     */
    private fun cacheKey(context: Context, pageUrl: String): String = extractVideoId(pageUrl) + qualityTag(context)

    private fun logCache(context: Context, msg: String) {
        try { FileLogger.append(context.cacheDir, "\n[PRE] $msg") } catch (_: Exception) {}
    }

    private fun retryCacheStatic(context: Context, pageUrl: String, sizeBytes: Long, attempt: Int) = tryCache(context, pageUrl, sizeBytes, attempt + 1)

    private fun headFile(context: Context, key: String): File = File(cacheDir(context), "$key.head")

    /** Borra los .head (y su .meta) más viejos hasta quedar bajo el tope, sin tocar [keep]. */
    private fun trimHeadCache(context: Context, keep: File) {
        try {
            val files = cacheDir(context).listFiles()?.filter { it.isFile && it.name.endsWith(".head") }
                ?.sortedBy { it.lastModified() } ?: return
            var total = files.sumOf { it.length() }
            val limit = headCacheLimit(cacheDir(context))
            for (file in files) {
                if (total <= limit) break
                if (file.absolutePath == keep.absolutePath) continue
                total -= file.length()
                file.delete()
                // Deletes the paired .meta too, so no .meta is left pointing at a missing .head.
                File(file.parentFile, file.name.removeSuffix(".head") + ".meta").delete()
            }
        } catch (_: Exception) {
        }
    }

    private fun readHeadInfo(context: Context, key: String): HeadInfo? {
        val meta = metaFile(context, key)
        if (!meta.isFile) return null
        try {
            var page = ""; var url = ""; var total = 0L; var head = 0L; var at = 0L
            for (line in meta.readLines()) {
                // Lines without '=' or with an empty key are skipped, and unknown keys are
                // ignored. A repeated key keeps its last value.
                val i = line.indexOf('='); if (i <= 0) continue
                when (line.substring(0, i)) {
                    "p" -> page = line.substring(i + 1)
                    "u" -> url = line.substring(i + 1)
                    "t" -> total = line.substring(i + 1).toLongOrNull() ?: 0L
                    "h" -> head = line.substring(i + 1).toLongOrNull() ?: 0L
                    "a" -> at = line.substring(i + 1).toLongOrNull() ?: 0L
                }
            }
            // Missing or non-numeric t or h parse as 0 and reject the whole entry.
            if (page.isBlank() || url.isBlank() || total <= 0L || head <= 0L) return null
            // 72 h is 259,200,000 ms. A .meta with no a= line has at = 0 and is always too old.
            if (System.currentTimeMillis() - at > MAX_HEAD_AGE_MS) return null       // muerto por edad
            if (!headFile(context, key).isFile) return null
            // This also rejects a .head that is being extended in place. Its length runs ahead of
            // h until the .meta is rewritten or the file is cut back.
            if (headFile(context, key).length() != head) return null           // el .head no cuadra con el .meta
            return HeadInfo(key, page, url, total, head)
        } catch (_: Exception) {
            return null
        }
    }

    fun findHeadInfo(context: Context, page: String): HeadInfo? =
        readHeadInfo(context, cacheKey(context, page))?.takeIf { it.page == page }

    fun getHeadFile(context: Context, key: String): File = headFile(context, key)
    fun getHeadInfo(context: Context, key: String): HeadInfo? = readHeadInfo(context, key)

    /** ¿El inicio cacheado cubre la tajada de hoy? Si no, hay resume que valga la pena. */
    fun isHeadComplete(context: Context, page: String, sizeBytes: Long): Boolean {
        val info = findHeadInfo(context, page) ?: return false
        // Null means the total is 32,000 or less, or the slice covers the whole song. Either way
        // there is nothing to resume, so the head counts as complete.
        val chunk = computeChunkSize(info.total, sizeBytes, context) ?: return true  // cabe todo
        // 4,096 bytes of slack. A 512,000 slice is met by any head of 507,904 bytes or more, so a
        // small change in the size hint does not trigger a resume.
        return info.headBytes >= chunk - 4096L                           // margen de 4 KB
    }

    /**
     * Tajada de inicio: factor del modo de búfer × total / sizeBytes, acotada a
     * [MIN_CHUNK_BYTES, tope del modo]. Null si el total es ridículo (<=32 kB) o si
     * la tajada cubre la canción entera.
     */
    private fun computeChunkSize(total: Long, sizeBytes: Long, context: Context): Long? {
        if (total <= 32_000L) return null
        // Worked example in mode 1 with total 4,000,000: a size hint of 100 gives 7 × 4,000,000 /
        // 100 = 280,000, and a hint of 10 gives 2,800,000, which is clamped to 512,000. A hint of
        // 5 or less uses 256,000, which mode 0 clamps to 200,000.
        val chunk = (if (sizeBytes > 5L) parallelCount(context) * total / sizeBytes else FALLBACK_CHUNK_BYTES)
            .coerceIn(MIN_CHUNK_BYTES, maxChunkBytes(context))
        // For example, total 150,000 in mode 2 gives a slice of at least 96,000 and at most
        // 1,000,000. Any slice of 150,000 or more means the whole song fits, so there is no head
        // to keep.
        if (chunk >= total) return null                                    // cabe entero: no hay inicio que cachear
        return chunk
    }

    /**
     * Baja el inicio de la canción: primero un tramo corto que se publica como .head
     * + .meta, y luego, si no hay pausa ni otra canción arrancando, sigue en el mismo
     * archivo hasta la tajada completa. Para la canción que está sonando prueba antes
     * el modo TURBO.
     */
    private fun downloadHeadStream(context: Context, pageUrl: String, key: String, sizeHintBytes: Long) {
        // La canción que está sonando no respeta la pausa de prefetch ni cede la red.
        val fast = MusicService.isCacheFresh() && MusicService.getCurrentUri()?.toString() == pageUrl
        // The song now playing ignores the pause. resumeHead has no such exception.
        if (!fast && System.currentTimeMillis() < prefetchBlockedUntil) return
        if (!fast && isPlaybackBusy(pageUrl)) {
            logPrefetchYield(context)
            val appCtx = context.applicationContext
            // The retry goes back through prefetch, so focus, cache, busy state and any saved head
            // are all checked again.
            yieldScheduler.schedule({ runPrefetchDeferred(appCtx, pageUrl, sizeHintBytes) }, YIELD_RETRY_MS, TimeUnit.MILLISECONDS)
            return
        }
        var cachedUrl = MusicService.getCachedPage(pageUrl)
        if (cachedUrl == null) {
            cachedUrl = MusicService.resolveStreamUrl(pageUrl)
            MusicService.cachePage(pageUrl, cachedUrl)
        }
        val streamUrl = cachedUrl
        if (fast && tryTurboHead(context, pageUrl, key, streamUrl, sizeHintBytes)) return
        val headtmpTmp = File(cacheDir(context), "$key.headtmp")
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 20000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            val code = connection.responseCode
            if (code !in 200..299) return
            val total = connection.getHeaderFieldLong("Content-Length", -1L)
            if (total <= 32_000L) return
            val chunk = computeChunkSize(total, sizeHintBytes, context) ?: return
            // chunk is floored at MIN_CHUNK_BYTES (96,000), so this first published slice is
            // always 64,000 bytes.
            val part = minOf(chunk, PARALLEL_CHUNK_BYTES)  // primer tramo que se publica
            // The continuation below reads on from this same stream, so no second request is made.
            val input = connection.inputStream
            var headWritten = 0L
            FileOutputStream(headtmpTmp).use { out ->
                val buf = ByteArray(32 * 1024)
                while (headWritten < part) {
                    val read = input.read(buf, 0, minOf(buf.size.toLong(), part - headWritten).toInt())
                    if (read <= 0) break
                    out.write(buf, 0, read); headWritten += read
                }
            }
            if (headWritten != part) { headtmpTmp.delete(); return }           // tramo incompleto
            // .head + .meta: lo que ya se bajó sirve y el resume lo termina después.
            val head = headFile(context, key)
            // The .head is renamed into place before its .meta is written. readHeadInfo accepts
            // the pair only when the .head length equals h.
            headtmpTmp.renameTo(head)
            metaFile(context, key).writeText("p=$pageUrl\nu=$streamUrl\nt=$total\nh=$headWritten\na=${System.currentTimeMillis()}\n")
            trimHeadCache(context, head)
            try { com.galsanor.app.FileLogger.append(context.cacheDir, "\n[PRE] inicio listo (${headWritten / 1024} KB): $pageUrl") } catch (_: Exception) {}
            // Rechecked because the first slice took time. chunk is at least 96,000 and part is
            // 64,000, so chunk <= headWritten alone never stops here.
            if (chunk <= headWritten || System.currentTimeMillis() < prefetchBlockedUntil || isPlaybackBusy(pageUrl)) return
            // Sigue el mismo stream en append sobre el .head hasta la tajada completa.
            var headRest = 0L
            try {
                FileOutputStream(head, true).use { out ->
                    val buf = ByteArray(32 * 1024)
                    while (headWritten + headRest < chunk) {
                        val read = input.read(buf, 0, minOf(buf.size.toLong(), chunk - headWritten - headRest).toInt())
                        if (read <= 0) break
                        out.write(buf, 0, read); headRest += read
                    }
                }
                // Completo: el .meta pasa a la tajada entera. Si se cortó, se vuelve al tramo ya publicado.
                if (headWritten + headRest == chunk) {
                    // h moves up to the full slice only after every byte is on disk. Until then
                    // the longer .head fails the length check and is not served.
                    metaFile(context, key).writeText("p=$pageUrl\nu=$streamUrl\nt=$total\nh=$chunk\na=${System.currentTimeMillis()}\n")
                } else {
                    // Cuts the file back to headWritten so the .head matches the .meta written
                    // after the first slice again.
                    headTmpFallback(head, headWritten)
                }
            } catch (_: Exception) {
                headTmpFallback(head, headWritten)
            }
        } catch (_: Exception) {
            headtmpTmp.delete()
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Retoma un inicio guardado: pide por Range lo que falta desde headBytes hasta
     * [targetBytes] y lo agrega al .head. Si no llega entero, recorta el .head al
     * largo que tenía.
     */
    private fun resumeHead(context: Context, pageUrl: String, key: String, info: HeadInfo, targetBytes: Long, attempt: Int = 0) {
        if (System.currentTimeMillis() < prefetchBlockedUntil) return
        if (isPlaybackBusy(pageUrl)) {
            if (attempt < YIELD_MAX_RETRIES) {
                logPrefetchYield(context)
                val appCtx = context.applicationContext
                yieldScheduler.schedule({ runResumeDeferred(key, appCtx, pageUrl, info, targetBytes, attempt) },
                    YIELD_RETRY_MS, TimeUnit.MILLISECONDS)
            }
            return
        }
        val head = headFile(context, key)
        if (!head.isFile) return
        // Trims any tail left past the published length so the file ends exactly at
        // info.headBytes, where the Range below starts. Appending to a longer file would put every
        // new byte at the wrong offset.
        headTmpFallback(head, info.headBytes)
        var connection: HttpURLConnection? = null
        try {
            val conn = URL(info.url).openConnection() as HttpURLConnection
            connection = conn
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            // Range ends are inclusive, so this asks for exactly targetBytes - headBytes bytes.
            // For example, 64000-511999 is 448,000 bytes.
            conn.setRequestProperty("Range", "bytes=${info.headBytes}-${targetBytes - 1L}")
            // Only 206 is accepted. A 200 would stream from byte 0, and appending that would
            // repeat the start of the song inside the .head.
            if (conn.responseCode != HttpURLConnection.HTTP_PARTIAL) return
            val remaining = targetBytes - info.headBytes
            var written = 0L
            FileOutputStream(head, true).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(32 * 1024)
                    while (written < remaining) {
                        val read = input.read(buf, 0, minOf(buf.size.toLong(), remaining - written).toInt())
                        if (read <= 0) break
                        out.write(buf, 0, read); written += read
                    }
                }
            }
            if (written == remaining) {
                metaFile(context, key).writeText("p=$pageUrl\nu=${info.url}\nt=${info.total}\nh=$targetBytes\na=${System.currentTimeMillis()}\n")
            } else {
                headTmpFallback(head, info.headBytes)
            }
        } catch (_: Exception) {
            headTmpFallback(head, info.headBytes)
        } finally {
            connection?.disconnect()
        }
    }

    /** Reintento diferido del resume; se salta si ya hay otra descarga de esta canción. */
    private fun runResumeDeferred(key: String, context: Context, pageUrl: String, info: HeadInfo, targetBytes: Long, attempt: Int) {
        // If another download already holds the key, this retry is dropped and not rescheduled.
        if (inFlightKeys.add(key)) {
            try {
                val fresh = readHeadInfo(context, key)
                if (fresh != null && fresh.headBytes < targetBytes) resumeHead(context, pageUrl, key, fresh, targetBytes, attempt + 1)
            } finally {
                inFlightKeys.remove(key)
            }
        }
    }

    /** Corre un resume en el pool de inicios y libera la canción al terminar. */
    private fun runHeadResume(context: Context, pageUrl: String, key: String, info: HeadInfo, targetBytes: Long) {
        try {
            resumeHead(context, pageUrl, key, info, targetBytes)
        } catch (_: Exception) {
        } finally {
            inFlightKeys.remove(key)
        }
    }

    /**
     * Baja la tajada del inicio en RANGOS paralelos (2 a 4 hilos). Preasigna el
     * .headtmp con setLength y cada hilo escribe su tramo en su offset. Al terminar
     * lo mueve a .head y escribe el .meta. Si algún hilo falla, borra el .headtmp.
     *
     * @return true si el inicio quedó completo y publicado.
     */
    private fun tryTurboHead(
        context: Context,
        pageUrl: String,
        key: String,
        streamUrl: String,
        sizeHintBytes: Long,
    ): Boolean {
        // Paso 1: tamaño total vía Range 0-0 (sin descargar nada).
        var total = -1L
        var probe: HttpURLConnection? = null
        try {
            probe = URL(streamUrl).openConnection() as HttpURLConnection
            probe.apply {
                connectTimeout = 15000
                readTimeout = 20000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
                setRequestProperty("Range", "bytes=0-0")
            }
            // Only a 206 carries Content-Range. "bytes 0-0/N" yields N. A 200, a non-numeric size,
            // or any error leaves total at -1, and turbo is skipped.
            if (probe.responseCode == 206) {
                probe.getHeaderField("Content-Range")?.let { cr ->
                    cr.substringAfterLast('/').trim().toLongOrNull()?.let { total = it }
                }
            }
        } catch (_: Exception) {
        } finally {
            probe?.disconnect()
        }
        if (total <= 32_000L) return false
        val chunk = computeChunkSize(total, sizeHintBytes, context) ?: return false
        // Un hilo por cada ~48 KB de tajada, hasta 4.
        val parallel = (chunk / 48_000L).toInt().coerceIn(1, 4)
        if (parallel < 2) return false              // con un solo hilo no hay turbo

        val headtmpTmp = File(cacheDir(context), "$key.headtmp")
        // Presizing lets each thread seek straight to its own offset. The ranges are disjoint, so
        // no two threads write the same bytes.
        try { RandomAccessFile(headtmpTmp, "rw").use { it.setLength(chunk) } } catch (_: Exception) { return false }
        val failed = AtomicBoolean(false)
        val fetchers = mutableListOf<Thread>()
        // Ceiling division. A 512,000 slice over 4 threads gives 128,000 each, with ranges
        // 0-127999 through 384000-511999. The last range is cut at chunk - 1.
        val part = (chunk + parallel - 1) / parallel
        for (i in 0 until parallel) {
            val start = i.toLong() * part
            val end = minOf(chunk - 1L, start + part - 1L)
            if (start > end) break
            val t = Thread { fetchRangeSmall(streamUrl, failed, start, end, headtmpTmp) }
            fetchers.add(t); t.start()
        }
        // Joins run one after another, each waiting up to 45 s, so a stalled set can hold the
        // caller for up to 4 × 45 s. A thread still alive after its wait marks the set as failed.
        for (t in fetchers) { try { t.join(45000L); if (t.isAlive) { t.interrupt(); failed.set(true) } } catch (_: Exception) {} }

        // Si algún hilo falló o el archivo no cuadra, se borra.
        if (failed.get() || headtmpTmp.length() != chunk) { headtmpTmp.delete(); return false }
        val head = headFile(context, key)
        headtmpTmp.renameTo(head)
        metaFile(context, key).writeText("p=$pageUrl\nu=$streamUrl\nt=$total\nh=$chunk\na=${System.currentTimeMillis()}\n")
        trimHeadCache(context, head)
        logCache(context, "inicio TURBO x$parallel listo (${chunk / 1024} KB): $pageUrl")
        return true
    }

    /** Una réplica del turbo: baja su tramo con Range al archivo común. */
    private fun fetchRangeSmall(url: String, failed: AtomicBoolean, start: Long, end: Long, headtmpTmp: File) {
        var fc: HttpURLConnection? = null
        try {
            fc = URL(url).openConnection() as HttpURLConnection
            fc.connectTimeout = 15000
            fc.readTimeout = 20000
            fc.instanceFollowRedirects = true
            fc.setRequestProperty("User-Agent", "Mozilla/5.0")
            fc.setRequestProperty("Range", "bytes=$start-$end")
            // A 200 here would send the file from byte 0 and write it at this thread's offset.
            if (fc.responseCode != HttpURLConnection.HTTP_PARTIAL) throw IllegalStateException("sin tramo")
            fc.inputStream.use { input ->
                RandomAccessFile(headtmpTmp, "rw").use { raf ->
                    raf.seek(start)
                    val buf = ByteArray(32 * 1024); var wrote = 0L; val tramo = end - start + 1
                    while (wrote < tramo) {
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), tramo - wrote).toInt())
                        if (n <= 0) break
                        raf.write(buf, 0, n); wrote += n
                    }
                // A short read would leave zero-filled gaps in the presized file. Failing the
                // whole set keeps such a .headtmp from being published.
                if (wrote != tramo) throw IllegalStateException("tramo corto")
                }
            }
        } catch (_: Exception) { failed.set(true) } finally { fc?.disconnect() }
    }

    /**
     * Descarga completa en 4 rangos paralelos: preasigna el archivo entero y cada
     * hilo escribe su tramo en su offset. Solo para canciones de 512 KB a 14 MB.
     */
    private fun tryParallelFull(context: Context, file: File, url: String): Boolean {
        var total = -1L
        var probe: HttpURLConnection? = null
        try {
            probe = URL(url).openConnection() as HttpURLConnection
            probe.apply {
                connectTimeout = 12000
                readTimeout = 15000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Tunebox/2.9.0 (Sample Works)")
                setRequestProperty("Range", "bytes=0-0")
            }
            if (probe.responseCode == 206) probe.getHeaderField("Content-Range")
                ?.let { it.substring(it.lastIndexOf('/') + 1).trim().toLongOrNull()?.let { t -> total = t } }
        } catch (_: Exception) {
        } finally {
            probe?.disconnect()
        }
        // Parallel mode only handles 512,000 to 14,680,064 bytes. Outside that range, or with an
        // unknown size, the caller falls back to one sequential stream.
        if (total < 512_000L || total > MAX_SONG_BYTES) return false
        val parts = 4
        // For example, total 1,000,001 gives per = 250,001. The last range is 750003-1000000,
        // which is 249,998 bytes.
        val per = (total + parts - 1) / parts
        try { RandomAccessFile(file, "rw").use { it.setLength(total) } } catch (_: Exception) { return false }
        val failed = AtomicBoolean(false)
        val workers = mutableListOf<Thread>()
        for (i in 0 until parts) {
            val start = i.toLong() * per
            val end = minOf(total - 1, start + per - 1)
            if (start > end) break
            workers.add(Thread { fetchRangeLarge(url, failed, start, end, file) }.also { it.start() })
        }
        for (w in workers) try { w.join(45000); if (w.isAlive) { w.interrupt(); failed.set(true) } } catch (_: Exception) {}
        return if (!failed.get() && file.length() == total) true else { file.delete(); false }
    }

    private fun fetchRangeLarge(url: String, failed: AtomicBoolean, start: Long, end: Long, tmp: File) {
        var fc: HttpURLConnection? = null
        try {
            fc = URL(url).openConnection() as HttpURLConnection
            fc.connectTimeout = 12000; fc.readTimeout = 30000; fc.instanceFollowRedirects = true
            fc.setRequestProperty("User-Agent", "Tunebox/2.9.0 (Sample Works)")
            fc.setRequestProperty("Range", "bytes=$start-$end")
            if (fc.responseCode != HttpURLConnection.HTTP_PARTIAL) throw IllegalStateException("sin tramo")
            fc.inputStream.use { input ->
                RandomAccessFile(tmp, "rw").use { raf ->
                    raf.seek(start)
                    val buf = ByteArray(64 * 1024); var wrote = 0L; val tramo = end - start + 1
                    while (wrote < tramo) {
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), tramo - wrote).toInt())
                        if (n <= 0) break
                        raf.write(buf, 0, n); wrote += n
                    }
                    // The presized file already has the full length, so this flag is what marks a
                    // range that came up short.
                    if (wrote != tramo) throw IllegalStateException("tramo corto")
                }
            }
        } catch (_: Exception) { failed.set(true) } finally { fc?.disconnect() }
    }

    private fun cacheSongInternal(context: Context, pageUrl: String, onDone: (() -> Unit)?, attempt: Int) {
        val key = cacheKey(context, pageUrl)
        if (cachedSongFile(context, pageUrl) != null) { onDone?.invoke(); return }
        // A busy retry carries onDone along, so it still fires once the retries run out.
        if (isPlaybackBusy(pageUrl)) {
            if (attempt < YIELD_MAX_RETRIES) {
                logPrefetchYield(context)
                yieldScheduler.schedule({ cacheSongDeferred(context.applicationContext, pageUrl, onDone, attempt) },
                    YIELD_RETRY_MS, TimeUnit.MILLISECONDS)
            } else {
                onDone?.invoke()  // se agotaron los reintentos
            }
            return
        }
        // Solo con la app abierta o el servicio activo
        if (!ForegroundMonitor.isInForeground() && !MusicService.isServiceActive()) { onDone?.invoke(); return }
        if (activeKeys.add(key)) {
            val appCtx = context.applicationContext
            downloadExecutor.execute { runCacheJob(pageUrl, appCtx, key, onDone) }
        } else {
            // Another job for this key is queued or running, and onDone fires now without waiting
            // for it.
            onDone?.invoke()
        }
    }

    private fun cacheSongDeferred(context: Context, pageUrl: String, onDone: (() -> Unit)?, attempt: Int) =
        cacheSongInternal(context, pageUrl, onDone, attempt + 1)

    /**
     * Guarda la canción completa en caché. Si otra canción está arrancando, cede y
     * reintenta cada 3 s (hasta 20 veces).
     * Llama onDone siempre (cacheada, rechazada o ya en curso) para que la UI
     * no se trabe en "descargando".
     *
     * onDone se puede invocar fuera del main thread.
     */
    fun cacheSong(context: Context, page: String, onDone: (() -> Unit)? = null) = cacheSongInternal(context, page, onDone, 0)

    private fun runCacheJob(pageUrl: String, context: Context, key: String, onDone: (() -> Unit)?) {
        try {
            val streamUrl = MusicService.getCachedPage(pageUrl)
                ?: MusicService.resolveStreamUrl(pageUrl).also { MusicService.cachePage(pageUrl, it) }
            downloadFullSong(context, key, streamUrl)
        } catch (_: Exception) {
            // sin caché
        } finally {
            activeKeys.remove(key)
            // Runs on a download thread, after the key is released.
            onDone?.invoke()
        }
    }

    private fun downloadFullSong(context: Context, key: String, streamUrl: String) {
        try {
            val dir = cacheDir(context)
            val tmp = File(dir, "$key.tmp")
            val bin = File(dir, "$key.bin")
            val startMs = System.currentTimeMillis()
            // .tmp + rename atómico
            if (tryParallelFull(context, tmp, streamUrl)) {
                val size = tmp.length()
                if (size > 32_000L && tmp.renameTo(bin)) {
                    trimSongCache(dir, bin)
                    logCache(context, "cancion guardada en paralelo x4 (${size / 1024} KB en ${System.currentTimeMillis() - startMs} ms)")
                } else tmp.delete()
                // After a parallel attempt the job ends whether or not the rename worked. There is
                // no sequential retry.
                return
            }
            var connection: HttpURLConnection? = null
            try {
                connection = HttpHelper.openFollowingRedirects(streamUrl)
                connection.readTimeout = 30_000
                connection.setRequestProperty("User-Agent", "Tunebox/2.9.0 (Sample Works)")
                var total = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buf)
                            if (read <= 0) break
                            total += read
                            // Throwing here lands in the catch below, which deletes the .tmp. A
                            // song over 14 MiB is never kept.
                            if (total > MAX_SONG_BYTES) throw IllegalStateException("too big")
                            out.write(buf, 0, read)
                        }
                    }
                }
                // 32,000 is the same floor cachedSongFile uses. A smaller file would be treated as
                // absent anyway.
                if (total > 32_000L && tmp.renameTo(bin)) {
                    trimSongCache(dir, bin)
                } else {
                    tmp.delete()
                }
            } catch (_: Exception) {
                tmp.delete()
            } finally {
                connection?.disconnect()
            }
        } catch (_: Exception) {
            // sin caché
        }
    }

    /**
     * Prefetch del inicio de una canción. Si otra canción está arrancando, cede y
     * reintenta cada 3 s (hasta 20 veces). Si ya hay un inicio guardado que no cubre
     * la tajada de hoy, lo retoma; si no hay, baja uno nuevo.
     *
     * downloadHeadStream publica el .head con rename atómico: un .head a medio bajar nunca se sirve.
     */
    fun prefetch(context: Context, page: String, sizeHintBytes: Long) = tryCache(context, page, sizeHintBytes, 0)

    private fun tryCache(context: Context, pageUrl: String, sizeHintBytes: Long, attempt: Int) {
        val key = cacheKey(context, pageUrl)
        // While a focus is active, pages outside it are dropped here, not deferred.
        if (isFocusActive() && !isFocused(pageUrl)) return
        if (cachedSongFile(context, pageUrl) != null) return
        if (isPlaybackBusy(pageUrl)) {
            if (attempt < YIELD_MAX_RETRIES) {
                logPrefetchYield(context)
                val appCtx = context.applicationContext
                yieldScheduler.schedule({ retryCacheStatic(appCtx, pageUrl, sizeHintBytes, attempt) },
                    YIELD_RETRY_MS, TimeUnit.MILLISECONDS)
            }
            return
        }
        val info = readHeadInfo(context, key)
        if (info != null) {
            val chunk = computeChunkSize(info.total, sizeHintBytes, context) ?: return
            // Same 4,096-byte slack as isHeadComplete. inFlightKeys.add both checks for and claims
            // the key, and runHeadResume releases it in finally.
            if (info.headBytes < chunk - 4096L && inFlightKeys.add(key)) {
                val appCtx = context.applicationContext
                headExecutor.execute { runHeadResume(appCtx, pageUrl, key, info, chunk) }
            }
        } else if (inFlightKeys.add(key)) {
            val appCtx = context.applicationContext
            // The key stays claimed until runHeadFetch's finally, so a second prefetch of this
            // song is skipped rather than queued.
            headExecutor.execute { runHeadFetch(appCtx, pageUrl, key, sizeHintBytes) }
        }
    }

    /** Corrida diferida: vuelve a pasar por todos los chequeos de prefetch. */
    private fun runPrefetchDeferred(context: Context, pageUrl: String, sizeHintBytes: Long) {
        prefetch(context, pageUrl, sizeHintBytes)
    }

    /** Una descarga de inicio a la vez por canción; libera la canción al terminar. */
    private fun runHeadFetch(context: Context, pageUrl: String, key: String, sizeHintBytes: Long) {
        try {
            downloadHeadStream(context, pageUrl, key, sizeHintBytes)
        } catch (_: Exception) {
        } finally {
            inFlightKeys.remove(key)
        }
    }

    /**
     * Prefetch de una lista de canciones (página y tamaño estimado). Solo corre con la
     * app abierta, el servicio activo o un foco vigente.
     */
    fun prefetchAll(context: Context, items: List<Pair<String, Long>>) {
        if (!ForegroundMonitor.isInForeground() && !MusicService.isServiceActive() && !isFocusActive()) return
        items.forEach { (page, sizeHint) -> prefetch(context, page, sizeHint) }
    }

    /** ¿Otra canción está arrancando y el fondo debe ceder la red? */
    private fun isPlaybackBusy(pageUrl: String): Boolean {
        val currentUri = MusicService.getCurrentUri() ?: return false
        val cur = currentUri.toString()
        // La propia canción que suena no estorba.
        if (pageUrl == cur) return false
        // Returns false while a stream is pending and the URL cache is not fresh, so the
        // background does not yield in that state.
        if (!MusicService.isCacheFresh() && MusicService.isPending()) return false
        // Pasados 60 s desde la marca guardada, el fondo deja de ceder.
        val since = MusicService.getSavedPosition()
        // A mark of 0 or less counts as busy. Otherwise the background yields only within 60,000
        // ms of the mark.
        return since <= 0L || System.currentTimeMillis() - since <= 60_000L
    }

    /** Loguea que el fondo cede, como mucho cada 15 s. */
    private fun logPrefetchYield(context: Context) {
        val now = System.currentTimeMillis()
        // Logs at most once per 15 s. The check and the write are not atomic, so two threads can
        // both log.
        if (now - lastYieldLogMillis < 15000L) return
        lastYieldLogMillis = now
        logCache(context, "fondo cede: la elegida está arrancando — inicios y guardados en espera")
    }

    /** Id del video de la URL, o un hash estable de la URL si no se reconoce. */
    fun extractVideoId(page: String): String {
        val patterns = listOf(
            Regex("[?&]v=([A-Za-z0-9_-]{6,})"),
            Regex("youtu\\.be/([A-Za-z0-9_-]{6,})"),
            Regex("/shorts/([A-Za-z0-9_-]{6,})"),
            Regex("/music/([A-Za-z0-9_-]{6,})")
        )
        for (regex in patterns) {
            val m = regex.find(page)
            // The first matching pattern wins, so a ?v= parameter takes precedence over path
            // forms.
            if (m != null) return m.groupValues[1]
        }
        // String.hashCode is fixed by the language, so an unmatched URL keeps the same key across
        // runs.
        return Integer.toHexString(page.hashCode())
    }

    /** Tope de la caché de inicios según el espacio libre. */
    private fun headCacheLimit(dir: File): Long {
        // For example, 12 GB free gives a head cache of 1,000,000,000 bytes, and 1.5 GB free gives
        // 200,000,000.
        return tierLimit(dir.usableSpace, FREE_SPACE_TIER_A, 600_000_000L, 1_000_000_000L, FREE_SPACE_TIER_MAX)
    }

    /**
     * Escalera de topes por espacio libre: <1 GB → base/4, <2 GB → base/2,
     * 2–5 GB (o desconocido) → base, 5–10 GB → tierMid, 10–20 GB → tierHigh, más → max.
     */
    private fun tierLimit(free: Long, base: Long, tierMid: Long, tierHigh: Long, max: Long): Long {
        // A usableSpace of 0 or less skips the ladder and returns base.
        if (free > 0L) {
            // Worked example with base 150 MiB: 500 MB free gives 39,321,600 bytes, 1.5 GB gives
            // 78,643,200, and 3 GB gives 157,286,400.
            if (free < 1_000_000_000L) return base / 4
            if (free < 2_000_000_000L) return base / 2
            if (free >= 5_000_000_000L) {
                if (free < 10_000_000_000L) return tierMid
                if (free < 20_000_000_000L) return tierHigh
                return max
            }
        }
        return base
    }

    /** Archivo cacheado (.bin completo) o null si todavía no hay caché. */
    fun cachedSongFile(context: Context, page: String): File? {
        val dir = cacheDir(context)
        val f = File(dir, "${cacheKey(context, page)}.bin")
        // Files of 32,000 bytes or less count as not cached, matching the floor used when saving.
        return if (f.isFile && f.length() > 32_000L) f else null
    }

    fun pausePrefetch() {
        // Each call pushes the pause to 3 s from now. Resume, full-head downloads and the
        // continuation all check it.
        prefetchBlockedUntil = System.currentTimeMillis() + 3000
    }

    /** Sufijo de la clave de caché según el perfil de calidad elegido. */
    fun qualityTag(context: Context): String = try {
        if (context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
                .getBoolean("pref_quality_fast", true)) "|q8" else ""
    } catch (_: Exception) { "" }

    private fun metaFile(context: Context, key: String): File = File(cacheDir(context), "$key.meta")

    /** Deja el archivo con el largo dado, descartando un tramo a medias. */
    private fun headTmpFallback(head: File, headWritten: Long) {
        try { RandomAccessFile(head, "rw").use { it.setLength(headWritten) } } catch (_: Exception) {}
    }

    private fun cacheDir(context: Context): File {
        val dir = File(context.cacheDir, "atplay_stream")
        // Called on every access, so the directory is recreated if it was removed.
        dir.mkdirs()
        return dir
    }
}
