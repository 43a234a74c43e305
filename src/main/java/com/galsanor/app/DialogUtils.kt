/*
 * Launches LokyActivity from the most recently resumed host after a CHECK_DELAY_MS wait on the
 * main-thread handler. The launch is postponed while registered dialogs are showing or the object
 * is suppressed, and skipped when the preference is off. The launching flag blocks repeat launches
 * until resetLaunching is called. Dismissing a held dialog re-arms the check.
 */
package com.galsanor.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

object DialogUtils {

    const val PREF_LOKY_ENABLED = "loky_enabled"
    const val CHECK_DELAY_MS = 20_000L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Weak, so this singleton does not keep a destroyed activity alive; a cleared reference makes
     * the check return without launching.
     */
    private var hostActivity: WeakReference<Activity>? = null
    private var appContext: Context? = null

    @Volatile private var suppressed = false
    /**
     * Set before startActivity and cleared only by resetLaunching or a failed start, so later
     * checks do nothing in between.
     */
    private var launching = false

    // Dialogs that block the Loky launch while they are showing.
    private val heldDialogs = Collections.newSetFromMap(WeakHashMap<Dialog, Boolean>())

    private val checkTask = Runnable { checkAndLaunch() }

    fun onHostResumed(host: Activity) {
        hostActivity = WeakReference(host)
        appContext = host.applicationContext
        if (!isEnabledForHost()) {
            handler.removeCallbacks(checkTask)
            return
        }
        scheduleCheck()
    }

    fun cancelCheck() {
        handler.removeCallbacks(checkTask)
    }

    fun holdDialog(dialog: Dialog) {
        synchronized(heldDialogs) { heldDialogs.add(dialog) }
        dialog.setOnDismissListener { onHeldDialogDismissed(dialog) }
    }

    fun resetLaunching() { launching = false }

    fun scheduleCheck() {
        pruneDialogs()
        // Removing first keeps at most one pending check, so each call restarts the delay rather
        // than stacking posts.
        handler.removeCallbacks(checkTask)
        if (!suppressed && !hasHeldDialogs() && isEnabledForHost()) {
            handler.postDelayed(checkTask, CHECK_DELAY_MS)
        }
    }

    fun isLokyEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getBoolean(PREF_LOKY_ENABLED, true)

    val isSuppressed: Boolean get() = suppressed

    fun setSuppressed(value: Boolean) { suppressed = value }

    // --- Private helpers ---

    private fun checkAndLaunch() {
        pruneDialogs()
        // Unlike scheduleCheck, this path keeps re-posting itself every CHECK_DELAY_MS while
        // suppressed or a dialog is held.
        if (suppressed || hasHeldDialogs()) { handler.postDelayed(checkTask, CHECK_DELAY_MS); return }

        val host = hostActivity?.get() ?: return
        if (host.isFinishing || launching) return
        if (!isLokyEnabled(host)) return

        launching = true
        try {
            host.startActivity(Intent(host, LokyActivity::class.java))
            host.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        } catch (_: Exception) {
            launching = false
        }
    }

    private fun isEnabledForHost(): Boolean =
        appContext?.let { isLokyEnabled(it) } ?: true

    private fun onHeldDialogDismissed(dialog: Dialog) {
        releaseDialog(dialog)
        scheduleCheck()
    }

    private fun hasHeldDialogs(): Boolean =
        synchronized(heldDialogs) { heldDialogs.isNotEmpty() }

    private fun pruneDialogs() {
        synchronized(heldDialogs) {
            // A dialog hidden without a dismiss callback would otherwise block launches
            // indefinitely.
            heldDialogs.removeAll { dialog -> !dialog.isShowing }
        }
    }

    private fun releaseDialog(dialog: Dialog) {
        synchronized(heldDialogs) { heldDialogs.remove(dialog) }
    }
}
