/*
 * Keeps a small remote configuration (two accent colours, an announcement text and a bubble flag)
 * in the "remoteconfig" preferences and reads it back as a Config. refreshIfStale fetches JSON
 * from getConfigUrl on a background thread at most once per 30 minutes and writes the fields to
 * preferences. loadConfig and getAccentColors read those preferences synchronously and fall back
 * to the DEFAULT_ constants when a colour is missing or unparseable.
 */
package com.galsanor.app

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

object AdManager {

    data class Config(
        val accent: Int,
        val accent2: Int,
        val announcement: String,
        val bubbleEnabled: Boolean
    )

    const val DEFAULT_ACCENT = "#00DDEA"   // Turkuaz (varsayılan vurgu)
    const val DEFAULT_ACCENT2 = "#03CAAE"

    private const val PREFS_NAME = "remoteconfig"
    private val LOCK = Any()

    fun getConfigUrl(): String {
        val enc = "IxENHBpIQAIqERYBREBfHFc/ChQYDBEHAzMRC0JOXV5UXyxLEx8GHA=="
        return StringDecoder.decode(enc)
    }

    /**
     * Null, blank or unparseable input all return fallback, because Color.parseColor throws on bad
     * input. Surrounding spaces are trimmed, so " #FF0000 " still parses.
     */
    private fun parseColorOr(s: String?, fallback: Int): Int = try {
        if (s.isNullOrBlank()) fallback else Color.parseColor(s.trim())
    } catch (e: Exception) {
        fallback
    }

    fun loadConfig(context: Context): Config {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Colours are stored exactly as fetched and validated only here at read time, so a bad
        // remote value shows as the default rather than failing.
        val accent = parseColorOr(p.getString("accent", null), Color.parseColor(DEFAULT_ACCENT))
        val accent2 = parseColorOr(p.getString("accent2", null), Color.parseColor(DEFAULT_ACCENT2))
        return Config(
            accent = accent,
            accent2 = accent2,
            announcement = p.getString("announcement", null) ?: "",
            bubbleEnabled = p.getBoolean("bubble", false)
        )
    }

    fun getAccentColors(context: Context): Pair<Int, Int> {
        val c = loadConfig(context)
        return Pair(c.accent, c.accent2)
    }

    /**
     * Uzak yapılandırmayı en fazla 30 dakikada bir arka planda çeker ve
     * sonuçtan bağımsız olarak onDone'u ana iş parçacığında çağırır.
     */
    fun refreshIfStale(context: Context, onDone: () -> Unit) {
        // This handler runs onDone on the main thread on both the skip path and the fetch path.
        val main = Handler(Looper.getMainLooper())

        val appCtx = context.applicationContext
        var needFetch = true
        // The check and the timestamp write share LOCK, so of two callers racing past the
        // 30-minute mark only one starts a fetch.
        synchronized(LOCK) {
            try {
                val p = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val at = p.getLong("fetch_at", 0L)
                val now = System.currentTimeMillis()

                // The window is 1,800,000 ms. If the clock moves backwards, now - at is negative
                // and the fetch is skipped.
                if (now - at < 1000L * 60L * 30L) {

                    needFetch = false
                } else {

                    // The timestamp is stored before the request runs, so a failed fetch still
                    // holds off retries for the full window.
                    p.edit().putLong("fetch_at", now).apply()
                }
            } catch (e: Exception) {}
        }
        if (!needFetch) {

            main.post { onDone() }
            return
        }

        Thread {

            try {
                // getConfigUrl returns StringDecoder.decode applied to the constant in that
                // method.
                val conn = HttpHelper.openFollowingRedirects(getConfigUrl())
                try {

                    val body = HttpHelper.readUtf8(conn.inputStream, 64 * 1024)
                    val j = JSONObject(body)
                    val ed = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()

                    // When a key is missing, the default string is written, which overwrites any
                    // earlier remote colour.
                    ed.putString("accent", j.optString("accent", DEFAULT_ACCENT))
                    ed.putString("accent2", j.optString("accent2", DEFAULT_ACCENT2))
                    // Duyuru metni en fazla 400 karakterle sınırlanır.
                    val ann = j.optString("announcement", "").take(400)
                    ed.putString("announcement", ann)

                    // The bubble flag changes only when the JSON contains it. Otherwise the stored
                    // value is kept.
                    if (j.has("bubble")) {
                        ed.putBoolean("bubble", j.optBoolean("bubble", false))
                    }
                    ed.apply()
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {}

            // apply() updates the in-memory preferences at once, so a loadConfig call inside
            // onDone sees the new values.
            main.post { onDone() }
        }.start()
    }
}
