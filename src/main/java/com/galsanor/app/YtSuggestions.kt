package com.galsanor.app

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Sugerencias de búsqueda mientras se escribe. Las pide al sitio de videos (dirección: propiedad
 * del sistema "videosite.url") en un hilo aparte y entrega la lista en el hilo principal; si falla,
 * entrega una lista vacía.
 */
object YtSuggestions {
    private val main = Handler(Looper.getMainLooper())

    private fun baseUrl(): String = System.getProperty("videosite.url", "http://127.0.0.1:8765")!!

    fun fetch(query: String, cb: (List<String>) -> Unit) {
        Thread {
            val found = ArrayList<String>()
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(baseUrl() + "/api/suggest?q=" + URLEncoder.encode(query, "UTF-8"))
                    .openConnection() as HttpURLConnection).apply { connectTimeout = 5000; readTimeout = 5000 }
                if (conn.responseCode == 200) {
                    val arr = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
                    for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { found.add(it) }
                }
            } catch (_: Exception) {
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
            main.post { cb(found) }
        }.apply { isDaemon = true }.start()
    }
}
