package com.galsanor.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

// This file shows part 8 of 9 of the LokyActivity class. This part holds the
// immersive full-screen setup, the dance animations, the lid and face-colour
// helpers, and the touch handling that decides when the screen should close.
// Members used here but declared in other parts of the class:
//   private fun updateStagePlayer()
//   private fun logLoky(msg: String)
//   private fun lokyWake()
//   override fun finish()
//   private fun dp(value: Int): Int
class LokyActivity : Activity() {

    private var danceWrap: FrameLayout? = null
    private var danceAnim: AnimatorSet? = null
    private var dancing = false
    private var danceParty = false
    private var partyOn = false
    private var playerBarView: View? = null

    private fun stageBtn(icon: Int, sizeDp: Int, desc: String, action: () -> Unit): ImageButton {
        val b = ImageButton(this).apply {
            setImageResource(icon); setColorFilter(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0x22FFFFFF)
            }
            setPadding(dp(11), dp(11), dp(11), dp(11)); contentDescription = desc
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
            // The player UI is refreshed after every button action.
            setOnClickListener { action(); updateStagePlayer() }
        }
        return b
    }

    // ── Imersão ──────────────────────────────────────────────────

    // Diagnóstico: as barras do sistema estão visíveis agora?
    private fun lokyBarsVisible(): Boolean {
        // Any failure, or null insets before the view is attached, reports the bars as hidden.
        return try {
            if (Build.VERSION.SDK_INT >= 30) {
                val ins = window.decorView.rootWindowInsets
                ins != null &&
                    (ins.isVisible(WindowInsets.Type.statusBars()) ||
                        ins.isVisible(WindowInsets.Type.navigationBars()))
            } else {
                (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
            }
        } catch (e: Exception) { false }
    }

    // Tela cheia: fundo preto, barras transparentes e escondidas (voltam só com gesto).
    private fun applyLokyImmersive() {
        try {
            // Both the deprecated flags and the insets controller are set. Exceptions are
            // swallowed, so a failure leaves whatever state was applied so far.
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.BLACK))
            window.navigationBarColor = Color.TRANSPARENT
            window.statusBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= 30) {
                // Lets content draw under the transparent bars instead of being inset.
                window.setDecorFitsSystemWindows(false)
            }
            @Suppress("DEPRECATION") run {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
                if (Build.VERSION.SDK_INT >= 28) {
                    window.attributes = window.attributes.apply {
                        layoutInDisplayCutoutMode =
                            android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
                val flags = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or flags
            }
            if (Build.VERSION.SDK_INT >= 30) {
                val types = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
                window.insetsController?.apply {
                    hide(types)
                    // Bars come back only transiently on swipe and hide again by themselves.
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                // Repete pelo controlador do decorView.
                window.decorView.windowInsetsController?.apply {
                    hide(types)
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        } catch (e: Exception) { }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reaplica a tela cheia sempre que a janela volta a ter foco.
        if (hasFocus) applyLokyImmersive()
    }

    // ── Animação de dança ("enquanto a música toca") ─────────────
    private fun startDance() {
        val wrap = danceWrap ?: return
        dancing = true
        // Party mode is captured at start. Changing partyOn later has no effect until the next
        // startDance.
        danceParty = partyOn
        // Gira sobre a BASE (pivô no rodapé) em vez do centro.
        wrap.post { wrap.pivotY = wrap.height.toFloat() }
        if (danceParty) { startPartyDance(wrap); return }

        // Translations are in dp times density. Rotation is in degrees and is not scaled.
        val d = resources.displayMetrics.density
        // Ciclos alinhados: 1876 ms = 2 batidas; sway e squash 938 ms = 1 batida.
        val bounce = ObjectAnimator.ofFloat(wrap, "translationY",
            0f, -20f * d, 0f, -9f * d, 0f, -24f * d, 0f, -9f * d, 0f).apply {
            // 9 values make 8 equal segments of about 234 ms. The two deep hops (-20 and -24 dp)
            // land one per beat.
            duration = 1876; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        val sway = ObjectAnimator.ofFloat(wrap, "rotation", -7f, 7f).apply {
            duration = 938; repeatCount = ValueAnimator.INFINITE
            // REVERSE makes a full -7 to 7 to -7 swing take 1876 ms, matching the bounce cycle.
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
        }
        val balance = ObjectAnimator.ofFloat(wrap, "translationX",
            0f, -11f * d, 0f, 11f * d, 0f).apply {
            duration = 1876; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        val squashY = ObjectAnimator.ofFloat(wrap, "scaleY", 1f, 0.92f, 1.03f, 1f).apply {
            duration = 938; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        val squashX = ObjectAnimator.ofFloat(wrap, "scaleX", 1f, 1.06f, 0.97f, 1f).apply {
            duration = 938; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        danceAnim = AnimatorSet().apply {
            playTogether(bounce, sway, balance, squashY, squashX); start()
        }
    }

    // Modo PARTY: coreografia em laço de 6 s.
    private fun startPartyDance(wrap: FrameLayout) {
        val d = resources.displayMetrics.density
        // 13 values per property make 12 segments of 500 ms. From 0 to 2 s there are big jumps
        // with a small tilt, from 2 to 4 s a side slide, and from 4 to 6 s small hops with a wide
        // tilt.
        val total = 6000L
        fun kf(prop: String, vararg v: Float): ObjectAnimator = ObjectAnimator.ofFloat(wrap, prop, *v).apply {
            duration = total; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        val jump = kf("translationY",
            0f, -36f * d, 0f, -36f * d, 0f, 0f, 0f, 0f, 0f, -16f * d, 0f, -16f * d, 0f)
        val slide = kf("translationX",
            0f, 0f, 0f, 0f, 0f, -20f * d, 20f * d, -20f * d, 0f, 0f, 0f, 0f, 0f)
        val tilt = kf("rotation",
            0f, -6f, 0f, 6f, 0f, 0f, 0f, 0f, 0f, -13f, 13f, -13f, 0f)
        val squashY = kf("scaleY",
            1f, 1.05f, 0.88f, 1.05f, 0.88f, 1f, 1f, 1f, 1f, 0.92f, 1.04f, 0.92f, 1f)
        val squashX = kf("scaleX",
            1f, 0.96f, 1.08f, 0.96f, 1.08f, 1f, 1f, 1f, 1f, 1.06f, 0.97f, 1.06f, 1f)
        danceAnim = AnimatorSet().apply {
            playTogether(jump, slide, tilt, squashY, squashX); start()
        }
    }

    private fun stopDance() {
        dancing = false
        // cancel() leaves the view at its current mid-animation pose, hence the animate() back to
        // rest below.
        danceAnim?.cancel()
        danceAnim = null
        danceParty = false
        // Volta à pose parada SUAVE (220 ms) — não corta seco.
        danceWrap?.animate()?.rotation(0f)?.translationY(0f)?.translationX(0f)
            ?.scaleX(1f)?.scaleY(1f)?.setDuration(220)?.start()
    }

    /** Pálpebra oval com a cor do rosto em volta de ([cx], [cy]); começa fechada (scaleY 0). */
    private fun makeLid(stageSize: Int, cx: Float, cy: Float, w: Float, h: Float): View {
        // The lid is 8% wider and 4% taller than the eye. cx, cy, w and h are fractions of
        // stageSize, so stageSize 1000 with w 0.1 gives lidW 108.
        val lidW = (1.08f * w * stageSize).toInt()
        val lidH = (1.04f * h * stageSize).toInt()
        val left = (stageSize * cx - lidW / 2f).toInt()
        val top = (stageSize * cy - lidH / 2f).toInt()
        val color = faceColorNear(cx, cy, w, h)
        return View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            layoutParams = FrameLayout.LayoutParams(lidW, lidH, Gravity.TOP or Gravity.START).apply {
                leftMargin = left
                topMargin = top
            }
            // Pivot at the top, so raising scaleY from 0 lowers the lid downward.
            pivotY = 0f
            scaleY = 0f
        }
    }

    /** Cor escura do rosto logo acima e ao lado do ponto; senão NAVY_SURFACE. */
    private fun faceColorNear(cx: Float, cy: Float, rx: Float, ry: Float): Int {
        return try {
            // The bitmap is decoded on every call and recycled below, so each lid costs one full
            // decode.
            val bmp = BitmapFactory.decodeResource(resources, R.drawable.loky)
                ?: return Neon.NAVY_SURFACE
            fun sample(fx: Float, fy: Float): Int {
                val w = bmp.width
                val h = bmp.height
                val x = (w * fx).toInt().coerceIn(0, w - 1)
                val y = (h * fy).toInt().coerceIn(0, h - 1)
                return bmp.getPixel(x, y)
            }
            // Two samples: one above the point by 0.85 of ry, and one beside it on the outer side
            // (further left for points in the left half). Only opaque, dark pixels qualify, and
            // the darkest wins.
            val pick = listOf(
                sample(cx, cy - ry * 0.85f),
                sample(if (cx < 0.5f) cx - rx * 0.95f else cx + rx * 0.95f, cy),
            ).filter { Color.alpha(it) > 200 && luminance(it) < 0.45f }
                .minByOrNull { luminance(it) }
            bmp.recycle()
            pick ?: Neon.NAVY_SURFACE
        } catch (e: Exception) {
            Neon.NAVY_SURFACE
        }
    }

    /**
     * Rec. 601 weights, giving 0 to 1. For example, pure red gives 0.299 and white gives 1.0.
     */
    private fun luminance(c: Int): Float =
        (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255f

    // Qualquer toque acorda. Toque dentro da barra do player (com folga) segue
    // normal; fora dela fecha a Activity.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN decides. Once a gesture starts inside, its MOVE and UP events reach the
        // children. Returning true after finish() consumes the down, so nothing underneath gets a
        // click.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            lokyWake()
            val bar = playerBarView
            val dentro = if (bar != null) {
                val r = android.graphics.Rect()
                bar.getGlobalVisibleRect(r)
                val medido = r.width() > 0 && r.height() > 0
                if (medido) {
                    // Negative insets grow the rect: 20 dp wider on each side and 28 dp taller
                    // above and below, so near misses still count as the player.
                    r.inset(-dp(20), -dp(28))
                    r.contains(ev.rawX.toInt(), ev.rawY.toInt())
                } else {
                    // Barra ainda sem medida: o rodapé conta como player.
                    ev.rawY >= resources.displayMetrics.heightPixels - dp(180)
                }
            } else ev.rawY >= resources.displayMetrics.heightPixels - dp(180)
            logLoky("toque x=${ev.rawX.toInt()} y=${ev.rawY.toInt()} dentro=$dentro")
            if (dentro) return super.dispatchTouchEvent(ev)
            finish()
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

}
