package com.galsanor.app

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.File

/**
 * Registro local de canciones descargadas (página -> uri), guardado en preferencias con una
 * copia de respaldo. Comprueba el acceso real al archivo (content-provider vivo / File.exists)
 * con como mucho una query por canción.
 */
object LocalFileCheck {
    private const val prefsName = "atomdown"
    private const val jsonKey = "downloaded_songs_json"

    /** page -> uri, cargado perezosamente una vez por proceso. */
    private var cache: MutableMap<String, String>? = null

    @Synchronized
    private fun loadCache(context: Context): MutableMap<String, String> {
        cache?.let { return it }
        val map = mutableMapOf<String, String>()
        // The primary key is tried first, then the backup. The first one that parses fully is
        // used.
        for (key in listOf(jsonKey, "${jsonKey}_bak")) {
            try {
                val raw = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getString(key, null) ?: continue
                val root = JSONObject(raw)
                val keys = root.keys()
                while (keys.hasNext()) {
                    val page = keys.next()
                    val uri = root.optString(page, "")
                    if (uri.isNotBlank()) map[page] = uri
                }
                break // el primero legible manda
            } catch (_: Exception) {
                // Entries from a half-read JSON are discarded so the two sources are not mixed.
                map.clear() // corrupto a medias: intentar el backup
            }
        }
        // The result is cached even when empty, so preferences are read only once per process.
        cache = map
        return map
    }

    @Synchronized
    private fun saveCache(context: Context) {
        try {
            val root = JSONObject()
            loadCache(context).forEach { (p, u) -> root.put(p, u) }
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .apply {
                    val prev = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                        .getString(jsonKey, null)
                    // The previous primary copy becomes the backup before the primary is
                    // overwritten in the same edit.
                    if (!prev.isNullOrEmpty()) putString("${jsonKey}_bak", prev)
                }
                .putString(jsonKey, root.toString())
                .apply()
        } catch (_: Exception) {}
    }

    /** ¿Hay un registro para esta página (haya o no archivo vivo)? */
    @Synchronized
    fun hasEntry(context: Context, page: String): Boolean =
        loadCache(context).containsKey(page)

    /**
     * Uri viva para la página, o null. Si el archivo registrado ya no es accesible, se descarta
     * el registro.
     */
    @Synchronized
    fun resolveUri(context: Context, page: String): Uri? {
        val raw = loadCache(context)[page] ?: return null
        val uri = Uri.parse(raw)
        // Acceso REAL al archivo, no solo el registro guardado.
        val alive = try {
            // A content URI counts as alive only if the query returns at least one row. A null
            // cursor or an empty cursor means gone.
            if (uri.scheme == "content") {
                context.contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.SIZE),
                    null, null, null)?.use { it.moveToFirst() } ?: false
            } else {
                // Registros guardados como ruta de archivo.
                uri.path?.let { File(it).exists() } ?: false
            }
        } catch (_: Exception) { false }
        if (alive) return uri
        // Removal is persisted, so a dead entry is checked only once.
        removeEntry(context, page)
        return null
    }

    @Synchronized
    private fun removeEntry(context: Context, page: String) {
        if (loadCache(context).remove(page) != null) saveCache(context)
    }

    /** Registra el resultado de una descarga exitosa. */
    @Synchronized
    fun storeUri(context: Context, page: String, uri: String) {
        val map = loadCache(context)
        // Storing an unchanged URI skips the write.
        if (map[page] == uri) return
        map[page] = uri
        // Tope de 400 entradas: se descartan las más antiguas.
        while (map.size > 400) map.remove(map.keys.first())
        saveCache(context)
    }
}
