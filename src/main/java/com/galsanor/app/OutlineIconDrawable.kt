/*
 * Draws a one-color stroked icon: two loops above a wide lid, and a body below it split by a
 * vertical line. On each draw, the shapes are laid out on a 48-unit design grid and scaled into
 * the largest centred square that fits the bounds. setAlpha and setColorFilter change the single
 * shared Paint, so their effect shows on the next draw.
 */
package com.galsanor.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Dibuja un icono tipo "outline" (solo borde) sin bibliotecas externas.
 */
class OutlineIconDrawable(private val color: Int) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        // Empty or negative bounds draw nothing.
        if (w <= 0 || h <= 0) return

        // Base drawing space 48x48
        val scale = minOf(w, h) / 48f
        // The stroke scales with the icon: 96x96 bounds give a scale of 2 and a 6.4 px stroke.
        paint.strokeWidth = 3.2f * scale

        val cx = b.left + w / 2f
        // Centres the 48-unit square vertically. For 96x48 bounds the scale is 1 and the offset is
        // 0.
        val top = b.top + (h - 48f * scale) / 2f

        fun px(x: Float) = cx + (x - 24f) * scale
        // Design y 6 maps to the top of the square, and the shapes span y 8.5 to 50.5 inside it.
        fun py(y: Float) = top + (y - 6f) * scale

        // Two loops on top
        canvas.drawOval(
            RectF(px(12.5f), py(8.5f), px(23.2f), py(17f)),
            paint
        )
        canvas.drawOval(
            RectF(px(24.8f), py(8.5f), px(35.5f), py(17f)),
            paint
        )
        // Wide lid
        canvas.drawRoundRect(
            RectF(px(8.5f), py(18f), px(39.5f), py(25.5f)),
            2.5f * scale, 2.5f * scale,
            paint
        )
        // Body below the lid
        canvas.drawRoundRect(
            RectF(px(11f), py(25.5f), px(37f), py(50.5f)),
            2.5f * scale, 2.5f * scale,
            paint
        )
        // Vertical center line from lid to bottom
        canvas.drawLine(px(24f), py(18f), px(24f), py(50.5f), paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reports translucent because the anti-aliased strokes leave most of the bounds transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
