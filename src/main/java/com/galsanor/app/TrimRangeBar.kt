/*
 * Draws a time range as a line between two draggable handles over a full duration, with an
 * optional playhead tick. Milliseconds map linearly to x across the width minus a 16dp pad on each
 * side, and xToMs inverts that for touches. A touch down picks the nearer handle, and each move
 * clamps it so the range stays at least 1000 ms wide, redraws and reports the new bounds. Release
 * or cancel reports once more with a null third argument. The public fields are plain vars that do
 * not call invalidate themselves.
 */
package com.galsanor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Selector de rango con dos asas; arrastrar una ajusta el inicio o el fin del tramo. El
 * playhead marca por dónde va la reproducción.
 */
class TrimRangeBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * durationMs is the divisor in msToX and xToMs, so starting it at 1 keeps the first draw
     * finite.
     */
    var startMs = 0L; var endMs = 1L; var durationMs = 1L
    /**
     * Any negative value hides the playhead, since onDraw only draws it when it is at least 0.
     */
    var playheadMs = -1L
    var accent = Color.CYAN
    var onRangeChanged: ((Long, Long, Boolean?) -> Unit)? = null  // (start,end,draggingStart); null al soltar

    private val density = resources.displayMetrics.density
    private fun fdp(v: Float) = v * density
    private val padDp = 16f

    private fun msToX(ms: Long): Float {
        // coerceAtLeast(1f) keeps the track width positive when the view is narrower than both
        // pads.
        val pad = fdp(padDp); val w = (width - 2 * pad).coerceAtLeast(1f)
        return pad + (ms.toFloat() / durationMs) * w
    }
    private fun xToMs(x: Float): Long {
        val pad = fdp(padDp); val w = (width - 2 * pad).coerceAtLeast(1f)
        // With width 432 px at density 2, pad is 32 and the track is 368. A touch at x=216 gives
        // f=0.5, which is 30000 ms of a 60000 ms duration. Touches inside the pads clamp to 0 or
        // to durationMs.
        val f = ((x - pad) / w).coerceIn(0f, 1f)
        return (f * durationMs).toLong()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = height / 2f
        val pad = fdp(padDp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // línea base tenue
        paint.color = 0x33FFFFFF
        paint.strokeWidth = fdp(5f); paint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(pad, cy, width - pad, cy, paint)
        // tramo seleccionado en acento
        paint.color = accent
        canvas.drawLine(msToX(startMs), cy, msToX(endMs), cy, paint)
        // playhead
        if (playheadMs >= 0) {
            paint.color = 0xFF7CF2A8.toInt(); paint.strokeWidth = fdp(2f)
            val px = msToX(playheadMs)
            canvas.drawLine(px, cy - fdp(13f), px, cy + fdp(13f), paint)
        }
        // asas (los dos extremos del tramo): círculo en acento con borde blanco y dos barritas
        for (ms in listOf(startMs, endMs)) {
            val cx = msToX(ms)
            paint.style = Paint.Style.FILL; paint.color = accent
            canvas.drawCircle(cx, cy, fdp(13f), paint)
            paint.style = Paint.Style.STROKE; paint.color = Color.WHITE; paint.strokeWidth = fdp(2f)
            canvas.drawCircle(cx, cy, fdp(13f), paint)
            paint.color = Color.WHITE; paint.strokeWidth = fdp(1.6f)
            val o = fdp(3.5f)
            canvas.drawLine(cx - o, cy - fdp(4.5f), cx - o, cy + fdp(4.5f), paint)
            canvas.drawLine(cx + o, cy - fdp(4.5f), cx + o, cy + fdp(4.5f), paint)
            // Restores FILL so the next handle's disc is filled rather than stroked.
            paint.style = Paint.Style.FILL
        }
    }

    private var dragStart = true
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val ds = abs(event.x - msToX(startMs)); val de = abs(event.x - msToX(endMs))
                // On a tie, including when both handles overlap, the start handle is the one that
                // moves.
                dragStart = ds <= de
                applyDrag(event.x)
                // Stops scrolling parents from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> { applyDrag(event.x); return true }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                onRangeChanged?.invoke(startMs, endMs, null); return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun applyDrag(x: Float) {
        val ms = xToMs(x); val minGap = 1000L
        // With endMs 5000, start is capped at 4000. If endMs is under 1000, the cap drops to 0.
        // The end handle is likewise kept at least 1000 ms after start and no later than
        // durationMs.
        if (dragStart) startMs = ms.coerceIn(0, (endMs - minGap).coerceAtLeast(0))
        else endMs = ms.coerceIn((startMs + minGap).coerceAtMost(durationMs), durationMs)
        invalidate()
        onRangeChanged?.invoke(startMs, endMs, dragStart)
    }
}
