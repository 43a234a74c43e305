package com.galsanor.app

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

/**
 * Cuenta y perfil del usuario. Nombre y gustos se quedan en el teléfono; país y fuente
 * viajan (anónimos) con el aviso de arranque; cuenta, días gratis y respaldo viven en el
 * servidor de Galsanor (dirección: propiedad del sistema "galsanor.server").
 */
object ServerLink {
    private const val PREFS = "serverlink"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun baseUrl(): String = System.getProperty("galsanor.server", "http://127.0.0.1:8787")!!

    // ─── Perfil local ───
    fun countryCode(ctx: Context): String = prefs(ctx).getString("country", "") ?: ""
    fun saveCountry(ctx: Context, code: String) { prefs(ctx).edit().putString("country", code).apply() }
    fun markCountryAsked(ctx: Context) { prefs(ctx).edit().putBoolean("country_asked", true).apply() }

    fun simCountryCode(ctx: Context): String = try {
        (ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso.uppercase(Locale.US)
    } catch (_: Exception) { "" }

    fun userName(ctx: Context): String = prefs(ctx).getString("name", "") ?: ""
    fun saveUserName(ctx: Context, name: String) { prefs(ctx).edit().putString("name", name).apply() }
    fun markNameAsked(ctx: Context) { prefs(ctx).edit().putBoolean("name_asked", true).apply() }

    fun tasteGenres(ctx: Context): List<String> =
        (prefs(ctx).getString("taste", "") ?: "").split('|').filter { it.isNotBlank() }
    fun saveTasteGenres(ctx: Context, genres: List<String>) {
        prefs(ctx).edit().putString("taste", genres.take(5).joinToString("|")).putBoolean("surprise", false).apply()
    }
    fun saveSurpriseMode(ctx: Context) { prefs(ctx).edit().putString("taste", "").putBoolean("surprise", true).apply() }
    fun tasteAsked(ctx: Context): Boolean = prefs(ctx).getBoolean("taste_asked", false)
    fun markTasteAsked(ctx: Context) { prefs(ctx).edit().putBoolean("taste_asked", true).apply() }

    fun setSource(ctx: Context, code: String) { prefs(ctx).edit().putString("source", code).apply() }
    fun sourceAsked(ctx: Context): Boolean = prefs(ctx).getBoolean("source_asked", false)
    fun markSourceAsked(ctx: Context) { prefs(ctx).edit().putBoolean("source_asked", true).apply() }

    // ─── Cuenta y días gratis (lo último que dijo el servidor) ───
    fun hasAccount(ctx: Context): Boolean = (prefs(ctx).getString("token", "") ?: "").isNotEmpty()
    fun accountName(ctx: Context): String = prefs(ctx).getString("account_name", "") ?: ""
    fun puertaOn(ctx: Context): Boolean = prefs(ctx).getBoolean("puerta", false)
    fun daysLeft(ctx: Context): Int = prefs(ctx).getInt("days_left", Int.MAX_VALUE)

    private fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        p.getString("device", null)?.let { return it }
        return UUID.randomUUID().toString().also { p.edit().putString("device", it).apply() }
    }

    /** Avisa al servidor del arranque y guarda la puerta y los días que quedan; con sesión, restaura el respaldo. */
    fun start(activity: Activity) {
        val app = activity.applicationContext
        Thread {
            val r = call("POST", "/device", JSONObject().put("device", deviceId(app))
                .put("country", countryCode(app)).put("source", prefs(app).getString("source", "")), null)
            if (r != null) prefs(app).edit().putBoolean("puerta", r.optBoolean("puerta", false))
                .putInt("days_left", r.optInt("daysLeft", Int.MAX_VALUE)).apply()
            if (hasAccount(app)) activity.runOnUiThread { BackupSync.checkRestore(activity) }
        }.start()
    }

    /** Inicia sesión (create = crear cuenta). Devuelve null si salió bien, o el motivo. Bloquea: no usar en el hilo principal. */
    fun signIn(ctx: Context, email: String, password: String, create: Boolean): String? {
        val body = JSONObject().put("email", email.trim().lowercase(Locale.US)).put("password", password)
            .put("device", deviceId(ctx))
        val r = call("POST", if (create) "/register" else "/login", body, null)
            ?: return "No se pudo conectar con el servidor"
        val token = r.optString("token", "")
        if (token.isEmpty()) return r.optString("error", "No se pudo iniciar sesión")
        prefs(ctx).edit().putString("token", token).putString("account_name", r.optString("name", "")).apply()
        return null
    }

    fun uploadBackup(ctx: Context, payload: JSONObject, cb: (Boolean) -> Unit) {
        val token = prefs(ctx).getString("token", "") ?: ""
        Thread { cb(call("PUT", "/backup", payload, token)?.optBoolean("ok", false) == true) }.start()
    }

    fun fetchBackup(ctx: Context, cb: (JSONObject?) -> Unit) {
        val token = prefs(ctx).getString("token", "") ?: ""
        // Sin respaldo en la cuenta: objeto vacío; null solo si no hay red o el servidor falla.
        Thread { cb(call("GET", "/backup", null, token)?.let { it.optJSONObject("backup") ?: JSONObject() }) }.start()
    }

    // JSON de ida y vuelta; null si no hay red o el servidor falla.
    private fun call(method: String, path: String, body: JSONObject?, token: String?): JSONObject? = try {
        val c = URL(baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 8000; c.readTimeout = 15000
        if (!token.isNullOrEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        c.disconnect()
        if (code >= 500 || text.isBlank()) null else JSONObject(text)
    } catch (_: Exception) { null }
}
