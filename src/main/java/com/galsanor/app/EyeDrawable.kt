package com.galsanor.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

// Ícono de ojo en una sola tinta; con open se añade una barra diagonal.
internal class EyeDrawable(
    private val color: Int, private val open: Boolean
) : Drawable() {

    /**
     * The paint is shared across draw() calls, so draw() sets color and width itself each time.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    // setAlpha's value; draw() scales the color's own alpha by it, since setting the color resets the paint's.
    private var drawAlpha = 255

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        if (w <= 0f || h <= 0f) return
        paint.color = color
        paint.alpha = Color.alpha(color) * drawAlpha / 255
        // Stroke scales with width but never drops below 1.5 px: 16 px wide gives 1.12, raised to
        // 1.5; 48 px gives 3.36.
        paint.strokeWidth = (w * 0.07f).coerceAtLeast(1.5f)

        val cx = w / 2f; val cy = h / 2f
        val halfW = w * 0.44f; val halfH = h * 0.30f

        // los dos contornos de la almendra (curvas uniendo los extremos)
        val almond = Path().apply {
            moveTo(cx - halfW, cy)
            // A quadratic reaches half its control offset, so each outline peaks 0.875 × halfH
            // (about 0.26 h) from the centre line.
            quadTo(cx, cy - halfH * 1.75f, cx + halfW, cy)
            quadTo(cx, cy + halfH * 1.75f, cx - halfW, cy)
        }
        canvas.drawPath(almond, paint)

        // pupila / iris sólida
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, w * 0.115f, paint)
        // Back to STROKE so the bar and the next outline are stroked, not filled.
        paint.style = Paint.Style.STROKE

        // barra de "ocultar" desde abajo-izquierda hacia arriba-derecha
        if (open) {
            canvas.drawLine(w * 0.14f, h * 0.84f, w * 0.86f, h * 0.16f, paint)
        }
    }

    override fun setAlpha(alpha: Int) { drawAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
