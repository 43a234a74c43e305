package com.galsanor.app

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.max

/**
 * Barra de navegación inferior con 3 ítems (Inicio central destacado con el logo).
 * El ítem activo va con el accent del tema (Neon.accent); los inactivos van en
 * textSecondary y el fondo en neutros según el modo.
 */
object BottomNav {
  const val ESCUCHAR = 0
  const val INICIO   = 1
  const val PARATI   = 2

  /**
   * Truncates rather than rounds. Example: 34 dp at density 2.625 is 89.25, which becomes 89 px.
   */
  private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  /** Contenedor de la barra (altura chica). */
  fun container(a: Activity): LinearLayout =
      LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, a.dp(56))
      }

  /**
   * Rellena la barra con [active] resaltado. Los 3 ítems navegan; el central destacado
   * es el logo + un halo de brillo y anillos que "laten" en el accent del tema.
   */
  fun fill(bar: LinearLayout, a: Activity, active: Int, onGo: (Int) -> Unit) {
    val p = Neon.palette(a)
    // Clearing first lets fill be called again without stacking duplicate items.
    bar.removeAllViews()
    bar.orientation = LinearLayout.VERTICAL
    bar.setPadding(0, 0, 0, 0)
    bar.setBackgroundColor(if (p.night) Color.rgb(9, 13, 22) else Color.rgb(255, 255, 255))

    // Línea superior sutil
    val line = View(a).apply {
      setBackgroundColor(Neon.withAlpha(p.accent, 70))
      // Keeps the line at least 1 px where dp(1) would truncate to 0 on densities below 1.
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, a.dp(1)))
    }
    bar.addView(line)

    val row = LinearLayout(a).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      val horizontalInset = a.dp(34)
      setPadding(horizontalInset, 0, horizontalInset, 0)
      // Zero height with weight 1 lets the row take whatever height the top line leaves.
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
    }
    bar.addView(row)

    data class Item(val idx: Int, val png: Int)
    // Inicio no usa PNG propio: muestra el logo del tema.
    val items = listOf(Item(ESCUCHAR, R.drawable.ic_nav_headphones),
                       Item(INICIO, 0),
                       Item(PARATI, R.drawable.ic_nav_note))

    for (it in items) {
      val img = ImageView(a).apply {
        val size = if (it.idx == INICIO) 40 else 25
        layoutParams = android.widget.FrameLayout.LayoutParams(
            a.dp(size), a.dp(size), Gravity.CENTER)
        if (it.idx == INICIO) {
          setImageResource(Neon.logoRes(a))
          scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
          setImageResource(it.png)
          // Only the side icons are tinted. The logo keeps its own colors whether active or not.
          setColorFilter(if (it.idx == active) p.accent else p.textSecondary)
        }
      }

      val cell = android.widget.FrameLayout(a).apply {
        isClickable = true
        isFocusable = true
        // Zero width with equal weights splits the row into three equal cells.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        // Navigation fires on press, not release. Returning true on ACTION_DOWN claims the
        // gesture, and onGo runs even for the item already active.
        setOnTouchListener { v, ev ->
          if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            img.animate().scaleX(1.22f).scaleY(1.22f).setDuration(95).withEndAction {
              img.animate().scaleX(1f).scaleY(1f).setDuration(130).start()
            }.start()
            onGo(it.idx)
            true
          } else {
            false
          }
        }
      }

      if (it.idx == INICIO) {
        // Halo bloom + anillos que se amplian hacia afuera, sin recuadro ni caja.
        val glow = View(a).apply {
          background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            gradientType = android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT
            // The radius is half of the 48 dp view, so the fade reaches transparent at its edge.
            gradientRadius = a.dp(24).toFloat()
            colors = intArrayOf(Neon.withAlpha(p.accent, 100), Neon.withAlpha(p.accent, 0))
          }
          layoutParams = android.widget.FrameLayout.LayoutParams(
              a.dp(48), a.dp(48), Gravity.CENTER)
        }
        cell.addView(glow)

        repeat(2) { waveIndex ->
          val wave = View(a).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
              shape = android.graphics.drawable.GradientDrawable.OVAL
              setColor(Color.TRANSPARENT)
              setStroke(a.dp(2), Neon.withAlpha(p.accent, 175))
            }
            layoutParams = android.widget.FrameLayout.LayoutParams(
                a.dp(42), a.dp(42), Gravity.CENTER)
          }
          cell.addView(wave)
          // A 42 dp ring grows from about 26 dp to about 51 dp while fading out.
          ObjectAnimator.ofPropertyValuesHolder(
              wave,
              PropertyValuesHolder.ofFloat("scaleX", 0.62f, 1.22f),
              PropertyValuesHolder.ofFloat("scaleY", 0.62f, 1.22f),
              PropertyValuesHolder.ofFloat("alpha", 0.90f, 0f)
          ).apply {
            duration = 2_200
            interpolator = DecelerateInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            start()
            // Desfasa cada anillo medio ciclo respecto del otro.
            currentPlayTime = (SystemClock.uptimeMillis() + waveIndex * 1_100L) %
                duration
          }.also { anim ->
            // The ring stops when its view leaves the window and starts again, with the same
            // offset, when the view comes back.
            wave.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
              override fun onViewAttachedToWindow(v: View) {
                if (!anim.isStarted) {
                  anim.start()
                  anim.currentPlayTime = (SystemClock.uptimeMillis() + waveIndex * 1_100L) % anim.duration
                }
              }
              override fun onViewDetachedFromWindow(v: View) {
                anim.cancel()
              }
            })
          }
        }
      }

      // Added after the glow and rings so the icon draws on top of them.
      cell.addView(img)
      row.addView(cell)
    }
  }
}
