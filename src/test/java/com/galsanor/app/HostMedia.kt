/*
 * Serves fixed bytes per path from an HTTP server on a free loopback port, and drives downloads in
 * tests. runDownloads idles the main looper, starts any DownloadService the app queued and polls
 * DownloadCenter until its last entry reaches DONE, ERROR or CANCELLED, or the timeout passes.
 */
package com.galsanor.app

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** A site on 127.0.0.1 that serves fixed bytes per path. */
class HostSite(private val files: Map<String, Pair<String, ByteArray>>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val f = files[ex.requestURI.path]
            // A length of -1 sends the 404 with no body.
            if (f == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            ex.responseHeaders.add("Content-Type", f.first)
            // The exact size is sent before the body, so the response has a fixed Content-Length.
            ex.sendResponseHeaders(200, f.second.size.toLong())
            ex.responseBody.use { it.write(f.second) }
        }
        start()
    }
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    override fun close() = server.stop(0)
}

/** Runs the download services (and their orders) the app started. */
fun startDownloadServices() {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    while (true) {
        // Robolectric queues started services without running them, so the queue is drained one
        // intent at a time and intents for other services are dropped.
        val intent = shadowOf(app).nextStartedService ?: break
        if (intent.component?.className == DownloadService::class.java.name)
            Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }
}

/** Runs the download services the app starts and waits for the last download to end. */
fun runDownloads(timeoutMs: Long = 20_000): DownloadCenter.State {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Posted main-thread work runs first, so services it starts are in the queue when they are
        // drained.
        shadowOf(Looper.getMainLooper()).idle()
        startDownloadServices()
        // Only the last entry of DownloadCenter.all() decides the end; earlier entries are not
        // checked.
        val last = DownloadCenter.all().lastOrNull()
        if (last != null && last.status in setOf(DownloadCenter.Status.DONE, DownloadCenter.Status.ERROR,
                DownloadCenter.Status.CANCELLED)) return last
        Thread.sleep(20)
    }
    // The failure message carries the last entry, or null if none exists.
    error("la descarga no terminó: ${DownloadCenter.all().lastOrNull()}")
}
