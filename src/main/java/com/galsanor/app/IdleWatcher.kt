package com.galsanor.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/** Mini screensaver de Loky tras ~20 s sin interacción.
 *
 *  Lo gobierna un interruptor guardado en SharedPreferences (clave
 *  "loky_enabled", en el archivo "atomdown").
 *
 *  Disparo por inactividad: [arm] al crear/reanudar, [disarm] al pausar/salir,
 *  [poke] ante cualquier interacción. */
object IdleWatcher {
    const val TIMEOUT_MS = 20_000L

    /** Clave del interruptor del screensaver. */
    const val PREF_ENABLED = "loky_enabled"

    /** Suprimido mientras hay menús o diálogos abiertos, para no pisarlos con el mini. */
    @Volatile var suppressed = false

    /** Interruptor global del screensaver; activo por defecto si nunca se seteó. */
    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getBoolean(PREF_ENABLED, true)

    private fun enabledHere(): Boolean {
        val c = appCtx
        return if (c != null) enabled(c) else true
    }

    private val handler = Handler(Looper.getMainLooper())
    private var hostRef: WeakReference<Activity>? = null
    private var appCtx: Context? = null
    private var shown = false     // ya se abrió el mini en este ciclo de inactividad
    private val fire: Runnable = Runnable {
        if (suppressed) { handler.postDelayed(fire, TIMEOUT_MS); return@Runnable }
        val host = hostRef?.get() ?: return@Runnable
        if (host.isFinishing || shown) return@Runnable
        // Con el interruptor apagado no se muestra.
        if (!enabled(host)) return@Runnable
        shown = true
        try {
            host.startActivity(Intent(host, LokyActivity::class.java))
            @Suppress("DEPRECATION")
            host.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } catch (_: Exception) { shown = false }   // permite reintentar en el próximo idle
    }

    /** Arranca el contador de inactividad para esta Activity; con el interruptor
     *  apagado solo cancela un disparo pendiente. */
    fun arm(host: Activity) {
        hostRef = WeakReference(host)
        appCtx = host.applicationContext
        if (!enabledHere()) { handler.removeCallbacks(fire); return }
        poke()
    }

    /** Reinicia el conteo (se llama ante cualquier interacción). */
    fun poke() {
        handler.removeCallbacks(fire)
        if (!suppressed && enabledHere()) handler.postDelayed(fire, TIMEOUT_MS)
    }

    /** Libera el watcher: cancela el disparo pendiente. */
    fun disarm() { handler.removeCallbacks(fire) }

    /** Suprime el watcher mientras [dialog] está visible y lo resetea al cerrarse. */
    fun holdWhile(dialog: Dialog) {
        val prev = suppressed
        suppressed = true
        dialog.setOnDismissListener { suppressed = prev; poke() }
    }

    /** El mini se cerró: puede volver a dispararse en el próximo idle. */
    fun onSaverClosed() { shown = false }
}
