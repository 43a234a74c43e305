package com.galsanor.app

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.View

class LokyActivity : Activity() {
    // Fades the stage out first; the delayed post finishes anyway if the end action never runs.
    override fun finish() {
        if (!stageFadingOut && !isFinishing && stageRoot != null &&
            !Neon.animationsReduced(this)) {
            // Set before the animation starts, so the finish() calls from the end action and the
            // delayed post skip this branch and reach super.finish().
            stageFadingOut = true
            try {
                val view = stageRoot
                view!!.animate().alpha(0f).setDuration(280L).withEndAction {
                    try {
                        finish()
                    } catch (ignored: Exception) {
                    }
                }.start()
                Handler(Looper.getMainLooper()).postDelayed({
                    // Once the end action has run super.finish(), isFinishing is true and this
                    // fallback does nothing.
                    if (!isFinishing) {
                        try {
                            finish()
                        } catch (ignored: Exception) {
                        }
                    }
                }, 450L)
                return
            } catch (ignored: Exception) {
            }
        }
        super.finish()
        // The view has already faded itself, so the window switch gets no transition of its own.
        overridePendingTransition(0, 0)
    }

    private fun armMotionSensor() {
        try {
            val sm = getSystemService(SensorManager::class.java)
            val acc = if (sm == null) {
                null
            } else {
                sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            }
            if (sm != null && acc != null) {
                // 2 is SensorManager.SENSOR_DELAY_UI.
                sm.registerListener(lokyMotionListener, acc, 2)
                // Stored only when an accelerometer exists, so onPause and onDestroy unregister
                // only when a listener was registered.
                lokySensorMgr = sm
            }
        } catch (ignored: Exception) {
        }
    }

    private var cloudFloatAnim: android.animation.AnimatorSet? = null
    private var talkPulseAnim: android.animation.ObjectAnimator? = null

    private var floatAnim: android.animation.AnimatorSet? = null
    private var stageShadow: View? = null
    private var shadowAnim: android.animation.AnimatorSet? = null
    private var danceAnim: android.animation.AnimatorSet? = null
    private var blinkAnim: android.animation.ValueAnimator? = null

    override fun onPause() {
        super.onPause()
        // Animators are paused rather than cancelled so onResume continues them from the same
        // point.
        stagePaused = true
        clockHandler.removeCallbacks(clockLoop)
        danceHandler.removeCallbacks(danceWatch)
        danceHandler.removeCallbacks(lokyChatterLoop)
        blinkHandler.removeCallbacks(blinkLoop)
        blinkHandler.removeCallbacks(charmLoop)

        try {
            if (lokySensorMgr != null) {
                lokySensorMgr!!.unregisterListener(lokyMotionListener)
            }
        } catch (ignored: Exception) {

        }
        if (floatAnim != null) {
            floatAnim!!.pause()
        }
        if (shadowAnim != null) {
            shadowAnim!!.pause()
        }
        if (cloudAnim != null) {
            cloudAnim!!.pause()
        }
        if (danceAnim != null) {
            danceAnim!!.pause()
        }
        if (cloudFloatAnim != null) {
            cloudFloatAnim!!.pause()
        }
        if (talkPulseAnim != null) {
            talkPulseAnim!!.pause()
        }
        if (lokyDimAnim != null) {
            lokyDimAnim!!.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        stagePaused = false
        partyOn = LokyLists.partyOn(this)
        if (!partyOn) {
            partyKick = false
        }
        // Each callback is removed before it is posted, so repeated onResume calls never run two
        // copies of a loop.
        clockHandler.removeCallbacks(clockLoop)
        clockHandler.postDelayed(clockLoop, 15000L)
        danceHandler.removeCallbacks(danceWatch)
        danceHandler.removeCallbacks(lokyChatterLoop)
        blinkHandler.removeCallbacks(blinkLoop)
        blinkHandler.removeCallbacks(charmLoop)
        danceHandler.postDelayed(danceWatch, 700L)
        danceHandler.postDelayed(lokyChatterLoop, 2000L)
        blinkHandler.postDelayed(blinkLoop, 1500L)
        blinkHandler.postDelayed(charmLoop, 4000L)
        // Re-registered on every resume because onPause unregisters the listener.
        armMotionSensor()
        if (floatAnim != null) {
            floatAnim!!.resume()
        }
        if (shadowAnim != null) {
            shadowAnim!!.resume()
        }
        if (cloudAnim != null) {
            cloudAnim!!.resume()
        }
        if (danceAnim != null) {
            danceAnim!!.resume()
        }
        if (cloudFloatAnim != null) {
            cloudFloatAnim!!.resume()
        }
        if (talkPulseAnim != null) {
            talkPulseAnim!!.resume()
        }
        if (lokyDimAnim != null) {
            lokyDimAnim!!.resume()
        }
    }

    override fun onDestroy() {
        lokyTypeGen++
        blinkHandler.removeCallbacksAndMessages(null)
        // A null token removes every pending callback and message on the handler, not just the
        // named loops.
        clockHandler.removeCallbacksAndMessages(null)
        clockTimeTv = null
        clockDateTv = null
        playerBarView = null
        playerNeonSpin = null
        playerTitleTv = null
        playerArtistTv = null
        playerPosTv = null
        playerDurTv = null
        playerSeek = null
        playerPlayBtn = null
        playerPlaySpin = null
        playerPrevBtn = null
        playerNextBtn = null
        // Cleared here so code reading the flag sees the stage as closed.
        stageOpen = false


        try {
            if (powerOffReceiver != null) {
                // unregisterReceiver throws if the receiver is not registered; the catch absorbs
                // that.
                unregisterReceiver(powerOffReceiver)
            }
        } catch (ignored: Exception) {

        }
        powerOffReceiver = null
        try {
            if (lokySensorMgr != null) {
                lokySensorMgr!!.unregisterListener(lokyMotionListener)
            }
        } catch (ignored: Exception) {

        }
        lokySensorMgr = null
        try {
            if (lokyPowerReceiver != null) {
                unregisterReceiver(lokyPowerReceiver)
            }
        } catch (ignored: Exception) {

        }
        lokyPowerReceiver = null
        if (blinkAnim != null) {
            blinkAnim!!.cancel()
        }
        blinkAnim = null
        if (floatAnim != null) {
            floatAnim!!.cancel()
        }
        floatAnim = null
        if (shadowAnim != null) {
            shadowAnim!!.cancel()
        }
        shadowAnim = null
        stageShadow = null
        danceHandler.removeCallbacksAndMessages(null)
        if (danceAnim != null) {
            danceAnim!!.cancel()
        }
        danceAnim = null
        if (cloudAnim != null) {
            cloudAnim!!.cancel()
        }
        stopCloudFloat()
        if (talkPulseAnim != null) {
            talkPulseAnim!!.cancel()
        }
        talkPulseAnim = null
        if (lokyDimAnim != null) {
            lokyDimAnim!!.cancel()
        }
        lokyDimAnim = null
        cloudAnim = null
        IdleWatcher.onSaverClosed()
        super.onDestroy()
    }



    private fun dp(value: Int): Int {
        // Truncates rather than rounds: at density 2.75, dp(10) = 27.5 → 27.
        return (value * resources.displayMetrics.density).toInt()
    }

    private class SpeechBubbleDrawable(
        private val radius: Float,
        private val tailHalf: Float,
        private val tailH: Float,
        private val strokePx: Float,
        private val fillTop: Int = Color.WHITE,
        private val fillBottom: Int = Color.rgb(232, 249, 252),
        private val strokeColor: Int = Color.parseColor("#2FBFD9"),
        private val glowColor: Int = strokeColor,
    ) : Drawable() {
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#2FBFD9")
            style = Paint.Style.STROKE
        }
        /** Glow intensity of the outline; scales the alpha and width of the glow strokes. */
        var glowPulse: Float = 0.7f

        override fun draw(canvas: Canvas) {
            val b = bounds
            val inset = strokePx * 1.8f
            val l = b.left + inset
            val t = b.top + inset
            val r = b.right - inset
            // The body stops tailH (plus a little inset) above the bottom, leaving that strip for
            // the tail tip.
            val bb = b.bottom - tailH - inset * 0.4f
            val cx = (l + r) / 2f

            // Body outline (rounded rect with tail).
            val body = Path().apply {
                val corner = radius * 1.5f
                addRoundRect(l, t, r, bb, corner, corner, Path.Direction.CW)
            }
            val tail = Path().apply {
                // The tail base starts radius * 0.35 above the body's bottom edge, so it overlaps
                // the body and the union leaves no gap.
                moveTo(cx - tailHalf, bb - radius * 0.35f)
                lineTo(cx, b.bottom - inset * 0.4f)
                lineTo(cx + tailHalf, bb - radius * 0.35f)
                close()
            }
            // Union merges tail and body into one outline, so the glow and outline strokes draw no
            // seam where they meet.
            body.op(tail, Path.Op.UNION)

            // Soft shadow: the body drawn translucent black, shifted down.
            fillPaint.shader = null
            fillPaint.color = Color.argb(46, 0, 0, 0)
            canvas.save()
            // The shadow is shifted down by 22% of the radius; save/restore keeps the shift off
            // the later strokes and fill.
            canvas.translate(0f, radius * 0.22f)
            canvas.drawPath(body, fillPaint)
            canvas.restore()
            // Glow: a wide faint stroke, then a narrower brighter one, both scaled by glowPulse.
            val gr = Color.red(glowColor)
            val gg = Color.green(glowColor)
            val gb = Color.blue(glowColor)
            // With glowPulse 0.7 the wide stroke gets alpha 10 + 18.2 = 28 and the narrow one 70 +
            // 77 = 147, width 4.55 × strokePx. Within 0..1, alphas stay in 10–36 and 70–180.
            strokePaint.color = Color.argb((10 + 26 * glowPulse).toInt(), gr, gg, gb)
            strokePaint.strokeWidth = strokePx * 7f
            canvas.drawPath(body, strokePaint)
            strokePaint.color = Color.argb((70 + 110 * glowPulse).toInt(), gr, gg, gb)
            strokePaint.strokeWidth = strokePx * (3.5f + 1.5f * glowPulse)
            canvas.drawPath(body, strokePaint)
            // Vertical fill gradient from top to bottom.
            fillPaint.color = fillTop
            // The gradient spans only the body, top to bb; CLAMP paints the tail below bb with
            // fillBottom.
            fillPaint.shader = LinearGradient(
                0f,
                t,
                0f,
                bb,
                fillTop,
                fillBottom,
                Shader.TileMode.CLAMP,
            )
            canvas.drawPath(body, fillPaint)
            fillPaint.shader = null
            // Outline stroke.
            strokePaint.color = strokeColor
            strokePaint.strokeWidth = strokePx
            canvas.drawPath(body, strokePaint)
        }

        override fun setAlpha(alpha: Int) {
            fillPaint.alpha = alpha
            strokePaint.alpha = alpha
        }

        override fun setColorFilter(cf: ColorFilter?) {
            fillPaint.colorFilter = cf
            strokePaint.colorFilter = cf
        }

        override fun getOpacity(): Int {
            return PixelFormat.TRANSLUCENT
        }

        override fun getPadding(padding: Rect): Boolean {
            // Bottom padding equal to tailH keeps a host view's content above the tail.
            padding.set(0, 0, 0, tailH.toInt())
            return true
        }
    }

    companion object {
        /**
         * Volatile so a write on one thread is seen by reads on another.
         */
        @Volatile
        var stageOpen = false
    }
}
