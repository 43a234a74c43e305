package com.galsanor.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Lee la "pizarra" remota (update.json) y decide si hay versión nueva.
 * La URL completa vive en [UPDATE_JSON_URL] (reconstruida en runtime).
 *
 * Compara el `versionCode` (o el campo `release`) del JSON con el de la app instalada.
 * Lo que ve cada pizarra se loguea vía [MusicService.diagAppend] para depurar sin adb.
 */
object UpdateChecker {

    /** URL del update.json (reconstruida en runtime desde Secrets). */
    val UPDATE_JSON_URL: String get() = Secrets.d("")

    /** Respaldo del MISMO update.json por otra ruta: se prueba además de la principal. */
    val UPDATE_JSON_URL_FALLBACK: String get() = Secrets.d("")

    /** Respuesta del update.json. */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val mandatory: Boolean,
        val release: Int = 0,
        val apkUrlFallback: String = "",   // enlace del mismo APK en la otra pizarra
    )

    /** Compilación de esta app, comparada con el campo `release` de la pizarra. */
    private const val MY_RELEASE = 2

    // Caché del último resultado para no golpear la pizarra en cada consulta.
    @Volatile private var lastResult: UpdateInfo? = null
    @Volatile private var lastCheckAtMs = 0L
    @Volatile private var lastResultKnown = false
    private const val CACHE_MS = 6L * 60L * 60L * 1000L  // 6 h

    /** Descarga [url] siguiendo redirecciones y parsea el update.json. */
    private fun fetchBoard(url: String): UpdateInfo {
        val c = NetUtils.openFollowingRedirects(url)
        val body = c.inputStream.bufferedReader().use { it.readText() }
        c.disconnect()
        val o = JSONObject(body)
        return UpdateInfo(
            versionCode = o.getInt("versionCode"),
            versionName = o.optString("versionName", ""),
            apkUrl = o.optString("apkUrl", ""),
            sha256 = o.optString("sha256", ""),
            mandatory = o.optBoolean("mandatory", false),
            release = o.optInt("release", 0),
        )
    }

    /**
     * Comprueba si hay actualización. Llama [onResult] EN EL HILO PRINCIPAL con la [UpdateInfo] si hay una
     * MÁS NUEVA que la instalada, o null si estás al día (o si falla la red — silencioso).
     */
    fun check(context: Context, onResult: (UpdateInfo?) -> Unit) {
        val main = Handler(Looper.getMainLooper())

        // Caché reciente → responder al instante, sin red.
        if (lastResultKnown && System.currentTimeMillis() - lastCheckAtMs < CACHE_MS) {
            val cached = lastResult
            main.post { onResult(cached) }
            return
        }

        Thread {
            val result = try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    pInfo.longVersionCode.toInt() else @Suppress("DEPRECATION") pInfo.versionCode
                // Consultamos la pizarra por DOS rutas. La que marque la versión más alta gobierna;
                // así, si una está caída pero la otra responde, hay actualización igual.
                val megaBoard = try { fetchBoard(UPDATE_JSON_URL) } catch (e: Exception) { null }
                val driveBoard = try { fetchBoard(UPDATE_JSON_URL_FALLBACK) } catch (e: Exception) { null }
                // Diagnóstico: qué ve cada pizarra y qué tengo yo (para depurar sin adb).
                MusicService.diagAppend(
                    "update: pizarras servidor=${megaBoard?.versionCode ?: "FALLO"} drive=${driveBoard?.versionCode ?: "FALLO"} instalada=$currentCode release srv=${megaBoard?.release ?: "?"} drv=${driveBoard?.release ?: "?"} mio=$MY_RELEASE"
                )
                val info = listOfNotNull(megaBoard, driveBoard).maxByOrNull { it.versionCode }
                    ?: throw IllegalStateException("sin pizarra")
                // Si la pizarra principal tiene la versión más alta, usa su enlace y el de la otra como
                // respaldo; si no, se queda el resultado tal cual.
                val fromInfo = megaBoard?.takeIf { it.versionCode == info.versionCode }
                val fromDrive = driveBoard?.takeIf { it.versionCode == info.versionCode }
                val withLinks = if (fromInfo != null) info.copy(
                    apkUrl = fromInfo.apkUrl,
                    apkUrlFallback = fromDrive?.apkUrl ?: "",
                ) else info
                // Gobierna el campo `release`; el versionCode es señal de respaldo.
                val deltaOf = if (withLinks.release > 0) withLinks.release - MY_RELEASE
                              else withLinks.versionCode - currentCode
                // Si vas MUY atrás (5 o más por debajo), la actualización pasa a ser obligatoria.
                val result = if (deltaOf >= 5) withLinks.copy(mandatory = true) else withLinks
                if (result.versionCode > currentCode) result else null
            } catch (e: Exception) {
                null  // sin red / pizarra caída / JSON inesperado → silencioso
            }
            lastCheckAtMs = System.currentTimeMillis()
            lastResult = result
            lastResultKnown = true
            main.post { onResult(result) }
        }.start()
    }
}
