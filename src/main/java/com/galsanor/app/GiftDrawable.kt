/*
 * Draws an outlined gift box in one ink color: two bow loops, a lid, a box body and a vertical
 * ribbon. Every coordinate is laid out on a 48-unit square that is scaled to the shorter side of
 * the bounds and centered within them.
 */
package com.galsanor.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

// Regalo dibujado a mano en trazo, con una única tinta.
class GiftDrawable(private val ink: Int) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val b = bounds; val w = b.width().toFloat(); val h = b.height().toFloat()
        if (w <= 0f || h <= 0f) return
        // For 96x60 bounds, u is 60/48 = 1.25, so the drawing fills the height and is centered
        // horizontally by cx.
        val u = minOf(w, h) / 48f          // unidad proporcional al tamaño
        paint.strokeWidth = 3.2f * u
        val cx = b.left + w / 2f
        // Offsets the 48-unit-tall design so it sits vertically centered; with 96x60 bounds the
        // offset is (60 − 60)/2 = 0.
        val top = b.top + (h - 48f * u) / 2f

        // Lazos del moño.
        canvas.drawOval(RectF(cx - 11.5f * u, top + 2.5f * u, cx - 0.8f * u, top + 11f * u), paint)
        canvas.drawOval(RectF(cx + 0.8f * u, top + 2.5f * u, cx + 11.5f * u, top + 11f * u), paint)

        // Tapa de la caja.
        canvas.drawRoundRect(RectF(cx - 15.5f * u, top + 12f * u, cx + 15.5f * u, top + 19.5f * u), 2.5f * u, 2.5f * u, paint)

        // Cuerpo de la caja.
        canvas.drawRoundRect(RectF(cx - 13f * u, top + 19.5f * u, cx + 13f * u, top + 44.5f * u), 2.5f * u, 2.5f * u, paint)

        // Cinta vertical.
        canvas.drawLine(cx, top + 12f * u, cx, top + 44.5f * u, paint)
    }
    /**
     * The paint keeps this alpha because draw never sets the paint color again.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
