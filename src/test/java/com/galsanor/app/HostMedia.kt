package com.galsanor.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/** The phone's part that Robolectric lacks: MediaStore's downloads table (authority "media"), with files under external storage. */
class HostDownloadStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT," +
            " mime_type TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER)")
        return true
    }

    private fun where(uri: Uri, sel: String?, args: Array<out String>?): Pair<String?, Array<out String>?> =
        uri.lastPathSegment?.toLongOrNull()?.let { "_id = ?" to arrayOf(it.toString()) } ?: (sel to args)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("files", null, values))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val (s, a) = where(uri, selection, args)
        return db.query("files", projection, s, a, null, null, order)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val (s, a) = where(uri, selection, args)
        return db.update("files", values, s, a)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (s, a) = where(uri, selection, args)
        return db.delete("files", s, a)
    }

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = query(uri, arrayOf("relative_path", "_display_name"), null, null, null).use {
            it.moveToFirst(); fileOf(it.getString(0), it.getString(1))
        }
        f.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        fun install() { Robolectric.setupContentProvider(HostDownloadStore::class.java, "media") }
        fun fileOf(relativePath: String, name: String) =
            File(Environment.getExternalStorageDirectory(), relativePath.trimEnd('/') + "/" + name)
    }
}

/** A site on 127.0.0.1 that serves fixed bytes per path. */
class HostSite(private val files: Map<String, Pair<String, ByteArray>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val f = files[ex.requestURI.path]
            if (f == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            ex.responseHeaders.add("Content-Type", f.first)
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
        val intent = shadowOf(app).nextStartedService ?: break
        if (intent.component?.className == DownloadService::class.java.name)
            Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }
}

/** Runs the download services the app starts and waits for the last download to end. */
fun runDownloads(timeoutMs: Long = 20_000): DownloadCenter.State {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        startDownloadServices()
        val last = DownloadCenter.all().lastOrNull()
        if (last != null && last.status in setOf(DownloadCenter.Status.DONE, DownloadCenter.Status.ERROR,
                DownloadCenter.Status.CANCELLED)) return last
        Thread.sleep(20)
    }
    error("la descarga no terminó: ${DownloadCenter.all().lastOrNull()}")
}
