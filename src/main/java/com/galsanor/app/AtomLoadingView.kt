package com.galsanor.app

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Indicador de "cargando" reutilizable.
 *
 * Combina el aro neón ([NeonRingView]) con el logo en el centro (el logo usa
 * `@drawable/at_logo_load`). El aro se activa mientras la vista es visible y
 * se detiene al ocultarse o al salir de la ventana.
 *
 * Es un [FrameLayout]: el aro ocupa todo el cuadro y el logo va centrado
 * encima.
 */
class AtomLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val ring = NeonRingView(context)
    private val logo = ImageView(context)

    init {
        // Sin texto de porcentaje en el centro: solo queda el logo.
        ring.setShowCenterText(false)
        // The ring is added first, so the logo added after it draws on top.
        addView(ring, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        logo.setImageResource(R.drawable.at_logo_load)
        logo.scaleType = ImageView.ScaleType.FIT_CENTER
        logo.contentDescription = "Galsanor"
        // Tamaño inicial del logo: 64dp; onMeasure lo ajusta luego al aro.
        val logoSide = Neon.dp(context, 64)
        addView(logo, LayoutParams(logoSide, logoSide, Gravity.CENTER))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Que el emblema sea siempre ~60% del diámetro del aro (ring).
        val d = Math.min(measuredWidth, measuredHeight)
        if (d > 0) {
            // Uses the shorter side. For example, 300x200 px gives d = 200 and a 120 px logo.
            val logoSize = (d * 0.60f).toInt()
            val lp = logo.layoutParams as LayoutParams
            // Setting layoutParams requests a new layout, so it is reassigned only when the size
            // really changes, to avoid measuring again forever.
            if (lp.width != logoSize || lp.height != logoSize) {
                lp.width = logoSize; lp.height = logoSize
                logo.layoutParams = lp
            }
        }
    }

    /** Permite cambiar el logo central (por defecto `at_logo_load`). */
    fun setLogoResource(res: Int) {
        logo.setImageResource(res)
    }

    /** Empieza el aro indeterminado (-1). */
    fun startLoading() {
        ring.setProgress(-1)
    }

    /** Detiene y reinicia el aro. */
    fun stopLoading() {
        ring.reset()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // changedView may be an ancestor; visibility is that view's new value.
        if (visibility == VISIBLE) startLoading() else stopLoading()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) {
            // The window became visible, but a view that is itself hidden stays stopped.
            if (getVisibility() == VISIBLE) startLoading()
        } else {
            stopLoading()
        }
    }

    override fun onDetachedFromWindow() {
        // The ring is stopped before super, while the view is still attached.
        stopLoading()
        super.onDetachedFromWindow()
    }
}
