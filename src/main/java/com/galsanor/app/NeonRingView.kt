package com.galsanor.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Aro neón de progreso: pista tenue y arco con el acento del tema.
 * setProgress(0..100) llena el arco; -1 = indeterminado (un arco que gira, quieto si las
 * animaciones están reducidas). Opcionalmente muestra el porcentaje en el centro.
 */
open class NeonRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    protected var reduced = Neon.animationsReduced(context)
    private var progress = 0
    private var showCenterText = true
    private var angle = 0f
    private var spin: ValueAnimator? = null
    private val oval = RectF()
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.argb(0x33, 0xFF, 0xFF, 0xFF) }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = Neon.palette(context).accent
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = Color.WHITE }

    init { setStroke(6f) }

    protected fun setStroke(dp: Float) {
        val px = dp * resources.displayMetrics.density
        track.strokeWidth = px; arc.strokeWidth = px
    }
    protected fun setRingColor(c: Int) { arc.color = c; invalidate() }

    fun setShowCenterText(show: Boolean) { showCenterText = show; invalidate() }
    fun setTextColor(c: Int) { text.color = c; invalidate() }
    fun setTrackColor(c: Int) { track.color = c; invalidate() }

    fun setProgress(p: Int) {
        progress = p.coerceAtMost(100)
        if (progress < 0) startSpin() else stopSpin()
        invalidate()
    }

    /** Muestra el aro girando (fase de preparación). */
    fun begin() { visibility = VISIBLE; setProgress(-1) }

    /** Aro completo: terminado. */
    fun setDone() = setProgress(100)

    /** Detiene y vacía el aro. */
    fun reset() = setProgress(0)

    private fun startSpin() {
        if (spin != null || reduced) return
        spin = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1100L; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
            addUpdateListener { angle = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun stopSpin() { spin?.cancel(); spin = null; angle = 0f }

    override fun onDetachedFromWindow() { stopSpin(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val half = arc.strokeWidth / 2
        val d = minOf(width, height).toFloat()
        oval.set((width - d) / 2 + half, (height - d) / 2 + half, (width + d) / 2 - half, (height + d) / 2 - half)
        canvas.drawOval(oval, track)
        if (progress < 0) canvas.drawArc(oval, angle - 90f, 90f, false, arc)
        else if (progress > 0) canvas.drawArc(oval, -90f, 360f * progress / 100f, false, arc)
        if (showCenterText && progress >= 0) {
            text.textSize = d / 5
            canvas.drawText("$progress%", width / 2f, height / 2f - (text.ascent() + text.descent()) / 2, text)
        }
    }
}
