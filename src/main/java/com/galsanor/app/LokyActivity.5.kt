package com.galsanor.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LokyActivity : Activity() {

    private var blinkAnim: ValueAnimator? = null

    private var lidLeft: View? = null
    private var lidRight: View? = null

    private lateinit var danceHandler: Handler

    private var danceWrap: FrameLayout? = null
    private var dancing = false
    private var partyOn = false

    private var cloudView: View? = null
    private var cloudText: TextView? = null
    private var cloudFloatAnim: AnimatorSet? = null
    private lateinit var lokyChips: List<TextView>
    private var lokyCloudSide = 0

    private var lokyTypeGen = 0

    private var lokyChatterIdx = 0
    private lateinit var lokyHoraLoca: List<String>
    private var lokyLastPauseFactAt = 0L

    private lateinit var lokyCarga: List<String>
    private lateinit var cargaDeck: Neon.PhraseDeck
    /** Fechas notables del día (mes 1-12, día, frase). */
    private lateinit var lokyEfemerides: List<Triple<Int, Int, String>>

    // ── Reposo + despertar ──────────────────────────────────────
    private var stageRoot: View? = null
    private var wakeGlow: View? = null
    private var lokyDimmed = false
    private var lokyLastWakeAt = 0L
    private var lokyDimAnim: ValueAnimator? = null

    /**
     * Ronda de charla: una cosa por turno. Con música y fiesta → frase de hora loca;
     * con música sin fiesta → rota fiesta / dato (o fiesta si no hay dato) / tecno;
     * pausado → como mucho cada 3 min un dato, y si no hay, algo de tecno.
     */
    private lateinit var horaLocaDeck: Neon.PhraseDeck

    private fun lokySayByTurn() {
        lokyChatterIdx++
        if (MusicService.isPlaying()) {
            if (partyOn) {
                lokyTypeSay(lokyHoraLoca[horaLocaDeck.next()]); return
            }
            // lokyChatterIdx is incremented first, so the first playing turn (1) tries a dato.
            when (lokyChatterIdx % 3) {
                0 -> lokyFiestaNext()
                1 -> if (!lokyDatoNext()) lokyFiestaNext()
                else -> lokyTypeSay(lokyTecnoNext())
            }
            return
        }
        val now = System.currentTimeMillis()
        if (now - lokyLastPauseFactAt < 180_000L) return // charla tranqui entre datazos
        // The timestamp is set even when no dato exists and tecno is said instead, so the 3-minute
        // throttle covers both.
        lokyLastPauseFactAt = now
        if (!lokyDatoNext()) lokyTypeSay(lokyTecnoNext(), minHoldMs = 15_000)
    }

    /** Devuelve la frase de la efeméride de hoy, o null si no hay.
     *  Sale una sola vez por día. */
    private fun lokyEfemerideHoy(): String? {
        val cal = Calendar.getInstance()
        val hoy = lokyEfemerides.firstOrNull {
            // Calendar.MONTH is zero-based, so the +1 matches the 1-12 months in lokyEfemerides.
            it.first == cal.get(Calendar.MONTH) + 1 && it.second == cal.get(Calendar.DAY_OF_MONTH)
        } ?: return null
        val prefs = getSharedPreferences("atomdown", Context.MODE_PRIVATE)
        // Locale.US keeps the digits ASCII, so the stored key compares equal across locales. The
        // key is saved in prefs, so the once-a-day rule survives restarts.
        val diaKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (prefs.getString("loky_efem_day", "") == diaKey) return null // ya tiró la palabra hoy
        prefs.edit().putString("loky_efem_day", diaKey).apply()
        return hoy.third
    }

    /** Efeméride del día, y si no hay, la siguiente frase de carga. */
    private fun lokyCargaNext() {
        lokyEfemerideHoy()?.let { lokyTypeSay(it); return }
        lokyTypeSay(lokyCarga[cargaDeck.next()])
    }

    /** Baja (o sube) la luminosidad del escenario para el reposo / el despertar. */
    private fun lokySetDim(dim: Boolean, iris: Boolean = false) {
        if (lokyDimmed == dim) return
        // The flag changes even when there is no view to animate, so a later call with the same
        // value does nothing.
        lokyDimmed = dim
        val target = stageRoot ?: danceWrap ?: return
        lokyDimAnim?.cancel()
        try { target.animate().cancel() } catch (_: Exception) {}
        val to = if (dim) 0.35f else 1.0f
        if (Neon.animationsReduced(this)) { target.alpha = to; return }
        lokyDimAnim = ValueAnimator.ofFloat(target.alpha, to).apply {
            duration = if (iris) 450 else 900
            // Each frame reads stageRoot or danceWrap again instead of holding on to target.
            addUpdateListener { val v = it.animatedValue as Float; (stageRoot ?: danceWrap)?.alpha = v }
            start()
        }
    }

    /** Despierta el escenario y anota la hora del último despertar. */
    private fun lokyWake() {
        lokyLastWakeAt = System.currentTimeMillis()
        // lokyLastWakeAt is always updated, but the glow only fires when the stage was dimmed.
        if (lokyDimmed) { lokySetDim(false, iris = true); pulseWakeGlow() }
    }

    private fun pulseWakeGlow() {
        val g = wakeGlow ?: return
        try {
            g.animate().cancel()
            if (Neon.animationsReduced(this)) { g.alpha = 0f; return }
            g.alpha = 0f
            g.animate().alpha(0.9f).setDuration(140).withEndAction {
                try { g.animate().alpha(0f).setDuration(750).start() } catch (_: Exception) {}
            }.start()
        } catch (_: Exception) {}
    }

    /** Garantía total: la burbuja SIEMPRE vuelve a ser visible antes de hablar. */
    private fun ensureCloudVisible() {
        val c = cloudView ?: return
        c.visibility = View.VISIBLE
        c.bringToFront()
    }

    // ── Cola de habla: cada dicho espera su turno y se lee entero ──────
    private val lokySpeechQueue = ArrayDeque<Triple<String, Long, Boolean>>() // texto, presTiempo, esCancion
    private var lokySpeaking = false
    private var lokyDrainStep: Runnable? = null
    private var lokyLastSayAt = 0L
    private var lokyCurrentIsSong = false

    private fun lokyTypeSay(phrase: String, minHoldMs: Long = 0, isSong: Boolean = false) {
        if (phrase.isBlank()) return
        // Cola chica: 3 toques rápidos juntos se acotan (se descartan las VIEJAS).
        if (lokySpeechQueue.size >= 2) lokySpeechQueue.removeFirst()
        lokySpeechQueue.addLast(Triple(phrase, minHoldMs, isSong))
        if (!lokySpeaking) lokyDrainSpeech()
    }

    private fun lokyDrainSpeech() {
        val item = lokySpeechQueue.removeFirstOrNull()
        if (item == null) {
            lokySpeaking = false
            lokyFadeCloudOut()
            return
        }
        lokySpeaking = true
        lokyCurrentIsSong = item.third
        // PAUSA entre un dicho y el siguiente, así se van los globitos y no reflotan al
        // toque.
        val gap = 15_000L
        // A zero lokyLastSayAt means nothing has been said yet, so the first item skips the gap.
        // Otherwise the item goes back to the front and waits out the rest of the 15 s. For
        // example, a phrase said 4 s ago means a wait of 11 s.
        if (lokyLastSayAt > 0) {
            val since = System.currentTimeMillis() - lokyLastSayAt
            if (since < gap) {
                // Mientras espera, la burbuja se achica y se va despacito.
                lokySpeechQueue.addFirst(item)
                // The pending step is kept so lokyCutSongComment can remove it before draining
                // early.
                val step = Runnable { lokyDrainSpeech() }; lokyDrainStep = step
                lokyFadeCloudOut()
                danceHandler.postDelayed(step, gap - since)
                return
            }
        }
        val charDelay = if (item.first.length > 90) 16L else 34L
        // If the phrase is 100 chars long, 100 × 16 + 3200 = 4800 ms. A 50-char phrase gives 50 ×
        // 34 + 3200 = 4900 ms. A larger minHoldMs, such as 15000, takes over.
        val hold = maxOf(item.first.length * charDelay + 3200, item.second)
        val step = Runnable { lokyDrainSpeech() }; lokyDrainStep = step
        // The next drain is posted before typing starts, so an exception in lokyTypeSayNow still
        // moves the queue along.
        danceHandler.postDelayed(step, hold)
        try { lokyTypeSayNow(item.first) } catch (e: Exception) { logLoky("error al decir: ${e.javaClass.simpleName}: ${e.message}") }
    }

    /** Si lo que se está diciendo es un comentario de canción, lo corta y pasa al
        siguiente dicho de la cola. */
    private fun lokyCutSongComment() {
        if (!lokySpeaking || !lokyCurrentIsSong) return // hablan otros: no se pisan
        lokyDrainStep?.let { danceHandler.removeCallbacks(it) }
        // The next item still waits out the 15 s gap, counted from when the cut comment started.
        lokyDrainSpeech()
    }

    /** Mueve la burbuja de lado en cada dicho (alterna arriba-izquierda / centro / arriba-derecha / centro)
        para que no salga siempre en el mismo lugar. */
    private fun lokyMoveCloud(tv: TextView) {
        val lp = tv.layoutParams as? FrameLayout.LayoutParams ?: return
        lokyCloudSide++
        when (lokyCloudSide % 4) {
            1 -> { lp.gravity = Gravity.TOP or Gravity.START;  lp.leftMargin = dp(16);  lp.rightMargin = 0 }
            3 -> { lp.gravity = Gravity.TOP or Gravity.END;    lp.leftMargin = 0;       lp.rightMargin = dp(16) }
            else -> { lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; lp.leftMargin = 0; lp.rightMargin = 0 }
        }
        tv.layoutParams = lp
    }

    /** La burbuja se deshace hacia abajo (el globo se achica y se va flotando) en vez de cortarse. */
    private fun lokyFadeCloudOut() {
        val c = cloudView ?: return
        if (Neon.animationsReduced(this)) { c.visibility = View.INVISIBLE; return }
        // If a new phrase bumps lokyTypeGen before the fade ends, the end action leaves the cloud
        // visible.
        val gen = lokyTypeGen
        stopCloudFloat()
        c.animate().cancel()
        // The pivot moves to the bottom centre only once the view has been measured. Before that
        // the default pivot is kept.
        if (c.measuredHeight > 0) {
            c.pivotX = c.measuredWidth / 2f
            c.pivotY = c.measuredHeight.toFloat()
        }
        c.animate().alpha(0f).scaleX(0.7f).scaleY(0.7f).translationY(dp(12).toFloat())
            .setDuration(380).setInterpolator(AccelerateInterpolator())
            .withEndAction { if (gen == lokyTypeGen) c.visibility = View.INVISIBLE }
            .start()
    }

    /** El globo "flota" suave (sube/baja y se mece). */
    private fun startCloudFloat() {
        val c = cloudView ?: return
        if (Neon.animationsReduced(this)) return
        // This guard keeps a second infinite float set from stacking on the first.
        if (cloudFloatAnim != null) return
        val up = ObjectAnimator.ofFloat(c, "translationY", 0f, -dp(6).toFloat()).apply {
            duration = 2300; repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
        }
        val sway = ObjectAnimator.ofFloat(c, "rotation", -1.1f, 1.1f).apply {
            duration = 3400; repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
        }
        cloudFloatAnim = AnimatorSet().apply { playTogether(up, sway); start() }
    }

    private fun stopCloudFloat() {
        cloudFloatAnim?.cancel(); cloudFloatAnim = null
        // Cancel leaves the rotation mid-sway, so it is reset to level here.
        cloudView?.rotation = 0f
    }

    private fun lokyTypeSayNow(phrase: String) {
        for (chip in lokyChips) if (chip.visibility == View.VISIBLE) {
            chip.animate().cancel(); chip.visibility = View.INVISIBLE
        }
        // The time is stamped before the cloudText check, so the gap applies even without a cloud.
        lokyLastSayAt = System.currentTimeMillis()
        logLoky("dice: $phrase")
        val c = cloudText ?: return
        ensureCloudVisible()                                // se ve SIEMPRE, sin falta
        lokyMoveCloud(c)                                    // alterna de lado
        lokyTypeGen++
        popCloud()                                          // se infla chiquito al aparecer
        lokyScatterWord()                                   // una palabra escapa flotando
        if (!dancing) lokyHop()                             // saltito al hablar
        // Color de acento del tema para el texto de la burbuja.
        val styled = Neon.lokySpeech(phrase, ThemePresets.accents(this).first)
        if (Neon.animationsReduced(this)) { c.text = styled; return }
        if (!dancing) lokyTalkPulse(phrase.length)
        c.text = styled
    }

    private fun lokyHop() {
        val w = danceWrap ?: return
        if (Neon.animationsReduced(this)) return
        w.animate().cancel()
        w.animate().translationY(-dp(9).toFloat()).setDuration(150).withEndAction {
            w.animate().translationY(0f).setDuration(320)
                .setInterpolator(OvershootInterpolator(2.2f)).start()
        }.start()
    }

    private fun blink() {
        val l = lidLeft ?: return
        val r = lidRight ?: return
        blinkAnim?.cancel()
        // The repeated 1 holds the scale at 1 for the middle third, about 160 of the 480 ms.
        blinkAnim = ValueAnimator.ofFloat(0f, 1f, 1f, 0f).apply {
            duration = 480
            addUpdateListener { v ->
                val s = v.animatedValue as Float
                l.scaleY = s; r.scaleY = s
            }
            start()
        }
    }

}
