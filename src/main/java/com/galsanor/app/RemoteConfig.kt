package com.galsanor.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Handler
import android.os.Looper

import org.json.JSONObject

/**
 * Parámetros remotos: un JSON descargado al abrir la app.
 * Hoy controla acentos, el anuncio (banner) y la burbuja.
 *
 * Formato esperado del JSON:
 * { "accent": "#00DDEA", "accent2": "#03CAAE", "announcement": "texto o vacío", "bubble": true }
 *
 * Nunca bloquea el arranque: se aplica con el valor guardado (o el por defecto)
 * y refresca en segundo plano.
 */
object RemoteConfig {

    private const val PREFS = "remoteconfig"

    // Dirección de la config, descifrada en tiempo de ejecución.
    val CONFIG_URL: String get() = Secrets.d("")

    // Colores por defecto del acento.
    const val DEFAULT_ACCENT = "#00DDEA"
    const val DEFAULT_ACCENT2 = "#03CAAE"

    data class Config(
        val accent: Int,
        val accent2: Int,
        val announcement: String,
        val bubbleEnabled: Boolean,
    )

    private fun parseColorSafe(hex: String?, fallback: Int): Int =
        try { if (hex.isNullOrBlank()) fallback else Color.parseColor(hex.trim()) }
        catch (_: Exception) { fallback }

    /** Config vigente (la última recibida, o los defaults si nunca hubo red). */
    fun current(ctx: Context): Config {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val defA = Color.parseColor(DEFAULT_ACCENT)
        val defB = Color.parseColor(DEFAULT_ACCENT2)
        return Config(
            accent = parseColorSafe(p.getString("accent", null), defA),
            accent2 = parseColorSafe(p.getString("accent2", null), defB),
            announcement = p.getString("announcement", null).orEmpty(),
            bubbleEnabled = p.getBoolean("bubble", false),
        )
    }

    fun accents(ctx: Context): Pair<Int, Int> = current(ctx).let { it.accent to it.accent2 }

    /**
     * Descarga la config remota en segundo plano, la guarda si era válida y
     * siempre avisa en el hilo principal (onDone) para que la UI se repinte e
     * incorpore los acentos/anuncio nuevos. No lanza nada hacia afuera.
     */
    fun fetch(ctx: Context, onDone: () -> Unit) {
        val main = Handler(Looper.getMainLooper())
        val appCtx = ctx.applicationContext
        Thread {
            try {
                val c = NetUtils.openFollowingRedirects(CONFIG_URL)
                val raw = c.inputStream.bufferedReader().use { it.readText() }
                c.disconnect()
                if (raw.length > 65536) throw IllegalStateException("config enorme")
                val j = org.json.JSONObject(raw)
                val p = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                p.putString("accent", j.optString("accent", DEFAULT_ACCENT))
                p.putString("accent2", j.optString("accent2", DEFAULT_ACCENT2))
                p.putString("announcement", j.optString("announcement", "").take(400))
                if (j.has("bubble")) p.putBoolean("bubble", j.optBoolean("bubble"))
                p.apply()
            } catch (_: Exception) {
                // Sin red o JSON inválido: se mantiene la última config / defaults.
            }
            main.post { onDone() }
        }.start()
    }
}
