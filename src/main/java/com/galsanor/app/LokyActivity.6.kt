package com.galsanor.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/** LOKY a pantalla completa: la mascota animada sobre fondo negro, con reloj, burbuja de
 *  texto, chips y la barra del reproductor.
 */
class LokyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sin animación de entrada del sistema.
        overridePendingTransition(0, 0)
        stageOpen = true
        // Called both before and after the theme is applied, so the immersive setting is the last
        // one the window gets. It is called again once the content is set and at the end of
        // onCreate.
        applyLokyImmersive()
        ThemeUtil.applyMainTheme(this)
        applyLokyImmersive()

        // Modo CARGA: se muestra sobre la pantalla de bloqueo y enciende la pantalla.
        chargingMode = intent?.getBooleanExtra("loky_charging", false) ?: false
        if (chargingMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                if (chargingMode) setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    (if (chargingMode) android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON else 0)
                )
            }
        }
        // En carga, si se DESENCHUFA LOKY se cierra.
        if (chargingMode) {
            powerOffReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: android.content.Context?, i: Intent?) {
                    if (i?.action == Intent.ACTION_POWER_DISCONNECTED) finish()
                }
            }
            // If registration throws, the failure is swallowed, and unplugging will then not close
            // the screen.
            try {
                val f = android.content.IntentFilter(Intent.ACTION_POWER_DISCONNECTED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From TIRAMISU onward the receiver is registered as not exported. The power
                    // broadcast still arrives because the system sends it.
                    registerReceiver(powerOffReceiver, f, android.content.Context.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(powerOffReceiver, f)
                }
            } catch (_: Exception) { /* no crítico */ }
        }

        // Ventana transparente + blur detrás (API 31+).
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            val lp = window.attributes
            // The 28dp radius is converted to pixels. For example, at density 2.75 it is 77 px.
            lp.setBlurBehindRadius((28 * resources.displayMetrics.density).toInt())
            lp.dimAmount = 0f   // sin atenuado detrás
            window.attributes = lp
        }

        // This black root is later shown at 0.35 alpha. The whole tree, black background included,
        // stays partly see-through, so the blurred window behind still shows.
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }  // FONDO 100% NEGRO

        // Luces de discoteca detrás del personaje; arrancan ocultas.
        discoLights = DiscoLightsView(this, animationsReduced = Neon.animationsReduced(this)).apply {
            visibility = View.GONE
        }
        root.addView(discoLights, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // EL PERSONAJE: ocupa ~44% del ancho, centrado.
        val stageSize = (resources.displayMetrics.widthPixels * 0.44).toInt()
        // Contenedor del personaje (el que usa el baile).
        val wrap = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(stageSize, stageSize, Gravity.CENTER)
        }
        val stage = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        val fig = ImageView(this).apply {
            setImageResource(R.drawable.loky)
            contentDescription = null
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        stage.addView(fig)
        // Las dos tapas de los ojos, en fracciones del cuadro: izquierda y derecha.
        lidLeft = makeLid(stageSize, 0.445f, 0.510f, 0.210f, 0.225f)
        lidRight = makeLid(stageSize, 0.732f, 0.475f, 0.180f, 0.224f)
        stage.addView(lidLeft); stage.addView(lidRight)
        wrap.addView(stage)
        // Sombra radial del personaje en el SUELO.
        val shadowW = (stageSize * 0.62).toInt()
        stageShadow = View(this).apply {
            background = GradientDrawable()
                .apply { shape = GradientDrawable.OVAL; gradientType = GradientDrawable.RADIAL_GRADIENT
                    // Alpha 0x59 is 89/255, about 35% black at the centre, fading to fully
                    // transparent at the edge.
                    gradientRadius = shadowW / 2f; colors = intArrayOf(0x59000000.toInt(), Color.TRANSPARENT) }
            alpha = 0.55f
            // With centre gravity, the top margin pushes the oval down from the screen centre. Its
            // top edge sits stageSize + 20dp below the figure's centre, which is 20dp past the
            // figure's bottom edge.
            layoutParams = FrameLayout.LayoutParams(shadowW, dp(26), Gravity.CENTER)
                .apply { topMargin = stageSize + dp(20) }
        }
        root.addView(stageShadow)
        // The shadow is added before the figure, so the figure draws over it.
        root.addView(wrap)
        danceWrap = wrap

        // Burbuja de texto con COLA, anclada arriba del personaje.
        val lkAcc = ThemePresets.accents(this).first
        val bTxt = Neon.blend(lkAcc, Color.WHITE, 0.45f)
        cloudText = TextView(this).apply {
            text = ""; textSize = 12.5f; setTypeface(typeface, android.graphics.Typeface.NORMAL); setTextColor(bTxt)
            setShadowLayer(5f, 0f, 0f, lkAcc)            // resplandor neón del texto
            gravity = Gravity.START; maxWidth = dp(225)
            background = SpeechBubbleDrawable(dp(15), dp(11), dp(11), dp(2), 0xFF0D1B3E.toInt(), 0xFF04081A.toInt(), lkAcc, lkAcc)
            elevation = dp(5).toFloat()
            setPadding(dp(16), dp(12), dp(16), dp(22))
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(168) }
            // The bubble starts with alpha 0 and INVISIBLE. The entry animation below only changes
            // alpha, scale and translation.
            alpha = 0f; scaleX = 1f; scaleY = 1f; visibility = View.INVISIBLE
        }
        root.addView(cloudText)
        cloudView = cloudText   // la burbuja hace también de "nube"
        val bDim = bTxt
        // 5 chips de texto, ocultos al inicio.
        lokyChips = List(5) {
            TextView(this).apply {
                textSize = 12.5f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(bDim)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(0xE60A123C.toInt()); setStroke(dp(1), lkAcc) }
                setPadding(dp(10), dp(5), dp(10), dp(5))
                alpha = 0f; visibility = View.INVISIBLE
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            }.also { root.addView(it) }
        }

        // CARTELITO DE HORA + FECHA (arriba).
        val clockBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(18), dp(8), dp(18), dp(9))
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(52) }
        }
        clockTimeTv = TextView(this).apply {
            textSize = 44f; setTextColor(0xFFFFFFFF.toInt()); setTypeface(typeface, android.graphics.Typeface.BOLD)
            setShadowLayer(10f, 0f, 3f, 0xB3000000.toInt())
            isSingleLine = true                       // nada de salto de línea
            // The width is min(280dp, screen width − 24dp). On a 360dp screen at density 3 that is
            // min(840, 1008) = 840 px. A fixed width plus a single line keeps long text from
            // wrapping.
            layoutParams = LinearLayout.LayoutParams(minOf(dp(280), resources.displayMetrics.widthPixels - dp(24)),
                LinearLayout.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
        }
        clockDateTv = TextView(this).apply {
            textSize = 15f; setTextColor(0xFFBFEFFF.toInt()); setShadowLayer(6f, 0f, 2f, 0xAA000000.toInt())
            isSingleLine = true                       // nada de salto de línea
            layoutParams = LinearLayout.LayoutParams(minOf(dp(280), resources.displayMetrics.widthPixels - dp(24)),
                LinearLayout.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
        }
        // LÍNEA ACENTO entre la hora y la fecha.
        val clockDash = View(this).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dp(2).toFloat(); setColor(0xFF2FBFD9.toInt()) }
            layoutParams = LinearLayout.LayoutParams(dp(34), dp(3)).apply { topMargin = dp(6); bottomMargin = dp(6); gravity = Gravity.CENTER_HORIZONTAL }
        }
        clockBox.addView(clockTimeTv); clockBox.addView(clockDash); clockBox.addView(clockDateTv)
        root.addView(clockBox)

        // BARRA INFERIOR: el reproductor.
        playerBarView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(24).toFloat(); setColor(0xFF000000.toInt())
                // This keeps the accent's RGB and forces alpha to 0x99, which is 60%. The
                // `.toInt()` is needed because that literal does not fit a signed Int.
                setStroke(dp(2), (0x00FFFFFF and lkAcc) or 0x99000000.toInt())   // borde del color de acento
            }
            setPadding(dp(18), dp(12), dp(18), dp(14))
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                // The 108dp bottom margin leaves room for the neon spin strip, which sits lower,
                // at 101–115dp from the bottom.
                val m = dp(18); setMargins(m, 0, m, dp(108))
            }
            // Consume los toques para que no lleguen al fondo.
            setOnClickListener { }
        }.also { bar ->
            bar.addView(TextView(this).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD); maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                setShadowLayer(5f, 0f, 1f, 0xAA000000.toInt())
            }.also { playerTitleTv = it })
            bar.addView(TextView(this).apply { setTextColor(0xFFB9C6FF.toInt()); textSize = 12f; maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }.also { playerArtistTv = it })
            // Barra de progreso + tiempos (seek vía MusicService.seekTo al soltar).
            bar.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@LokyActivity).apply { setTextColor(0xFFB9C6FF.toInt()); textSize = 11f; isSingleLine = true; width = dp(38) }.also { playerPosTv = it })
                addView(SeekBar(this@LokyActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    // Thumb: óvalo blanco con ribete del color de acento.
                    splitTrack = false
                    setPadding(dp(10), dp(10), dp(10), dp(10))
                    progressTintList = android.content.res.ColorStateList.valueOf(lkAcc)
                    thumb = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFFFFFFF.toInt()); setStroke(dp(2), lkAcc); setSize(dp(20), dp(20)) }
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        // Only user drags update the position label here. Programmatic progress
                        // changes leave the label alone.
                        override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) { if (fromUser) playerPosTv?.text = fmtTime(p) }
                        override fun onStartTrackingTouch(sb: SeekBar?) { playerSeeking = true }
                        // Exactly one seek is sent per drag, using the progress at release. Drag
                        // movement alone never seeks.
                        override fun onStopTrackingTouch(sb: SeekBar?) { playerSeeking = false; sb?.let { MusicService.seekTo(it.progress) } }
                    })
                }.also { playerSeek = it })
                addView(TextView(this@LokyActivity).apply { setTextColor(0xFFB9C6FF.toInt()); textSize = 11f; isSingleLine = true; width = dp(38); gravity = Gravity.END }.also { playerDurTv = it })
            })
            bar.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                playerPrevBtn = onCreateStageBtn(this@LokyActivity, R.drawable.ic_skip_prev, 48, "Anterior") { MusicService.prev() }.also { addView(it) }
                // Play/pause con ANILLO DE CARGA alrededor.
                playerPlayBtn = onCreateStageBtn(this@LokyActivity, R.drawable.ic_play_neon, 60, "Reproducir o pausar") { onStagePlayTap() }
                addView(FrameLayout(this@LokyActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(60), dp(60)).apply { leftMargin = dp(10); rightMargin = dp(10) }
                    // The button's LinearLayout params from onCreateStageBtn are replaced so it
                    // fills the 60dp frame. Frame children need FrameLayout params.
                    playerPlayBtn?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    addView(playerPlayBtn)
                    // The ring is added after the button so it draws on top. It starts GONE.
                    playerPlaySpin = LoadingRingView(this@LokyActivity, lkAcc, Neon.animationsReduced(this@LokyActivity), strokeDp = 13f).apply {
                        visibility = View.GONE; layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    }.also { addView(it) }
                })
                // Play/pause translúcido con borde del color de acento.
                playerPlayBtn?.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // This keeps the accent's RGB with alpha 0x4D, which is 77/255. This literal
                    // fits an Int, so it needs no conversion.
                    setColor((0x00FFFFFF and lkAcc) or 0x4D000000)   // color de acento al ~30%
                    setStroke(dp(2), lkAcc)                          // borde neón
                }
                // El ícono del play toma el color de acento.
                playerPlayBtn?.setColorFilter(lkAcc)
                playerNextBtn = onCreateStageBtn(this@LokyActivity, R.drawable.ic_skip_next, 48, "Siguiente") { MusicService.next() }.also { addView(it) }
            })
            // Returning true consumes every touch that reaches the bar itself, so the empty click
            // listener above never runs. The seek bar and buttons still receive touches that land
            // on them first.
            bar.setOnTouchListener { _, _ -> true }
        }
        root.addView(playerBarView)
        // NeonSpinView bajo la barra; se reubica cuando la barra cambia de layout (ver syncNeonSpin).
        playerNeonSpin = NeonSpinView(this, color = lkAcc, animationsReduced = Neon.animationsReduced(this)).apply {
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                dp(14), Gravity.BOTTOM).apply { setMargins(dp(11), 0, dp(11), dp(101)) }
        }
        root.addView(playerNeonSpin)
        // The strip's position depends on the bar's final size, so it is re-synced on every layout
        // pass of the bar.
        playerBarView!!.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> syncNeonSpin() }
        updateStagePlayer()   // relleno inicial desde lo que suena

        // RELOJ: se pinta al entrar y luego lo refresca clockLoop (primera vuelta a los 15 s).
        lastClockMinute = -1; updateStageClock()
        // Removing any pending run first keeps at most one clockLoop queued on this handler.
        clockHandler.removeCallbacks(clockLoop)
        clockHandler.postDelayed(clockLoop, 15_000L)

        // CAPA NEÓN radial del color de acento, que va de opaco al centro a TRANSPARENTE; arranca invisible.
        wakeGlow = View(this).apply {
            background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                gradientRadius = resources.displayMetrics.widthPixels * 0.80f
                // Alpha runs 150 (~59%) at the centre, 42 (~16%) in the middle, and 0 at the edge.
                // The radius is 80% of the screen width.
                colors = intArrayOf(Neon.withAlpha(lkAcc, 150), Neon.withAlpha(lkAcc, 42), 0)
            }
            alpha = 0f
            isClickable = false; isFocusable = false
        }
        root.addView(wakeGlow, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        stageRoot = root
        setContentView(root)
        lokyDimmed = true
        // Entrada con fundido hasta 0.35 de alfa; respeta reducir animaciones.
        if (Neon.animationsReduced(this)) root.alpha = 0.35f
        else {
            root.alpha = 0f
            root.animate().alpha(0.35f).setDuration(650).start()
        }
        // This moves the bubble last in the root's child order, above the clock, the player bar
        // and the glow that were added after it.
        cloudView?.bringToFront()
        applyLokyImmersive()
        if (!Neon.animationsReduced(this)) {
            // FLOTADO: sube/baja y "respira" con un leve cambio de tamaño.
            val ease = android.view.animation.AccelerateDecelerateInterpolator()
            // The float lasts 2300 ms and the breathing 2900 ms. Their round trips are 4.6 s and
            // 5.8 s, so the two motions only line up again every 133.4 s.
            val fly = ObjectAnimator.ofFloat(stage, "translationY", 0f, -dp(12).toFloat()).apply {
                duration = 2300L; repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
            val bx = ObjectAnimator.ofFloat(stage, "scaleX", 1f, 1.03f).apply {
                duration = 2900L; repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
            val by = ObjectAnimator.ofFloat(stage, "scaleY", 1f, 1.03f).apply {
                duration = 2900L; repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
            floatAnim = AnimatorSet().apply { playTogether(fly, bx, by); start() }
            // La sombra se achica y aclara al compás del flotado.
            stageShadow?.let { sh ->
                val sx = ObjectAnimator.ofFloat(sh, "scaleX", 1f, 0.86f).apply {
                    // This matches the float's 2300 ms, so the shadow is smallest exactly while
                    // the figure is highest.
                    duration = 2300; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
                val sy = ObjectAnimator.ofFloat(sh, "scaleY", 1f, 0.86f).apply {
                    duration = 2300; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
                val sa = ObjectAnimator.ofFloat(sh, "alpha", 0.55f, 0.35f).apply {
                    duration = 2300; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
                shadowAnim = AnimatorSet().apply { playTogether(sx, sy, sa); start() }
            }
            // Blinking and the charm loop start in both branches. Only the motion animations
            // depend on reduced animations.
            blinkHandler.postDelayed(blinkLoop, 1500L)
            blinkHandler.postDelayed(charmLoop, 4000L)
            // NUBE: aparece con un leve rebote y luego flota suave.
            cloudView?.let { cv ->
                cv.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(550)
                    .setDuration(420).setInterpolator(OvershootInterpolator(1.6f)).start()
                // The pop-in ends at 550 + 420 = 970 ms, so the drift starts just after, at 1100
                // ms.
                cloudAnim = ObjectAnimator.ofFloat(cv, "translationY", 0f, -dp(5).toFloat()).apply {
                    duration = 2600L; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; interpolator = ease; startDelay = 1100L; start()
                }
            }
        } else {
            // Without animations the bubble is shown at full alpha immediately.
            cloudView?.alpha = 1f; cloudView?.scaleX = 1f; cloudView?.scaleY = 1f
            blinkHandler.postDelayed(blinkLoop, 1500L)
            blinkHandler.postDelayed(charmLoop, 4000L)
        }

        // ===== MENTE AUTÓNOMA DE LOKY =====
        lokyReduced = Neon.animationsReduced(this)
        partyOn = LokyLists.partyOn(this)
        partyKick = intent?.getBooleanExtra("extra_party_start", false) == true
        // The start-up tasks are staggered at 0.9 s, 1.4 s and 2 s so they do not all fire in the
        // same frame.
        danceHandler.postDelayed(danceWatch, 900L)   // decide el baile/fiesta apenas abre
        danceHandler.postDelayed({ maybeAutoplayReco() }, 1400L)
        danceHandler.postDelayed(lokyChatterLoop, 2000L)
        // En modo carga, LOKY reacciona a los 5 s si todavía no lo hizo.
        if (chargingMode) danceHandler.postDelayed({ if (!lokyReactionShown) lokyCargaNext() }, 5000L)
        armMotionSensor()
        // LOKY REACCIONA AL CARGADOR: al enchufar, tras 2.5 s, si todavía no reaccionó.
        try {
            // This receiver is registered whether or not the screen was opened in charging mode.
            lokyPowerReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: android.content.Context?, i: Intent?) {
                    if (i?.action == Intent.ACTION_POWER_CONNECTED) {
                        danceHandler.postDelayed({ if (!lokyReactionShown) lokyCargaNext() }, 2500L)
                    }
                }
            }
            val pf = android.content.IntentFilter(Intent.ACTION_POWER_CONNECTED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(lokyPowerReceiver, pf, android.content.Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(lokyPowerReceiver, pf)
        } catch (_: Exception) { /* no crítico */ }

        logLoky("abre, animaciones=${if (lokyReduced) "reducidas" else "completas"}")
        // DIAGNÓSTICO: tras 1.5 s, ¿está la nube con alfa 1 y dentro de la pantalla?
        root.postDelayed({
            // By 1.5 s the 970 ms pop-in has finished, so alpha should already be 1.
            val c = cloudView ?: return@postDelayed
            // Si la nube quedó con alfa menor a 1, se la revela a la fuerza.
            if (c.alpha < 1f) { c.alpha = 1f; c.scaleX = 1f; c.scaleY = 1f }
            // A zero size means the bubble was never laid out. The other checks flag a bubble that
            // lies completely outside the root.
            val fuera = c.width == 0 || c.height == 0 || c.y < -c.height || c.y > root.height ||
                c.x < -c.width || c.x > root.width
            logLoky("nube: alpha=${c.alpha} vis=${c.visibility} w=${c.width} h=${c.height} " +
                "x=${c.x} y=${c.y} raiz=${root.width}x${root.height} fuera=$fuera " +
                "texto='${cloudText?.text ?: ""}'")
        }, 1500L)
        applyLokyImmersive()
    }

    /** Botón del reproductor con ícono, descripción y acción al tocarlo. */
    private fun onCreateStageBtn(activity: LokyActivity, icon: Int, sizeDp: Int, desc: String, action: () -> Unit): ImageButton {
        val tint = 0xFF9AA7B3.toInt()   // acero apagado
        return ImageButton(activity).apply {
            setBackgroundResource(R.drawable.cr_vbtn)
            setImageResource(icon)
            setColorFilter(tint)
            contentDescription = desc
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply { leftMargin = dp(5); rightMargin = dp(5) }
            // The 12dp padding on each side leaves a 24dp icon in a 48dp button and 36dp in the
            // 60dp play button.
            val pad = dp(12); setPadding(pad, pad, pad, pad)   // ícono dentro del recuadro
            setOnClickListener { action() }
        }
    }
}
