/*
 * Shows a draggable 56 dp button that floats above other apps while this service runs, and tapping
 * it starts ShareActivity with the "bubble_tap" extra. onCreate builds the window parameters and
 * the ImageView. It then wires a touch listener that moves the window by the finger's raw
 * displacement and turns a nearly motionless release into a click, and finally adds the view.
 * onDestroy removes that view. The companion sync decides whether to start or stop the service
 * from the remote flag and the overlay permission, so callers go through sync rather than starting
 * the service themselves.
 */
package com.galsanor.app

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import kotlin.math.abs

/**
 * Burbuja flotante: un botón sobre las demás apps que abre el panel de descarga
 * (ShareActivity con «bubble_tap»), que toma el enlace copiado del portapapeles.
 * La enciende o apaga el flag remoto «bubble».
 */
class BubbleService : Service() {

    /**
     * Set only after addView succeeds, so onDestroy removes only a view that was really attached
     * to the window manager.
     */
    private var bubble: ImageView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate() {
        super.onCreate()
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val size = Neon.dp(this, 56)
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath; from API 26 overlays must
        // use TYPE_APPLICATION_OVERLAY, and older releases fall back to TYPE_PHONE.
        val lp = WindowManager.LayoutParams(size, size,
            if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0; y = Neon.dp(this@BubbleService, 160)
        }
        val v = ImageView(this).apply {
            setImageResource(R.drawable.ic_download)
            background = Neon.playerSideDisc(this@BubbleService)
            val p = Neon.dp(this@BubbleService, 14); setPadding(p, p, p, p)
        }
        // Arrastrar mueve la burbuja; un toque sin arrastre abre el panel.
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0
        v.setOnTouchListener { view, e ->
            when (e.action) {
                // The finger position and the window position are captured together so that every
                // MOVE is measured from this same starting point.
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y; true }
                MotionEvent.ACTION_MOVE -> {
                    // The new position is the start position plus the finger's travel, e.g. window
                    // at x=0 and finger moving from rawX 300 to 340 gives lp.x = 40; runCatching
                    // swallows a failure if the view is no longer attached.
                    lp.x = startX + (e.rawX - downX).toInt(); lp.y = startY + (e.rawY - downY).toInt()
                    runCatching { wm.updateViewLayout(view, lp) }; true
                }
                MotionEvent.ACTION_UP -> {
                    // A release within 12 px of the down point on both axes counts as a tap; any
                    // larger travel was a drag and does not open the panel.
                    if (abs(e.rawX - downX) < 12 && abs(e.rawY - downY) < 12) view.performClick(); true
                }
                else -> false
            }
        }
        v.setOnClickListener { openPanel() }
        // If adding the window throws, the service stops itself instead of running with nothing on
        // screen.
        try { wm.addView(v, lp); bubble = v } catch (_: Exception) { stopSelf() }
    }

    private fun openPanel() {
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        startActivity(Intent(this, ShareActivity::class.java)
            .putExtra("bubble_tap", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onDestroy() {
        bubble?.let { b -> runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(b) } }
        bubble = null
        super.onDestroy()
    }

    companion object {
        /** Enciende la burbuja si el flag remoto lo pide y hay permiso de superposición; si no, la apaga. */
        fun sync(ctx: Context) {
            // Below API 23 overlays need no runtime grant, so only the remote flag decides;
            // exceptions from starting or stopping are swallowed and never reach the caller.
            val want = RemoteConfig.current(ctx).bubbleEnabled &&
                (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(ctx))
            val intent = Intent(ctx, BubbleService::class.java)
            try {
                if (want) ctx.startService(intent) else ctx.stopService(intent)
            } catch (_: Exception) {}
        }
    }
}
