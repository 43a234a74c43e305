package com.galsanor.app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Analytics {
    // Sesión de karaoke en la TV: un DisplayListener vigila las pantallas de
    // presentación y muestra la ventana apenas aparece la TV; un vigilante periódico
    // la repone si se muere y mantiene los candados de energía y Wi-Fi.

    private const val CHANNEL_ID = "karaoke_tv"
    private const val NOTIF_ID = 7710
    private const val WATCHDOG_MS = 4_000L
    private const val WAKE_CYCLE_MS = 10_800_000L
    private const val SESSION_IDLE_LIMIT_MS = 2_700_000L

    @Volatile
    private var active = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // Sesión encendida y aún no cortada.
    val isSessionActive: Boolean get() = active
    val isPresenting: Boolean get() = presentation != null
    val isRunning: Boolean get() = active

    // Se llama cada vez que cambia el estado de la sesión o de la presentación.
    var stopCallback: (() -> Unit)? = null

    // Vigilante: repone la presentación, renueva los candados y apaga la sesión tras
    // 45 min sin música.
    private val watchdog = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Con música sonando se reinician las cuentas.
            if (MusicService.currentPlaylist) {
                lastActivityAt = now; sessionStartedAt = now
            }
            // Renueva los candados cada 3 h mientras haya habido música en los
            // últimos 45 min.
            if (lastWakeAt > 0 && now - lastWakeAt > WAKE_CYCLE_MS
                && now - sessionStartedAt <= SESSION_IDLE_LIMIT_MS
            ) {
                releaseLocks(); acquireLocks()
            }
            // 45 min sin música: la sesión se apaga sola.
            if (sessionStartedAt > 0 && now - sessionStartedAt > SESSION_IDLE_LIMIT_MS) {
                logEvent("sesión APAGADA sola — ${SESSION_IDLE_LIMIT_MS / 60000} min sin música (batería)")
                stopSession()
            }
            ensurePresentation()
            // Mientras siga encendido, el vigilante sigue. Si la TV lleva más de 90 s
            // perdida, revisa cada 20 s en vez de cada 4 s.
            if (isRunning) {
                val lostLong = lostSince > 0 && now - lostSince > 90_000
                val delay = if (presentation == null && lostLong) 20_000L else WATCHDOG_MS
                mainHandler.postDelayed(this, delay)
            }
        }
    }

    private var appContext: Context? = null
    private var wakeLock: PowerManager.WakeLock? = null
    // Mantiene la radio Wi-Fi despierta mientras dure la sesión.
    private var wifiLock: WifiManager.WifiLock? = null

    private var retryCount = 0
    private var lostSince = 0L
    private var notified = false
    private var lastWakeAt = 0L
    private var lastActivityAt = 0L
    private var sessionStartedAt = 0L
    private var lastWatchState = ""

    private var presentation: LyricsPresentation? = null
    private var displayListener: DisplayManager.DisplayListener? = null

    // ────────────────────────────────────────────────────────────────────────────
    // CICLO DE VIDA
    // ────────────────────────────────────────────────────────────────────────────

    fun startSession(ctx: Context): Boolean {
        // Stores the application context first, because locks, display lookup, logging, toasts and
        // notifications all return early while it is null.
        appContext = ctx.applicationContext
        active = true
        lastActivityAt = System.currentTimeMillis()
        sessionStartedAt = System.currentTimeMillis()
        acquireLocks()
        retryCount = 0
        lostSince = 0L
        logEvent("sesión ENCENDIDA")
        registerDisplayListener()
        // Removing before posting means a repeated startSession restarts the single watchdog loop
        // instead of running two loops side by side.
        mainHandler.removeCallbacks(watchdog)
        mainHandler.postDelayed(watchdog, WATCHDOG_MS)
        // Shows the window at once on the first presentation display if one exists. Otherwise the
        // display listener or the watchdog shows it later, and the method returns false, as it
        // also does when showOn fails.
        val display = displayManager()
            ?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            ?.firstOrNull()
        if (display != null) showOn(display)
        stopCallback?.invoke()
        return presentation != null
    }

    fun stopSession() {
        // active is cleared first, so watchdog runs, posted retries and listener callbacks that
        // are already queued return early or stop rescheduling.
        active = false
        releaseLocks()
        cancelNotification()
        lostSince = 0L
        logEvent("sesión APAGADA (botón)")
        mainHandler.removeCallbacks(watchdog)
        // Each cleanup step has its own try, so a failing dismiss or unregister does not skip the
        // remaining steps.
        try { presentation?.dismiss() } catch (_: Exception) {}
        presentation = null
        val listener = displayListener
        if (listener != null) {
            try { displayManager()?.unregisterDisplayListener(listener) } catch (_: Exception) {}
        }
        displayListener = null
        stopCallback?.invoke()
    }

    // La ventana se cerró por fuera: se olvida la presentación y se avisa del cambio.
    private fun onPresentationDismissed(pres: LyricsPresentation, di: DialogInterface?) {
        logEvent("presentación CERRADA por fuera (bloqueo=${isDeviceLocked()})")
        // The identity check ignores a late dismissal from a window that showOn already replaced,
        // so the new window is not forgotten.
        if (presentation === pres) presentation = null
        stopCallback?.invoke()
    }

    /**
     * Only feeds log text; any failure to read the keyguard counts as unlocked.
     */
    private fun isDeviceLocked(): Boolean {
        try {
            val km = appContext?.getSystemService(KeyguardManager::class.java)
            if (km != null && km.isKeyguardLocked) return true
        } catch (_: Exception) {}
        return false
    }

    private fun displayManager(): DisplayManager? =
        appContext?.getSystemService(DisplayManager::class.java)

    private fun registerDisplayListener() {
        // The guard makes registration happen once per session; stopSession nulls the field so the
        // next session registers again.
        if (displayListener == null) {
            val dm = displayManager() ?: return
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {
                    logEvent("pantalla AÑADIDA id=$displayId")
                    // displayId 0 is the device's own screen, so it is never used. Unlike
                    // ensurePresentation, an added display is shown without checking that it is in
                    // the presentation category.
                    if (isRunning && presentation == null && displayId != 0) {
                        val display = dm.getDisplay(displayId)
                        if (display != null) showOn(display)
                    }
                }

                override fun onDisplayChanged(displayId: Int) {
                    logEvent("pantalla CAMBIADA id=$displayId (bloqueo=${isDeviceLocked()})")
                    if (!isRunning || displayId == 0) return
                    // Posted rather than called directly, so the liveness check runs after this
                    // callback has returned.
                    mainHandler.post { ensurePresentation() }
                }

                override fun onDisplayRemoved(displayId: Int) {
                    logEvent("pantalla RETIRADA id=$displayId (bloqueo=${isDeviceLocked()})")
                    val pres = presentation
                    // Only the removal of the display that carries the current window ends the
                    // session; removals of other displays are ignored.
                    if (pres == null || pres.display.displayId != displayId) return
                    logEvent("TV cortada — la sesión se apaga sola")
                    showToast("TV desconectada — karaoke TV apagado")
                    // Unlike the retry path in ensurePresentation, this stops the whole session,
                    // which also unregisters this listener.
                    stopSession()
                }
            }
            dm.registerDisplayListener(listener, mainHandler)
            displayListener = listener
        }
    }

    private fun showOn(display: Display) {
        val ctx = appContext ?: return
        // The old window is dismissed and forgotten first, so at most one window exists; its
        // dismiss callback then fails the identity check.
        try { presentation?.dismiss() } catch (_: Exception) {}
        presentation = null
        try {
            val pres = LyricsPresentation(ctx, display)
            // The listener is set before show, so any later dismissal goes through
            // onPresentationDismissed.
            pres.setOnDismissListener { di -> onPresentationDismissed(pres, di) }
            pres.show()
            // Assigned only after show returns, so on failure presentation stays null and
            // isPresenting stays false.
            presentation = pres
            // A successful show clears the retry count and the lost timestamp, and cancels any
            // reconnect notification.
            resetCounters()
            logEvent("presentación MOSTRADA en id=${display.displayId} (bloqueo=${isDeviceLocked()})")
            showToast("Karaoke en TV ✓")
        } catch (e: Exception) {
            presentation = null
            logEvent("showOn FALLÓ: ${e.javaClass.simpleName}: ${e.message} (bloqueo=${isDeviceLocked()})")
            showToast("No se pudo mandar a la TV")
        }
        // Runs after both success and failure, so observers can re-read isPresenting.
        stopCallback?.invoke()
    }

    // Comprueba que la ventana siga viva; si no, la repone en la primera pantalla
    // de presentación disponible.
    private fun ensurePresentation() {
        if (!active) return
        val current = presentation
        if (current != null) {
            val alive = try {
                // Any exception while probing the window or its display counts as a dead window.
                current.isShowing && current.display != null && current.display.isValid
            } catch (_: Exception) {
                false
            }
            if (alive) {
                // The state text is logged only on change, so a healthy TV logs "viva" once rather
                // than every 4 s.
                updateWatchState("viva")
                resetCounters()
                return
            }
            logEvent("presentación muerta detectada (bloqueo=${isDeviceLocked()}); la repone el vigilante")
            presentation = null
        }
        val dm = displayManager() ?: return
        val displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        if (displays.isEmpty()) {
            updateWatchState("sin pantalla de presentación (bloqueo=${isDeviceLocked()})")
            // With no display at all there are no quick retries, only the lost timer that can lead
            // to the notification.
            handleNoDisplay(false)
            return
        }
        updateWatchState("reponiendo en ${displays.size} pantalla(s)")
        showOn(displays.first())
        // Example: a failed show with retryCount 0 posts a retry in 600 ms. After five failed
        // retries, only watchdog ticks keep trying.
        if (presentation != null) resetCounters() else handleNoDisplay(true)
    }

    /**
     * Each lock has its own try, so a failure with the wake lock does not prevent taking the Wi-Fi
     * lock.
     */
    private fun acquireLocks() {
        val ctx = appContext ?: return
        try {
            if (wakeLock == null) {
                val pm = ctx.getSystemService(PowerManager::class.java)
                // PARTIAL_WAKE_LOCK con tope de 4 h como respaldo.
                wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "atplay:tv")
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                wakeLock?.setReferenceCounted(false)
            }
            if (wakeLock?.isHeld != true) {
                // 4 * 60 * 60 * 1000 = 14_400_000 ms, so the lock frees itself after 4 h. The 3 h
                // renewal in the watchdog restarts this timeout while music keeps the session
                // alive.
                wakeLock?.acquire(4 * 60 * 60 * 1000L)
                // Set by either lock, so it marks the most recent acquisition of any lock.
                lastWakeAt = System.currentTimeMillis()
            }
        } catch (_: Exception) {}
        // Wi-Fi en modo de baja latencia; si no se puede, modo FULL.
        try {
            if (wifiLock == null) {
                val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
                val lock = if (wm != null) {
                    try {
                        // If creating a low-latency lock throws, the deprecated full mode is used
                        // instead.
                        wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "atplay:tv")
                    } catch (_: Exception) {
                        @Suppress("DEPRECATION")
                        wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "atplay:tv")
                    }
                } else {
                    null
                }
                wifiLock = lock
                lock?.setReferenceCounted(false)
            }
            if (wifiLock?.isHeld != true) {
                wifiLock?.acquire()
                lastWakeAt = System.currentTimeMillis()
            }
        } catch (_: Exception) {}
    }

    private fun releaseLocks() {
        // The lock instances are kept after release, so acquireLocks reuses them.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Exception) {}
    }

    // Cuando la TV no devuelve pantalla: reintenta solo y, si sigue muerta 8 s, llama
    // por notificación una sola vez.
    private fun handleNoDisplay(retry: Boolean) {
        if (retry) {
            // Hasta 5 intentos cada 0,6 s.
            if (retryCount < 5) {
                // retryCount drops back to 0 only through resetCounters, so the five quick retries
                // are spent once per loss.
                retryCount++
                mainHandler.postDelayed({ ensurePresentation() }, 600)
            }
        }
        // The first missing-display call starts the lost clock. Example: lost at t; a watchdog
        // tick at t+8 s or later posts the notification once, and `notified` blocks repeats.
        if (lostSince == 0L) lostSince = System.currentTimeMillis()
        if (System.currentTimeMillis() - lostSince >= 8_000 && !notified) showReconnectNotification()
    }

    private fun resetCounters() {
        // Called on every success, so the lost clock, the retries and the notification all reset
        // together.
        lastActivityAt = System.currentTimeMillis()
        retryCount = 0; lostSince = 0L
        if (notified) cancelNotification()
    }

    private fun showReconnectNotification() {
        val ctx = appContext ?: return
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // The channel is created on each call; an existing channel with the same id is kept
            // rather than duplicated.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Karaoke en TV", NotificationManager.IMPORTANCE_DEFAULT))
            // Tocar la notificación abre la primera pantalla de ajustes disponible
            // (pantalla inalámbrica, Cast o conexiones) para reconectar.
            val target = listOf(
                Intent("android.settings.WIFI_DISPLAY_SETTINGS"),
                Intent("android.settings.CAST_SETTINGS"),
                Intent("android.settings.WIRELESS_SETTINGS"),
            ).firstOrNull { ctx.packageManager.resolveActivity(it, 0) != null } ?: return
            // If none of the three settings screens resolves, the method returns before notifying,
            // notified stays false, and a later call tries again.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The request code is NOTIF_ID; FLAG_UPDATE_CURRENT makes a repeat notice reuse the
            // existing PendingIntent with the new intent.
            val pi = PendingIntent.getActivity(ctx, NOTIF_ID, target, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_galsanor)
                .setContentTitle("La TV se desconectó")
                .setContentText("Toca para reconectar — el karaoke vuelve solo")
                .setContentIntent(pi).setAutoCancel(true).build()
            // The fixed id replaces any earlier reconnect notice instead of stacking a second one.
            nm.notify(NOTIF_ID, n)
            notified = true
            logEvent("aviso de reconexión publicado")
        } catch (_: Exception) {}
    }

    private fun cancelNotification() {
        try { appContext?.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID) } catch (_: Exception) {}
        // notified is cleared even if the cancel call threw, so a later loss can notify again.
        notified = false
    }

    private fun showToast(msg: String) {
        val ctx = appContext ?: return
        // Posted to the main looper, so callers on any thread can show a toast.
        mainHandler.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    // Registro fechado de cada evento de la sesión en el caché de la app.
    private fun logEvent(msg: String) {
        try {
            val ctx = appContext ?: return
            // A new formatter per call avoids sharing one SimpleDateFormat across threads. Only
            // the time of day is written.
            val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
            // Any failure, including a null context, is swallowed, so logging never interrupts
            // session handling.
            FileLogger.append(ctx.cacheDir, "${fmt.format(Date())} [TV] $msg\n")
        } catch (_: Exception) {}
    }

    // Anotamos el estado del vigilante SOLO cuando cambia.
    private fun updateWatchState(state: String) {
        // The watchdog calls this every tick; comparing against the last text means only state
        // changes reach the log.
        if (state == lastWatchState) return
        lastWatchState = state
        logEvent("vigilante: $state")
    }
}
