package com.galsanor.app

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ScrollView

// =============================================================================
// Refrescar arrastrando la pantalla hacia abajo (gesto "pull to refresh").
//
// Estando en el tope (scrollY == 0), un arrastre hacia abajo mayor que el
// `slop` del sistema se intercepta; mientras dura se informa la distancia
// jalada por `onPull` y, al soltar, `onRelease` indica si se pasó el umbral.
// Un toque normal o un scroll pasa sin interferencia.
// =============================================================================

class PullRefreshScrollView(context: Context) : ScrollView(context) {

    /** Se dispara mientras se jala hacia abajo desde el tope, con la distancia en píxeles. */
    var onPull: ((pullPx: Int) -> Unit)? = null
    /** Se dispara al soltar: `armed` = la distancia jalada cruzó el umbral. */
    var onRelease: ((armed: Boolean) -> Unit)? = null

    private var downY = 0f
    private var lastDy = 0
    private var pulling = false

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    // Distancia a jalar para disparar el refresco al soltar (72dp).
    val pullThresholdPx: Int = (72 * resources.displayMetrics.density).toInt()

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Each new gesture starts from zero, so a previous pull cannot leak into it.
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastDy = 0
                pulling = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Only a downward drag that starts at the very top and goes past the system touch
                // slop is taken over. Returning true sends the rest of the gesture to
                // onTouchEvent.
                if (scrollY == 0 && ev.y - downY > slop) {
                    pulling = true
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pulling) {
                    // A cancelled gesture also reports a release, using the same threshold test as
                    // a lift. At density 2.0 the threshold is 144 px.
                    onRelease?.invoke(lastDy >= pullThresholdPx)
                    pulling = false
                    lastDy = 0
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (pulling) {
                    // Dragging back above the starting point reports 0 instead of a negative
                    // distance.
                    lastDy = (ev.y - downY).toInt().coerceAtLeast(0)
                    onPull?.invoke(lastDy)
                }
            }
        }
        return super.onTouchEvent(ev)
    }
}
