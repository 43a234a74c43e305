package com.galsanor.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The phone's MediaStore as the host holds it (authority "media"): the audio rows a test puts
 * there, each with its file on disk.
 */
class HostMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, artist TEXT, " +
            "duration INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, relative_path TEXT, is_music INTEGER DEFAULT 1, " +
            "is_trashed INTEGER DEFAULT 0, _data TEXT)")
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

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null).use { it.moveToFirst(); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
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

        /** Every TextView under [root], in layout order. */
        fun texts(root: View): List<TextView> = when (root) {
            is TextView -> listOf(root)
            is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            else -> emptyList()
        }

    }
}
