/*
 * Draws four rounded bars along the bottom edge, at fixed resting heights or bouncing with a
 * looping 0..1 animator phase. setPlaying starts or tears down the animator, whose updates store
 * phase and invalidate. onDraw reads playing and phase to size the bars. Detaching stops the
 * animator, and reattaching restarts it if still playing.
 */
package com.galsanor.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs
import kotlin.math.sin

/** Tiny 4-bar animated equalizer; animates only while playing. */
class EqualizerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#00DDEA")
    }
    private var phase = 0f
    private var playing = false
    private var animator: ValueAnimator? = null

    fun setAccent(color: Int) { paint.color = color; invalidate() }

    /**
     * Repeating the current value does nothing, so the animation is not restarted mid-cycle.
     */
    fun setPlaying(value: Boolean) {
        if (value == playing) return
        playing = value
        if (value) {
            animator?.cancel()
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 880; repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { phase = it.animatedValue as Float; invalidate() }
                start()
            }
        } else {
            animator?.cancel(); animator = null
            invalidate()   // settles to static bars in onDraw
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bars = 4
        val gap = width * 0.10f
        // Each gap is 10% of the width. For width 100, three gaps of 10 leave 70, so each bar is
        // 17.5 wide.
        val barW = (width - gap * (bars - 1)) / bars
        val radius = barW * 0.45f
        // static resting heights when not playing; animated fractions when playing
        val resting = floatArrayOf(0.16f, 0.24f, 0.20f, 0.28f)
        for (i in 0 until bars) {
            // While playing, heights range from 30% to 100% of the view; the 1.63 offset per bar
            // keeps the bars out of step.
            val frac = if (playing) {
                // each bar rides its own phase so they read as independent frequencies
                0.30f + 0.70f * abs(sin(phase * Math.PI * 2 + i * 1.63)).toFloat()
            } else resting[i]
            val h = height * frac
            val left = i * (barW + gap)
            canvas.drawRoundRect(left, height - h, left + barW, height.toFloat(), radius, radius, paint)
        }
    }

    override fun onDetachedFromWindow() { animator?.cancel(); animator = null; super.onDetachedFromWindow() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // playing is cleared first because setPlaying returns early when the value is unchanged.
        if (playing && animator == null) { playing = false; setPlaying(true) }
    }
}
