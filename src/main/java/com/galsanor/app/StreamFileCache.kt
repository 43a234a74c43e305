/*
 * Keeps streamed tracks on local disk at two levels. The first level is whole files (.bin),
 * downloaded once per key on a two-thread pool. Each one first tries four parallel ranged
 * requests, then falls back to a single stream, and the total is kept under an LRU size cap. The
 * second level is track beginnings (.head plus a .meta key=value sidecar), fetched on an
 * eight-thread pool: first a quick slice, later extended to a target sized from buffer mode and
 * duration. The inFlight sets allow one task per key, a focus window limits which pages may warm,
 * and headsPausedUntil makes head work return early. A head counts only once its meta is written
 * and the file length matches it.
 */
package com.galsanor.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Reproducción offline: descarga la pista entera en segundo plano (una sola vez)
// a un archivo local, y a partir de ahí se reproduce desde ese archivo local.
// Va LRU con un tope de tamaño total para no comerse el almacenamiento.
object StreamFileCache {

    // Tope total del "caché de escucha" en disco, para no comerse el almacenamiento.
    private const val MAX_TOTAL_BYTES = 150L * 1024 * 1024

    // Cuántas descargas completas en paralelo.
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Keys of full downloads queued or running; ensureDownload claims a key before submitting and
     * the task releases it in finally, so repeated calls for one key queue a single download.
     */
    private val inFlight: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    // Precaché de INICIO: en vez de pre-bajar una canción entera, bajamos SOLO el
    // comienzo (unos pocos segundos) y, si hace falta, se extiende después hasta el
    // objetivo. Pool de 8 hilos daemon.
    private val headPool: ExecutorService =
        Executors.newFixedThreadPool(8) { r -> Thread(r, "atplay-heads").apply { isDaemon = true } }
    /**
     * Same claim-and-release guard as inFlight, but for head tasks, so a key never has a download
     * and an extension running at once.
     */
    private val headsInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Mientras hay un enfoque activo, sólo estas canciones pueden precalentarse o reanudarse.
    private val focusPages: MutableSet<String> = Collections.synchronizedSet(HashSet())

    @Volatile private var headsPausedUntil = 0L
    /**
     * End of the focus window; 0 means none, and beginFocus only ever moves it later.
     */
    @Volatile private var focusUntilMs = 0L

    // Primer tramo rápido del inicio; luego se completa hasta el objetivo.
    private const val QUICK_HEAD_BYTES = 64_000L
    /**
     * Head size used by targetFor when the duration is unknown (5 s or less).
     */
    private const val HEAD_DEFAULT_BYTES = 256_000L
    private const val HEAD_MAX_BYTES = 512_000L
    /**
     * Cap on the summed size of all .head files, enforced by pruneHeads.
     */
    private const val HEAD_MAX_TOTAL = 400_000_000L   // tope del caché de inicios (LRU)

    // Parámetros del modo de buffer (0=Bajo 1=Medio 2=Alto).
    // Más buffer = arranque más seguro; menos buffer = baja antes/gasta menos ancho.
    private fun headSeconds(context: Context): Long {
        // Seconds of audio a head should cover; any mode other than 0 or 2 gets the medium 7 s.
        return when (bufferMode(context)) { 0 -> 4L; 2 -> 20L; else -> 7L }
    }
    private fun headMaxBytes(context: Context): Long {
        // Upper clamp of the head target per mode: 200 000 bytes for low, 1 000 000 for high, 512
        // 000 otherwise.
        return when (bufferMode(context)) { 0 -> 200_000L; 2 -> 1_000_000L; else -> HEAD_MAX_BYTES }
    }
    private const val HEAD_SECONDS = 7L
    /**
     * Lower clamp of the head target, so even long tracks get at least this many bytes.
     */
    private const val HEAD_MIN_BYTES = 96_000L
    /**
     * 72 hours; readHeadMeta treats older heads as missing.
     */
    private const val HEAD_MAX_AGE_MS = 72L * 60L * 60L * 1000L
    // Tope de tamaño por archivo descargado.
    private const val MAX_FILE_BYTES = 14L * 1024 * 1024
    // Calidad de reproducción Rápido: el sufijo separa los cachés para no mezclar calentamientos.
    fun qualitySuffix(context: Context): String {
        // The suffix is appended to every file key, so the fast and normal qualities keep separate
        // .bin and .head files; the preference defaults to true, and any error yields no suffix.
        return try {
            if (context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
                    .getBoolean("pref_quality_fast", true)) "|q8" else ""
        } catch (_: Exception) { "" }
    }
    /**
     * Same page with a different quality setting gives a different key and therefore different
     * files.
     */
    private fun keyFor(context: Context, page: String): String = keyOf(page) + qualitySuffix(context)

    /**
     * Creates the directory on each call, so writers never need to check that it exists.
     */
    private fun dir(context: Context): File = File(context.cacheDir, "atplay_stream").also { it.mkdirs() }

    // Clave: el id del video -> todas las cajas que apunten a la misma pista comparten el archivo.
    fun keyOf(page: String): String {
        // Each pattern captures an id of at least six letters, digits, underscores or hyphens.
        val patterns = listOf(
            Regex("[?&]v=([A-Za-z0-9_-]{6,})"),
            Regex("youtu\\.be/([A-Za-z0-9_-]{6,})"),
            Regex("/shorts/([A-Za-z0-9_-]{6,})"),
            Regex("/music/([A-Za-z0-9_-]{6,})")
        )
        // The first matching pattern in list order wins, so a v= parameter takes precedence over
        // the path forms.
        for (p in patterns) p.find(page)?.let { return it.groupValues[1] }
        // Pages without a recognised id fall back to the hex of String.hashCode; a negative hash
        // prints as eight hex digits.
        return java.lang.Integer.toHexString(page.hashCode())
    }

    // Devuelve el archivo local si la pista ya está descargada.
    fun fileFor(context: Context, page: String): File? {
        val f = File(dir(context), keyFor(context, page) + ".bin")
        // Files of 32 000 bytes or less are ignored, matching the threshold download uses before
        // renaming into place.
        return if (f.isFile && f.length() > 32_000L) f else null
    }

    // Lanza (en segundo plano, una sola vez por pista) la descarga completa al caché local.
    fun ensureDownload(context: Context, page: String, onDone: (() -> Unit)? = null) {
        val key = keyFor(context, page)
        // On a cache hit, onDone runs synchronously on the caller's thread.
        if (fileFor(context, page) != null) { onDone?.invoke(); return }
        // Sólo bajamos si la app está en pantalla o sonando; con la app cerrada no
        // descargamos nada.
        if (!AppState.foreground && !MusicService.isPlaying()) return
        // add is an atomic check-and-claim; when it returns false the call exits without invoking
        // onDone, as does the background check above.
        if (!inFlight.add(key)) return   // ya en curso
        val appCtx = context.applicationContext
        // The finally block frees the key and calls onDone on the worker thread even when the
        // download threw.
        executor.execute {
            try {
                // Reutiliza la URL en caché; si no hay, la resuelve y la guarda.
                val url = MusicService.cachedStreamUrl(page)
                    ?: MusicService.resolveShared(page).also { MusicService.storeStreamUrl(page, it) }
                download(appCtx, key, url)
            } catch (_: Exception) { }
            finally { inFlight.remove(key); onDone?.invoke() }
        }
    }

    // Descarga el audio en varios TRAMOS en paralelo. Devuelve false si el tamaño queda
    // fuera de rango, el servidor no soporta rangos o algo falla -> el llamador cae al
    // descargador simple.
    private fun downloadParallel(context: Context, tmp: File, url: String): Boolean {
        // 1) Tamaño vía Range 0-0 (lee el total tras "/" en Content-Range).
        var total = -1L
        // Declared outside the try so finally can disconnect even if reading the status throws.
        var probe: HttpURLConnection? = null
        try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12000; readTimeout = 15000; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Galsanor/2.9.0 (Example Studio)")
                // A one-byte range makes a 206 reply carry a Content-Range such as "bytes
                // 0-0/3000000", whose part after the last slash is parsed to 3000000; a "*" there
                // fails toLongOrNull and leaves -1.
                setRequestProperty("Range", "bytes=0-0")
            }
            probe = c
            if (c.responseCode == 206) {
                total = c.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: -1L
            }
        } catch (_: Exception) { total = -1L }
        finally { probe?.disconnect() }
        // Accepts 512 000 to 14 680 064 bytes; anything else, including an unknown size, returns
        // before tmp is touched.
        if (total < 512_000L || total > MAX_FILE_BYTES) return false   // muy chico/grande -> simple

        // 2) TRAMOS en paralelo por rango, cada uno escrito en su posición del archivo.
        val chunks = 4
        // Ceiling division: with total 1 000 001 the chunk size is 250 001, giving ranges
        // 0-250000, 250001-500001, 500002-750002 and 750003-1000000, the last one clipped to
        // total-1.
        val chunkSize = (total + chunks - 1) / chunks
        // Presizes the file so each thread can seek to its own offset and write independently.
        try { RandomAccessFile(tmp, "rw").use { it.setLength(total) } } catch (_: Exception) { return false }
        // Shared by the chunk threads; any one of them failing marks the whole download failed.
        val failed = AtomicBoolean(false)
        val threads = ArrayList<Thread>()
        for (idx in 0 until chunks) {
            val start = idx * chunkSize; val end = minOf(total - 1, start + chunkSize - 1)
            // Stops creating threads once a start would pass the last byte.
            if (start > end) break
            // Each chunk runs on its own new Thread, outside both pools, with its own connection
            // and RandomAccessFile.
            val t = Thread {
                var c: HttpURLConnection? = null
                try {
                    c = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 12000; readTimeout = 30000; instanceFollowRedirects = true
                        setRequestProperty("User-Agent", "Galsanor/2.9.0 (Example Studio)")
                        setRequestProperty("Range", "bytes=$start-$end")
                    }
                    // Only a 206 is accepted; a 200 would send the body from byte 0 and write the
                    // wrong data at this chunk's offset.
                    if (c.responseCode != 206) throw IllegalStateException("sin tramo")
                    c.inputStream.use { inp ->
                        RandomAccessFile(tmp, "rw").use { raf ->
                            raf.seek(start)
                            val buf = ByteArray(65536); var got = 0L
                            val want = end - start + 1
                            // Reads never ask for more than the bytes still owed, so a chunk
                            // cannot write past its range; end of stream stops the loop early.
                            while (got < want) { val n = inp.read(buf, 0, minOf(buf.size.toLong(), want - got).toInt()); if (n <= 0) break; raf.write(buf, 0, n); got += n }
                            // A short chunk would leave a gap in the presized file, so it marks
                            // the download failed.
                            if (got != want) throw IllegalStateException("tramo corto")
                        }
                    }
                } catch (_: Exception) { failed.set(true) }
                finally { c?.disconnect() }
            }
            threads.add(t); t.start()
        }
        // Waits for every chunk; an interrupted join is ignored, and the flag check follows.
        for (t in threads) { try { t.join() } catch (_: Exception) {} }
        // On failure the partial file is deleted so download can retry the same tmp path with the
        // single stream.
        return if (!failed.get() && tmp.length() == total) true else { tmp.delete(); false }
    }

    /**
     * Writes into key.tmp and renames to key.bin only when done, so fileFor never sees a partial
     * track.
     */
    private fun download(context: Context, key: String, url: String) {
        val d = dir(context)
        val tmp = File(d, "$key.tmp")
        val dst = File(d, "$key.bin")
        val t0 = System.currentTimeMillis()
        // 1) Prueba el descargador PARALELO (4 tramos por rangos).
        if (downloadParallel(context, tmp, url)) {
            val landed = tmp.length()
            // After a parallel success the method returns whether or not the rename happened;
            // prune gets the new file as the one to keep.
            if (landed > 32_000L) { tmp.renameTo(dst); prune(d, dst); logPre(context, "cancion guardada en paralelo x4 (${landed/1024} KB en ${System.currentTimeMillis()-t0} ms)") }
            else tmp.delete()
            return
        }
        // 2) Respaldo simple: un solo flujo por conexión.
        var conn: HttpURLConnection? = null
        try {
            conn = NetUtils.openFollowingRedirects(url)
            conn.readTimeout = 30000
            // Running byte count, used for the size cap and the final threshold.
            var total = 0L
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf); if (n <= 0) break
                        // Aborts past the per-file cap; the catch below then deletes the partial
                        // tmp.
                        total += n; if (total > MAX_FILE_BYTES) throw IllegalStateException("too big")
                        out.write(buf, 0, n)
                    }
                }
            }
            // The same 32 000-byte threshold as fileFor decides between publishing and discarding.
            if (total > 32_000L) { tmp.renameTo(dst); prune(d, dst) } else tmp.delete()
        } catch (_: Exception) { tmp.delete() }
        finally { conn?.disconnect() }
    }

    /**
     * Defaults to 1 (medium); coerceIn maps stored values outside 0..2 to the nearest mode.
     */
    fun bufferMode(context: Context): Int =
        context.getSharedPreferences("atomdown", Context.MODE_PRIVATE).getInt("buffer_mode", 1).coerceIn(0, 2)

    // ── Precaché de INICIOS ────────────────────────────────

    data class HeadInfo(val key: String, val page: String, val url: String, val total: Long, val headBytes: Long)

    private fun headFile(context: Context, key: String): File = File(dir(context), "$key.head")
    private fun headMetaFile(context: Context, key: String): File = File(dir(context), "$key.meta")

    /**
     * Example: total 5 000 000 bytes, 200 s, medium mode gives 7*5 000 000/200 = 175 000, within
     * 96 000..512 000; low mode gives 100 000. A null result means no head is wanted, as when
     * total is -1 or 90 000 (its clamped target 96 000 is not below total).
     */
    private fun targetFor(total: Long, knownDuration: Long, context: Context): Long? {
        if (total <= 32_000L) return null
        val byDuration = if (knownDuration > 5) {
            (headSeconds(context) * total) / knownDuration
        } else HEAD_DEFAULT_BYTES
        val target = byDuration.coerceIn(HEAD_MIN_BYTES, headMaxBytes(context))
        return if (target >= total) null else target
    }

    private fun truncateHead(file: File, bytes: Long) {
        // Rolls a head back to its confirmed length; errors are swallowed.
        try { RandomAccessFile(file, "rw").use { it.setLength(bytes) } } catch (_: Exception) {}
    }

    private fun readHeadMeta(context: Context, key: String): HeadInfo? {
        val f = headMetaFile(context, key)
        if (!f.isFile) return null
        return try {
            var page = ""; var url = ""; var total = 0L; var head = 0L; var at = 0L
            for (line in f.readLines()) {
                // Lines without '=' or starting with it are skipped; splitting at the first '='
                // keeps any '=' inside URLs.
                val i = line.indexOf('='); if (i <= 0) continue
                val k = line.substring(0, i); val v = line.substring(i + 1)
                when (k) {
                    "p" -> page = v; "u" -> url = v; "t" -> total = v.toLongOrNull() ?: 0L
                    "h" -> head = v.toLongOrNull() ?: 0L; "a" -> at = v.toLongOrNull() ?: 0L
                }
            }
            // A missing "a" line leaves the time at 0, so such meta is always rejected as too old.
            if (page.isBlank() || url.isBlank() || total <= 0L || head <= 0L
                || System.currentTimeMillis() - at > HEAD_MAX_AGE_MS) return null
            val hf = headFile(context, key)
            // The length must match exactly, so while an append is in progress (file longer than
            // h) the head reads as absent.
            if (!hf.isFile || hf.length() != head) return null
            HeadInfo(key, page, url, total, head)
        } catch (_: Exception) { null }
    }

    fun headFor(context: Context, page: String): HeadInfo? {
        val meta = readHeadMeta(context, keyFor(context, page)) ?: return null
        // Different page strings can share a key through the same id; the stored page must match
        // exactly.
        return if (meta.page == page) meta else null
    }
    /**
     * Unlike headFor, this skips the page comparison.
     */
    fun headByKey(context: Context, key: String): HeadInfo? = readHeadMeta(context, key)
    fun headDataFile(context: Context, key: String): File = headFile(context, key)

    fun isHeadComplete(context: Context, page: String, durationSec: Long): Boolean {
        val head = headFor(context, page) ?: return false
        // Sin objetivo de inicio (pista corta) el inicio guardado ya cuenta como completo.
        val target = targetFor(head.total, durationSec, context) ?: return true
        // Allows up to 4096 bytes short of the target, the same tolerance ensureHead uses.
        return head.headBytes >= target - 4096L
    }

    fun ensureHeads(context: Context, items: List<Pair<String, Long>>) {
        // Heads are fetched only while the app is foreground, playing, or inside a focus window.
        if (!AppState.foreground && !MusicService.isPlaying() && !focusActive()) return
        for ((page, duration) in items) ensureHead(context, page, duration)
    }

    fun beginFocus(pages: Collection<String>, ttlMs: Long) {
        // An expired window discards the old pages first; otherwise new pages add to the current
        // set.
        if (!focusActive()) focusPages.clear()
        focusPages.addAll(pages)
        val until = System.currentTimeMillis() + ttlMs
        // Never shortens an existing window.
        if (until > focusUntilMs) focusUntilMs = until
    }

    fun focusActive(): Boolean = System.currentTimeMillis() < focusUntilMs

    fun inFocus(page: String): Boolean = focusPages.contains(page)

    fun ensureHead(context: Context, page: String, durationSec: Long) {
        val key = keyFor(context, page)
        // While focus is active, pages outside the set are skipped; after it ends the set is
        // ignored.
        if (focusActive() && !inFocus(page)) return
        // A finished full file makes a head pointless.
        if (fileFor(context, page) != null) return
        val existing = readHeadMeta(context, key)
        if (existing != null) {
            // With an existing head, only the missing tail is fetched, by extendHead.
            val target = targetFor(existing.total, durationSec, context) ?: return
            if (existing.headBytes >= target - 4096L) return
            if (!headsInFlight.add(key)) return
            val appCtx = context.applicationContext
            headPool.execute {
                try { extendHead(appCtx, page, key, existing, target) } catch (_: Exception) {}
                finally { headsInFlight.remove(key) }
            }
            return
        }
        if (!headsInFlight.add(key)) return
        val appCtx = context.applicationContext
        headPool.execute {
            try { downloadHead(appCtx, page, key, durationSec) } catch (_: Exception) {}
            finally { headsInFlight.remove(key) }
        }
    }

    /**
     * Downloads a head with a plain GET from byte 0: first the quick slice is saved and published,
     * then the same stream keeps feeding the rest up to the target.
     */
    private fun downloadHead(context: Context, page: String, key: String, durationSec: Long) {
        if (System.currentTimeMillis() < headsPausedUntil) return
        val url = MusicService.cachedStreamUrl(page)
            ?: MusicService.resolveShared(page).also { MusicService.storeStreamUrl(page, it) }
        var conn: HttpURLConnection? = null
        val tmp = File(dir(context), "$key.headtmp")
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 20000; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            if (conn.responseCode !in 200..299) return
            // A missing Content-Length gives -1, which targetFor turns into null, ending the
            // download.
            val total = conn.getHeaderFieldLong("Content-Length", -1L)
            val desired = targetFor(total, durationSec, context) ?: return
            // Example: desired 175 000 gives quick 64 000, and the remaining 111 000 come from the
            // same open stream.
            val quick = minOf(desired, QUICK_HEAD_BYTES)
            var written = 0L
            val input = conn.inputStream
            tmp.outputStream().use { out ->
                val buf = ByteArray(32768)
                while (written < quick) {
                    val want = minOf(buf.size.toLong(), quick - written).toInt()
                    val n = input.read(buf, 0, want); if (n <= 0) break
                    out.write(buf, 0, n); written += n
                }
            }
            // An incomplete quick slice is discarded rather than published.
            if (written != quick) { tmp.delete(); return }
            val dst = headFile(context, key)
            tmp.renameTo(dst)
            // The meta is written after the rename, so the head becomes visible only once its file
            // exists at length h.
            headMetaFile(context, key).writeText(
                "p=$page\nu=$url\nt=$total\nh=$written\na=${System.currentTimeMillis()}\n")
            pruneHeads(context, dst)
            logPre(context, "inicio listo (${written / 1024} KB): $page")

            // Stops at the quick slice if it already meets the target or a pause began meanwhile.
            if (desired <= written || System.currentTimeMillis() < headsPausedUntil) return
            var completed = 0L
            try {
                // Append mode continues the file right after the quick bytes, matching the stream
                // position.
                FileOutputStream(dst, true).use { out ->
                    val buf = ByteArray(32768)
                    while (written + completed < desired) {
                        val want = minOf(buf.size.toLong(), desired - written - completed).toInt()
                        val n = input.read(buf, 0, want)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        completed += n
                    }
                }
                // Only an exact total upgrades h; otherwise the file is cut back to the quick
                // length the meta still names.
                if (written + completed == desired) {
                    // Sólo se confirma el nuevo tamaño si el resto se escribió completo;
                    // si no, el archivo vuelve al inicio rápido ya confirmado.
                    headMetaFile(context, key).writeText(
                        "p=$page\nu=$url\nt=$total\nh=$desired\na=${System.currentTimeMillis()}\n")
                } else truncateHead(dst, written)
            } catch (_: Exception) { truncateHead(dst, written) }
        } catch (_: Exception) {
            // Deletes the temporary file if the failure came before the rename; afterwards it is
            // already gone.
            tmp.delete()
        } finally { conn?.disconnect() }
    }

    /**
     * Example: head 64 000, target 175 000 requests bytes=64000-174999 and expects 111 000 bytes.
     */
    private fun extendHead(context: Context, page: String, key: String, info: HeadInfo, target: Long) {
        if (System.currentTimeMillis() < headsPausedUntil) return
        val dst = headFile(context, key)
        if (!dst.isFile) return
        // Cuts off bytes left by an earlier interrupted append, so the new range lands exactly at
        // headBytes.
        truncateHead(dst, info.headBytes)
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 20000; instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
                setRequestProperty("Range", "bytes=${info.headBytes}-${target - 1}")
            }
            // Requires 206; a full 200 response would append the track from its start.
            if (conn.responseCode != 206) return
            val want = target - info.headBytes
            var written = 0L
            FileOutputStream(dst, true).use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(32768)
                    while (written < want) {
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), want - written).toInt())
                        if (n <= 0) break
                        out.write(buf, 0, n); written += n
                    }
                }
            }
            // Rewrites the meta only when every requested byte arrived; otherwise it returns to
            // the old length.
            if (written == want) {
                headMetaFile(context, key).writeText(
                    "p=$page\nu=${info.url}\nt=${info.total}\nh=$target\na=${System.currentTimeMillis()}\n")
            } else truncateHead(dst, info.headBytes)
        } catch (_: Exception) { truncateHead(dst, info.headBytes) }
        finally { conn?.disconnect() }
    }

    /**
     * Evicts the least recently modified heads with their .meta files until the .head total is
     * within HEAD_MAX_TOTAL, never removing keep.
     */
    private fun pruneHeads(context: Context, keep: File) {
        try {
            val files = dir(context).listFiles()
                ?.filter { it.isFile && it.name.endsWith(".head") }?.sortedBy { it.lastModified() } ?: return
            var total = files.sumOf { it.length() }
            for (f in files) {
                if (total <= HEAD_MAX_TOTAL) break
                if (f.absolutePath != keep.absolutePath) { total -= f.length(); f.delete(); File(f.parentFile, f.name.removeSuffix(".head") + ".meta").delete() }
            }
        } catch (_: Exception) {}
    }

    // Pausa el precaché de inicios durante 3 s.
    fun pauseHeadsBriefly() { headsPausedUntil = System.currentTimeMillis() + 3000 }

    private fun logPre(context: Context, msg: String) {
        // Appends to last_error.txt in cacheDir with a [PRE] tag; write errors are ignored.
        try { java.io.File(context.cacheDir, "last_error.txt").appendText("\n[PRE] $msg") } catch (_: Exception) {}
    }

    // Mantiene el caché dentro del tope: borra los .bin más viejos (LRU) si se pasa.
    private fun prune(d: File, keep: File) {
        try {
            // Oldest first by modification time, so eviction starts with the least recently
            // written tracks.
            val files = d.listFiles()?.filter { it.isFile && it.name.endsWith(".bin") }?.sortedBy { it.lastModified() } ?: return
            var total = files.sumOf { it.length() }
            for (f in files) {
                if (total <= MAX_TOTAL_BYTES) break
                // The just-saved file is never deleted, even if the total stays over the cap.
                if (f.absolutePath != keep.absolutePath) { total -= f.length(); f.delete() }
            }
        } catch (_: Exception) {}
    }
}
