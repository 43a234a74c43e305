/*
 * Runs a loopback-only HTTP server that answers two kinds of GET request. A /h/ path streams a
 * cached media file: its opening bytes come from disk and the rest is fetched over the network. A
 * /r/ path relays a registered radio station byte for byte. urlFor and radioUrlFor start the
 * server lazily and hand out local URLs. The accept thread passes each socket to handle, which
 * reads the request line and Range header and then dispatches to serve or serveRadio. The context,
 * port and radio key map are shared by all worker threads, and every response ends with the socket
 * closed.
 */
package com.galsanor.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.HashSet
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Servidor HTTP local (127.0.0.1) que sirve piezos de la caché (`/h/`), completando desde la
 * red lo que no está en disco, y hace de puente hacia emisoras de radio (`/r/`).
 */
object StreamProxy {
    /**
     * Stays null until the first urlFor or radioUrlFor call, and ensureStarted treats it as the
     * only started flag.
     */
    private var server: ServerSocket? = null
    /**
     * Holds 0 until the server starts, then the free port the system chose for the socket.
     */
    private var port: Int = 0
    /**
     * Every URL call replaces this, and handle closes any connection that arrives while it is
     * still null.
     */
    private var appCtx: Context? = null
    /**
     * A single pool runs both incoming sockets and the background network opens made by serve; its
     * threads are daemons, so they do not keep the process alive.
     */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "atplay-proxy").apply { isDaemon = true } }

    // Emisoras de radio registradas: llave local -> URL de la emisora.
    private val radioTargets = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * This counter is folded into each radio key, so keys stay distinct even if the random suffix
     * repeats.
     */
    private val radioSeq = java.util.concurrent.atomic.AtomicInteger(0)
    // Hosts que ya dieron un certificado inválido: no se vuelven a intentar.
    private val badCertHosts: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    // Cuándo salió por última vez un byte de radio a través del puente.
    @Volatile var lastRadioByteAtMs: Long = 0L
        /**
         * Only serveRadio writes this, once after each forwarded chunk; 0 means no radio byte has
         * been relayed yet.
         */
        private set

    /**
     * The lock is the object monitor shared with radioUrlFor, so concurrent first calls cannot
     * both find server null and open two sockets.
     */
    @Synchronized
    fun urlFor(context: Context, key: String): String {
        // For example, key "a|b" becomes the path "/h/a~b".
        appCtx = context.applicationContext
        ensureStarted()
        // En la ruta la clave viaja con '~' en lugar de '|'; handle() lo deshace.
        return "http://127.0.0.1:$port/h/" + key.replace('|', '~')
    }

    // La URL local que apunta a la emisora `target`, con una llave nueva por llamada.
    @Synchronized
    fun radioUrlFor(context: Context, target: String): String {
        appCtx = context.applicationContext
        ensureStarted()
        // This gives keys such as "s3-" followed by the first six characters of a random UUID, so
        // they contain only letters, digits and '-', which is what radioTargetOf scans for.
        val seq = radioSeq.incrementAndGet(); val key = "s$seq-${java.util.UUID.randomUUID().toString().take(6)}"
        // Entries are only ever added here, one per call.
        radioTargets[key] = target
        return "http://127.0.0.1:$port/r/$key"
    }

    // A qué emisora apunta una dirección que genera este puente, o null si no es suya.
    fun radioTargetOf(localUrl: String): String? {
        // Only the first "/r/" in the URL is considered.
        val i = localUrl.indexOf("/r/")
        if (i < 0) return null
        // La llave termina en el primer carácter que no sea letra, dígito o '-'.
        var key = localUrl.substring(i + 3)
        // For example, ".../r/s3-1f0c9a?x=1" yields the key "s3-1f0c9a", and anything after it is
        // ignored.
        for (c in key.indices) { if (!key[c].isLetterOrDigit() && key[c] != '-') { key = key.substring(0, c); break } }
        return radioTargets[key]
    }

    /**
     * The choice rests on a case-insensitive substring match, so every URL without "webm" or
     * "opus" is labelled audio/mp4.
     */
    private fun contentTypeOf(url: String): String =
        if (url.contains("webm", true) || url.contains("opus", true)) "audio/webm" else "audio/mp4"

    // El formato (itag) de un enlace, o null si no lo lleva.
    private fun itagOf(url: String): String? {
        val i = url.indexOf("itag=")
        if (i < 0) return null
        // For example, "...&itag=140&x" yields "140", while "itag=&" yields no digits and returns
        // null.
        val digits = url.substring(i + 5).takeWhile { it.isDigit() }
        return if (digits.isEmpty()) null else digits
    }

    private fun ensureStarted() {
        if (server != null) return
        // Port 0 asks the system for any free port, and the backlog is 8 pending connections; the
        // socket is bound to the loopback address only.
        val ss = ServerSocket(0, 8, java.net.InetAddress.getByName("127.0.0.1"))
        server = ss
        port = ss.localPort
        Thread({
            // Failures of accept are swallowed and the loop tries again; it ends only once the
            // server socket is closed.
            while (!ss.isClosed) {
                try {
                    val sock = ss.accept()
                    pool.execute { handle(sock) }
                } catch (_: Exception) {}
            }
        }, "atplay-proxy-accept").apply { isDaemon = true }.start()
    }

    private fun handle(sock: Socket) {
        try {
            // A client that stops sending mid-request times out after 30 seconds instead of
            // holding a pool thread.
            sock.soTimeout = 30_000
            val ctx = appCtx ?: run { sock.close(); return }
            // ISO-8859-1 maps every byte to exactly one character, so header bytes can be read
            // without decoding errors.
            val inp = BufferedReader(InputStreamReader(sock.getInputStream(), "ISO-8859-1"))
            val requestLine = inp.readLine() ?: run { sock.close(); return }
            var rangeHeader: String? = null
            while (true) {
                val line = inp.readLine() ?: break
                if (line.isEmpty()) break
                // Range is the only header kept; substring(6) drops the "Range:" prefix.
                if (line.startsWith("Range:", true)) rangeHeader = line.substring(6).trim()
            }
            val parts = requestLine.split(' ')
            val rawPath = parts.getOrNull(1) ?: ""
            // This reverses the '~' substitution made by urlFor.
            val cacheKey = rawPath.removePrefix("/h/").replace('~', '|')
            val out = sock.getOutputStream()
            // Emisoras de radio.
            if (parts.getOrNull(0) == "GET" && rawPath.startsWith("/r/")) {
                val target = radioTargets[rawPath.removePrefix("/r/")]
                if (target != null) { serveRadio(sock, out, target); return }
                writeStatus(out, 404, "Not Found"); sock.close(); return
            }
            // Keys containing '/' are rejected, so a /h/ path can only name a single segment.
            if (parts.getOrNull(0) != "GET" || cacheKey.isBlank() || cacheKey.contains('/')) {
                writeStatus(out, 404, "Not Found"); sock.close(); return
            }
            // A key with no cached head entry gets a 404.
            val meta = StreamFileCache.headByKey(ctx, cacheKey) ?: run { writeStatus(out, 404, "Not Found"); sock.close(); return }
            serve(ctx, sock, out, meta, rangeHeader)
        } catch (_: Exception) {
            try { sock.close() } catch (_: Exception) {}
        }
    }

    /**
     * Answers one cache request in three phases: it resolves the byte range, starts a background
     * fetch for any part beyond the cached head, and then writes the headers, the disk bytes and
     * finally the network bytes.
     */
    private fun serve(ctx: Context, sock: Socket, out: OutputStream, meta: StreamFileCache.HeadInfo, rangeHeader: String?) {
        val total = meta.total
        var start = 0L
        var end = total - 1
        var partial = false
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // Only the first range of a comma-separated list is honoured.
            val spec = rangeHeader.removePrefix("bytes=").split(',')[0].trim()
            val dash = spec.indexOf('-')
            if (dash >= 0) {
                val s = spec.substring(0, dash).trim()
                val e = spec.substring(dash + 1).trim()
                if (s.isEmpty()) {
                    val n = e.toLongOrNull() ?: 0L
                    // Suffix form: with total 1000, "bytes=-200" gives start 800 and end 999,
                    // while "bytes=-0" leaves the whole file and a 200 status.
                    if (n > 0) { start = max(0L, total - n); partial = true }
                } else {
                    start = s.toLongOrNull() ?: 0L
                    // "bytes=100-" keeps end at total-1, and an unparseable end also falls back to
                    // total-1.
                    end = if (e.isEmpty()) end else (e.toLongOrNull() ?: end)
                    partial = true
                }
            }
        }
        if (start >= total) {
            writeStatus(out, 416, "Range Not Satisfiable", listOf("Content-Range" to "bytes */$total"))
            sock.close(); return
        }
        // Oversized ends are clipped: "bytes=0-5000" with total 1000 becomes 0-999, a length of
        // 1000.
        end = min(end, total - 1)
        val length = end - start + 1

        // La parte que ya tenemos en disco (la cabecera) sale de inmediato...
        val headEnd = min(end, meta.headBytes - 1)
        val needHead = start <= headEnd
        // ...y si el pedido sigue más allá, lo que resta se pide a la red.
        val needNet = end >= meta.headBytes
        val netStart = max(start, meta.headBytes)

        // Si el enlace vivo es del mismo formato que el de la cabecera, se usa ese.
        val liveUrl = MusicService.cachedStreamUrl(meta.page)
        val liveItag = liveUrl?.let { itagOf(it) }
        val headItag = itagOf(meta.url)
        val sameStream = liveUrl != null &&
            ( if (liveItag != null && headItag != null) liveItag == headItag
              else contentTypeOf(liveUrl) == contentTypeOf(meta.url) )
        val netUrl = if (sameStream && liveUrl != null) liveUrl else meta.url

        // This one-slot array lets the pool task hand the opened connection back to this thread.
        val connHolder = arrayOfNulls<HttpURLConnection>(1)
        // La conexión a la red se abre en paralelo mientras se sirve la cabecera.
        val ready = java.util.concurrent.CountDownLatch(1)
        var netError = false
        var abandoned = false
        // The open runs on the pool, so network latency overlaps with writing the head bytes from
        // disk.
        if (needNet) pool.execute {
            try {
                val conn = URL(netUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                conn.setRequestProperty("Range", "bytes=$netStart-$end")
                val code = conn.responseCode
                if (code == 206 || code == 200) {
                    // Si respondieron un 200 (el archivo entero), saltar hasta netStart.
                    if (code == 200 && netStart > 0) skipFully(conn.inputStream, netStart)
                    synchronized(connHolder) { if (abandoned) conn.disconnect() else connHolder[0] = conn }
                } else { conn.disconnect(); netError = true }
            } catch (_: Exception) { netError = true } finally {
                // The latch is released in finally, so the await below returns whether the open
                // succeeded or failed.
                ready.countDown()
            }
        }

        // The status and Content-Length are committed before any data; if the network part then
        // fails, the socket is closed and the client receives a shorter body than announced.
        val status = "HTTP/1.1 ${if (partial) "206 Partial Content" else "200 OK"}"
        // Despite its name, this builds the response header text.
        val conn = StringBuilder()
            .append(status).append("\r\n")
            .append("Content-Type: ").append(contentTypeOf(netUrl)).append("\r\n")
            .append("Content-Length: ").append(length).append("\r\n")
            .append("Accept-Ranges: bytes\r\n")
        // Content-Range is sent only with a 206.
        if (partial) conn.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(total).append("\r\n")
        conn.append("Connection: close\r\n\r\n")
        out.write(conn.toString().toByteArray(Charsets.ISO_8859_1))

        val buf = ByteArray(65536)
        try {
            // 1) la cabecera, desde el disco local.
            if (needHead) {
                // The head file holds the media from byte 0 onward, so seeking to start lines it
                // up with the request.
                val df = StreamFileCache.headDataFile(ctx, meta.key)
                RandomAccessFile(df, "r").use { raf ->
                    raf.seek(start)
                    var left = headEnd - start + 1
                    while (left > 0) {
                        // Each read takes at most 64 KiB, and fewer when less of the head remains.
                        val n = raf.read(buf, 0, min(buf.size.toLong(), left).toInt())
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        left -= n
                    }
                }
            }
            // 2) lo que falta, desde la red.
            if (needNet) {
                // The wait for the fetch to connect is capped at 20 seconds; a timeout, failure or
                // missing connection ends the response right after the head bytes.
                val ok = ready.await(20, java.util.concurrent.TimeUnit.SECONDS)
                val conn = connHolder[0]
                if (!ok || conn == null || netError) {
                    try { sock.close() } catch (_: Exception) {}
                    return
                }
                conn.inputStream.use { inp ->
                    var left = end - netStart + 1
                    // Según el modo de búfer, se junta un primer bloque antes de empezar a escribir.
                    val gate = when (StreamFileCache.bufferMode(ctx)) {
                        0 -> 0L
                        2 -> 256_000L
                        else -> 64_000L
                    }
                    if (gate > 0) {
                        val pre = java.io.ByteArrayOutputStream()
                        // With a gate of 64,000 and only 10,000 bytes left, just 10,000 are
                        // primed, left drops to 0 and the loop below is skipped.
                        var toPrime = min(gate, left)
                        while (toPrime > 0) {
                            val n = inp.read(buf, 0, min(buf.size.toLong(), toPrime).toInt())
                            if (n <= 0) break
                            pre.write(buf, 0, n)
                            toPrime -= n; left -= n
                        }
                        if (pre.size() > 0) out.write(pre.toByteArray())
                    }
                    // An early end of stream stops the copy, leaving the body shorter than
                    // Content-Length.
                    while (left > 0) {
                        val n = inp.read(buf, 0, min(buf.size.toLong(), left).toInt())
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        left -= n
                    }
                }
                conn.disconnect()
            }
            out.flush()
            sock.close()
        } finally {
            // The connection is disconnected here even when writing to the client throws; on the
            // normal path this repeats the disconnect above.
            synchronized(connHolder) { abandoned = true }
            try { connHolder[0]?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * skip may return 0 without reaching end of stream, so reads fill in; the loop stops at end of
     * stream with bytes possibly still left.
     */
    private fun skipFully(input: InputStream, bytes: Long) {
        var left = bytes
        val b = ByteArray(65536)
        while (left > 0) {
            val skipped = input.skip(left)
            if (skipped > 0) { left -= skipped; continue }
            val n = input.read(b, 0, min(b.size.toLong(), left).toInt())
            if (n <= 0) break
            left -= n
        }
    }

    // El puente de la radio: se pide la emisora y se reenvían los bytes tal cual llegan,
    // con su propio `Content-Type`.
    private fun serveRadio(sock: Socket, out: OutputStream, target: String) {
        var conn: HttpURLConnection? = null
        // The host is read up front for the bad-certificate check and is empty when the URL cannot
        // be parsed.
        val host = try { URL(target).host ?: "" } catch (_: Exception) { "" }
        try {
            // Si este host ya dio un certificado inválido, no se insiste.
            if (host.isNotEmpty() && host in badCertHosts) { writeStatus(out, 502, "Bad Gateway"); return }
            MusicService.diagAppend("puente radio: pidiendo la emisora")
            conn = (URL(target).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 10000; readTimeout = 30000
                setRequestProperty("User-Agent", "Galsanor/2.9.98")
                setRequestProperty("Accept", "*/*")
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                MusicService.diagAppend("puente radio: la emisora respondió $code")
                writeStatus(out, 502, "Bad Gateway"); return
            }
            // audio/aac is used when the station sends no Content-Type.
            val ct = conn.contentType ?: "audio/aac"
            out.write((
                "HTTP/1.1 200 OK\r\n" +
                "Content-Type: $ct\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Connection: close\r\n\r\n"
            ).toByteArray(Charsets.ISO_8859_1))
            // The headers are flushed before any audio arrives, so the player sees a response at
            // once.
            out.flush()
            val input = conn.inputStream
            val buf = ByteArray(8192)
            var first = true
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // Each chunk is flushed as it arrives, so live audio is not held back in a buffer.
                out.flush()
                lastRadioByteAtMs = System.currentTimeMillis()
                // The "now playing" line is logged only once per connection.
                if (first) { first = false; MusicService.diagAppend("puente radio: ya suena ($ct)") }
            }
        } catch (e: Exception) {
            // Un certificado inválido marca el host para no volver a intentarlo.
            if (e is javax.net.ssl.SSLException) {
                val h = try { URL(target).host } catch (_: Exception) { null }
                // add returns true only the first time a host is inserted, so the message is
                // logged once per host.
                if (!h.isNullOrEmpty() && badCertHosts.add(h)) MusicService.diagAppend("puente radio: certificado no válido de $h — no se insiste más")
            }
            MusicService.diagAppend("puente radio: cortó ${e.javaClass.simpleName}")
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
            try { sock.close() } catch (_: Exception) {}
        }
    }

    /**
     * Writes a response with an empty body plus any extra headers; the caller is responsible for
     * closing the socket.
     */
    private fun writeStatus(out: OutputStream, code: Int, text: String, extra: List<Pair<String, String>> = emptyList()) {
        val sb = StringBuilder().append("HTTP/1.1 ").append(code).append(' ').append(text).append("\r\n")
            .append("Content-Length: 0\r\n")
        for ((k, v) in extra) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }
}
