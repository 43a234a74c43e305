package com.galsanor.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Caché de imágenes con tamaño acotado + carga async (LruCache 1/8 de la RAM del proceso,
 * medido en KB por bitmap).
 */
object ThumbStore {
    /**
     * Budget is in KB, so it must match the KB units from sizeOf. For example, a 256 MB heap gives
     * 262144 KB / 8 = 32768 KB.
     */
    private val cache = object : LruCache<String, Bitmap>(((Runtime.getRuntime().maxMemory() / 1024) / 8).toInt()) {
        // Counts at least 1 KB, so tiny bitmaps still use up budget and the entry count stays
        // bounded.
        override fun sizeOf(key: String, value: Bitmap): Int = maxOf(1, value.byteCount / 1024)
    }

    fun hiRes(url: String?, cap: Int = 1080): String? {
        // Null or blank input is returned unchanged, so callers fall back to the raw url.
        if (url.isNullOrBlank()) return url
        // miniaturas de video: se pide siempre hqdefault
        Regex("^(https://i\\.ytimg\\.com/vi(?:_webp)?/[^/]+/)[^/?#]+(\\?.*)?$")
            .find(url)?.let { return it.groupValues[1] + "hqdefault.jpg" }
        // carátulas/avatares: escalar el tamaño pedido hasta ~[cap] px en el lado mayor
        if (url.contains("googleusercontent.com") || url.contains("ggpht.com")) {
            // Without a "=wN-hN" size token, the url is used as is.
            val m = Regex("=w(\\d+)-h(\\d+)").find(url) ?: return url
            val w = m.groupValues[1].toIntOrNull() ?: return url
            val h = m.groupValues[2].toIntOrNull() ?: return url
            val maxSide = maxOf(w, h)
            // Only sizes smaller than cap are enlarged, and a zero side is left alone. For
            // example, "=w120-h90" with cap 1080 gives k=9 and becomes "=w1080-h810".
            if (maxSide in 1 until cap) {
                val k = cap.toDouble() / maxSide
                val nw = (w * k).toInt(); val nh = (h * k).toInt()
                return url.replace(m.value, "=w$nw-h$nh")
            }
        }
        return url
    }
    /**
     * Uses the same rewritten key as load and fetchBitmap, otherwise it would never hit.
     */
    fun cached(url: String, cap: Int = 1080): Bitmap? = cache.get(hiRes(url, cap) ?: url)

    // 6 hilos + unión de peticiones en vuelo por URL: una sola descarga por URL a la vez.
    private val executor = Executors.newFixedThreadPool(6)
    private val inFlight = HashMap<String, MutableList<(Bitmap?) -> Unit>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Entrega el bitmap (o null) en el hilo principal; si ya está en memoria, se entrega en el
     *  acto. Las URLs que ya están en vuelo se suman al callback existente en vez de disparar
     *  otra descarga. */
    fun load(url: String, cap: Int = 1080, callback: (Bitmap?) -> Unit) {
        val u = hiRes(url, cap) ?: url
        // A memory hit runs the callback right away on the caller's thread, without posting.
        cache.get(u)?.let { callback(it); return }
        // The first caller for a key owns the download, and later callers only queue their
        // callback.
        synchronized(inFlight) {
            val waiting = inFlight[u]
            if (waiting != null) { waiting.add(callback); return }
            inFlight[u] = arrayListOf(callback)
        }
        executor.execute {
            val bmp = fetchBitmap(url, cap)
            // Taking the list and removing the entry in one step means callers arriving after this
            // start a fresh load.
            val cbs = synchronized(inFlight) { inFlight.remove(u) } ?: listOf(callback)
            // Every waiter gets the same result, including null on failure.
            mainHandler.post { for (cb in cbs) cb(bmp) }
        }
    }

    /** Bloqueante (hilo del caller): memoria → disco → red, con persistencia en caché disco para
     *  URLs http(s). El decode muestrea a ~[cap] px para no inflar RAM por encima de lo que se
     *  va a dibujar. */
    fun fetchBitmap(url: String, cap: Int = 1080): Bitmap? {
        val u = hiRes(url, cap) ?: url
        // Any other scheme, even after rewriting, yields null without touching disk or memory.
        if (!u.startsWith("https://") && !u.startsWith("http://")) return null  // solo red
        cache.get(u)?.let { return it }
        val f = diskFile(u)
        if (f != null && f.isFile) {
            // A disk file that fails to decode falls through to the network.
            try { decodeFileSampled(f.absolutePath, cap)?.let { cache.put(u, it); return it } } catch (_: Exception) {}
        }
        var bmp: Bitmap? = null
        var c: HttpURLConnection? = null
        try {
            c = URL(u).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 8000
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
            val bytes = c.inputStream.use { inp ->
                val out = ByteArrayOutputStream(); val buf = ByteArray(64 * 1024); var tot = 0
                while (true) { val n = inp.read(buf); if (n < 0) break; tot += n
                    // Bodies over 8 MB abort, and the surrounding catch turns that into null.
                    if (tot > 8 * 1024 * 1024) throw IOException("Imagen demasiado grande")
                    out.write(buf, 0, n) }
                out.toByteArray()
            }
            bmp = decodeBytesSampled(bytes, cap)
            // Only bytes that decoded are persisted, and each write triggers pruning.
            if (bmp != null && f != null) { f.writeBytes(bytes); pruneDisk(f.parentFile) }
        } catch (_: Exception) {} finally { try { c?.errorStream?.close() } catch (_: Exception) {}; c?.disconnect() }
        // Failures are not cached, so the next call retries.
        if (bmp != null) cache.put(u, bmp)
        return bmp
    }

    /** Cómodo: carga async y entrega en el hilo principal. */
    fun loadAsync(url: String, cap: Int = 1080, cb: (Bitmap?) -> Unit) {
        imgPool.execute {
            val b = try { fetchBitmap(url, cap) } catch (_: Exception) { null }
            imgMain.post { cb(b) }
        }
    }

    /** Factor potencia-de-2: el mayor `inSampleSize` tal que ambos lados del bitmap muestreado
     *  siguen siendo >= 85% de [cap] px. */
    private fun sampleSize(w: Int, h: Int, cap: Int): Int {
        var s = 1
        val floor = cap * 85 / 100
        // For example, 4000x3000 with cap 1080 has a floor of 918. s=2 gives 2000x1500; s=4 would
        // give 750 < 918, so the result is 2.
        while (w / (s * 2) >= floor && h / (s * 2) >= floor) s *= 2
        return s
    }
    private fun decodeFileSampled(path: String, cap: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // Unreadable headers return null before the full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, cap) }
        return BitmapFactory.decodeFile(path, opts)
    }
    private fun decodeBytesSampled(bytes: ByteArray, cap: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, cap) }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    private val imgPool = Executors.newFixedThreadPool(6) { it -> Thread(it, "atplay-img").apply { isDaemon = true } }
    private val imgMain = Handler(Looper.getMainLooper())

    private fun diskFile(u: String): File? = try {
        val dir = File(AtomApp.instance.cacheDir, "thumbs").apply { if (!exists()) mkdirs() }
        // Hex digest names have a fixed length of 32 characters and are always valid filenames,
        // whatever the url contains.
        val h = MessageDigest.getInstance("MD5").digest(u.toByteArray()).joinToString("") { "%02x".format(it) }
        File(dir, "$h.img")
    } catch (_: Exception) { null }

    // LRU por mtime, tope ~48MB (histéresis a ~32)
    private fun pruneDisk(dir: File?) {
        try {
            val files = dir?.listFiles() ?: return
            var total = files.sumOf { it.length() }
            // Nothing is deleted until the total passes 48 MB. Then the oldest files by mtime go
            // until 32 MB or less remains.
            if (total <= 48L * 1024 * 1024) return
            for (f in files.sortedBy { it.lastModified() }) {
                if (total <= 32L * 1024 * 1024) break
                // A failed delete does not reduce the total.
                val len = f.length(); if (f.delete()) total -= len
            }
        } catch (_: Exception) {}
    }
}
