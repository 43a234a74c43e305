package com.galsanor.app

import android.app.Application
import android.os.Build
import java.io.File

/**
 * Captura excepciones no atrapadas, guarda el rastro en caché (last_error.txt) y
 * después pasa la excepción al manejador que había antes.
 */
object CrashReporter {

    const val CRASH_TAG = "GALSANOR-CRASH"
    const val CRASH_SHOWN_KEY = "crash_shown_epoch"

    fun install(app: Application) {
        // Captured before replacing it so the chain continues after the report.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val version = try {
                    // Falls back to "?" if the package lookup fails.
                    app.packageManager.getPackageInfo(app.packageName, 0).versionName
                } catch (_: Exception) { "?" }
                val report = buildString {
                    appendLine("$CRASH_TAG ${System.currentTimeMillis()}")
                    appendLine("Galsanor $version · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · hilo ${thread.name}")
                    append(throwable.stackTraceToString())
                }
                File(app.cacheDir, "last_error.txt").writeText(NetUtils.stripUrlQueries(report))
            } catch (_: Throwable) { /* el reporte nunca bloquea el cierre */ }
            // Runs even if writing the report failed, keeping the earlier crash behaviour.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}
