/*
 * Draws four soft radial colour spots that orbit around the view and pulse in brightness.
 * setActive drives a repeating six-second animator whose value becomes the phase read by onDraw.
 * Switching off, detaching, or being built with animationsReduced cancels the animator, and any
 * later redraw reuses the last phase.
 */
package com.galsanor.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.sin

/**
 * Luces de fiesta detrás de Loky: manchas de color suaves que giran y respiran mientras la
 * música suena (setActive). Con animaciones reducidas las luces quedan quietas.
 */
class DiscoLightsView(context: Context, private val animationsReduced: Boolean) : View(context) {

    private val colors = intArrayOf(Color.rgb(0, 221, 234), Color.rgb(255, 46, 136), Color.rgb(124, 242, 168), Color.rgb(255, 196, 0))
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var phase = 0f
    private var anim: ValueAnimator? = null

    fun setActive(on: Boolean) {
        if (!on || animationsReduced) { anim?.cancel(); anim = null; return }
        // Already running; this return avoids stacking a second animator on top of the first.
        if (anim != null) return
        anim = ValueAnimator.ofFloat(0f, (2 * Math.PI).toFloat()).apply {
            duration = 6000L; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() { anim?.cancel(); anim = null; super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        // The radius is 40% of the larger side, e.g. 1000×600 gives r = 400; a zero-sized view
        // skips drawing.
        val r = maxOf(width, height) / 2.5f
        if (r <= 0f) return
        for (i in colors.indices) {
            // Spots sit a quarter turn apart on an ellipse a third of the width wide and a fifth
            // of the height tall.
            val a = phase + i * (Math.PI / 2).toFloat()
            val x = width / 2f + cos(a) * width / 3f
            val y = height / 2.5f + sin(a) * height / 5f
            // Alpha swings between 30 and 110 (70 ± 40), at twice the orbit speed, offset by one
            // radian per spot.
            val alpha = (70 + 40 * sin(phase * 2 + i)).toInt()
            paint.shader = RadialGradient(x, y, r, Neon.withAlpha(colors[i], alpha), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            canvas.drawCircle(x, y, r, paint)
        }
    }
}
