package com.galsanor.app

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The singleton that owns "karaoke on the TV". The Presentation is held here,
 * on the application context, for as long as [wanted] is true, independent of
 * any Activity. A watchdog and a display listener keep it on a
 * CATEGORY_PRESENTATION display; the main display is never used.
 */
@SuppressLint("StaticFieldLeak")
object KaraokeTvSession {

    private val handler = Handler(Looper.getMainLooper())
    internal var presentation: KaraokePresentation? = null
    private var listener: DisplayManager.DisplayListener? = null
    private var appCtx: Context? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var sessionWifiLock: WifiManager.WifiLock? = null

    @Volatile
    var wanted = false
        private set

    /** Fired after show/dismiss and on/off so reactive UI can refresh. */
    var onStateChanged: (() -> Unit)? = null

    /** Watchdog period while the session is on: each tick checks that the
     *  Presentation is really showing on a valid Display and re-casts it onto
     *  a presentation-category display if it is not. */
    private const val KICK_MS = 4_000L
    // After 90 s in a row without a presentation, the watchdog slows down to
    // one tick every 20 s.
    private const val RESURRECT_FLOOR_MS = 90_000L
    private const val WATCH_PACE_MS = 20_000L
    private var rapidRetries = 0
    private var lostSinceMs = 0L
    private var reconnectPosted = false
    private const val RECONNECT_NOTIF_ID = 7710
    private val watchdog = object : Runnable {
        override fun run() {
            // One timestamp serves every check in this tick, so the music, lock-refresh, auto-off
            // and pacing decisions all compare against the same instant.
            val up = System.currentTimeMillis()
            // Auto-apagado por batería: con la sesión encendida pero ni TV
            // ni música durante 45 min seguidos, la sesión se apaga sola.
            if (MusicService.isPlaying()) lastAliveMs = up
            // Refresco preventivo cada 3h: releases y re-adquisiciones
            // frescas AHORA, no a las 4h cuando vence la concesión entera.
            if (locksAtMs > 0 && up - locksAtMs > 3 * 60 * 60_000L) {
                // Release first: acquireLocks only acquires locks that are not held, so without
                // this the 4 h timeout would never restart. Refreshing at 3 h leaves a 1 h margin
                // before the timed WakeLock expires.
                releaseLocks()
                acquireLocks()
            }
            // lastAliveMs advances on every healthy heal and while music plays. So the session
            // turns off only after 45 min with no presentation and no playback. disable() clears
            // wanted, so the heal below returns at once and no further tick is scheduled.
            if (presentation == null && lastAliveMs > 0L && up - lastAliveMs > 45 * 60_000L) {
                tvLog("sesión APAGADA sola — 45 min sin TV ni música (batería)")
                disable()
            }
            heal()
            // Reschedule; once the presentation has been lost for longer than
            // RESURRECT_FLOOR_MS, tick at the slower WATCH_PACE_MS.
            if (wanted) {
                // Pacing example: with the presentation lost at t=0, ticks stay 4 s apart until 90
                // s have passed, then slow to one every 20 s. Any healthy heal clears lostSinceMs
                // and restores the 4 s pace.
                val sorEnd = presentation == null &&
                    lostSinceMs > 0L && up - lostSinceMs > RESURRECT_FLOOR_MS
                val delay = if (sorEnd) WATCH_PACE_MS else KICK_MS
                handler.postDelayed(this, delay)
            }
        }
    }

    private var lastHealVerdict = ""

    private var lastAliveMs = 0L // batería: cuándo se vio vida por última vez

    /** Continuous diagnostic log: appends a timestamped line to last_error.txt
     *  in the cache dir. */
    internal fun tvLog(msg: String) {
        try {
            val ctx = appCtx ?: return
            val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            File(ctx.cacheDir, "last_error.txt").appendText("$ts [TV] $msg\n")
        } catch (_: Exception) { }
    }

    /** When the session locks (WakeLock + WifiLock) were last acquired. */
    private var locksAtMs = 0L

    /** Session locks: WakeLock (CPU alive with the screen off) + WifiLock.
     *  WifiManager read from the APPLICATION context: it does not depend on
     *  which Activity is alive. */
    private fun acquireLocks() {
        // Each lock is acquired INDEPENDENTLY: if the WifiLock fails, the WakeLock still works.
        try {
            val ctx = appCtx ?: return
            if (wakeLock == null) {
                wakeLock = ctx.getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "atplay:tv")
                wakeLock?.setReferenceCounted(false)
            }
            // wakelock BOUNDED: 4h of acquire → if the process dies without release,
            // the system releases it. The refresh at 3h (watchdog) keeps it alive
            // while actually on.
            if (wakeLock?.isHeld != true) {
                // Timed acquire: the system drops the WakeLock after 4 h even if release is never
                // reached.
                wakeLock?.acquire(4 * 60 * 60_000L)
                locksAtMs = System.currentTimeMillis()
            }
        } catch (_: Exception) { /* WakeLock best-effort: no mata el WifiLock */ }
        try {
            val ctx = appCtx ?: return
            if (sessionWifiLock == null) {
                val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
                // WIFI_MODE_FULL_LOW_LATENCY (API 29+) with fallback to FULL.
                sessionWifiLock = wm?.run {
                    try { createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "atplay:tv") }
                    catch (_: Exception) { createWifiLock(WifiManager.WIFI_MODE_FULL, "atplay:tv") }
                }
                // Not reference-counted, so repeated acquire() calls never stack, and one
                // release() frees the lock.
                sessionWifiLock?.setReferenceCounted(false)
            }
            if (sessionWifiLock?.isHeld != true) {
                sessionWifiLock?.acquire()
                // Either lock's acquisition resets the 3 h refresh clock.
                locksAtMs = System.currentTimeMillis()
            }
        } catch (_: Exception) { /* WifiLock best-effort */ }
    }

    private fun releaseLocks() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) { }
        try { if (sessionWifiLock?.isHeld == true) sessionWifiLock?.release() } catch (_: Exception) { }
    }

    /** Healthy heartbeat: the cast is alive → reset the heal state and, if a
     *  "TV disconnected" notification was posted, withdraw it. */
    private fun onHealthy() {
        lastAliveMs = System.currentTimeMillis()
        rapidRetries = 0
        lostSinceMs = 0L
        if (reconnectPosted) cancelReconnect()
    }

    /** Dead cast: first an immediate RE-CAST (≤5 tries, 600ms apart) when a
     *  presentation display exists, and if it stays down for 8 s the door
     *  back appears: a notification that opens the cast settings. */
    private fun onLost(hasDisplay: Boolean) {
        // At most 5 quick re-casts per loss episode, because onHealthy resets the counter. Each
        // failed heal calls back here, which chains the retries 600 ms apart. A loss with no
        // presentation display schedules no retry.
        if (hasDisplay && rapidRetries < 5) {
            rapidRetries++
            handler.postDelayed({ heal() }, 600)
        }
        val up = System.currentTimeMillis()
        // The first loss only stamps the time. The notice needs a later call at least 8 s on; with
        // 4 s ticks that is the second tick after the loss.
        if (lostSinceMs == 0L) { lostSinceMs = up; return }
        // reconnectPosted keeps the notice from being re-posted on every tick.
        if (up - lostSinceMs >= 8_000L && !reconnectPosted) postReconnect()
    }

    /** We deliberately do NOT steal focus: a notification with a discreet
     *  action. Tapping it opens the first of the wifi-display / cast /
     *  wireless settings screens that the system resolves. */
    private fun postReconnect() {
        val ctx = appCtx ?: return
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel("karaoke_tv", "Karaoke en TV",
                    NotificationManager.IMPORTANCE_DEFAULT)
            )
            val candidates = listOf(
                android.content.Intent("android.settings.WIFI_DISPLAY_SETTINGS"),
                android.content.Intent("android.settings.CAST_SETTINGS"),
                android.content.Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
            )
            // If none of these settings screens resolves, nothing is posted and reconnectPosted
            // stays false, so later calls try again.
            val intent = candidates.firstOrNull {
                ctx.packageManager.resolveActivity(it, 0) != null
            } ?: return
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // An explicit mutability flag is required for PendingIntents on Android 12+.
            // UPDATE_CURRENT makes a re-post carry the latest intent.
            val pi = android.app.PendingIntent.getActivity(
                ctx, RECONNECT_NOTIF_ID, intent,
                android.app.PendingIntent.FLAG_IMMUTABLE or
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT
            )
            val n = Notification.Builder(ctx, "karaoke_tv")
                .setSmallIcon(R.drawable.ic_stat_galsanor)
                .setContentTitle("La TV se desconectó")
                .setContentText("Toca para reconectar — el karaoke vuelve solo")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            nm.notify(RECONNECT_NOTIF_ID, n)
            reconnectPosted = true
            tvLog("aviso de reconexión publicado")
        } catch (_: Exception) { /* best-effort */ }
    }

    private fun cancelReconnect() {
        try {
            appCtx?.getSystemService(NotificationManager::class.java)
                ?.cancel(RECONNECT_NOTIF_ID)
        } catch (_: Exception) { }
        // Cleared even if cancel threw, so a later loss can post the notice again.
        reconnectPosted = false
    }

    /** Is the phone locked now? Added as context to the log lines. */
    internal fun keyguardLocked(): Boolean = try {
        appCtx?.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
    } catch (_: Exception) { false }

    /** Periodic and reactive reconciler: while `wanted` is on, verifies that
     *  the Presentation is really showing on a valid Display; if not, it is
     *  dropped and recreated on the first presentation-category display.
     *  Without such a display, the loss is recorded for [onLost]. */
    internal fun heal() {
        // Also stops retries that were posted 600 ms earlier and fire after disable().
        if (!wanted) return
        // 1) ¿viva de verdad?
        presentation?.let {
            val alive = try {
                // The display can throw or be invalid after a disconnect, so any failure here
                // counts as dead.
                it.isShowing && it.display != null && it.display.isValid
            } catch (_: Exception) { false }
            if (alive) { verdict("viva"); onHealthy(); return }
            tvLog("presentación muerta detectada (bloqueo=${keyguardLocked()}); la repone el vigilante")
            presentation = null
        }
        // 2) Cayó/no existe: buscar donde mandarla.
        val dm = displayManager() ?: return
        val presentations = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        if (presentations.isEmpty()) {
            verdict("sin pantalla de presentación (bloqueo=${keyguardLocked()})")
            onLost(hasDisplay = false) // no hay a dónde apuntarle
            return
        }
        // ONLY the TV category, never the main one.
        verdict("reponiendo en ${presentations.size} pantalla(s)")
        showOn(presentations.first())
        // On success showOn has already called onHealthy. onLost(true) arms the quick retries
        // because a display exists.
        if (presentation != null) onHealthy() else onLost(true)
    }

    /** Logs the heal verdict only when it CHANGES: one line per transition,
     *  not one per watchdog tick. */
    private fun verdict(v: String) {
        if (v == lastHealVerdict) return
        lastHealVerdict = v
        tvLog("vigilante: $v")
    }

    fun isShowing(): Boolean = presentation != null
    /** Session ON by user decision (independent of whether a screen exists this instant). */
    fun isActive(): Boolean = wanted

    /** Starts the session on whatever TV is present (even if there isn't one
     *  yet: it will be picked up whenever one is connected). Returns whether
     *  the presentation is already on a screen. */
    fun enable(ctx: Context): Boolean {
        // Only the application context is kept, so this object never holds an Activity.
        appCtx = ctx.applicationContext
        wanted = true
        // Starts the 45 min auto-off countdown at switch-on, even before any TV appears.
        lastAliveMs = System.currentTimeMillis() // gracia: cuenta desde el encendido
        acquireLocks() // WakeLock + WifiLock: la CPU y el WiFi no se duermen
        rapidRetries = 0
        lostSinceMs = 0L
        tvLog("sesión ENCENDIDA")
        ensureListener()
        // Removing the callback first keeps a repeated enable() from running two watchdog chains.
        handler.removeCallbacks(watchdog)
        handler.postDelayed(watchdog, KICK_MS)
        val first: Display? =
            displayManager()
                ?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
                ?.firstOrNull()
        first?.let { showOn(it) }
        onStateChanged?.invoke()
        // Returns false when no presentation display exists yet. The listener and the watchdog
        // pick one up later.
        return presentation != null
    }

    /** Off by decision: releases the locks, dismisses the presentation and
     *  stops the watchdog and the display listener. */
    fun disable() {
        // Cleared first so that pending heals and listener events stop re-casting during teardown.
        wanted = false
        releaseLocks()
        cancelReconnect()
        lostSinceMs = 0L
        tvLog("sesión APAGADA (botón)")
        handler.removeCallbacks(watchdog)
        try {
            presentation?.dismiss()
        } catch (_: Exception) { }
        presentation = null
        listener?.let {
            try {
                displayManager()?.unregisterDisplayListener(it)
            } catch (_: Exception) { }
        }
        // Nulled so the next enable() registers a fresh listener.
        listener = null
        onStateChanged?.invoke()
    }

    private fun displayManager(): DisplayManager? =
        appCtx?.getSystemService(DisplayManager::class.java)

    private fun ensureListener() {
        if (listener != null) return
        val dm = displayManager() ?: return
        val l = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                tvLog("pantalla AÑADIDA id=$displayId")
                // Ignored while off, or while a presentation is already up, so a second display
                // never steals an active cast.
                if (!wanted || presentation != null) return // session on without TV: pick it up now
                // Display 0 is the phone's own screen: never cast there.
                if (displayId == Display.DEFAULT_DISPLAY) return
                val display = dm.getDisplay(displayId) ?: return
                showOn(display)
            }
            override fun onDisplayRemoved(displayId: Int) {
                tvLog("pantalla RETIRADA id=$displayId (bloqueo=${keyguardLocked()})")
                // Only if it is OUR screen: removing another display also fires
                // this event and does not mean the TV disconnected.
                val pres = presentation ?: return
                if (pres.display.displayId != displayId) return
                // The TV was unplugged: turn the session off explicitly.
                tvLog("TV cortada — la sesión se apaga sola")
                toast("TV desconectada — karaoke TV apagado")
                // Unlike a silent loss, unplugging our own display turns the session off, so the
                // watchdog does not keep re-casting.
                disable()
            }
            override fun onDisplayChanged(displayId: Int) {
                tvLog("pantalla CAMBIADA id=$displayId (bloqueo=${keyguardLocked()})")
                if (!wanted) return
                // MAIN screen event: unrelated to the TV.
                if (displayId == Display.DEFAULT_DISPLAY) return
                // Posted so the heal runs after the callback returns rather than inside it.
                handler.post { heal() }
            }
        }
        // Callbacks run on the main looper, the same thread as the watchdog, so the fields are not
        // touched concurrently from here.
        dm.registerDisplayListener(l, handler)
        listener = l
    }

    internal fun showOn(display: Display) {
        val ctx = appCtx ?: return
        try {
            // Any previous presentation is dismissed first, so at most one is ever held.
            presentation?.dismiss()
        } catch (_: Exception) { }
        presentation = null
        try {
            val pres = KaraokePresentation(ctx, display)
            // Si se cierra por fuera de la app, se registra y se avisa a la UI.
            pres.setOnDismissListener {
                tvLog("presentación CERRADA por fuera (bloqueo=${keyguardLocked()})")
                // Identity check: a late dismiss of a replaced presentation must not clear the
                // newer one.
                if (presentation === pres) presentation = null
                onStateChanged?.invoke()
            }
            // Assigned only after show() succeeds; if show() throws, presentation stays null.
            pres.show(); presentation = pres
            onHealthy() // an effective cast is reconnection → close possible notification
            tvLog("presentación MOSTRADA en id=${display.displayId} (bloqueo=${keyguardLocked()})")
            toast("Karaoke en TV ✓")
        } catch (e: Exception) {
            presentation = null
            tvLog("showOn FALLÓ: ${e.javaClass.simpleName}: ${e.message} (bloqueo=${keyguardLocked()})")
            toast("No se pudo mandar a la TV")
        }
        onStateChanged?.invoke()
    }

    internal fun toast(msg: String) {
        val ctx = appCtx ?: return
        // Posted to the main handler so toast() can be called from any thread.
        handler.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

}
