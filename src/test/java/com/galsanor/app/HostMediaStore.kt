package com.galsanor.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The phone's MediaStore as the host holds it (authority "media"), one table for its audio and downloads views:
 * the audio rows a test puts there and the downloads the app saves, each with its file on disk.
 */
class HostMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, artist TEXT, " +
            "duration INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, relative_path TEXT, is_music INTEGER DEFAULT 1, " +
            "is_trashed INTEGER DEFAULT 0, _data TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0)")
        return true
    }

    private fun where(uri: Uri, sel: String?): String? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return sel
        return "_id = $id" + (sel?.let { " AND ($it)" } ?: "")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        db.query("audio", projection, where(uri, selection), args, null, null, sort)
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("audio", null, values))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        db.update("audio", values, where(uri, selection), args)
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = db.delete("audio", where(uri, selection), args)
    override fun getType(uri: Uri) = "audio/mpeg"

    /** The threads that opened a file for writing, in order. */
    val writers: MutableList<Thread> = java.util.Collections.synchronizedList(mutableListOf())

    /** A row's file: its `_data`, or for a download the file under external storage at its relative path. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if ('w' in mode) writers += Thread.currentThread()
        val f = query(uri, arrayOf("_data", "relative_path", "_display_name"), null, null, null).use {
            it.moveToFirst(); it.getString(0)?.let(::File) ?: fileOf(it.getString(1), it.getString(2))
        }
        f.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    /** Adds a song: its row and a file holding [bytes]. */
    fun add(name: String, title: String?, artist: String?, durationMs: Long, folder: String = "Music/",
            bytes: ByteArray = ByteArray(64) { it.toByte() }): Uri {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "media/$folder$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_display_name", name); put("title", title); put("artist", artist); put("duration", durationMs)
            put("_size", bytes.size.toLong()); put("relative_path", folder); put("_data", file.path)
        })
    }

    fun count(): Int = db.query("audio", null, null, null, null, null, null).use { it.count }

    companion object {
        fun install(): HostMediaStore = Robolectric.setupContentProvider(HostMediaStore::class.java, "media")
        fun fileOf(relativePath: String, name: String) =
            File(Environment.getExternalStorageDirectory(), relativePath.trimEnd('/') + "/" + name)
    }
}
