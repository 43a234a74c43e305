/*
 * Turns image URLs into bitmaps for callers, checking an in-memory LRU cache first, then a disk
 * cache of downloaded bytes, then the network. Before any lookup, URLs are rewritten by
 * resolveUrl, and the rewritten URL is the key for both caches and for pendingCallbacks, so
 * concurrent requests for the same image share one fetch. load runs work on a six-thread executor
 * ordered by priority and then by submission, with a queue cap and optional throttling; loadAsync
 * uses a separate ten-thread pool with neither. In both paths, results reach callers through a
 * handler on the main looper.
 */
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
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object ImageLoader {
    
    /**
     * Sizes are counted in kilobytes by BitmapLruCache; keys are resolved URLs.
     */
    private val memoryCache: LruCache<String, Bitmap>
    /**
     * Volatile so worker threads polling in waitWhileThrottled see a change made by the setter on
     * another thread without locking.
     */
    @Volatile private var throttledFlag = false
    
    /**
     * Used only by loadAsync, so its tasks are neither ordered by priority nor counted in
     * queuedRequests.
     */
    private val decodePool: ExecutorService = Executors.newFixedThreadPool(10)
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * Counts threads currently inside loadBitmap, whichever entry point started them.
     */
    private val activeRequests = AtomicInteger(0)
    private val queuedRequests = AtomicInteger(0)
    /**
     * Tie-breaker that keeps non-priority order first-in, first-out inside the priority queue.
     */
    private val sequence = AtomicLong(0)
    
    private val MAX_QUEUED = 240
    
    /**
     * Core and maximum are both 6 and the PriorityBlockingQueue is unbounded, so a seventh task
     * waits in the queue in compareTo order; the queue itself never fills, and MAX_QUEUED in load
     * is what limits it.
     */
    private val executor = ThreadPoolExecutor(
        6,
        6,
        0L,
        TimeUnit.MILLISECONDS,
        PriorityBlockingQueue(),
        ThreadFactory { runnable -> newDaemonThread(runnable) }
    )
    
    /**
     * Guarded by synchronizing on the map itself; a present key means a fetch for that resolved
     * URL is in flight, and load and loadAsync can each join the other's fetch.
     */
    private val pendingCallbacks = HashMap<String, MutableList<(Bitmap?) -> Unit>>()
    
    init {
        val maxMemory = Runtime.getRuntime().maxMemory()
        // One fifth of the heap in kilobytes, e.g. a 256 MiB heap gives 262144 / 5 = 52428 KB.
        val cacheSize = (maxMemory / 1024 / 5).toInt()
        memoryCache = BitmapLruCache(cacheSize)
    }

    private class BitmapLruCache(maxSizeKb: Int) : LruCache<String, Bitmap>(maxSizeKb) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            // Must use the same unit as the cache's maximum (KB); the floor of 1 keeps bitmaps
            // under 1 KB from counting as zero.
            return kotlin.math.max(1, bitmap.byteCount / 1024)
        }
    }

    val pendingCount: Int get() = activeRequests.get() + queuedRequests.get()
    
    var throttled: Boolean
        get() = throttledFlag
        set(value) {
            throttledFlag = value
        }

    // Priority tasks run first; otherwise tasks run in submission order.
    private class PrioritizedTask(
        val priority: Boolean,
        val sequence: Long,
        val body: Runnable
    ) : Runnable, Comparable<PrioritizedTask> {
        /**
         * A negative result sorts this task ahead, so a priority task outranks any non-priority
         * one; e.g. two non-priority tasks with sequences 5 and 9 run 5 first.
         */
        override fun compareTo(other: PrioritizedTask): Int {
            if (priority != other.priority) {
                return if (priority) -1 else 1
            }
            return sequence.compareTo(other.sequence)
        }
        override fun run() {
            body.run()
        }
    }
    
    /**
     * Memory-only lookup using the same key as load; it never touches disk or network.
     */
    fun getCachedBitmap(url: String, reqSize: Int = 1080): Bitmap? {
        val resolved = resolveUrl(url, reqSize)
        return memoryCache.get(resolved ?: url)
    }
    
    fun load(url: String, reqSize: Int, priority: Boolean = false, cb: (Bitmap?) -> Unit) {
        val key = resolveUrl(url, reqSize) ?: url
        
        // The hit is posted rather than invoked directly so the callback runs on the main thread
        // even when load is called from another thread.
        memoryCache.get(key)?.let { hit ->
            mainHandler.post { cb(hit) }
            return
        }
        
        // Joining an in-flight request happens before the cap check, so duplicates are never
        // rejected by MAX_QUEUED.
        synchronized(pendingCallbacks) {
            pendingCallbacks[key]?.let { cbs ->
                cbs.add(cb)
                return
            }
        }
        
        if (queuedRequests.get() >= MAX_QUEUED) {
            mainHandler.post { cb(null) }
            return
        }
        
        // Checked again because another thread may have registered this key since the first locked
        // block; without it two tasks would fetch the same URL.
        synchronized(pendingCallbacks) {
            pendingCallbacks[key]?.let { cbs ->
                cbs.add(cb)
                return
            }
            pendingCallbacks[key] = mutableListOf(cb)
        }
        
        val seq = sequence.incrementAndGet()
        // Incremented before execute so the count includes tasks still waiting in the queue.
        queuedRequests.incrementAndGet()
        try {
            executor.execute(PrioritizedTask(priority, seq) {
                var bmp: Bitmap? = null
                try {
                    waitWhileThrottled(priority)
                    bmp = loadBitmap(url, reqSize)
                } catch (_: Exception) {
                } finally {
                    // Removing the whole list under the lock means callbacks arriving afterwards
                    // start a new fetch; if loadAsync already removed the key, only this caller's
                    // callback is notified.
                    val cbs = synchronized(pendingCallbacks) { pendingCallbacks.remove(key) } ?: listOf(cb)
                    mainHandler.post { cbs.forEach { it(bmp) } }
                    queuedRequests.decrementAndGet()
                }
            })
        } catch (_: Exception) {
            // If execute throws, the counter is restored and every callback waiting on this key
            // receives null.
            queuedRequests.decrementAndGet()
            val cbs = synchronized(pendingCallbacks) { pendingCallbacks.remove(key) } ?: listOf(cb)
            mainHandler.post { cbs.forEach { it(null) } }
        }
    }

    /**
     * Polls every 100 ms for at most 3000 ms (30 sleeps) while throttled, holding an executor
     * thread the whole time; priority tasks skip it and an interrupt ends the wait early.
     */
    private fun waitWhileThrottled(priority: Boolean) {
        if (!priority && throttledFlag) {
            var waited = 0
            while (throttledFlag && waited < 3000) {
                try {
                    Thread.sleep(100)
                    waited += 100
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }
    
    /**
     * Blocking and does network I/O, so it must run off the main thread.
     */
    fun loadBitmap(url: String, reqSize: Int = 1080): Bitmap? {
        activeRequests.incrementAndGet()
        try {
            fetchBitmap(url, reqSize, false)?.let { return it }

            // Reached only when the first attempt returned null.
            val resolved = resolveUrl(url, reqSize) ?: url
            if (resolved.contains("hqdefault.jpg")) {
                val mq = resolved.replace("hqdefault.jpg", "mqdefault.jpg")
                // skipResolve is true because resolveUrl would rewrite any file name under a vi
                // path back to hqdefault.jpg.
                fetchBitmap(mq, reqSize, true)?.let { return it }
                val def = resolved.replace("hqdefault.jpg", "default.jpg")
                return fetchBitmap(def, reqSize, true)
            }

            // A second attempt at the same URL; memory and disk are checked again before the
            // network.
            return fetchBitmap(url, reqSize, false)
        } finally {
            activeRequests.decrementAndGet()
        }
    }

    private fun fetchBitmap(url: String, reqSize: Int, skipResolve: Boolean): Bitmap? {
        val resolvedUrl = if (skipResolve) url else (resolveUrl(url, reqSize) ?: url)
        // Non-HTTP(S) URLs, including an unresolved blank one, yield null before any cache lookup.
        if (!resolvedUrl.startsWith("https://") && !resolvedUrl.startsWith("http://")) return null

        memoryCache.get(resolvedUrl)?.let { return it }

        val cacheFile = cacheFileFor(resolvedUrl)
        if (cacheFile != null && cacheFile.isFile) {
            try {
                // A file that fails to decode falls through to a fresh download.
                decodeFile(cacheFile.absolutePath, reqSize)?.let {
                    memoryCache.put(resolvedUrl, it)
                    return it
                }
            } catch (_: Exception) {
            }
        }

        var bitmap: Bitmap? = null
        var conn: HttpURLConnection? = null
        try {
            conn = URL(resolvedUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
            // Reads the whole body into memory and aborts past 8 * 1024 * 1024 = 8388608 bytes;
            // the thrown IOException is caught below, so the result is null.
            val bytes = conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(65536)
                var total = 0
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    if (total > 8 * 1024 * 1024) throw IOException("Imagen demasiado grande")
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
            bitmap = decodeBytes(bytes, reqSize)
            // Bytes reach disk only after they decoded into a bitmap.
            if (bitmap != null && cacheFile != null) {
                cacheFile.writeBytes(bytes)
                trimDiskCache(cacheFile.parentFile)
            }
        } catch (_: Exception) {
        } finally {
            try {
                // Both stream close and disconnect run even when the request failed.
                conn?.errorStream?.close()
            } catch (_: Exception) {
            }
            conn?.disconnect()
        }

        // The stored bitmap is the one downsampled for this reqSize and is returned to any later
        // request whose resolved URL matches.
        bitmap?.let { memoryCache.put(resolvedUrl, it) }
        return bitmap
    }

    private fun cacheFileFor(url: String): File? {
        return try {
            val dir = File(AtomApp.instance.cacheDir, "thumbs")
            if (!dir.exists()) dir.mkdirs()
            val digest = MessageDigest.getInstance("MD5")
            // File name is the lowercase hex MD5 of the resolved URL (32 characters); any
            // exception returns null and disables disk caching for that call.
            val hash = digest.digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
            File(dir, "$hash.img")
        } catch (_: Exception) {
            null
        }
    }

    // Keeps the disk cache under a budget that depends on free space, deleting the oldest files first.
    private fun trimDiskCache(dir: File?) {
        if (dir == null) return
        try {
            val files = dir.listFiles() ?: return
            var total = files.sumOf { it.length() }
            val freeBytes = dir.usableSpace
            // Example: 3 GB free selects 48 MiB; unknown free space (0 or less) also selects 48
            // MiB.
            val maxSize = when {
                freeBytes <= 0 -> 48L * 1024 * 1024
                freeBytes < 1_000_000_000L -> 12L * 1024 * 1024
                freeBytes < 2_000_000_000L -> 24L * 1024 * 1024
                freeBytes < 5_000_000_000L -> 48L * 1024 * 1024
                freeBytes < 10_000_000_000L -> 100L * 1024 * 1024
                freeBytes < 20_000_000_000L -> 200L * 1024 * 1024
                else -> 300L * 1024 * 1024
            }
            if (total <= maxSize) return
            // Trimming goes down to two thirds of the budget, e.g. 48 MiB trims to 32 MiB; files
            // that fail to delete do not reduce the total.
            val target = maxSize * 2 / 3
            files.sortedBy { it.lastModified() }.forEach { f ->
                if (total <= target) return
                val len = f.length()
                if (f.delete()) total -= len
            }
        } catch (_: Exception) {
        }
    }
    
    /**
     * First pass reads only dimensions; non-image bytes leave them at zero and give null before
     * any pixel memory is allocated.
     */
    private fun decodeBytes(bytes: ByteArray, reqSize: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqSize)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private fun decodeFile(path: String, reqSize: Int): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqSize)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    // Maps YouTube thumbnails to hqdefault and scales Google-hosted image sizes up to the target.
    fun resolveUrl(url: String?, reqSize: Int = 1080): String? {
        // Null or blank input is returned unchanged.
        if (url.isNullOrBlank()) return url
        // Upscaling never targets more than 420 pixels, whatever reqSize is.
        val target = minOf(reqSize, 420)

        // Matches i.ytimg.com vi or vi_webp paths with any file name; e.g.
        // .../vi/abc/maxresdefault.jpg?x=1 becomes .../vi/abc/hqdefault.jpg, dropping the query.
        val ytDetail = Regex("^(https://i\\.ytimg\\.com/vi(?:_webp)?/[^/]+/)[^/?#]+(\\?.*)?$").find(url)
        if (ytDetail != null) return ytDetail.groupValues[1] + "hqdefault.jpg"

        if (url.contains("googleusercontent.com") || url.contains("ggpht.com")) {
            val sizeRegex = Regex("=w(\\d+)-h(\\d+)")
            val sizeMatch = sizeRegex.find(url)
            if (sizeMatch != null) {
                val w = sizeMatch.groupValues[1].toIntOrNull() ?: return url
                val h = sizeMatch.groupValues[2].toIntOrNull() ?: return url
                val maxSide = maxOf(w, h)
                // Example: =w120-h90 with target 420 gives scale 3.5 and =w420-h315; sizes already
                // at or above target are left alone.
                if (maxSide in 1 until target) {
                    val scale = target.toDouble() / maxSide
                    return url.replace(sizeMatch.value, "=w${(w * scale).toInt()}-h${(h * scale).toInt()}")
                }
            }
            // Also reached when a w-h size was present but not scaled; e.g. =s88 becomes =s420.
            val sRegex = Regex("=s(\\d+)")
            val sMatch = sRegex.find(url)
            if (sMatch != null) {
                val s = sMatch.groupValues[1].toIntOrNull()
                if (s != null && s in 1 until target) {
                    return url.replace(sMatch.value, "=s$target")
                }
            }
        }
        return url
    }

    /**
     * Returns the largest power of two that keeps both sides at or above 85% of req; e.g.
     * 1920x1080 with req 420 (margin 357): halving gives 960x540, quartering gives 270 < 357, so
     * the result is 2.
     */
    private fun calculateInSampleSize(w: Int, h: Int, req: Int): Int {
        var size = 1
        val margin = req * 85 / 100
        while (true) {
            val next = size * 2
            if (w / next < margin || h / next < margin) break
            size = next
        }
        return size
    }
    
    /**
     * Unlike load, it has no queue cap, no priority and no throttling, and it catches Throwable
     * rather than Exception.
     */
    fun loadAsync(url: String, reqSize: Int = 1080, callback: (Bitmap?) -> Unit) {
        val resolved = resolveUrl(url, reqSize) ?: url
        val cached = memoryCache.get(resolved)
        if (cached != null) {
            mainHandler.post { callback(cached) }
            return
        }

        synchronized(pendingCallbacks) {
            pendingCallbacks[resolved]?.let { list ->
                list.add(callback)
                return
            }
            pendingCallbacks[resolved] = mutableListOf(callback)
        }

        decodePool.execute {
            var bmp: Bitmap? = null
            try {
                bmp = loadBitmap(url, reqSize)
            } catch (_: Throwable) {
            } finally {
                // As in load, removing the list hands every joined callback the same result.
                val cbs = synchronized(pendingCallbacks) { pendingCallbacks.remove(resolved) } 
                    ?: listOf(callback)
                mainHandler.post { cbs.forEach { it(bmp) } }
            }
        }
    }
    
    /**
     * Daemon threads do not keep the process's JVM alive at exit.
     */
    private fun newDaemonThread(runnable: Runnable): Thread {
        val thread = Thread(runnable, "atplay-img")
        thread.isDaemon = true
        return thread
    }
}
