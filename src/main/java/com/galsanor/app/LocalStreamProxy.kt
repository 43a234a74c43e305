package com.galsanor.app

import android.content.Context
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import kotlin.math.max
import kotlin.math.min

internal object LocalStreamProxy {
    /**
     * Set on every registration. handleClient closes any connection that arrives while this is
     * still null, so nothing is served before the first register call.
     */
    private var appContext: Context? = null
    private var serverSocket: ServerSocket? = null
    /**
     * Ephemeral port chosen by the system in startServer. It is baked into every URL handed out.
     */
    private var port: Int = 0
    /**
     * Insertion-ordered (accessOrder false), so removeEldestEntry drops the oldest registered id
     * once there are more than 1024. Its URL then answers 404. The synchronized wrapper is needed
     * because registration and the pool threads that look ids up touch the map concurrently.
     */
    private val headTargets = Collections.synchronizedMap(
        object : LinkedHashMap<String, String>(16, 0.75f, false) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 1024
        }
    )
    private val headCounter = AtomicInteger(0)

    // Objetivos del puente de radio: id → URL real de la emisora.
    private val radioTargets = Collections.synchronizedMap(
        object : LinkedHashMap<String, String>(16, 0.75f, false) {
            // Same eviction rule as headTargets, capped at 512 station ids.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 512
        }
    )
    private val radioCounter = AtomicInteger(0)

    // Hosts cuyo certificado falló: el puente de radio ya no los vuelve a pedir.
    private val badHosts: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // Hora (System.currentTimeMillis) del último dato que pasó por el puente de radio.
    @Volatile
    var lastActivityMillis: Long = 0L
        private set

    /**
     * Synchronized so two callers cannot both see a null serverSocket and open two sockets. The id
     * joins a counter with the first 12 characters of a random UUID, e.g. "h3-1a2b3c4d-5e6". The
     * stored value is the cache key that handleClient later passes to CacheManager.getHeadInfo.
     */
    @Synchronized
    fun registerHeadUrl(context: Context, key: String): String {
        appContext = context.applicationContext
        startServer()
        val id = "h${headCounter.incrementAndGet()}-${UUID.randomUUID().toString().take(12)}"
        headTargets[id] = key
        return "http://127.0.0.1:$port/h/$id"
    }

    /**
     * Puente de radio: el id de una URL local del puente → su URL real de la emisora.
     */
    fun resolveRadioTarget(localUrl: String): String? {
        val index = localUrl.indexOf("/r/")
        if (index < 0) return null
        val id = localUrl.substring(index + 3).takeWhile { it.isLetterOrDigit() || it == '-' }
        return radioTargets[id]
    }

    /** Puente de radio: registra la URL real de una emisora y devuelve la URL local
     *  http://127.0.0.1:<puerto>/r/<id>. */
    @Synchronized
    fun registerRadioUrl(context: Context, target: String): String {
        appContext = context.applicationContext
        startServer()
        val id = "s${radioCounter.incrementAndGet()}-${UUID.randomUUID().toString().take(12)}"
        radioTargets[id] = target
        return "http://127.0.0.1:$port/r/$id"
    }

    private fun startServer() {
        if (serverSocket != null) return
        val localServer = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        serverSocket = localServer
        port = localServer.localPort
        Thread({ acceptLoop(localServer) }, "atplay-proxy-accept").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Errors from accept are swallowed and the loop keeps going until the socket is closed. Each
     * accepted client is handed off at once, so one slow request never blocks accepting the next.
     */
    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            try {
                val client = server.accept()
                clientExecutor.execute { handleClient(client) }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * At most eight requests are handled at once, and further sockets queue. relayStream holds its
     * thread for the whole life of a station stream.
     */
    private val clientExecutor = Executors.newFixedThreadPool(8) { r ->
        Thread(r, "atplay-proxy").apply { isDaemon = true }
    }

    /**
     * A separate pool for outgoing fetches. Client threads that block waiting on a chunk or on
     * netLatch therefore never occupy the threads those fetches need.
     */
    private val netExecutor = Executors.newFixedThreadPool(16) { r ->
        Thread(r, "atplay-proxy-net").apply { isDaemon = true }
    }

    /**
     * Minimal HTTP parse: the request line, then header lines up to a blank line or a cap of 64,
     * keeping only Range. ISO-8859-1 maps each byte to one character, so header text is never lost
     * to decoding.
     */
    private fun handleClient(client: Socket) {
        try {
            // Bounds how long a silent client can hold a pool thread while its headers are read.
            client.soTimeout = 30_000
            val context = appContext ?: run { client.close(); return }
            val input = BufferedReader(InputStreamReader(client.getInputStream(), "ISO-8859-1"))
            val requestLine = input.readLine() ?: run { client.close(); return }
            var rangeHeader: String? = null
            var headerCount = 0
            while (headerCount < 64) {
                val line = input.readLine() ?: break
                headerCount++
                if (line.isEmpty()) break
                // substring(6) drops the 6-character "Range:" prefix, so "Range: bytes=0-99"
                // stores "bytes=0-99".
                if (line.startsWith("Range:", ignoreCase = true)) rangeHeader = line.substring(6).trim()
            }
            val parts = requestLine.split(' ')
            // For "GET /h/h1-abc HTTP/1.1", path is "/h/h1-abc" and the head lookup uses "h1-abc".
            // A request line without spaces yields an empty path and a 404.
            val path = parts.getOrNull(1).orEmpty()
            val key = headTargets[path.removePrefix("/h/")]
            val output = client.getOutputStream()
            val isGet = parts.getOrNull(0) == "GET"
            // Radio ids are handled before the head-key checks and only for GET. An unknown id
            // gets a bodyless 404.
            if (isGet && path.startsWith("/r/")) {
                val target = radioTargets[path.removePrefix("/r/")]
                if (target == null) {
                    writeResponseHeaders(output, 404, "Not Found")
                    client.close()
                    return
                }
                relayStream(client, output, target)
                return
            }
            // Any method other than GET, including HEAD, gets 404. A key containing '/' is also
            // refused before it reaches the cache lookup.
            if (!isGet || key == null || '/' in key) {
                writeResponseHeaders(output, 404, "Not Found")
                client.close()
                return
            }
            // A key whose cached head info is gone answers 404, just as an unknown id does.
            val meta = CacheManager.getHeadInfo(context, key)
            if (meta == null) {
                writeResponseHeaders(output, 404, "Not Found")
                client.close()
                return
            }
            serveRange(context, client, output, meta, rangeHeader)
        } catch (_: Exception) {
            try {
                client.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Puente de radio: reenvía la emisora tal cual llega, sin longitud ni rangos. */
    private fun relayStream(client: Socket, stream: OutputStream, target: String) {
        var connection: HttpURLConnection? = null
        try {
            // If the URL cannot be parsed, host is empty, which skips the badHosts check. The
            // URL(target) call below then throws and ends in the catch block.
            val host = try {
                URL(target).host ?: ""
            } catch (_: Exception) {
                ""
            }
            if (host.isNotEmpty() && host in badHosts) {
                writeResponseHeaders(stream, 502, "Bad Gateway")
                return
            }
            MusicService.logDebug("puente radio: pidiendo la emisora")
            val opened = URL(target).openConnection() as HttpURLConnection
            connection = opened
            opened.instanceFollowRedirects = true
            opened.connectTimeout = 10_000
            opened.readTimeout = 30_000
            opened.setRequestProperty("User-Agent", "Galsanor/2.9.98")
            opened.setRequestProperty("Accept", "*/*")
            val code = opened.responseCode
            if (code in 200..299) {
                // Falls back to audio/aac when the station sends no content type.
                val contentType = opened.contentType ?: "audio/aac"
                stream.write(
                    ("HTTP/1.1 200 OK\r\nContent-Type: " + contentType +
                        "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
                )
                stream.flush()
                val networkInput = opened.inputStream
                val buffer = ByteArray(8192)
                var first = true
                while (true) {
                    val read = networkInput.read(buffer)
                    if (read < 0) break
                    stream.write(buffer, 0, read)
                    stream.flush()
                    // Updated after every chunk forwarded, so it reflects the newest byte sent to
                    // the player.
                    lastActivityMillis = System.currentTimeMillis()
                    if (first) {
                        MusicService.logDebug("puente radio: ya suena ($contentType)")
                        first = false
                    }
                }
            } else {
                MusicService.logDebug("puente radio: la emisora respondió $code")
                writeResponseHeaders(stream, 502, "Bad Gateway")
            }
        } catch (e: Exception) {
            // Only certificate/TLS failures mark a host as bad. Timeouts and resets leave it
            // eligible on the next request. add returns false for a host already listed, so the
            // message is logged once per host.
            if (e is SSLException) {
                var badHost = ""
                try {
                    URL(target).host?.let { badHost = it }
                } catch (_: Exception) {
                }
                if (badHost.isNotEmpty() && badHosts.add(badHost)) {
                    MusicService.logDebug("puente radio: certificado no válido de $badHost — no se insiste más")
                }
            }
            MusicService.logDebug("puente radio: cortó ${e.javaClass.simpleName}")
        } finally {
            connection?.let { c ->
                try {
                    c.disconnect()
                } catch (_: Exception) {
                }
            }
            try {
                client.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Works out the range to serve and writes the full header, with Content-Length, before any
     * network result is known. It then sends head bytes from the file and the tail from the
     * network. If the network part fails, the socket is closed early and the client sees a short
     * body.
     */
    private fun serveRange(context: Context, client: Socket, stream: OutputStream, meta: CacheManager.HeadInfo, rangeHeader: String?) {
        var start = 0L
        var end = meta.total - 1
        var hasRange = false
        // Only the first range in a comma list is used. With total 1000: "bytes=100-" gives
        // 100..999, "bytes=-200" gives 800..999, "bytes=-0" is ignored (plain 200 of all bytes),
        // and "bytes=x-" parses start as 0 with hasRange still true.
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            val spec = rangeHeader.removePrefix("bytes=").split(',')[0].trim()
            val dash = spec.indexOf('-')
            if (dash >= 0) {
                val left = spec.substring(0, dash).trim()
                val right = spec.substring(dash + 1).trim()
                if (left.isEmpty()) {
                    val suffix = right.toLongOrNull() ?: 0L
                    if (suffix > 0) {
                        start = max(0L, meta.total - suffix)
                        hasRange = true
                    }
                } else {
                    start = left.toLongOrNull() ?: 0L
                    hasRange = true
                    if (right.isNotEmpty()) end = right.toLongOrNull() ?: end
                }
            }
        }
        if (start >= meta.total) {
            writeResponseHeaders(stream, 416, "Range Not Satisfiable", listOf("Content-Range" to "bytes */${meta.total}"))
            client.close()
            return
        }
        // An end past the file is clamped, so "bytes=900-5000" with total 1000 serves 900..999.
        // Only an end below start after clamping gets 416.
        end = min(end, meta.total - 1)
        if (end < start) {
            writeResponseHeaders(stream, 416, "Range Not Satisfiable", listOf("Content-Range" to "bytes */${meta.total}"))
            client.close()
            return
        }
        val length = end - start + 1
        // With headBytes 300 and range 100..999: headEnd is 299, the file supplies 100..299,
        // needNetwork is true and the network supplies 300..999. With start 500, headEnd 299 is
        // below start, so the file is skipped and rescueFrom is 500.
        val headEnd = min(end, meta.headBytes - 1)
        val includeHead = start <= headEnd
        val needNetwork = end >= meta.headBytes
        val rescueFrom = max(start, meta.headBytes)
        // La URL recordada para la página solo sirve si es del mismo formato que la del índice.
        val cachedUrl = MusicService.getCachedPage(meta.page)
        // When both URLs carry digits after "itag=", those digits must match, e.g. "itag=11"
        // against "itag=22" rejects the cached URL. Otherwise the derived content types must
        // match.
        val memoryItag = cachedUrl?.let { extractItag(it) }
        val fallbackItag = extractItag(meta.url)
        val bridgeUrl = if (cachedUrl != null &&
            (if (memoryItag != null && fallbackItag != null) memoryItag == fallbackItag
            else contentTypeFor(cachedUrl) == contentTypeFor(meta.url))
        ) cachedUrl else meta.url
        val buffer = ByteArray(64 * 1024)
        val tailBytes = if (needNetwork) end - rescueFrom + 1 else 0L
        // Una cola de más de 1 MB se baja en trozos de 512 KB, hasta cuatro a la vez.
        val parallel = needNetwork && tailBytes > 1_048_576L
        // Each chunk covers 524,288 bytes; only the last is shorter. Example: tail 300..2,000,000
        // (1,999,701 bytes) gives 300..524587, 524588..1048875, 1048876..1573163 and
        // 1573164..2000000.
        val chunks: List<ProxyChunk> = if (parallel) {
            val list = ArrayList<ProxyChunk>()
            var pos = rescueFrom
            while (pos <= end) {
                val chunkEnd = min(pos + 524_287L, end)
                list.add(ProxyChunk(pos, chunkEnd))
                pos = chunkEnd + 1
            }
            list
        } else {
            emptyList()
        }

        // A plain java.lang.Object is needed for wait/notifyAll. Every read or write of a chunk's
        // buffer, written, complete and failed happens while holding it.
        val parLock = java.lang.Object()
        // The flags below are shared by the writer and the chunk threads. parAborted stops
        // download loops. parRangeUnsupported records that the origin answered 200 instead of 206.
        // The three rescue fields make the page re-resolution happen once. parUrl is the URL for
        // the next attempt. parFallbackConn is the whole-body connection kept when ranges are
        // ignored.
        val parAborted = AtomicBoolean(false)
        val parRangeUnsupported = AtomicBoolean(false)
        val parRescueUsed = AtomicBoolean(false)
        val parRescueLatch = CountDownLatch(1)
        val parRescueUrl = AtomicReference<String?>(null)
        val parUrl = AtomicReference(bridgeUrl)
        val parFallbackConn = AtomicReference<HttpURLConnection?>(null)
        val startedAt = System.currentTimeMillis()

        // Baja un trozo entero a su búfer. Si el origen ignora el rango (200), la conexión del
        // primer trozo queda como respaldo para servir toda la cola de un tirón.
        fun fetchChunk(chunk: ProxyChunk, url: String): Boolean {
            var connection: HttpURLConnection? = null
            try {
                synchronized(parLock) {
                    // A new array and written 0 on every attempt mean a retry rewrites the chunk
                    // from its start. The writer only reads positions below written, so it waits
                    // until the retry passes what it already sent. The offsets stay valid because
                    // both arrays hold the same byte range. The Int conversion is fine since a
                    // chunk is at most 524,288 bytes.
                    chunk.buffer = ByteArray(chunk.length.toInt())
                    chunk.written = 0
                }
                val opened = URL(url).openConnection() as HttpURLConnection
                opened.connectTimeout = 15_000
                opened.readTimeout = 30_000
                opened.instanceFollowRedirects = true
                opened.setRequestProperty("User-Agent", "Mozilla/5.0")
                opened.setRequestProperty("Range", "bytes=${chunk.start}-${chunk.end}")
                connection = opened
                chunk.connection = opened
                val code = opened.responseCode
                // A 200 means the origin ignored Range. Only the chunk starting at rescueFrom
                // keeps that connection. It skips the first chunk.start bytes of the full body to
                // line up with rescueFrom, then raises the flag so the writer switches to piping.
                // Other chunks return false.
                if (code == 200) {
                    if (chunk.start != rescueFrom) {
                        opened.disconnect()
                        return false
                    }
                    skipBytes(opened.inputStream, chunk.start)
                    parFallbackConn.set(opened)
                    parRangeUnsupported.set(true)
                    synchronized(parLock) { parLock.notifyAll() }
                    return true
                }
                if (code != 206) {
                    opened.disconnect()
                    return false
                }
                val networkInput = opened.inputStream
                val target = chunk.buffer ?: return false
                val scratch = ByteArray(64 * 1024)
                var filled = 0
                // Each read is capped at the free space left, so the buffer cannot overflow.
                // Copying and notifying under the lock lets the writer forward partial data before
                // the chunk finishes.
                while (filled < target.size) {
                    if (parAborted.get()) {
                        opened.disconnect()
                        return false
                    }
                    val read = networkInput.read(scratch, 0, min(scratch.size, target.size - filled))
                    // End of stream before the buffer is full makes the result false, which
                    // triggers a retry in runChunk.
                    if (read <= 0) break
                    synchronized(parLock) {
                        System.arraycopy(scratch, 0, target, filled, read)
                        filled += read
                        chunk.written = filled
                        parLock.notifyAll()
                    }
                }
                if (filled == target.size) {
                    try {
                        opened.disconnect()
                    } catch (_: Exception) {
                    }
                }
                return filled == target.size
            } catch (_: Exception) {
                try {
                    connection?.disconnect()
                } catch (_: Exception) {
                }
                return false
            }
        }

        // La página se vuelve a pedir una sola vez por petición; los demás trozos esperan ese resultado.
        fun rescueUrl(): String? {
            // The first caller to flip parRescueUsed resolves the page with a 10 s limit. It
            // accepts the result only if sameSource agrees, then releases the latch. Later callers
            // wait up to 12 s for that outcome. Every caller gets null if resolution failed, timed
            // out or produced a different source.
            if (parRescueUsed.compareAndSet(false, true)) {
                try {
                    val fresh = MusicService.resolvePage(meta.page, 10_000L)
                    if (fresh != null && sameSource(fallbackItag, meta, fresh)) {
                        // Publishing the fresh URL in parUrl means chunks started later use it on
                        // their first attempt.
                        parUrl.set(fresh)
                        parRescueUrl.set(fresh)
                    }
                } catch (_: Exception) {
                }
                parRescueLatch.countDown()
                return parRescueUrl.get()
            }
            try {
                parRescueLatch.await(12L, TimeUnit.SECONDS)
            } catch (_: Exception) {
            }
            return parRescueUrl.get()
        }

        // Up to three attempts: two with the current parUrl and a third with the rescued URL, if
        // there is one. Retries stop once the request is aborted or ranges are known to be
        // unsupported. In that last case the chunk is left neither complete nor failed, and the
        // writer leaves through the flag instead.
        fun runChunk(chunk: ProxyChunk) {
            var ok = fetchChunk(chunk, parUrl.get())
            if (!ok && !parAborted.get() && !parRangeUnsupported.get()) {
                ok = fetchChunk(chunk, parUrl.get())
            }
            if (!ok && !parAborted.get() && !parRangeUnsupported.get()) {
                val fresh = rescueUrl()
                if (fresh != null) ok = fetchChunk(chunk, fresh)
            }
            synchronized(parLock) {
                if (ok) {
                    chunk.complete = true
                } else if (!parRangeUnsupported.get()) {
                    chunk.failed = true
                }
                parLock.notifyAll()
            }
        }

        // An unexpected exception still marks the chunk failed and wakes the writer, so the writer
        // cannot wait forever on a chunk whose thread died.
        fun startChunk(chunk: ProxyChunk) {
            netExecutor.execute {
                try {
                    runChunk(chunk)
                } catch (_: Exception) {
                    synchronized(parLock) {
                        chunk.failed = true
                        parLock.notifyAll()
                    }
                }
            }
        }

        // Disconnects every chunk connection except the fallback, which pipeRemaining may still be
        // reading. notifyAll wakes a writer blocked in wait.
        fun stopChunks() {
            parAborted.set(true)
            val fallback = parFallbackConn.get()
            for (chunk in chunks) {
                val connection = chunk.connection
                if (connection != null && connection !== fallback) {
                    try {
                        connection.disconnect()
                    } catch (_: Exception) {
                    }
                }
            }
            synchronized(parLock) { parLock.notifyAll() }
        }

        if (parallel) {
            // Only the first four chunks start here; each chunk the writer finishes starts the one
            // four places further on. Send order stays strictly sequential either way.
            for (i in 0 until min(4, chunks.size)) startChunk(chunks[i])
        }

        // Single-connection path. A background task opens the ranged connection while the header
        // and head bytes are being written, so disk output overlaps network latency. The latch is
        // released in finally whether the open succeeded or not.
        val netLatch = CountDownLatch(1)
        var netConn: HttpURLConnection? = null
        var netError = false
        var netUsedFresh = false
        val netLock = Any()
        var netAbandoned = false
        if (needNetwork && !parallel) {
            val netUrl = bridgeUrl
            netExecutor.execute {
                try {
                    // On failure the page is resolved once more, with a 10 s limit, and the fresh
                    // URL is used only if sameSource accepts it.
                    var connection = openRangeConnection(rescueFrom, end, netUrl)
                    if (connection == null) {
                        val fresh = MusicService.resolvePage(meta.page, 10_000L)
                        if (fresh != null && sameSource(fallbackItag, meta, fresh)) {
                            netUsedFresh = true
                            connection = openRangeConnection(rescueFrom, end, fresh)
                        }
                    }
                    val opened = connection
                    if (opened != null) {
                        synchronized(netLock) {
                            // The check and assignment under netLock pair with serveRange's
                            // finally block. A connection that opens after serveRange has given up
                            // is disconnected here instead of being left open.
                            if (netAbandoned) opened.disconnect() else netConn = opened
                        }
                    } else {
                        netError = true
                    }
                } catch (_: Exception) {
                    netError = true
                } finally {
                    netLatch.countDown()
                }
            }
        }

        val header = StringBuilder()
        // Example: range 100..999 of 1000 gives "206 Partial Content", "Content-Length: 900" and
        // "Content-Range: bytes 100-999/1000". Without a parsed range it is 200 with the full
        // length.
        header.append(if (hasRange) "HTTP/1.1 206 Partial Content" else "HTTP/1.1 200 OK").append("\r\n")
        header.append("Content-Type: ").append(contentTypeFor(bridgeUrl)).append("\r\n")
        header.append("Content-Length: ").append(length).append("\r\n")
        header.append("Accept-Ranges: bytes\r\n")
        if (hasRange) header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(meta.total).append("\r\n")
        header.append("Connection: close\r\n\r\n")
        try {
            stream.write(header.toString().toByteArray(Charsets.ISO_8859_1))
            if (includeHead) {
                // Reads the cached head from start through headEnd in buffer-sized steps. A short
                // file ends the loop early instead of failing.
                val file = RandomAccessFile(CacheManager.getHeadFile(context, meta.key), "r")
                try {
                    file.seek(start)
                    var remaining = headEnd - start + 1
                    while (remaining > 0) {
                        val read = file.read(buffer, 0, min(buffer.size.toLong(), remaining).toInt())
                        if (read <= 0) break
                        stream.write(buffer, 0, read)
                        remaining -= read
                    }
                } finally {
                    file.close()
                }
            }
            // Sends the chunks strictly in order. For the current chunk it waits on parLock,
            // rechecking every second, until there are new bytes past sent, the chunk fails or
            // completes, or ranges turn out to be unsupported.
            if (parallel) {
                var stopped = false
                var cut = false
                var index = 0
                while (index < chunks.size && !stopped) {
                    val chunk = chunks[index]
                    var sent = 0L
                    while (sent < chunk.length) {
                        var data: ByteArray? = null
                        var offset = 0
                        var count = 0
                        synchronized(parLock) {
                            while (!parRangeUnsupported.get() && !chunk.failed && chunk.written <= sent && !chunk.complete) {
                                try {
                                    parLock.wait(1000L)
                                } catch (_: Exception) {
                                }
                            }
                            if (chunk.failed) {
                                stopped = true
                                cut = true
                            }
                            // Offset and count are captured under the lock, but the socket write
                            // happens outside it. A slow player therefore does not block the
                            // download threads copying into their buffers.
                            val available = chunk.written - sent
                            if (available > 0L && !parRangeUnsupported.get()) {
                                data = chunk.buffer
                                offset = sent.toInt()
                                count = available.toInt()
                            }
                        }
                        if (parRangeUnsupported.get() || stopped) break
                        val pending = data
                        if (pending == null || count <= 0) continue
                        try {
                            stream.write(pending, offset, count)
                            sent += count
                        } catch (_: Exception) {
                            stopped = true
                            break
                        }
                    }
                    if (sent >= chunk.length) {
                        // The array of a fully sent chunk is dropped so memory stays bounded to
                        // the chunks in flight.
                        synchronized(parLock) { chunk.buffer = null }
                    }
                    if (parRangeUnsupported.get()) break
                    // Cada trozo entregado deja sitio al que va cuatro posiciones más allá.
                    if (!stopped && index + 4 < chunks.size) startChunk(chunks[index + 4])
                    index++
                }
                // After the switch to the whole-body connection, the other chunk fetches are
                // stopped and the tail from rescueFrom is piped from it. Without that connection
                // the request is cut.
                if (parRangeUnsupported.get()) {
                    stopChunks()
                    val fallback = parFallbackConn.get()
                    if (fallback != null) {
                        pipeRemaining(fallback, stream, rescueFrom, end, context, buffer)
                    } else {
                        stopped = true
                    }
                }
                // cut is only set when a chunk failed, so a write error to the player closes the
                // socket without the cut log line.
                if (stopped) {
                    if (cut) {
                        val cause = if (parRescueUrl.get() != null) "con-fresca" else "agotado"
                        MusicService.logDebug("[PRE] paso cortado: desde=$start rescate=$cause espera=${System.currentTimeMillis() - startedAt} ms")
                    }
                    stopChunks()
                    try {
                        client.close()
                    } catch (_: Exception) {
                    }
                    return
                }
                if (!parRangeUnsupported.get()) {
                    MusicService.logDebug("[PRE] continuación en paralelo x${min(4, chunks.size)}: ${tailBytes / 1024} KB en ${System.currentTimeMillis() - startedAt} ms")
                }
            } else if (needNetwork) {
                // Waits at most 45 s for the background open. A timeout, a null connection or
                // netError ends the response early, after headers and head bytes were already
                // sent.
                val connection = if (netLatch.await(45L, TimeUnit.SECONDS)) netConn else null
                if (connection == null || netError) {
                    val cause = if (netUsedFresh) "con-fresca" else "agotado"
                    MusicService.logDebug("[PRE] paso cortado: desde=$start rescate=$cause espera=${System.currentTimeMillis() - startedAt} ms")
                    try {
                        client.close()
                    } catch (_: Exception) {
                    }
                    return
                }
                pipeRemaining(connection, stream, rescueFrom, end, context, buffer)
            }
            stream.flush()
            client.close()
        } finally {
            // Runs on every exit. It stops chunk fetches, releases the fallback connection, and
            // sets netAbandoned under netLock so a connection the opener delivers later is
            // disconnected by the opener itself.
            if (parallel) {
                try {
                    stopChunks()
                } catch (_: Exception) {
                }
            }
            try {
                parFallbackConn.get()?.disconnect()
            } catch (_: Exception) {
            }
            try {
                synchronized(netLock) { netAbandoned = true; netConn }?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Accepts 206 or 200. With 200 the body starts at byte 0, so start bytes are skipped first; a
     * request from 300 discards the first 300 bytes. Other status codes or any exception give null
     * after disconnecting.
     */
    private fun openRangeConnection(start: Long, end: Long, url: String): HttpURLConnection? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            connection.setRequestProperty("Range", "bytes=$start-$end")
            val code = connection.responseCode
            if (code == 206 || code == 200) {
                if (code == 200 && start > 0) skipBytes(connection.inputStream, start)
                connection
            } else {
                connection.disconnect()
                null
            }
        } catch (_: Exception) {
            try {
                connection?.disconnect()
            } catch (_: Exception) {
            }
            null
        }
    }

    /**
     * Copies at most end - start + 1 bytes, stopping early at end of stream. Example: bufferMode 2
     * with 1,000,000 bytes left gathers up to the first 256,000 in memory and writes them in one
     * call, then forwards the rest one buffer at a time.
     */
    private fun pipeRemaining(connection: HttpURLConnection, stream: OutputStream, start: Long, end: Long, context: Context, buffer: ByteArray) {
        connection.inputStream.use { networkInput ->
            var remaining = end - start + 1
            // Ráfaga inicial según el modo de búfer: 0 → sin ráfaga, 2 → 256 KB, otro → 64 KB.
            val burstBytes = when (CacheManager.bufferMode(context)) {
                0 -> 0L
                2 -> 256_000L
                else -> 64_000L
            }
            if (burstBytes > 0) {
                val burstOutput = ByteArrayOutputStream()
                var burstRemaining = minOf(burstBytes, remaining)
                while (burstRemaining > 0) {
                    val read = networkInput.read(buffer, 0, minOf(buffer.size.toLong(), burstRemaining).toInt())
                    if (read <= 0) break
                    burstOutput.write(buffer, 0, read)
                    burstRemaining -= read
                    remaining -= read
                }
                if (burstOutput.size() > 0) stream.write(burstOutput.toByteArray())
            }
            while (remaining > 0) {
                val read = networkInput.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read <= 0) break
                stream.write(buffer, 0, read)
                remaining -= read
            }
        }
        connection.disconnect()
    }

    /**
     * Covers an inclusive byte range, so length is end - start + 1. buffer, written, complete and
     * failed are guarded by parLock. connection is volatile because stopChunks reads it from the
     * writer thread.
     */
    class ProxyChunk(val start: Long, val end: Long) {
        val length: Long = end - start + 1
        var buffer: ByteArray? = null
        var written: Int = 0
        var complete = false
        var failed = false
        @Volatile
        var connection: HttpURLConnection? = null
    }

    /**
     * Every response this writes has an empty body with Content-Length 0 and closes the
     * connection. The flush sends it before the caller closes the socket.
     */
    private fun writeResponseHeaders(stream: OutputStream, code: Int, message: String, extra: List<Pair<String, String>> = emptyList()) {
        val out = StringBuilder()
        out.append("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n")
        out.append("Content-Length: 0\r\n")
        for ((key, value) in extra) out.append(key).append(": ").append(value).append("\r\n")
        out.append("Connection: close\r\n\r\n")
        stream.write(out.toString().toByteArray(Charsets.ISO_8859_1))
        stream.flush()
    }

    /**
     * A plain substring test anywhere in the URL, query included. Any URL mentioning webm or opus
     * maps to audio/webm, and everything else maps to audio/mp4. Also used to compare sources when
     * digits after itag= are missing.
     */
    private fun contentTypeFor(url: String): String {
        return when {
            url.contains("webm", ignoreCase = true) || url.contains("opus", ignoreCase = true) -> "audio/webm"
            else -> "audio/mp4"
        }
    }

    /**
     * Uses the first "itag=" anywhere in the URL and keeps the digits after it. "a?itag=22&b"
     * yields "22", and "itag=&b" yields null.
     */
    private fun extractItag(url: String): String? {
        val marker = url.indexOf("itag=")
        if (marker < 0) return null
        return url.substring(marker + 5).takeWhile { it.isDigit() }.ifEmpty { null }
    }

    /**
     * Candidates are compared by those digits when both sides have them. Otherwise they are
     * compared by content type against meta.url, so a candidate without the digits is judged only
     * by webm/opus versus mp4.
     */
    private fun sameSource(targetItag: String?, meta: CacheManager.HeadInfo, candidateUrl: String): Boolean {
        val candidateItag = extractItag(candidateUrl)
        return if (targetItag != null && candidateItag != null) {
            candidateItag == targetItag
        } else {
            contentTypeFor(candidateUrl) == contentTypeFor(meta.url)
        }
    }

    /**
     * skip may return 0 even before end of stream, so a read decides whether progress is still
     * possible. At end of stream the loop stops with fewer bytes skipped than asked, and the
     * caller's data then starts earlier than expected.
     */
    private fun skipBytes(stream: InputStream, count: Long) {
        var skipped = 0L
        val scratch = ByteArray(64 * 1024)
        while (skipped < count) {
            val step = stream.skip(count - skipped)
            if (step > 0) {
                skipped += step
                continue
            }
            val read = stream.read(scratch, 0, minOf(scratch.size.toLong(), count - skipped).toInt())
            if (read <= 0) break
            skipped += read
        }
    }
}
