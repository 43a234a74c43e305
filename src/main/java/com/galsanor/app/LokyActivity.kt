/*
 * Shows a full-screen stage where an animated mascot floats, blinks, dances to MusicService
 * playback and talks through a speech bubble, above a clock and a mini player bar. Main-looper
 * handlers drive it. A 500 ms watch (tickLoky) keeps dance, party lights, dimming, bubble glow,
 * track facts and the player bar in step, while chatter, blink, charm and clock loops run beside
 * it. Every remark goes through lokyTypeSay, whose two-slot queue and 15 s gap keep sayings from
 * overlapping. A track change starts a fact lookup that surfaces later via lokyScheduleFactSay.
 * onCreate builds all views and posts the loops, and onPause, onResume and onDestroy stop, repost
 * or tear them down.
 */
package com.galsanor.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/** LOKY a pantalla completa: la mascota animada sobre fondo negro, con reloj, burbuja de
 *  texto, chips y la barra del reproductor.
 */
class LokyActivity : Activity() {

    // ---- Loky: personalidad --------------------------------------
    private var lokySpeaking = false
    /**
     * Holds the scaleX animator of the running talk pulse. lokyTalkPulse cancels it before
     * starting a new one, and onPause, onResume and onDestroy pause, resume or cancel it through
     * this field.
     */
    private var talkPulseAnim: ObjectAnimator? = null
    /**
     * Turn counter for lokySayByTurn. It is incremented before use, so the first turn with music
     * playing lands on 1 % 3 = 1, the branch that tries the track fact first.
     */
    private var lokyChatterIdx = 0
    private var lokyGreeted = false
    /**
     * Set by tickLoky once playback is seen. The "music went away" reaction in tickLoky needs it,
     * so a screen opened in silence never arms that reaction.
     */
    private var lokyHeardMusic = false
    /**
     * Makes updateStagePlayer ask LokyLists.ensureDaily only on its first run, since
     * updateStagePlayer is called every 500 ms by tickLoky.
     */
    private var stageEnsuredReco = false
    /**
     * Set once the recommendation line is queued. maybeAnnounceReco runs on every player refresh,
     * so this keeps it to one announcement per activity instance.
     */
    private var stageRecoAnnounced = false
    private var stagePaused = false
    /**
     * Lets maybeAutoplayReco act once per activity instance. onResume does not repost it, so
     * coming back from the background does not auto-start playback.
     */
    private var stageAutoplayTried = false
    /**
     * True while a recommendation or party list is being fetched. It shows the loading ring and
     * the "Cargando" text, and it blocks re-entry into startStageReco and startPartyMusic.
     * Clearing it makes any pending awaitStageList poll stop.
     */
    private var stageLoadingReco = false
    /**
     * Last loading state applied to the play button, so the button alpha and ring visibility
     * change only on a transition instead of on every 500 ms refresh.
     */
    private var stageBtnLoading = false
    /**
     * Set when finish starts the fade-out. The second finish call, made from the fade's end
     * action, then skips the fade and closes for real.
     */
    private var stageFadingOut = false
    /**
     * The root FrameLayout. lokySetDim fades it and finish fades it to zero; before onCreate
     * assigns it, lokySetDim falls back to danceWrap.
     */
    private var stageRoot: View? = null
    /**
     * Playing state seen by the previous tick. tickLoky stores it last, so the next tick can
     * detect stop and resume edges.
     */
    private var lokySawPlaying = false
    /**
     * Whether the stage sits at the dim alpha of 0.35. onCreate sets it true to match its own fade
     * to 0.35, so the first lokyWake brightens the stage.
     */
    private var lokyDimmed = false
    /**
     * Reduced-animation setting read once in onCreate; partyIgnition uses it to skip the light
     * fade-in.
     */
    private var lokyReduced = false
    private var lokyDimAnim: ValueAnimator? = null

    /**
     * Runs both the blink loop and the charm loop, so onPause and onResume remove and repost both
     * together.
     */
    private lateinit var blinkHandler: Handler
    private lateinit var blinkLoop: Runnable
    private var blinkAnim: ValueAnimator? = null
    private lateinit var charmLoop: Runnable
    private var stageShadow: View? = null
    private var shadowAnim: AnimatorSet? = null

    // ---- Loky: fiesta / Volvió ------------------------
    private var dancing = false
    /**
     * Party setting the current dance was started with. tickLoky restarts the dance when this no
     * longer matches partyOn.
     */
    private var danceParty = false
    private var danceWrap: FrameLayout? = null
    /**
     * Main-looper handler for the 500 ms watch, chatter, speech draining, fact scheduling, list
     * polling and party callbacks. onDestroy drops all of its pending work at once.
     */
    private val danceHandler = Handler(Looper.getMainLooper())
    private var floatAnim: AnimatorSet? = null
    private var danceAnim: AnimatorSet? = null
    private lateinit var horaLocaDeck: Neon.PhraseDeck

    // ---- Loky: globo de texto --------------------
    private var cloudView: View? = null
    private var cloudText: android.widget.TextView? = null
    private var cloudFloatAnim: AnimatorSet? = null
    private var cloudAnim: ObjectAnimator? = null
    /**
     * Counts sayings for lokyMoveCloud, which places the bubble by this value modulo 4.
     */
    private var lokyCloudSide = 0
    /**
     * Time of the last scattered word, used for the 60 s cap in lokyScatterWord.
     */
    private var lokyLastScatterAt = 0L
    private var lidLeft: View? = null
    private var lidRight: View? = null

    // Modo fiesta: prende las luces disco y el giro del player.
    private var partyOn = false
    /**
     * Makes partyIgnition run once per activity instance, even if autoplay reaches it again.
     */
    private var partyIgnited = false
    /**
     * True when the launching intent asked to start the party. maybeAutoplayReco then ignites the
     * party even if a track is already loaded, and onResume clears it when party mode is off.
     */
    private var partyKick = false

    // ---- Loky: charla + chips + datos de casa ----------
    private var lokyLastSayAt = 0L
    /**
     * Five floating word chips added to the root in onCreate. lokyScatterWord cycles through them,
     * and lokyTypeSayNow hides any visible one when a saying starts.
     */
    private var lokyChips: List<TextView> = emptyList()
    /**
     * Round-robin index shared by lokyChips (5) and lokyChipSpots (4). Because the sizes differ, a
     * chip lands on a different spot in later rounds: index 4 uses chip 4 with spot 0, and index 5
     * uses chip 0 with spot 1.
     */
    private var lokyChipIdx = 0
    /**
     * Set on a music track change so the next lokyScheduleFactSay check greets the new song. It is
     * Volatile because the fact-lookup thread runs alongside the main thread.
     */
    @Volatile private var lokyCheerPending = false
    /**
     * The pending runnable that will drain the next saying. lokyCutSongComment removes it from
     * danceHandler to cut the current saying short.
     */
    private var lokyDrainStep: Runnable? = null
    private lateinit var lokyChatterLoop: Runnable

    // spot: gravedad, fracción vertical de la escena, margen horizontal en dp.
    private val lokyChipSpots: List<Triple<Int, Float, Int>> = listOf(
        Triple(Gravity.TOP or Gravity.START, 0.18f, 24),
        Triple(Gravity.TOP or Gravity.END, 0.28f, 20),
        Triple(Gravity.TOP or Gravity.START, 0.42f, 32),
        Triple(Gravity.TOP or Gravity.END, 0.55f, 28))
    /**
     * Built-in facts. lokyPrepareFact checks whether a key occurs anywhere in the normalized
     * "artist title" text, and the first match in list order wins.
     */
    private lateinit var lokyDatosCasa: List<Pair<String, String>>
    private lateinit var lokyMotionListener: SensorEventListener
    /**
     * Set only after the accelerometer listener registers, so onPause and onDestroy unregister
     * only what was actually registered.
     */
    private var lokySensorMgr: SensorManager? = null

    // ---- Loky: datos ---------------------------------------------------
    @Volatile private var lokyFactText: String? = null
    @Volatile private var lokyFactBusy = false
    @Volatile private var lokyFactUsed = false
    /**
     * Normalized "artist|title" of the track the facts belong to. The empty start value means no
     * track has been seen yet, and scheduled callbacks and the worker drop their result once this
     * changes.
     */
    @Volatile private var lokyFactKey = ""

    private lateinit var tecnoDeck: Neon.PhraseDeck
    private lateinit var musicaDeck: Neon.PhraseDeck
    private lateinit var cargaDeck: Neon.PhraseDeck
    /**
     * Generation counter, bumped whenever text is shown or re-popped and in onDestroy.
     * lokyFadeCloudOut captures it and hides the bubble only if no newer text arrived during the
     * fade.
     */
    private var lokyTypeGen = 0
    private lateinit var clockHandler: Handler
    private lateinit var clockLoop: Runnable
    private var clockTimeTv: TextView? = null
    private var clockDateTv: TextView? = null
    private var discoLights: DiscoLightsView? = null
    private var wakeGlow: View? = null

    // ---- Loky: interactividad ----------------------------------
    private var lokyLastAccel = 0f
    /**
     * Set when the acceleration magnitude dips below gravity. A new peak only counts as a shake if
     * such a dip came before it.
     */
    private var lokyShakeValley = false
    /**
     * Flips on every shake, so lokyShakeDato alternates between a music fact and a tech fact.
     */
    private var lokyShakeTurn = false
    private var lokyLastShakePeakAt = 0L
    private var lokyLastShakeAt = 0L
    /**
     * Time of the last wake from a touch or a shake. tickLoky dims the stage 18 s after it, unless
     * Loky is speaking.
     */
    private var lokyLastWakeAt = 0L

    private var lokyLastPauseFactAt = 0L

    /** Fechas notables del día (mes 1-12, día, frase). */
    private lateinit var lokyEfemerides: List<Triple<Int, Int, String>>  // (mes, día, dato)

    // ---- Mini-reproductor ------------------------------------------------
    private var playerBarView: View? = null
    private var playerTitleTv: TextView? = null
    private var playerArtistTv: TextView? = null
    private var playerPosTv: TextView? = null
    private var playerDurTv: TextView? = null
    private var playerSeek: SeekBar? = null
    /**
     * True while the user drags the seek bar. During that time updateStagePlayer stops overwriting
     * the thumb position, until the drag ends and the seek is sent.
     */
    private var playerSeeking = false
    private var playerPlayBtn: ImageButton? = null
    private var playerPlaySpin: LoadingRingView? = null
    private var playerNeonSpin: NeonSpinView? = null
    private var playerPrevBtn: ImageButton? = null
    private var playerNextBtn: ImageButton? = null

    private var powerOffReceiver: BroadcastReceiver? = null
    private var lokyPowerReceiver: BroadcastReceiver? = null
    /**
     * True after music stopped following heard playback. While set, it keeps the fact scheduler
     * from speaking and blocks the charging remarks. The next resume of playback clears it and
     * shows a "volvió" line.
     */
    private var lokyReactionShown = false
    private var chargingMode = false

    /**
     * Minute of day last painted. The value -1 guarantees that the first updateStageClock call
     * paints.
     */
    private var lastClockMinute = -1

    // ── Cola de habla: cada dicho espera su turno y se lee entero ──────
    private val lokySpeechQueue = ArrayDeque<Triple<String, Long, Boolean>>() // texto, presTiempo, esCancion

    private lateinit var lokyHoraLoca: List<String>
    private lateinit var lokyTecno: List<String>
    private lateinit var lokyMusicaDatos: List<String>
    private lateinit var lokyCarga: List<String>

    private lateinit var danceWatch: Runnable
    /**
     * Whether the saying on screen is a song comment. lokyCutSongComment only cuts those, so a
     * track change does not interrupt other remarks.
     */
    private var lokyCurrentIsSong = false

    // ---- Parte 9: relojes, bucles, sacudida y frases ---------------------
    init {
        // The init block only builds handlers, runnables, the sensor listener and phrase tables;
        // nothing is posted until onCreate. Handlers bound to the main looper can be created here,
        // before the activity has a window.
        blinkHandler = Handler(Looper.getMainLooper())
        clockHandler = Handler(Looper.getMainLooper())
        // Parpadeo a ritmo irregular (2.5 a 6 s), como una persona.
        blinkLoop = object : Runnable {
            override fun run() { blink(); blinkHandler.postDelayed(this, 2500L + (Math.random() * 3500).toLong()) }
        }
        // Encanto: en silencio y con música, a veces escapa una palabra (la función pone el tope de 60 s).
        charmLoop = object : Runnable {
            override fun run() { lokyScatterWord(); blinkHandler.postDelayed(this, 5000L) }
        }
        clockLoop = object : Runnable {
            // Polls every 15 s, while updateStageClock repaints only on a new minute. The
            // displayed minute can therefore lag the real one by up to 15 s.
            override fun run() { updateStageClock(); clockHandler.postDelayed(this, 15_000L) }
        }
        // Vigía del baile: cada medio segundo baile/fiesta, dato, brillo de la nube y barra del player.
        danceWatch = object : Runnable {
            // tickLoky runs before the repost. onPause removes this runnable and onResume reposts
            // it, so the watch only runs while the activity is in the foreground.
            override fun run() { tickLoky(); danceHandler.postDelayed(this, 500L) }
        }
        // Charla: la primera vuelta saluda (o se presenta la primera vez); luego una cosa por turno.
        lokyChatterLoop = object : Runnable {
            override fun run() {
                // The greeting happens on the first run only. A first-ever visit (no
                // loky_presented flag) gets the three-line introduction; later visits get a
                // greeting by name plus the once-a-day morning line.
                if (!lokyGreeted) {
                    lokyGreeted = true
                    if (!lokyPresented()) lokyPresentarse() else {
                        // Prefers the user name, then the account name. If both are blank, the
                        // greeting falls back to "causita".
                        val nombre = ServerLink.userName(this@LokyActivity).ifBlank { ServerLink.accountName(this@LokyActivity) }.trim()
                        lokyTypeSay("¡Hola, ${nombre.ifBlank { "causita" }}! Aquí está Loky 🎵")
                        lokyMomentoGreet()
                    }
                } else if (!lokySpeaking) lokySayByTurn()
                // Reposts every 30 s in every branch. While a saying is still on screen, the turn
                // is simply skipped, not delayed.
                danceHandler.postDelayed(this, 30_000L)
            }
        }
        // Sacudida = golpe fuerte, rebote por debajo de la gravedad y otro golpe en menos de 1 s;
        // después descansa 5 s.
        lokyMotionListener = object : SensorEventListener {
            override fun onSensorChanged(ev: SensorEvent) {
                // Takes x, y and z from the first three accelerometer values and computes the
                // magnitude of the acceleration in m/s².
                val (x, y, z) = ev.values
                val a = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
                val g = SensorManager.GRAVITY_EARTH
                val now = System.currentTimeMillis()
                // With standard gravity at about 9.81, a dip below about 6.81 m/s² marks the
                // rebound valley.
                if (a < g - 3f) lokyShakeValley = true
                // Only the rising crossing of about 17.81 m/s² counts, so a peak that stays above
                // the threshold across several samples counts as one peak.
                if (a > g + 8f && lokyLastAccel <= g + 8f) {
                    // Worked case: a peak at t=0 ms, a dip below 6.81 at 300 ms and a second peak
                    // at 600 ms. The dip set the valley and 600 - 0 < 1000, so if the last shake
                    // was over 5 s ago, Loky wakes and says a fact.
                    if (lokyShakeValley && now - lokyLastShakePeakAt < 1000L && now - lokyLastShakeAt > 5000L) {
                        lokyLastShakeAt = now; lokyWake(); lokyShakeDato()
                    }
                    // Every peak, shake or not, stamps its time and clears the valley. The next
                    // peak therefore needs a fresh dip within 1 s of this one.
                    lokyLastShakePeakAt = now; lokyShakeValley = false
                }
                lokyLastAccel = a
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Datos caseros: clave normalizada (minúsculas, sin tildes) → dato.
        lokyDatosCasa = listOf(
            "bad bunny" to "Bad Bunny fue el artista más escuchado de Spotify en el mundo en 2020, 2021 y 2022.",
            "shakira" to "Shakira compuso su primera canción cuando tenía 8 años.",
            "despacito" to "«Despacito» fue el primer video de YouTube en pasar los 5 mil millones de vistas.",
            "bohemian rhapsody" to "«Bohemian Rhapsody» de Queen salió en 1975 y mezcla balada, ópera y rock.",
            "michael jackson" to "«Thriller» de Michael Jackson es el álbum más vendido de la historia.",
            "soda stereo" to "Soda Stereo se despidió en 1997 con «El último concierto» en el estadio de River.")
        lokyTecno = listOf(
            "Dato tech: el primer SMS se mandó en 1992 y decía «Merry Christmas».",
            "Dato tech: el primer video de YouTube se subió en 2005 y dura 19 segundos.",
            "Dato tech: el Bluetooth lleva el nombre de un rey vikingo, Harald «Diente Azul».",
            "Dato tech: el primer iPod, de 2001, llevaba mil canciones en el bolsillo.",
            "Dato tech: el MP3 pesa poco porque quita sonidos que el oído casi no nota.")
        // Each deck is built with its list's size, because its next() result is used directly as
        // an index into that list.
        tecnoDeck = Neon.PhraseDeck(lokyTecno.size)
        lokyMusicaDatos = listOf(
            "Dato musical: el cajón peruano nació de simples cajas de madera.",
            "Dato musical: Beethoven compuso su Novena Sinfonía casi sordo.",
            "Dato musical: el «Cumpleaños feliz» viene de una canción escolar de 1893.",
            "Dato musical: el reguetón se baila sobre el ritmo «dembow».",
            "Dato musical: la guitarra eléctrica se popularizó en los años 50 con el rock and roll.")
        musicaDeck = Neon.PhraseDeck(lokyMusicaDatos.size)
        lokyCarga = listOf(
            "¡Rico, energía! Me estoy cargando, causita.",
            "Cargando pilas… y tú, ¿qué vas a escuchar?",
            "Mientras carga, yo te acompaño con música.")
        cargaDeck = Neon.PhraseDeck(lokyCarga.size)
        lokyHoraLoca = listOf(
            "¡Hora loca, causita! ¡Todos a bailar!",
            "¡Que no pare la fiesta!",
            "¡Arriba esas manos!",
            "¡Esto es la hora loca de Loky!")
        horaLocaDeck = Neon.PhraseDeck(lokyHoraLoca.size)
        // Months run 1 to 12 here; lokyEfemerideHoy adds 1 to Calendar.MONTH, which counts from 0.
        lokyEfemerides = listOf(
            Triple(1, 1, "¡Feliz año nuevo, causita! A empezarlo con música."),
            Triple(2, 14, "¡Feliz día del amor y la amistad, causita!"),
            Triple(6, 21, "Hoy es la Fiesta de la Música en medio mundo, ¡a celebrarla!"),
            Triple(7, 28, "¡Felices Fiestas Patrias, causita!"),
            Triple(10, 1, "Hoy es el Día Internacional de la Música 🎵"),
            Triple(11, 22, "Hoy es Santa Cecilia, patrona de los músicos."),
            Triple(12, 25, "¡Feliz Navidad, causita!"))
    }

    // Solo repinta el reloj cuando cambia el minuto.
    private fun updateStageClock() {
        val now = Calendar.getInstance()
        // Minute of day: 14:07 gives 14 * 60 + 7 = 847. Comparing it skips repaints on the 15 s
        // polls within the same minute.
        val minute = now.get(Calendar.MINUTE) + now.get(Calendar.HOUR_OF_DAY) * 60
        if (minute == lastClockMinute) return
        lastClockMinute = minute
        clockTimeTv?.text = Neon.clockText(this, now.time)
        // The pattern follows the device locale. The first character is then upper-cased with
        // Locale.ROOT, so a weekday abbreviation that comes out lowercase starts with a capital.
        var raw = SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(now.time)
        clockDateTv?.let { dateTv ->
            if (raw.isNotEmpty()) {
                raw = raw[0].toString().uppercase(Locale.ROOT) + raw.substring(1)
            }
            dateTv.text = raw
        }
    }

    // Ajusta el halo de neón a la altura de la barra del reproductor.
    private fun syncNeonSpin() {
        val bar = playerBarView ?: return
        val spin = playerNeonSpin ?: return
        // Before the bar is measured its height is 0, so nothing changes. The bar's layout
        // listener calls this again once the bar has a size.
        if (bar.height <= 0) return
        val lp = spin.layoutParams as? FrameLayout.LayoutParams ?: return
        // The halo starts with a 14 dp height, 11 dp side margins and a 101 dp bottom margin; the
        // bar has 18 dp sides and a 108 dp bottom margin. With a height of bar + 14 dp, the halo
        // reaches 7 dp past the bar on every side.
        val h = bar.height + dp(14)
        // Assigning layoutParams requests a new layout, and this runs from the bar's layout
        // listener, so it only reassigns when the height really differs.
        if (lp.height != h) {
            lp.height = h
            spin.layoutParams = lp
        }
        if (spin.visibility != View.VISIBLE) {
            spin.visibility = View.VISIBLE
        }
    }

    private fun updateStagePlayer() {
        val title = playerTitleTv ?: return
        try {
            // ensureDaily is requested once, then maybeAnnounceReco checks the recommendation list
            // on every refresh. A failure in either is logged, and the rest of the refresh still
            // runs.
            if (!stageEnsuredReco) {
                stageEnsuredReco = true
                LokyLists.ensureDaily(this) {}
            }
            maybeAnnounceReco()
        } catch (e: Exception) {
            MusicService.diagAppend("escenario: el aviso de reco falló: ${e.javaClass.simpleName}: ${e.message}")
        }
        val has = MusicService.hasTrack()
        // The halo spins while a loaded track plays or a tap-to-load is pending, and also while
        // Loky fetches a list with no track loaded.
        playerNeonSpin?.setSpinning(
            has && (MusicService.isPlaying() || MusicService.tapLoadActive()) || stageLoadingReco
        )
        syncNeonSpin()
        // The play button stays enabled without a track, because tapping it is how a
        // recommendation gets started.
        playerPlayBtn?.isEnabled = true
        playerPrevBtn?.isEnabled = has
        playerNextBtn?.isEnabled = has
        val alpha = if (has) 1.0f else 0.35f
        // The play button shows the loading ring while a list is fetched, or while a track is
        // loaded but its tap-load has not started playback yet.
        val btnLoading = stageLoadingReco ||
            (has && MusicService.tapLoadActive() && !MusicService.isPlaying())
        if (btnLoading != stageBtnLoading) {
            stageBtnLoading = btnLoading
            playerPlayBtn?.alpha = if (btnLoading) 0.0f else 1.0f
            playerPlaySpin?.visibility = if (btnLoading) View.VISIBLE else View.GONE
            playerPlaySpin?.setSpinning(btnLoading)
        }
        playerPrevBtn?.alpha = alpha
        playerNextBtn?.alpha = alpha
        // Without a track, the bar shows either the loading or the idle message, resets the seek
        // bar to 0 of 100 and both times to 0:00, and then stops.
        if (!has) {
            if (stageLoadingReco) {
                title.text = "Cargando tu música…"
                playerArtistTv?.visibility = View.VISIBLE
                playerArtistTv?.text = "Loky está trayendo su recomendación"
            } else {
                title.text = "Sin música por ahora"
                playerArtistTv?.visibility = View.VISIBLE
                playerArtistTv?.text = "Toca el botón central y Loky pone su recomendación"
            }
            playerPlayBtn?.setImageResource(R.drawable.ic_play_neon)
            // The seek progress is left alone during a drag, so the thumb does not jump under the
            // finger.
            if (!playerSeeking) {
                playerSeek?.progress = 0
            }
            playerSeek?.max = 100
            playerPosTv?.text = "0:00"
            playerDurTv?.text = "0:00"
            return
        }
        title.text = MusicService.currentTitle()
        val artist = MusicService.currentArtist()
        playerArtistTv?.text = artist ?: ""
        playerArtistTv?.visibility = if (artist.isNullOrBlank()) View.GONE else View.VISIBLE
        playerPlayBtn?.setImageResource(
            if (MusicService.isPlaying()) R.drawable.ic_pause_neon else R.drawable.ic_play_neon
        )
        val dur = MusicService.durationMs()
        val pos = MusicService.positionMs()
        // max is set only for a known duration. With a duration of 0, the previous max stays and
        // progress goes to 0.
        if (dur > 0) {
            playerSeek?.max = dur
        }
        // The position is clamped to the track: a position of 190000 ms in a 185000 ms track shows
        // as full.
        if (!playerSeeking && dur > 0) {
            playerSeek?.progress = pos.coerceIn(0, dur)
        } else if (!playerSeeking && dur <= 0) {
            playerSeek?.progress = 0
        }
        playerPosTv?.text = fmtTime(pos)
        playerDurTv?.text = fmtTime(dur)
    }

    private fun onStagePlayTap() {
        try {
            // With a loaded track the button only toggles play and pause. Only an empty player
            // starts the party list or the recommendation.
            if (MusicService.hasTrack()) {
                MusicService.toggle()
                return
            }
            if (partyOn) {
                startPartyMusic()
            } else {
                startStageReco()
            }
        } catch (e: Exception) {
            // A failure clears the loading flag, so the button leaves the ring state on the
            // refresh that follows.
            stageLoadingReco = false
            MusicService.diagAppend("escenario: el play falló: ${e.javaClass.simpleName}: ${e.message}")
            updateStagePlayer()
        }
    }

    private fun startStageReco() {
        // Ignores taps while a load is already running, so repeated taps do not start parallel
        // polls.
        if (stageLoadingReco) return
        stageLoadingReco = true
        updateStagePlayer()
        // The stored "loky_reco" list is preferred and "loky_top" is the fallback; only a list
        // with entries counts.
        val reco = PlaylistsStore.get(this, "loky_reco")
        val top = PlaylistsStore.get(this, "loky_top")
        MusicService.diagAppend("escenario: play — reco = ${reco?.entries?.size}, top = ${top?.entries?.size}")
        val ready = when {
            !reco?.entries.isNullOrEmpty() -> reco
            !top?.entries.isNullOrEmpty() -> top
            else -> null
        }
        if (ready != null) {
            playStageList(ready)
            return
        }
        // Neither list has songs, so the daily lists are requested and awaitStageList polls for
        // them: 31 checks 700 ms apart, the last one about 21.7 s after this call.
        LokyLists.ensureDaily(this) {}
        awaitStageList(30)
    }

    private fun maybeAutoplayReco() {
        // Runs at most once per instance, and not for a finishing activity.
        if (stageAutoplayTried || isFinishing) return
        stageAutoplayTried = true
        try {
            if (partyOn) {
                // In party mode, a party request from the intent or an empty player ignites the
                // party; otherwise a loaded track is left as it is.
                if (partyKick || !MusicService.hasTrack()) {
                    partyIgnition()
                }
                return
            }
            // Outside party mode, autoplay never replaces what is already loaded or playing.
            if (MusicService.hasTrack()) return
            if (MusicService.isPlaying()) return
            MusicService.diagAppend("escenario: autoplay de la recomendación")
            startStageReco()
        } catch (e: Exception) {
            stageLoadingReco = false
            updateStagePlayer()
        }
    }

    // Reintenta cada 700 ms hasta que haya una lista con canciones o se acaben los intentos.
    private fun awaitStageList(triesLeft: Int) {
        danceHandler.postDelayed({
            // playStageList or a failure clears stageLoadingReco, so any later poll that still
            // fires stops here.
            if (!stageLoadingReco) return@postDelayed
            try {
                val reco = PlaylistsStore.get(this, "loky_reco")
                val top = PlaylistsStore.get(this, "loky_top")
                val ready = when {
                    !reco?.entries.isNullOrEmpty() -> reco
                    !top?.entries.isNullOrEmpty() -> top
                    else -> null
                }
                if (ready != null) {
                    playStageList(ready)
                } else if (triesLeft > 0) {
                    // Each retry posts another 700 ms wait with one try fewer. At triesLeft 0, the
                    // next miss ends the wait with a message.
                    awaitStageList(triesLeft - 1)
                } else {
                    // Giving up clears the loading state, returns the bar to the idle message and
                    // tells the user why nothing plays.
                    stageLoadingReco = false
                    updateStagePlayer()
                    lokyTypeSay("Todavía no tengo música para ti, causita. Busca una canción y vuelvo con todo.")
                }
            } catch (e: Exception) {
                stageLoadingReco = false
                MusicService.diagAppend("escenario: la espera falló: ${e.javaClass.simpleName}: ${e.message}")
                updateStagePlayer()
            }
        }, 700L)
    }

    private fun maybeAnnounceReco() {
        // Fires only when no track is loaded and the recommendation list has entries, and only
        // once per activity instance.
        if (stageRecoAnnounced) return
        if (MusicService.hasTrack()) return
        val reco = PlaylistsStore.get(this, "loky_reco")
        if (reco?.entries.isNullOrEmpty()) return
        stageRecoAnnounced = true
        lokyTypeSay("Ahí te recomiendo algunas canciones, causita")
    }

    // Prefiere las entradas en línea; si no hay ninguna, usa la lista completa.
    private fun playStageList(list: PlaylistsStore.Playlist, phrase: String = "Te pongo mi recomendación, causita") {
        // Cleared first, so every refresh below already shows the real player instead of the
        // loading state.
        stageLoadingReco = false
        // Example: from a list with 10 entries, 6 of them online, the 6 online ones are queued
        // through setOnlineQueue. With none online, all 10 go through setQueue.
        val online = list.entries.filter { it.online }
        val group = if (online.isNotEmpty()) online else list.entries
        val items = group.map {
            MusicService.TrackItem(Uri.parse(it.uri), it.title, it.thumb, it.artist, it.thumb)
        }
        if (items.isEmpty()) {
            updateStagePlayer()
            return
        }
        if (online.isNotEmpty()) {
            MusicService.setOnlineQueue(items, 0)
        } else {
            MusicService.setQueue(items, 0)
        }
        MusicService.setQueuePlaylistId(list.id)
        // The queue starts at index 0, and the first item is opened right away with its title for
        // display.
        MusicService.openTrack(this, items[0].uri, items[0].title)
        lokyTypeSay(phrase)
        updateStagePlayer()
    }

// This section shows part 4 of the LokyActivity class: the party ignition and playlist
// handling, the cloud bubble and its popping, the Loky phrase pickers, and the
// per-tick update and chip scatter. The members below are declared in other parts
// and are used here:
//   private fun updateStagePlayer()
//   private fun startStageReco()
//   private fun playStageList(list: PlaylistsStore.Playlist, phrase: String)
//   private fun lokyPrepareFact()
//   private fun lokySetDim(z: Boolean, z1: Boolean = false)
//   private fun pulseWakeGlow()
//   private fun ensureCloudVisible()
//   private fun lokyTypeSay(s: String, l: Long = 0L, z: Boolean = false)
//   private fun startCloudFloat()
//   private fun stopCloudFloat()
//   private fun lokyHop()
//   private fun lokyBarsVisible(): Boolean
//   private fun applyLokyImmersive()
//   private fun startDance()
//   private fun stopDance()
//   private fun dp(value: Int): Int
//   private class SpeechBubbleDrawable : Drawable()

    private val lokyFiesta = listOf(
        "¡A bailar, causita!",
        "¡Qué tal fiesta!",
        "¡Nadie se queda sentado!")

    // Mazos que eligen el índice de la próxima frase de cada lista.
    private val fiestaDeck = Neon.PhraseDeck(lokyFiesta.size)       // frases para bailar

    private fun partyIgnition() {
        // partyIgnited makes this run once per activity instance, and a finishing activity is left
        // alone.
        if (partyIgnited) return
        if (isFinishing) return
        partyIgnited = true
        try {
            // The disco lights are shown here. syncPartyLights then decides on each tick whether
            // they animate with the music.
            discoLights?.let { f ->
                f.visibility = View.VISIBLE
                if (!lokyReduced) {
                    f.alpha = 0f
                    f.animate().alpha(1f).setDuration(650).start()
                } else f.alpha = 1f
            }
            // The wake glow and a hop mark the start of the party before the announcement is
            // queued.
            pulseWakeGlow()
            lokyHop()
            // Si la cola de la hora loca ya suena, se respeta y no se vuelve a barajar.
            if (MusicService.queuePlaylistId == "loky_party" && MusicService.hasTrack()) {
                lokyTypeSay("¡Ya estamos en hora loca, causita! ¡A gozar!")
            } else {
                lokyTypeSay("¡Empezó la HORA LOCA, causita! ¡Todos a bailar, nadie sentado!")
                startPartyMusic()
            }
        } catch (e: Exception) {
            // Un fallo solo se anota en el log.
            logLoky("hora loca: el encendido falló: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // La música de la hora loca: una lista propia (dueño "loky"). Si ya está
    // guardada suena y se refresca aparte; si no, se pide la recomendación.

    private fun startPartyMusic() {
        // Shares stageLoadingReco with startStageReco, so a party start does not begin while a
        // recommendation is loading.
        if (stageLoadingReco) return
        val existing = PlaylistsStore.get(this, "loky_party")
        // A saved party list plays at once. Its current keys are sent as exclusions, so the
        // background refresh fetches different songs for next time.
        if (existing?.entries?.isNotEmpty() == true) {
            playStageList(existing, "¡Puro tonazo, causita! ¡A bailar!")
            refreshPartyList(existing.entries.map { it.key }.toSet())
            return
        }
        // With no saved list, the loading state is shown and LokyLists is asked for party songs.
        // The callback is posted to danceHandler, so its view work runs on the main thread.
        stageLoadingReco = true
        updateStagePlayer()
        LokyLists.fetchPartyReco(this) { entries ->
            danceHandler.post {
                stageLoadingReco = false
                if (entries.isNotEmpty()) {
                    // Fresh songs are saved under "loky_party" with owner "loky", preloaded, and
                    // played right away.
                    val pl = PlaylistsStore.Playlist(
                        "loky_party", "Hora Loca de Loky", "loky", entries, "")
                    PlaylistsStore.put(this, pl)
                    LokyLists.preloadEntries(this, entries)
                    playStageList(pl, "¡Puro tonazo, causita! ¡A bailar!")
                } else {
                    // An empty party answer falls back to the normal recommendation flow. That
                    // flow returns early while stageLoadingReco is set, which is why the flag is
                    // cleared above.
                    startStageReco()
                }
            }
        }
    }

    private fun refreshPartyList(exclude: Set<String>) {
        // The saved list is replaced only when the refresh returns songs; an empty answer keeps
        // the old list.
        LokyLists.fetchPartyReco(this, exclude) { entries ->
            if (entries.isNotEmpty()) {
                PlaylistsStore.put(this, PlaylistsStore.Playlist(
                    "loky_party", "Hora Loca de Loky", "loky", entries, ""))
                LokyLists.preloadEntries(this, entries)
            }
        }
    }

    private fun syncPartyLights(playing: Boolean) {
        val f = discoLights ?: return
        // Runs every tick. In party mode the lights stay visible and animate only while music
        // plays; outside it they are hidden and stopped. The neon halo follows the party mode too.
        if (partyOn) {
            if (f.visibility != View.VISIBLE) f.visibility = View.VISIBLE
            // Las luces respiran con la música; en silencio duermen.
            f.setActive(playing)
        } else {
            if (f.visibility != View.GONE) f.visibility = View.GONE
            f.setActive(false)
        }
        playerNeonSpin?.setDisco(partyOn)
    }

    private fun fmtTime(ms: Int): String {
        // Whole seconds, floored and never negative: 125000 ms gives "2:05", 59999 ms gives
        // "0:59", and a negative value gives "0:00".
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    private fun tickLoky() {
        // A swipe can reveal the system bars, so each tick hides them again.
        if (lokyBarsVisible()) applyLokyImmersive()
        // Called every 500 ms, but lokyPrepareFact returns at once unless the track key changed.
        lokyPrepareFact()
        val playing = MusicService.isPlaying()
        val musicWorld = MusicService.isMusicQueue()
        // Dancing needs both playback and a music queue. A pause, or playback outside the music
        // queue, stops the dance.
        if (playing && musicWorld && !dancing) startDance()
        if ((!playing || !musicWorld) && dancing) stopDance()
        // El baile se reinicia cuando cambia el modo fiesta.
        if (playing && musicWorld && dancing && danceParty != partyOn) {
            // Stopping and starting again swaps between the normal and the party choreography.
            stopDance()
            startDance()
        }
        syncPartyLights(playing)
        if (playing) lokyHeardMusic = true
        // Dims 18 s after the last wake, but never while a saying is on screen; lokyWake undims.
        if (!lokyDimmed && !lokySpeaking && System.currentTimeMillis() - lokyLastWakeAt > 18_000L) {
            lokySetDim(true)
        }
        try {
            // The glow only animates while the bubble is visible and mostly opaque, with alpha
            // above 0.4.
            val cv = cloudView
            if (cv != null && cv.visibility == View.VISIBLE && cv.alpha > 0.4f) {
                val d = cv.background as? SpeechBubbleDrawable
                if (d != null) {
                    val f = if (Neon.animationsReduced(this)) {
                        0.85f
                    } else {
                        // A 2.8 s sine cycle: glowPulse runs between 0.62 - 0.38 = 0.24 and 0.62 +
                        // 0.38 = 1.0. At 700 ms into the cycle the phase is 0.25 and the pulse is
                        // 1.0.
                        val ph = System.currentTimeMillis() % 2800L / 2800f
                        Math.sin(ph * 2.0 * Math.PI).toFloat() * 0.38f + 0.62f
                    }
                    d.glowPulse = f
                    cv.invalidate()
                }
            }
        } catch (e: Exception) {
            // El brillo de la nube es adorno; un fallo no detiene el tick.
        }
        // A stop after music was heard arms the reaction; nothing is said at the stop itself.
        if (!playing && lokySawPlaying && lokyHeardMusic && !lokyReactionShown) {
            lokyReactionShown = true
        }
        // When playback resumes after an armed stop, the reaction is cleared and a "volvió" line
        // goes straight into the bubble, bypassing the speech queue.
        if (playing && !lokySawPlaying && lokyReactionShown) {
            lokyReactionShown = false
            lokyBubbleSay(lokyVolvioNext())
        }
        // The player bar is refreshed every tick, which also keeps the position and duration
        // current.
        updateStagePlayer()
        // Stored last, so both edge checks above compare against the previous tick.
        lokySawPlaying = playing
    }

    private fun logLoky(msg: String) {
        try {
            // Appends to last_error.txt in the cache directory. Write failures are ignored, so
            // logging never breaks the caller.
            File(cacheDir, "last_error.txt").appendText("[LOKY] $msg\n")
        } catch (e: Exception) {
        }
    }

    private fun lokyBubbleSay(text: String) {
        // Bumping the generation first stops a fade-out that is already running from hiding the
        // bubble this text is about to reuse.
        lokyTypeGen++
        val tv = cloudText ?: return
        ensureCloudVisible()
        // If the text is the same, the bubble is only re-popped when it has faded; otherwise it is
        // left as it is.
        if (tv.text.toString() == text) {
            if (tv.alpha < 1f) popCloud()
            return
        }
        tv.text = Neon.lokySpeech(text, ThemePresets.accents(this).first)
        popCloud()
    }

    private fun popCloud() {
        // With reduced animations, the bubble is just set to its resting state and no float
        // animation is started.
        val cloud = cloudView ?: return
        if (Neon.animationsReduced(this)) {
            cloud.alpha = 1f
            cloud.scaleX = 1f
            cloud.scaleY = 1f
            cloud.translationY = 0f
            return
        }
        stopCloudFloat()
        cloud.animate().cancel()
        // The pivot goes to the bottom centre, where the tail points, so the bubble grows out of
        // its tail. It is set only once the view has been measured.
        if (cloud.measuredHeight > 0) {
            cloud.pivotX = cloud.measuredWidth / 2f
            cloud.pivotY = cloud.measuredHeight.toFloat()
        }
        if (cloud.alpha < 0.5f) {
            // Nube oculta: aparece desde abajo con rebote.
            cloud.alpha = 0f
            // A hidden bubble (alpha under 0.5) restarts at half size, 18 dp lower and
            // transparent, then overshoots into place in 430 ms.
            cloud.scaleX = 0.5f
            cloud.scaleY = 0.5f
            cloud.translationY = dp(18).toFloat()
            cloud.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(430)
                .setInterpolator(OvershootInterpolator(2f))
                .withEndAction { startCloudFloat() }.start()
        } else {
            // A bubble already on screen only squeezes from 0.85 back to full size in 300 ms, a
            // smaller bounce for new text. Both paths restart the float when they end.
            cloud.scaleX = 0.85f
            cloud.scaleY = 0.85f
            cloud.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(300)
                .setInterpolator(OvershootInterpolator(2.2f))
                .withEndAction { startCloudFloat() }.start()
        }
    }

    private val lokyVolvio = listOf(
        "¡No tan rápido, causita!",
        "Casi, causita, ¡pero no!",
        "Eso vuelve, causita.",
        "Ni modo, causita... ¡la invoco!",
        "Todavía no se va, me querés más.")
    private val volvioDeck = Neon.PhraseDeck(lokyVolvio.size)
    /**
     * Sized 4 because both elogio lists in lokyElogioNext have four lines.
     */
    private val elogioDeck = Neon.PhraseDeck(4)

    private val lokyAliento = listOf(
        "¡Tú puedes, causita!",
        "¡Ánimo, causita!",
        "¡Vamos, que sí se puede!")
    private val alientoDeck = Neon.PhraseDeck(lokyAliento.size)

    private fun lokyVolvioNext(): String = lokyVolvio[volvioDeck.next()]

    // Elogio con el nombre del usuario (o el de la cuenta); sin nombre, "causita".
    private fun lokyElogioNext(): String {
        val userName = ServerLink.userName(this)
        // A blank user name falls back to the account name. The named list is used only if the
        // trimmed result has text.
        val nombre = (if (userName.isBlank()) ServerLink.accountName(this) else userName).trim()
        val lista = if (nombre.isNotBlank()) {
            listOf(
                "¡Buena música, $nombre!",
                "¡$nombre, qué buena elección!",
                "¡Qué buena elección, $nombre!",
                "¡Esta música está buenaza, $nombre!")
        } else {
            listOf(
                "¡Buena música, causita!",
                "¡Qué buena elección, causita!",
                "¡Esta música está buenaza, causita!",
                "¡Esta música está buenaza! ¡A bailar!")
        }
        return lista[elogioDeck.next()]
    }

    private fun lokyFiestaNext() {
        // About 35% of calls praise the user's music; the rest pick a party line.
        if (Math.random() < 0.35) {
            lokyTypeSay(lokyElogioNext())
        } else {
            lokyTypeSay(lokyFiesta[fiestaDeck.next()])
        }
    }

    private fun lokyAlientoNext(): String = lokyAliento[alientoDeck.next()]

    /** Muestra un rato una palabra suelta en la escena mientras suena música. */
    private fun lokyScatterWord() {
        // Skipped with reduced animations, while speaking, or while the bubble is visible, so a
        // chip never competes with a saying.
        if (Neon.animationsReduced(this)) return
        if (lokySpeaking) return
        if (cloudView?.visibility == View.VISIBLE) return
        // Como mucho una palabra cada 60 s; sin música ese minuto no se gasta.
        val now = System.currentTimeMillis()
        if (now - lokyLastScatterAt < 60_000L) return
        val isMusic = MusicService.isPlaying() && MusicService.isMusicQueue()
        // Only playback on a music queue lets a word escape; anything else returns here, before
        // the time is stamped.
        if (isMusic) { /* tope ya cargado */ } else return
        lokyLastScatterAt = now
        if (lokyChips.isEmpty()) return
        val pool = if (MusicService.isPlaying())
            listOf("¡Eso!", "¡A bailar!", "¡Qué rico!", "🎵", "¡Muévete!", "¡Fiesta!", "¡A gozar!")
        else
            listOf("¡Dale play!", "¡Tú puedes!", "¡Sonríe!", "🎵", "¡Oe!", "¡Vamos!")
        // Example: with 5 chips and 4 spots, index 6 uses chip 1 at spot 2, which is top-start,
        // 42% down and 32 dp in.
        val chip = lokyChips[lokyChipIdx % lokyChips.size]
        val spot = lokyChipSpots[lokyChipIdx % lokyChipSpots.size]
        lokyChipIdx++
        val gen = ((chip.tag as? Int) ?: 0) + 1
        // The chip's tag holds a show counter. The delayed hide below checks it, so a later show
        // of the same chip is not cut short.
        chip.tag = gen
        chip.animate().cancel()
        chip.text = pool.random()
        val lp = chip.layoutParams as FrameLayout.LayoutParams
        // spot: v-gravedad + h-gravedad, fracción vertical, margen horizontal.
        lp.gravity = spot.first
        // Uses the height of the chip's parent, or the screen height before layout. A 2000 px
        // stage with fraction 0.42 puts the chip 840 px from the top.
        val stageH = (chip.parent as? View)?.height?.takeIf { it > 0 }
            ?: resources.displayMetrics.heightPixels
        lp.topMargin = (stageH * spot.second).toInt()
        // Start-aligned spots get the left margin and end-aligned spots the right one. The other
        // side is zeroed, because the same chip may have held a spot on the opposite side.
        lp.leftMargin = if (spot.first and Gravity.START ==
            Gravity.START) dp(spot.third) else 0
        lp.rightMargin = if (spot.first and Gravity.END ==
            Gravity.END) dp(spot.third) else 0
        chip.layoutParams = lp
        chip.visibility = View.VISIBLE
        chip.scaleX = 0.6f
        chip.scaleY = 0.6f
        chip.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start()
        // After 2.4 s the chip fades for 500 ms and ends invisible, unless its tag shows it was
        // reused in the meantime.
        chip.postDelayed({
            if (chip.tag != gen) return@postDelayed        // otro disparo lo tomó
            chip.animate().alpha(0f).setDuration(500)
                .withEndAction { chip.visibility = View.INVISIBLE }.start()
        }, 2400L)
    }

    /** Late suave el contenedor mientras Loky habla: más letras, más pulsos (2 a 12). */
    private fun lokyTalkPulse(chars: Int) {
        // Needs the dance wrapper; without it there is nothing to pulse.
        val w = danceWrap ?: return
        talkPulseAnim?.cancel()
        // Example: 42 characters give 42 / 5 = 8 repeats. Each leg lasts 150 ms, so 9 legs take
        // about 1.35 s. Short text gets at least 2 repeats, and long text at most 12.
        val pulses = (chars / 5).coerceIn(2, 12)
        val sx = ObjectAnimator.ofFloat(w, "scaleX", 1.0f, 1.035f)
        val sy = ObjectAnimator.ofFloat(w, "scaleY", 1.0f, 1.035f)
        for (a in listOf(sx, sy)) {
            a.duration = 150L
            a.repeatCount = pulses
            a.repeatMode = ValueAnimator.REVERSE
        }
        // With REVERSE, an even repeat count ends at 1.035, and a cancel can stop at any value, so
        // the end listener puts both scales back to 1.
        sy.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                w.scaleX = 1.0f
                w.scaleY = 1.0f
            }
        })
        sx.start()
        sy.start()
        talkPulseAnim = sx
    }

    /** Las canciones llegan con el canal del artista pegado ("Artista - Topic",
     *  "...VEVO"); para buscar datos hay que dejar solo a la persona. */
    private fun lokyCleanArtist(raw: String): String {
        var a = raw.trim()
        // A suffix is cut only when it does not start at position 0: "ShakiraVEVO" becomes
        // "Shakira" and "Artista - Topic" becomes "Artista".
        for (suf in listOf(" - Topic", "VEVO", "Vevo")) {
            val i = a.indexOf(suf)
            if (i > 0) a = a.substring(0, i)
        }
        // Drops a "feat." or "ft." credit and everything after it, case-insensitively, along with
        // an optional opening parenthesis: "Bad Bunny (feat. X)" becomes "Bad Bunny".
        a = a.replace(Regex("(?i)\\(?(feat\\.|ft\\.).*$"), "")
        // Leftover dashes, commas and spaces are trimmed from both ends, so "Artist -" becomes
        // "Artist".
        return a.trim().trim('-', ' ', ',')
    }

    /** Minúsculas + sin acentos, para cazar datos en el texto sin importar cómo lo
     *  traiga Wikipedia. */
    private fun lokyNorm(x: String): String = Normalizer
        .normalize(x.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    /** De un resumen de Wikipedia, elige la frase con dato musical duro (número uno,
     *  millones, récord, Grammy…) en vez de la presentación genérica: puntaje por
     *  palabras clave normalizadas. */
    private fun lokyBestSentence(ex: String): String? {
        var best: String? = null
        // A sentence must score above 2, so a bare number (worth 2) is not enough, while a number
        // plus "premio" (3) is.
        var bestScore = 2                       // umbral: hay que superarlo, si no → genérica
        // Splits after ".", "!" or "?" followed by whitespace, keeping the mark with its sentence.
        for (raw in ex.split(Regex("(?<=[.!?])\\s+"))) {
            val s = raw.trim()
            // Sentences shorter than 40 or longer than 195 characters are skipped, so the fact
            // fits the bubble.
            if (s.length !in 40..195) continue
            val low = lokyNorm(s)
            var sc = 0
            // Scores are summed on the normalized text: a sentence with a digit, "millones" and
            // "récord" scores 2 + 3 + 3 = 8.
            if (low.any { it.isDigit() }) sc += 2
            if ("millon" in low) sc += 3
            if ("record" in low) sc += 3
            if ("mas vendido" in low || "mas escuchado" in low) sc += 3
            if ("grammy" in low) sc += 3
            if ("primer" in low) sc += 2
            if ("numero uno" in low) sc += 2
            if ("platino" in low) sc += 2
            if ("premio" in low) sc += 1
            // The comparison is strictly greater, so on a tie the earlier sentence is kept.
            if (sc > bestScore) { bestScore = sc; best = s }
        }
        return best
    }

    /** Avisa qué se puso a sonar al cambiar de pista. */
    private fun lokySayWorld(title: String) {
        // Titles over 60 characters are cut to 60, trailing spaces are removed and an ellipsis is
        // added.
        val t = title.trim().let { if (it.length > 60) it.take(60).trimEnd() + "…" else it }
        val msg = when {
            // En una radio no se "canta": se sintoniza.
            MusicService.queueFromRadio ->
                if (t.isNotBlank()) "📻 ¡Radio en vivo, causita! Suena $t" else "📻 ¡Radio en vivo, causita!"
            // Un podcast se escucha, se habla del episodio.
            MusicService.queueFromPodcast ->
                if (t.isNotBlank()) "🎙️ ¡Podcast, causita! Suena «$t»" else "🎙️ ¡Podcast, causita!"
            else ->
                if (t.isNotBlank()) "🎤 ¡Karaoke, causita! A cantar «$t»" else "🎤 ¡Karaoke, causita! ¡A cantar!"
        }
        lokyTypeSay(msg, 15000L)
    }

    /** Por cada tema: busca un dato casero y, si no hay, uno real en Wikipedia por el
     *  artista, en segundo plano. */
    private fun lokyPrepareFact() {
        // Runs every tick. The key identifies the track, so all the work below happens once per
        // track change.
        val title = MusicService.currentTitle().trim()
        val artist = lokyCleanArtist(MusicService.currentArtist() ?: "")
        val key = lokyNorm(artist + "|" + title)
        if (key == lokyFactKey) return
        // While a lookup runs, the new track waits until it ends before its key is stored.
        if (lokyFactBusy) return
        // An empty stored key means this is the first track seen since the screen opened. That
        // track gets a fact but no change announcement.
        val esCambio = lokyFactKey.isNotEmpty()      // ← cambio de pista (no el 1º arranque)
        lokyFactKey = key
        lokyCutSongComment()                         // si seguía hablando del tema anterior, se corta
        // Cambio de tema fuera de la cola de música (karaoke, radio, podcast): solo avisa
        // qué se puso, sin dato.
        if (esCambio && !MusicService.isMusicQueue()) {
            // For non-music playback, the fact is cleared and marked spent, so neither the
            // scheduler nor the chatter says a stale fact; only the source is announced.
            lokyCheerPending = false
            lokyFactText = null
            lokyFactUsed = true
            lokySayWorld(title)
            return
        }
        if (esCambio) {                              // nueva canción EN COLA: anuncia sí o sí
            // On a music track change, the cheer is armed and the check that says it, along with
            // any fact, is scheduled.
            lokyCheerPending = true
            lokyScheduleFactSay()
        }
        // Clears the previous track's fact before searching for this one.
        lokyFactText = null; lokyFactUsed = false
        if (artist.isBlank() && title.isBlank()) return
        val hay = lokyNorm("$artist $title")
        // The first built-in fact whose key appears in the normalized "artist title" text wins and
        // is scheduled for saying, with no network lookup.
        for ((k, dato) in lokyDatosCasa) if (k in hay) {
            lokyFactText = dato; lokyScheduleFactSay(); return
        }
        // Sin dato casero: búsqueda real en Wikipedia por el artista.
        if (artist.isBlank() || lokyFactBusy) return
        // Set on the main thread before the worker starts, and cleared by the worker in finally.
        // Until then, new track keys wait at the busy check above.
        lokyFactBusy = true
        Thread {
            try {
                // The artist is URL-encoded, and the base URL can be overridden through the
                // wikipedia.url system property.
                val q = java.net.URLEncoder.encode(artist, "UTF-8")
                val c = (java.net.URL(
                    "${System.getProperty("wikipedia.url", "https://es.wikipedia.org")}/w/api.php?action=query&prop=extracts&exintro&explaintext&format=json&titles=$q"
                ).openConnection() as java.net.HttpURLConnection).apply {
                    // Connect and read timeouts are 4 s. Any failure is swallowed by the catch
                    // below, and the track simply has no fact.
                    connectTimeout = 4000; readTimeout = 4000
                    setRequestProperty("User-Agent", "Galsanor-Loky")
                }
                val body = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
                // Reads query.pages and uses only its first key as the page id.
                val pages = org.json.JSONObject(body).getJSONObject("query").getJSONObject("pages")
                val pid = pages.keys().next()
                // The code treats the page id "-1" as "no article for this title".
                if (pid != "-1") {
                    val ex = pages.getJSONObject(pid).optString("extract", "").trim()
                        .replace(Regex("\\s+"), " ")
                    // Summaries containing "puede referirse" are skipped.
                    if (!ex.contains("puede referirse")) {
                        // primero un dato musical duro (récord, premios); si no hay, el inicio
                        val dato = lokyBestSentence(ex) ?: ex.let { e ->
                            val cut = e.indexOf(". ")
                            // Without a scored sentence, the first sentence is taken if its ". "
                            // falls at position 40 to 190. Otherwise the whole summary goes on to
                            // the length cut below.
                            if (cut in 40..190) e.substring(0, cut + 1) else e
                        }.let { s ->
                            // la opción genérica también debe entrar en la burbuja
                            if (s.length > 195) {
                                // Cuts at the last space at or before index 192 and ends the text
                                // with a period. If that space is not past index 60, it cuts hard
                                // at 192 characters instead.
                                val cut2 = s.lastIndexOf(' ', 192)
                                if (cut2 > 60) s.substring(0, cut2).trim().trimEnd(',', ';', ':') + "."
                                else s.substring(0, 192).trim()
                            } else s
                        }
                        // el resumen debe hablar de música y el dato tener largo de oración
                        val exLow = ex.lowercase()
                        // The summary must mention a music word. The lowercase text keeps its
                        // accents, so both accented and unaccented forms are listed.
                        val esMusica = listOf("cantante", "músico", "musico", "banda", "álbum",
                            "album", "canción", "cancion", "rapero", "compositor", "vocalista",
                            "orquesta", "guitarrista", "artista", "discografía", "discografia",
                            "sencillo", "grupo musical", "género musical", "genero musical"
                        ).any { exLow.contains(it) }
                        // A result whose key no longer matches the stored key is dropped.
                        if (dato.length >= 40 && esMusica && lokyFactKey == key) {
                            // Stored only if the track key is still the one this lookup started
                            // for. The scheduling is posted to danceHandler, so it runs on the
                            // main thread.
                            lokyFactText = "Dato musical: $dato"
                            // se suelta desde el hilo principal, cuando toque
                            danceHandler.post { lokyScheduleFactSay() }
                        }
                    }
                }
            } catch (_: Exception) {
            } finally { lokyFactBusy = false }
        }.start()
    }

    private fun lokyDatoNext(): Boolean {
        val d = lokyFactText
        // The fact is said once, held at least 20 s, and tagged as a song comment so a track
        // change can cut it. Returns false when there is no unused fact.
        if (d != null && !lokyFactUsed) { lokyFactUsed = true; lokyTypeSay(d, 20000L, isSong = true); return true }
        return false
    }

    /** Programa el ánimo y el dato de la pista nueva; reintenta hasta 4 veces si en ese
     *  instante no pudo hablar. */
    private fun lokyScheduleFactSay() = lokyScheduleFactSay(0)

    /**
     * The first check runs 4 s after scheduling and retries come 6 s apart. A chain that keeps
     * failing checks at 4, 10, 16, 22 and 28 s, then stops.
     */
    private fun lokyScheduleFactSay(tries: Int) {
        // Captures the track key, so a callback that fires after the track changed does nothing.
        val key = lokyFactKey
        danceHandler.postDelayed({
            if (key != lokyFactKey) return@postDelayed
            // First path: a pending cheer, while playing and with no stop reaction armed, says the
            // fact if there is one and a cheer line otherwise.
            if (lokyCheerPending && MusicService.isPlaying() && !lokyReactionShown) {
                lokyCheerPending = false
                if (!lokyFactUsed) {
                    if (!lokyDatoNext()) lokyTypeSay(lokyAlientoNext())
                } else lokyTypeSay(lokyAlientoNext())
                // Reschedules with tries 1, so a Wikipedia fact that arrives later still gets
                // said.
                lokyScheduleFactSay(1)               // rastrea el dato del tema NUEVO
            } else if (!lokyFactUsed && !lokyReactionShown &&
                System.currentTimeMillis() - lokyLastSayAt > 8_000) {
                // With no cheer pending, an unused fact that is ready is said once nothing has
                // been said for 8 s.
                lokyDatoNext()                       // el cambio nunca anunció → la info entra igual
            } else if (!lokyFactUsed && tries < 4) lokyScheduleFactSay(tries + 1)
        }, if (tries == 0) 4_000L else 6_000L)
    }

    /** Próxima curiosidad tech con el ciclo barajado. */
    private fun lokyTecnoNext(): String = lokyTecno[tecnoDeck.next()]

    /** Próxima curiosidad musical con el ciclo barajado. */
    private fun lokyMusicaDatoNext(): String = lokyMusicaDatos[musicaDeck.next()]

    /** Al sacudir se alternan dos datos: turno par → el dato del tema si sigue sonando
     *  (o una curiosidad musical); impar → una curiosidad tech. Nunca estalla. */
    private fun lokyShakeDato() {
        try {
            // Flips first, so the very first shake takes the music branch.
            lokyShakeTurn = !lokyShakeTurn
            if (lokyShakeTurn) {
                val d = lokyFactText
                if (d != null && !lokyFactUsed && MusicService.isPlaying()) lokyDatoNext()
                else lokyTypeSay(lokyMusicaDatoNext(), 15000L)
            } else {
                lokyTypeSay(lokyTecnoNext(), 15000L)
            }
        } catch (e: Exception) {
            logLoky("sacudida: el dato falló: " + e.javaClass.simpleName + ": " + e.message)
        }
    }

    /** 0 = mañana (5–11 h), 1 = tarde (12–18 h), 2 = noche. */
    private fun lokyDayPart(): Int {
        // Example: 11 h gives 0, 12 h gives 1, and 19 h and 4 h give 2.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when (h) {
            in 5..11 -> 0
            in 12..18 -> 1
            else -> 2
        }
    }

    /** Saludo de buenos días, una sola vez por día. */
    private fun lokyMomentoGreet() {
        if (lokyDayPart() != 0) return
        // Only in the morning. The last greeted day is stored as yyyy-MM-dd in the "atomdown"
        // preferences, so the greeting fires once per calendar day.
        val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (prefs.getString("loky_greet_day", "") == today) return
        prefs.edit().putString("loky_greet_day", today).apply()
        lokyTypeSay("¡Habla, causita, buenos días! Soy Loky: a empezar el día con música")
    }

    private fun lokyPresented(): Boolean =
        getSharedPreferences("atomdown", MODE_PRIVATE).getBoolean("loky_presented", false)

    /**
     * The flag is saved before the lines are queued, so the introduction is offered only once,
     * even if the screen closes before it finishes.
     */
    private fun lokyPresentarse() {
        getSharedPreferences("atomdown", MODE_PRIVATE).edit().putBoolean("loky_presented", true).apply()
        // With an idle, empty queue, the first line drains at once and the other two fill the two
        // waiting slots; anything already queued would push the oldest out. Each line is held at
        // least 6 s.
        lokyTypeSay("¡Hola! Soy Loky 🎵 Tu compañero de música en Galsanor — ¡mucho gusto, causa!", 6000L)
        lokyTypeSay(
            "Nos vamos a divertir: yo bailo con tus canciones, te cuento datos de la música y celebro cada tema contigo",
            6000L
        )
        lokyTypeSay(
            "Mi reproductor suena música al toque, descarga de YouTube, Facebook y TikTok, y tiene karaoke para la TV, letras y ecualizador — ¡explóralo!",
            6000L
        )
    }

    /**
     * Ronda de charla: una cosa por turno. Con música y fiesta → frase de hora loca;
     * con música sin fiesta → rota fiesta / dato (o fiesta si no hay dato) / tecno;
     * pausado → como mucho cada 3 min un dato, y si no hay, algo de tecno.
     */

    private fun lokySayByTurn() {
        // The counter grows on every turn, including paused ones, so the music rotation continues
        // from wherever it was.
        lokyChatterIdx++
        if (MusicService.isPlaying()) {
            if (partyOn) {
                lokyTypeSay(lokyHoraLoca[horaLocaDeck.next()]); return
            }
            // Rotation with music and no party: 0 gives a party or praise line, 1 gives the track
            // fact (or a party line if none is left), and 2 gives a tech fact.
            when (lokyChatterIdx % 3) {
                0 -> lokyFiestaNext()
                1 -> if (!lokyDatoNext()) lokyFiestaNext()
                else -> lokyTypeSay(lokyTecnoNext())
            }
            return
        }
        val now = System.currentTimeMillis()
        // While paused, at most one fact is said every 180 s; the turns in between say nothing.
        if (now - lokyLastPauseFactAt < 180_000L) return // charla tranqui entre datazos
        lokyLastPauseFactAt = now
        if (!lokyDatoNext()) lokyTypeSay(lokyTecnoNext(), minHoldMs = 15_000)
    }

    /** Devuelve la frase de la efeméride de hoy, o null si no hay.
     *  Sale una sola vez por día. */
    private fun lokyEfemerideHoy(): String? {
        val cal = Calendar.getInstance()
        // Example: in July, Calendar.MONTH gives 6, plus 1 is 7, which together with day 28
        // matches the Fiestas Patrias entry.
        val hoy = lokyEfemerides.firstOrNull {
            it.first == cal.get(Calendar.MONTH) + 1 && it.second == cal.get(Calendar.DAY_OF_MONTH)
        } ?: return null
        val prefs = getSharedPreferences("atomdown", Context.MODE_PRIVATE)
        val diaKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The day stored under "loky_efem_day" allows one efeméride per calendar day, even across
        // activity restarts.
        if (prefs.getString("loky_efem_day", "") == diaKey) return null // ya tiró la palabra hoy
        prefs.edit().putString("loky_efem_day", diaKey).apply()
        return hoy.third
    }

    /** Efeméride del día, y si no hay, la siguiente frase de carga. */
    private fun lokyCargaNext() {
        // When an efeméride is due, it replaces the charging line for that call.
        lokyEfemerideHoy()?.let { lokyTypeSay(it); return }
        lokyTypeSay(lokyCarga[cargaDeck.next()])
    }

    // ── Reposo + despertar ──────────────────────────────────────
    /** Baja (o sube) la luminosidad del escenario para el reposo / el despertar. */
    private fun lokySetDim(dim: Boolean, iris: Boolean = false) {
        // Does nothing when the stage is already in the requested state, so the 500 ms tick can
        // request dimming repeatedly without restarting the fade.
        if (lokyDimmed == dim) return
        lokyDimmed = dim
        // Prefers the root view; danceWrap is the fallback target.
        val target = stageRoot ?: danceWrap ?: return
        lokyDimAnim?.cancel()
        try { target.animate().cancel() } catch (_: Exception) {}
        val to = if (dim) 0.35f else 1.0f
        // With reduced animations, the alpha jumps straight to its target.
        if (Neon.animationsReduced(this)) { target.alpha = to; return }
        lokyDimAnim = ValueAnimator.ofFloat(target.alpha, to).apply {
            // Waking (iris) takes 450 ms and dimming takes 900 ms. The fade starts from the
            // current alpha, so a reversal mid-fade continues from where it was.
            duration = if (iris) 450 else 900
            // The listener looks up the target again on each frame instead of holding the captured
            // view.
            addUpdateListener { val v = it.animatedValue as Float; (stageRoot ?: danceWrap)?.alpha = v }
            start()
        }
    }

    /** Despierta el escenario y anota la hora del último despertar. */
    private fun lokyWake() {
        lokyLastWakeAt = System.currentTimeMillis()
        // Only an actual undim pulses the glow; touches on an awake stage just push the dim timer
        // forward.
        if (lokyDimmed) { lokySetDim(false, iris = true); pulseWakeGlow() }
    }

    private fun pulseWakeGlow() {
        val g = wakeGlow ?: return
        try {
            g.animate().cancel()
            if (Neon.animationsReduced(this)) { g.alpha = 0f; return }
            g.alpha = 0f
            // Flashes to 0.9 in 140 ms, then fades out over 750 ms.
            g.animate().alpha(0.9f).setDuration(140).withEndAction {
                try { g.animate().alpha(0f).setDuration(750).start() } catch (_: Exception) {}
            }.start()
        } catch (_: Exception) {}
    }

    /** Garantía total: la burbuja SIEMPRE vuelve a ser visible antes de hablar. */
    private fun ensureCloudVisible() {
        val c = cloudView ?: return
        c.visibility = View.VISIBLE
        // bringToFront keeps the bubble above the chips, the clock and the wake glow, which are
        // added to the root after it.
        c.bringToFront()
    }

    private fun lokyTypeSay(phrase: String, minHoldMs: Long = 0, isSong: Boolean = false) {
        // Blank text is ignored.
        if (phrase.isBlank()) return
        // Cola chica: 3 toques rápidos juntos se acotan (se descartan las VIEJAS).
        if (lokySpeechQueue.size >= 2) lokySpeechQueue.removeFirst()
        // Example: with [A, B] waiting, a new C drops A and leaves [B, C]. The saying on screen is
        // no longer in the queue and is unaffected.
        lokySpeechQueue.addLast(Triple(phrase, minHoldMs, isSong))
        // If Loky is idle, the new saying starts draining at once; otherwise it waits for the
        // current drain step.
        if (!lokySpeaking) lokyDrainSpeech()
    }

    private fun lokyDrainSpeech() {
        // On an empty queue, speaking ends and the bubble fades away.
        val item = lokySpeechQueue.removeFirstOrNull()
        if (item == null) {
            lokySpeaking = false
            lokyFadeCloudOut()
            return
        }
        // Stays true during the 15 s gap wait too, so the chatter loop skips its turns until the
        // queue is empty.
        lokySpeaking = true
        lokyCurrentIsSong = item.third
        // PAUSA entre un dicho y el siguiente, así se van los globitos y no reflotan al
        // toque.
        val gap = 15_000L
        // The first saying after launch, with lokyLastSayAt still 0, skips the gap.
        if (lokyLastSayAt > 0) {
            val since = System.currentTimeMillis() - lokyLastSayAt
            if (since < gap) {
                // Mientras espera, la burbuja se achica y se va despacito.
                lokySpeechQueue.addFirst(item)
                // Example: if the last saying was 5 s ago, the item goes back to the front and the
                // drain retries in 10 s while the bubble fades.
                val step = Runnable { lokyDrainSpeech() }; lokyDrainStep = step
                lokyFadeCloudOut()
                danceHandler.postDelayed(step, gap - since)
                return
            }
        }
        // Example: 50 characters at 34 ms each plus 3200 ms stay up 4900 ms, while 120 characters
        // use 16 ms each and stay up 120 * 16 + 3200 = 5120 ms. A larger minHoldMs raises either
        // hold to its value.
        val charDelay = if (item.first.length > 90) 16L else 34L
        val hold = maxOf(item.first.length * charDelay + 3200, item.second)
        // The next drain is posted before the text is shown, so a failure while showing it is only
        // logged and the queue still moves on.
        val step = Runnable { lokyDrainSpeech() }; lokyDrainStep = step
        danceHandler.postDelayed(step, hold)
        try { lokyTypeSayNow(item.first) } catch (e: Exception) { logLoky("error al decir: ${e.javaClass.simpleName}: ${e.message}") }
    }

    /** Si lo que se está diciendo es un comentario de canción, lo corta y pasa al
        siguiente dicho de la cola. */
    private fun lokyCutSongComment() {
        // Only cuts while a song comment is on screen.
        if (!lokySpeaking || !lokyCurrentIsSong) return // hablan otros: no se pisan
        // Removes the pending drain step and drains now. The next item still waits out the 15 s
        // gap, measured from when the cut saying appeared.
        lokyDrainStep?.let { danceHandler.removeCallbacks(it) }
        lokyDrainSpeech()
    }

    /** Mueve la burbuja de lado en cada dicho (alterna arriba-izquierda / centro / arriba-derecha / centro)
        para que no salga siempre en el mismo lugar. */
    private fun lokyMoveCloud(tv: TextView) {
        val lp = tv.layoutParams as? FrameLayout.LayoutParams ?: return
        // The counter modulo 4 picks the place: 1 is top-left 16 dp in, 3 is top-right 16 dp in,
        // and 2 and 0 are centred.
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
        // Captures the generation: if new text is shown before the 380 ms fade ends, the bubble is
        // not hidden.
        val gen = lokyTypeGen
        stopCloudFloat()
        c.animate().cancel()
        // Uses the same bottom-centre pivot as popCloud, so the bubble shrinks toward its tail
        // while drifting 12 dp down.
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
        // Does nothing if a float is already running. stopCloudFloat clears the field, so the next
        // pop can start the float again.
        if (cloudFloatAnim != null) return
        // A 6 dp bob over 2.3 s and a ±1.1° sway over 3.4 s; the different periods keep the motion
        // from repeating exactly.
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
        // Resets the rotation, because cancelling leaves the sway mid-tilt.
        cloudFloatAnim?.cancel(); cloudFloatAnim = null
        cloudView?.rotation = 0f
    }

    private fun lokyTypeSayNow(phrase: String) {
        // Any visible chip is hidden at once, so floating words never sit beside a saying.
        for (chip in lokyChips) if (chip.visibility == View.VISIBLE) {
            chip.animate().cancel(); chip.visibility = View.INVISIBLE
        }
        // Stamped here, when the text actually shows; lokyDrainSpeech and lokyScheduleFactSay
        // measure their gaps from it.
        lokyLastSayAt = System.currentTimeMillis()
        logLoky("dice: $phrase")
        val c = cloudText ?: return
        ensureCloudVisible()                                // se ve SIEMPRE, sin falta
        lokyMoveCloud(c)                                    // alterna de lado
        // The generation is bumped before popping, so an earlier fade-out cannot hide this text
        // when it ends.
        lokyTypeGen++
        popCloud()                                          // se infla chiquito al aparecer
        lokyScatterWord()                                   // una palabra escapa flotando
        // The hop and the talk pulse both animate danceWrap, so both are skipped while the dance
        // is animating it.
        if (!dancing) lokyHop()                             // saltito al hablar
        // Color de acento del tema para el texto de la burbuja.
        val styled = Neon.lokySpeech(phrase, ThemePresets.accents(this).first)
        // With reduced animations, the text is set without a talk pulse.
        if (Neon.animationsReduced(this)) { c.text = styled; return }
        if (!dancing) lokyTalkPulse(phrase.length)
        c.text = styled
    }

    private fun lokyHop() {
        val w = danceWrap ?: return
        if (Neon.animationsReduced(this)) return
        w.animate().cancel()
        // Rises 9 dp in 150 ms, then drops back in 320 ms with an overshoot. Cancelling first
        // keeps hops from stacking.
        w.animate().translationY(-dp(9).toFloat()).setDuration(150).withEndAction {
            w.animate().translationY(0f).setDuration(320)
                .setInterpolator(OvershootInterpolator(2.2f)).start()
        }.start()
    }

    private fun blink() {
        val l = lidLeft ?: return
        val r = lidRight ?: return
        blinkAnim?.cancel()
        // The lids rest at scaleY 0. The keyframes 0, 1, 1, 0 split the 480 ms into three equal
        // fractions: the lids drop, stay down and rise again.
        blinkAnim = ValueAnimator.ofFloat(0f, 1f, 1f, 0f).apply {
            duration = 480
            addUpdateListener { v ->
                val s = v.animatedValue as Float
                l.scaleY = s; r.scaleY = s
            }
            start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sin animación de entrada del sistema.
        overridePendingTransition(0, 0)
        // The companion flag tells other code that the stage is open; onDestroy clears it.
        stageOpen = true
        applyLokyImmersive()
        ThemeUtil.applyMainTheme(this)
        applyLokyImmersive()

        // Modo CARGA: se muestra sobre la pantalla de bloqueo y enciende la pantalla.
        chargingMode = intent?.getBooleanExtra("loky_charging", false) ?: false
        // A charging launch shows over the lock screen and turns the screen on. API 27 and later
        // use the activity methods; older releases use window flags.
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
            // Registered only in charging mode, so unplugging closes the stage.
            powerOffReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: android.content.Context?, i: Intent?) {
                    if (i?.action == Intent.ACTION_POWER_DISCONNECTED) finish()
                }
            }
            try {
                val f = android.content.IntentFilter(Intent.ACTION_POWER_DISCONNECTED)
                // From API 33 the export flag can be passed, and both receivers pass
                // RECEIVER_NOT_EXPORTED; older releases use the two-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(powerOffReceiver, f, android.content.Context.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(powerOffReceiver, f)
                }
            } catch (_: Exception) { /* no crítico */ }
        }

        // Ventana transparente + blur detrás (API 31+).
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Blur-behind needs API 31. The radius is 28 dp converted to pixels, and dimAmount 0 keeps
        // the area behind the window from darkening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            val lp = window.attributes
            lp.setBlurBehindRadius((28 * resources.displayMetrics.density).toInt())
            lp.dimAmount = 0f   // sin atenuado detrás
            window.attributes = lp
        }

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
            // The mascot box is square, 44% of the screen width (475 px on a 1080 px screen), and
            // centred.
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
        // Lid positions and sizes are fractions of the square stage. makeLid turns them into
        // pixels and samples the mascot image for the lid colour.
        lidRight = makeLid(stageSize, 0.732f, 0.475f, 0.180f, 0.224f)
        stage.addView(lidLeft); stage.addView(lidRight)
        wrap.addView(stage)
        // Sombra radial del personaje en el SUELO.
        val shadowW = (stageSize * 0.62).toInt()
        // An oval 62% of the stage wide and 26 dp tall, darkest at its centre.
        stageShadow = View(this).apply {
            background = GradientDrawable()
                .apply { shape = GradientDrawable.OVAL; gradientType = GradientDrawable.RADIAL_GRADIENT
                    gradientRadius = shadowW / 2f; colors = intArrayOf(0x59000000.toInt(), Color.TRANSPARENT) }
            alpha = 0.55f
            // With centre gravity, the top margin pushes the oval down from the screen centre. Its
            // centre sits stageSize / 2 + 20dp below the figure's centre, which is 20dp past the
            // figure's bottom edge.
            layoutParams = FrameLayout.LayoutParams(shadowW, dp(26), Gravity.CENTER)
                .apply { topMargin = stageSize / 2 + dp(20) }
        }
        root.addView(stageShadow)
        // The shadow is added before the figure, so the figure draws over it.
        root.addView(wrap)
        danceWrap = wrap

        // Burbuja de texto con COLA, anclada arriba del personaje.
        val lkAcc = ThemePresets.accents(this).first
        // The bubble text uses the theme accent mixed 45% toward white.
        val bTxt = Neon.blend(lkAcc, Color.WHITE, 0.45f)
        cloudText = TextView(this).apply {
            text = ""; textSize = 12.5f; setTypeface(typeface, android.graphics.Typeface.NORMAL); setTextColor(bTxt)
            setShadowLayer(5f, 0f, 0f, lkAcc)            // resplandor neón del texto
            gravity = Gravity.START; maxWidth = dp(225)
            // Bubble background: 15 dp radius, 11 dp tail half-width and tail height, 2 dp stroke,
            // a dark gradient fill, and the accent for both outline and glow.
            background = SpeechBubbleDrawable(dp(15).toFloat(), dp(11).toFloat(), dp(11).toFloat(), dp(2).toFloat(), 0xFF0D1B3E.toInt(), 0xFF04081A.toInt(), lkAcc, lkAcc)
            elevation = dp(5).toFloat()
            setPadding(dp(16), dp(12), dp(16), dp(22))
            // Starts 168 dp from the top and centred; lokyMoveCloud later changes its gravity and
            // side margins.
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(168) }
            alpha = 0f; scaleX = 1f; scaleY = 1f; visibility = View.INVISIBLE
        }
        root.addView(cloudText)
        // The same TextView serves both as the text holder and as the animated cloud view.
        cloudView = cloudText   // la burbuja hace también de "nube"
        val bDim = bTxt
        // 5 chips de texto, ocultos al inicio.
        lokyChips = List(5) {
            // Chips share the bubble's text colour and have an accent outline. Each starts
            // invisible and transparent until lokyScatterWord places it.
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
            // The time and date fields are 280 dp wide, or the screen width minus 24 dp, whichever
            // is smaller.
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
                // The stroke keeps the accent's RGB and forces its alpha to 0x99, about 60%.
                setStroke(dp(2), (0x00FFFFFF and lkAcc) or 0x99000000.toInt())   // borde del color de acento
            }
            setPadding(dp(18), dp(12), dp(18), dp(14))
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                // The 108 dp bottom margin lifts the bar off the screen bottom; the halo geometry
                // in syncNeonSpin depends on this value.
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
                        // During a drag, only the time label follows the thumb; playback is not
                        // moved yet.
                        override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) { if (fromUser) playerPosTv?.text = fmtTime(p) }
                        override fun onStartTrackingTouch(sb: SeekBar?) { playerSeeking = true }
                        // The seek is sent once, on release, with the thumb's position in
                        // milliseconds.
                        override fun onStopTrackingTouch(sb: SeekBar?) { playerSeeking = false; sb?.let { MusicService.seekTo(it.progress) } }
                    })
                }.also { playerSeek = it })
                addView(TextView(this@LokyActivity).apply { setTextColor(0xFFB9C6FF.toInt()); textSize = 11f; isSingleLine = true; width = dp(38); gravity = Gravity.END }.also { playerDurTv = it })
            })
            bar.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                // Previous and next call MusicService directly, and updateStagePlayer picks up the
                // change on the next tick.
                playerPrevBtn = onCreateStageBtn(this@LokyActivity, R.drawable.ic_skip_prev, 48, "Anterior") { MusicService.prev() }.also { addView(it) }
                // Play/pause con ANILLO DE CARGA alrededor.
                playerPlayBtn = onCreateStageBtn(this@LokyActivity, R.drawable.ic_play_neon, 60, "Reproducir o pausar") { onStagePlayTap() }
                // The play button and its loading ring share a 60 dp frame, so the ring sits on
                // top of the button.
                addView(FrameLayout(this@LokyActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(60), dp(60)).apply { leftMargin = dp(10); rightMargin = dp(10) }
                    playerPlayBtn?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    addView(playerPlayBtn)
                    playerPlaySpin = LoadingRingView(this@LokyActivity, lkAcc, Neon.animationsReduced(this@LokyActivity), strokeDp = 13f).apply {
                        visibility = View.GONE; layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    }.also { addView(it) }
                })
                // Play/pause translúcido con borde del color de acento.
                playerPlayBtn?.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor((0x00FFFFFF and lkAcc) or 0x4D000000)   // color de acento al ~30%
                    setStroke(dp(2), lkAcc)                          // borde neón
                }
                // El ícono del play toma el color de acento.
                playerPlayBtn?.setColorFilter(lkAcc)
                playerNextBtn = onCreateStageBtn(this@LokyActivity, R.drawable.ic_skip_next, 48, "Siguiente") { MusicService.next() }.also { addView(it) }
            })
            // Touches that no child button takes stop at the bar instead of reaching the root.
            bar.setOnTouchListener { _, _ -> true }
        }
        root.addView(playerBarView)
        // NeonSpinView bajo la barra; se reubica cuando la barra cambia de layout (ver syncNeonSpin).
        playerNeonSpin = NeonSpinView(this, color = lkAcc, animationsReduced = Neon.animationsReduced(this)).apply {
            visibility = View.INVISIBLE
            // The initial height is only a starting value. syncNeonSpin resizes the halo from the
            // bar's height after layout and makes it visible.
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                dp(14), Gravity.BOTTOM).apply { setMargins(dp(11), 0, dp(11), dp(101)) }
        }
        root.addView(playerNeonSpin)
        // Every layout of the bar re-syncs the halo height.
        playerBarView!!.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> syncNeonSpin() }
        updateStagePlayer()   // relleno inicial desde lo que suena

        // RELOJ: se pinta al entrar y luego lo refresca clockLoop (primera vuelta a los 15 s).
        lastClockMinute = -1; updateStageClock()
        // Removes any pending clock run before posting, so the loop is never queued twice.
        clockHandler.removeCallbacks(clockLoop)
        clockHandler.postDelayed(clockLoop, 15_000L)

        // CAPA NEÓN radial del color de acento, que va de opaco al centro a TRANSPARENTE; arranca invisible.
        wakeGlow = View(this).apply {
            background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                // The radius is 80% of the screen width; the colours run from the accent at alpha
                // 150, to alpha 42, to transparent.
                gradientRadius = resources.displayMetrics.widthPixels * 0.80f
                colors = intArrayOf(Neon.withAlpha(lkAcc, 150), Neon.withAlpha(lkAcc, 42), 0)
            }
            alpha = 0f
            isClickable = false; isFocusable = false
        }
        root.addView(wakeGlow, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Set before the dim fade, so lokySetDim and finish have their target.
        stageRoot = root
        setContentView(root)
        // Matches the manual fade to 0.35 below, so the first lokyWake takes the stage to full
        // brightness.
        lokyDimmed = true
        // Entrada con fundido hasta 0.35 de alfa; respeta reducir animaciones.
        if (Neon.animationsReduced(this)) root.alpha = 0.35f
        else {
            root.alpha = 0f
            root.animate().alpha(0.35f).setDuration(650).start()
        }
        cloudView?.bringToFront()
        applyLokyImmersive()
        if (!Neon.animationsReduced(this)) {
            // FLOTADO: sube/baja y "respira" con un leve cambio de tamaño.
            val ease = android.view.animation.AccelerateDecelerateInterpolator()
            val fly = ObjectAnimator.ofFloat(stage, "translationY", 0f, -dp(12).toFloat()).apply {
                duration = 2300L; repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
            val bx = ObjectAnimator.ofFloat(stage, "scaleX", 1f, 1.03f).apply {
                duration = 2900L; repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
            val by = ObjectAnimator.ofFloat(stage, "scaleY", 1f, 1.03f).apply {
                duration = 2900L; repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
            // Figure float: a 12 dp bob over 2.3 s and a 3% breathing scale over 2.9 s, repeating
            // until onDestroy cancels them.
            floatAnim = AnimatorSet().apply { playTogether(fly, bx, by); start() }
            // La sombra se achica y aclara al compás del flotado.
            stageShadow?.let { sh ->
                val sx = ObjectAnimator.ofFloat(sh, "scaleX", 1f, 0.86f).apply {
                    duration = 2300; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
                val sy = ObjectAnimator.ofFloat(sh, "scaleY", 1f, 0.86f).apply {
                    duration = 2300; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
                val sa = ObjectAnimator.ofFloat(sh, "alpha", 0.55f, 0.35f).apply {
                    duration = 2300; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; interpolator = ease }
                // The shadow runs on the same 2.3 s period as the bob, shrinking to 86% and
                // lightening from 0.55 to 0.35 alpha as the figure rises.
                shadowAnim = AnimatorSet().apply { playTogether(sx, sy, sa); start() }
            }
            // First blink after 1.5 s, first scattered-word try after 4 s.
            blinkHandler.postDelayed(blinkLoop, 1500L)
            blinkHandler.postDelayed(charmLoop, 4000L)
            // NUBE: aparece con un leve rebote y luego flota suave.
            cloudView?.let { cv ->
                cv.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(550)
                    .setDuration(420).setInterpolator(OvershootInterpolator(1.6f)).start()
                // A separate 5 dp bob for the bubble, starting after 1.1 s; onPause and onResume
                // pause and resume it.
                cloudAnim = ObjectAnimator.ofFloat(cv, "translationY", 0f, -dp(5).toFloat()).apply {
                    duration = 2600L; repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE; interpolator = ease; startDelay = 1100L; start()
                }
            }
        } else {
            // With reduced animations, the bubble is shown at rest with no pop or bob, and the
            // blink and charm loops still run.
            cloudView?.alpha = 1f; cloudView?.scaleX = 1f; cloudView?.scaleY = 1f
            blinkHandler.postDelayed(blinkLoop, 1500L)
            blinkHandler.postDelayed(charmLoop, 4000L)
        }

        // ===== MENTE AUTÓNOMA DE LOKY =====
        lokyReduced = Neon.animationsReduced(this)
        // Party mode comes from the stored setting; onResume reads it again.
        partyOn = LokyLists.partyOn(this)
        // Reads the same key as EXTRA_PARTY_START.
        partyKick = intent?.getBooleanExtra("extra_party_start", false) == true
        // onResume, which follows onCreate, removes and reposts the watch, chatter, blink and
        // charm loops, so its timings are the ones that take effect (the watch at 0.7 s). Autoplay
        // at 1.4 s is posted only here.
        danceHandler.postDelayed(danceWatch, 900L)   // decide el baile/fiesta apenas abre
        danceHandler.postDelayed({ maybeAutoplayReco() }, 1400L)
        danceHandler.postDelayed(lokyChatterLoop, 2000L)
        // En modo carga, LOKY reacciona a los 5 s si todavía no lo hizo.
        if (chargingMode) danceHandler.postDelayed({ if (!lokyReactionShown) lokyCargaNext() }, 5000L)
        // The accelerometer feeds shake detection; onPause unregisters it and onResume registers
        // it again.
        armMotionSensor()
        // LOKY REACCIONA AL CARGADOR: al enchufar, tras 2.5 s, si todavía no reaccionó.
        try {
            // On plug-in, a charging line is queued 2.5 s later, unless the music-stopped reaction
            // is armed.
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
            // 1.5 s after opening, forces the bubble to full alpha and scale if it is still faded,
            // then logs whether it lies off screen.
            val c = cloudView ?: return@postDelayed
            // Si la nube quedó con alfa menor a 1, se la revela a la fuerza.
            if (c.alpha < 1f) { c.alpha = 1f; c.scaleX = 1f; c.scaleY = 1f }
            // Off screen means zero size, or a top-left corner farther outside the root than the
            // bubble's own width or height.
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
        // Buttons get a muted steel tint; the play button's tint is replaced with the accent
        // afterwards.
        val tint = 0xFF9AA7B3.toInt()   // acero apagado
        return ImageButton(activity).apply {
            setBackgroundResource(R.drawable.cr_vbtn)
            setImageResource(icon)
            setColorFilter(tint)
            contentDescription = desc
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply { leftMargin = dp(5); rightMargin = dp(5) }
            val pad = dp(12); setPadding(pad, pad, pad, pad)   // ícono dentro del recuadro
            setOnClickListener { action() }
        }
    }

// This section shows part 8 of 9 of the LokyActivity class. This part holds the
// immersive full-screen setup, the dance animations, the lid and face-colour
// helpers, and the touch handling that decides when the screen should close.
// Members used here but declared in other parts of the class:
//   private fun updateStagePlayer()
//   private fun logLoky(msg: String)
//   private fun lokyWake()
//   override fun finish()
//   private fun dp(value: Int): Int

    private fun stageBtn(icon: Int, sizeDp: Int, desc: String, action: () -> Unit): ImageButton {
        val b = ImageButton(this).apply {
            setImageResource(icon); setColorFilter(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0x22FFFFFF)
            }
            setPadding(dp(11), dp(11), dp(11), dp(11)); contentDescription = desc
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
            setOnClickListener { action(); updateStagePlayer() }
        }
        return b
    }

    // ── Imersão ──────────────────────────────────────────────────

    // Diagnóstico: as barras do sistema estão visíveis agora?
    private fun lokyBarsVisible(): Boolean {
        return try {
            // On API 30 and later, the insets report each bar's visibility; older releases check
            // the fullscreen flag. With no insets yet, or on any exception, it reports false.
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
            // Sets a black window background and transparent bars, and on API 28 and later lets
            // content draw into the display cutout.
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.BLACK))
            window.navigationBarColor = Color.TRANSPARENT
            window.statusBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= 30) {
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
                // The deprecated flags are set on every release, and on API 30 and later the
                // insets controller is also used, so both paths request hidden bars.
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
                    // The bars come back on a swipe as a transient overlay and hide again;
                    // tickLoky also re-hides them.
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                // Repete pelo controlador do decorView.
                window.decorView.windowInsetsController?.apply {
                    // The same hide is requested through the decor view's controller.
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

    /**
     * Whenever the window regains focus, the bars are hidden again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reaplica a tela cheia sempre que a janela volta a ter foco.
        if (hasFocus) applyLokyImmersive()
    }

    // ── Animação de dança ("enquanto a música toca") ─────────────
    private fun startDance() {
        // Without a wrapper there is nothing to dance, so dancing stays false and the tick tries
        // again.
        val wrap = danceWrap ?: return
        dancing = true
        // Remembers the mode the dance began with, so tickLoky can restart it on a switch.
        danceParty = partyOn
        // Gira sobre a BASE (pivô no rodapé) em vez do centro.
        wrap.post { wrap.pivotY = wrap.height.toFloat() }
        // The pivot is set in a post because the wrapper may not have a height yet. The party
        // branch returns right after it.
        if (danceParty) { startPartyDance(wrap); return }

        // Keyframe distances are given in dp and multiplied by the density.
        val d = resources.displayMetrics.density
        // Ciclos alinhados: 1876 ms = 2 batidas; sway e squash 938 ms = 1 batida.
        val bounce = ObjectAnimator.ofFloat(wrap, "translationY",
            0f, -20f * d, 0f, -9f * d, 0f, -24f * d, 0f, -9f * d, 0f).apply {
            // 9 values spread over 1876 ms give 8 linear steps of about 234 ms: a big hop, a small
            // one, a bigger one and a small one per cycle.
            duration = 1876; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        // A ±7° swing, one side every 938 ms, reversing on each leg.
        val sway = ObjectAnimator.ofFloat(wrap, "rotation", -7f, 7f).apply {
            duration = 938; repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
        }
        val balance = ObjectAnimator.ofFloat(wrap, "translationX",
            0f, -11f * d, 0f, 11f * d, 0f).apply {
            duration = 1876; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        // The scales squash on the beat: height drops to 92% while width grows to 106%, then a
        // small rebound.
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
        val total = 6000L
        // Every track shares the 6 s duration and linear timing, so 13 keyframes give 12 steps of
        // 500 ms.
        fun kf(prop: String, vararg v: Float): ObjectAnimator = ObjectAnimator.ofFloat(wrap, prop, *v).apply {
            duration = total; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        // Two 36 dp jumps at 0.5 s and 1.5 s, stillness from 2 s to 4.5 s, then two 16 dp hops at
        // 4.5 s and 5.5 s.
        val jump = kf("translationY",
            0f, -36f * d, 0f, -36f * d, 0f, 0f, 0f, 0f, 0f, -16f * d, 0f, -16f * d, 0f)
        // The side slide happens only from 2.5 s to 3.5 s, at ±20 dp.
        val slide = kf("translationX",
            0f, 0f, 0f, 0f, 0f, -20f * d, 20f * d, -20f * d, 0f, 0f, 0f, 0f, 0f)
        // A light ±6° tilt with the big jumps, and strong ±13° tilts from 4.5 s to 5.5 s.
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
        // State is cleared first, so the tick sees the dance as stopped even before the reset
        // animation ends.
        dancing = false
        danceAnim?.cancel()
        danceAnim = null
        danceParty = false
        // Volta à pose parada SUAVE (220 ms) — não corta seco.
        danceWrap?.animate()?.rotation(0f)?.translationY(0f)?.translationX(0f)
            ?.scaleX(1f)?.scaleY(1f)?.setDuration(220)?.start()
    }

    /** Pálpebra oval com a cor do rosto em volta de ([cx], [cy]); começa fechada (scaleY 0). */
    private fun makeLid(stageSize: Int, cx: Float, cy: Float, w: Float, h: Float): View {
        // The lid is 8% wider and 4% taller than the given eye fraction: a 475 px stage and w 0.21
        // give 107 px.
        val lidW = (1.08f * w * stageSize).toInt()
        val lidH = (1.04f * h * stageSize).toInt()
        // cx and cy mark the eye centre, so half the lid size is subtracted to place its top-left
        // corner.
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
            pivotY = 0f
            scaleY = 0f
        }
    }

    /** Cor escura do rosto logo acima e ao lado do ponto; senão NAVY_SURFACE. */
    private fun faceColorNear(cx: Float, cy: Float, rx: Float, ry: Float): Int {
        return try {
            // Decodes the mascot bitmap on each call and recycles it after sampling.
            val bmp = BitmapFactory.decodeResource(resources, R.drawable.loky)
                ?: return Neon.NAVY_SURFACE
            // Converts fractions to pixels clamped inside the bitmap, so samples near the edge
            // stay valid.
            fun sample(fx: Float, fy: Float): Int {
                val w = bmp.width
                val h = bmp.height
                val x = (w * fx).toInt().coerceIn(0, w - 1)
                val y = (h * fy).toInt().coerceIn(0, h - 1)
                return bmp.getPixel(x, y)
            }
            // Samples just above the eye and on its outer side (left of a left-half eye, right of
            // a right-half one). Keeps pixels with alpha above 200 and luminance below 0.45, and
            // takes the darkest of them.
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
     * Weighted brightness from 0 to 1 with weights 0.299, 0.587 and 0.114: pure red gives 0.299,
     * and white gives 1.
     */
    private fun luminance(c: Int): Float =
        (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255f

    // Qualquer toque acorda. Toque dentro da barra do player (com folga) segue
    // normal; fora dela fecha a Activity.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is judged here; every other event goes through normally.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            lokyWake()
            val bar = playerBarView
            val dentro = if (bar != null) {
                val r = android.graphics.Rect()
                bar.getGlobalVisibleRect(r)
                val medido = r.width() > 0 && r.height() > 0
                if (medido) {
                    // The negative inset grows the bar's rectangle by 20 dp on each side and 28 dp
                    // above and below, so near misses still count as inside.
                    r.inset(-dp(20), -dp(28))
                    r.contains(ev.rawX.toInt(), ev.rawY.toInt())
                } else {
                    // Barra ainda sem medida: o rodapé conta como player.
                    ev.rawY >= resources.displayMetrics.heightPixels - dp(180)
                }
            } else ev.rawY >= resources.displayMetrics.heightPixels - dp(180)
            logLoky("toque x=${ev.rawX.toInt()} y=${ev.rawY.toInt()} dentro=$dentro")
            // Touches inside go to the player controls as usual.
            if (dentro) return super.dispatchTouchEvent(ev)
            // A press anywhere else closes the stage and consumes the event.
            finish()
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    // Fades the stage out first; the delayed post finishes anyway if the end action never runs.
    override fun finish() {
        // The fade runs only once, and only with a root view and animations allowed; otherwise the
        // activity closes immediately.
        if (!stageFadingOut && !isFinishing && stageRoot != null &&
            !Neon.animationsReduced(this)) {
            stageFadingOut = true
            try {
                val view = stageRoot
                // Fades the root to 0 in 280 ms. The end action calls finish again, which now
                // skips this block.
                view!!.animate().alpha(0f).setDuration(280L).withEndAction {
                    try {
                        finish()
                    } catch (ignored: Exception) {
                    }
                }.start()
                // A backup after 450 ms in case the end action never runs; it does nothing if the
                // activity is already finishing.
                Handler(Looper.getMainLooper()).postDelayed({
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
        // Closes with no exit animation.
        super.finish()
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
                // The rate value 2 is SensorManager.SENSOR_DELAY_UI.
                sm.registerListener(lokyMotionListener, acc, 2)
                lokySensorMgr = sm
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops every loop and the sensor, and pauses the long-running animators. Speech draining
        // and fact checks already posted to danceHandler stay posted.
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
        // Party mode is read again on return; if it was turned off, a party request from the
        // launch intent is dropped.
        partyOn = LokyLists.partyOn(this)
        if (!partyOn) {
            partyKick = false
        }
        // Each loop is removed before it is reposted, so the posts from onCreate and from this
        // first onResume are not doubled.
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
        // Bumping the generation stops any running fade-out from hiding the bubble afterwards.
        lokyTypeGen++
        blinkHandler.removeCallbacksAndMessages(null)
        clockHandler.removeCallbacksAndMessages(null)
        // View references are dropped so updateStagePlayer and the clock update return early if
        // they are reached afterwards.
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
        // Clears the companion flag set in onCreate.
        stageOpen = false

        try {
            if (powerOffReceiver != null) {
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
        // Drops every pending tick, chatter, speech step and delayed callback posted to
        // danceHandler.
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
        // Tells IdleWatcher that the stage has closed.
        IdleWatcher.onSaverClosed()
        super.onDestroy()
    }

    /**
     * The result is truncated toward zero: with density 2.75, dp(18) is 49 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Bubble background: a rounded body with a centred downward tail, drawn with a soft shadow, a
     * pulsing glow, a vertical gradient fill and an outline.
     */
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
            // An inset of 1.8 stroke widths keeps the wide glow strokes inside the bounds.
            val inset = strokePx * 1.8f
            val l = b.left + inset
            val t = b.top + inset
            val r = b.right - inset
            // The body's bottom edge leaves room for the tail height below it.
            val bb = b.bottom - tailH - inset * 0.4f
            val cx = (l + r) / 2f

            // Body outline (rounded rect with tail).
            val body = Path().apply {
                // The corners use 1.5 times the given radius.
                val corner = radius * 1.5f
                addRoundRect(l, t, r, bb, corner, corner, Path.Direction.CW)
            }
            val tail = Path().apply {
                // The tail's base starts slightly inside the body, so the union leaves no seam.
                moveTo(cx - tailHalf, bb - radius * 0.35f)
                lineTo(cx, b.bottom - inset * 0.4f)
                lineTo(cx + tailHalf, bb - radius * 0.35f)
                close()
            }
            // The union makes body and tail one outline, so the strokes trace them as a single
            // shape.
            body.op(tail, Path.Op.UNION)

            // Soft shadow: the body drawn translucent black, shifted down.
            fillPaint.shader = null
            // The shadow is black at alpha 46, drawn 0.22 radius lower than the body.
            fillPaint.color = Color.argb(46, 0, 0, 0)
            canvas.save()
            canvas.translate(0f, radius * 0.22f)
            canvas.drawPath(body, fillPaint)
            canvas.restore()
            // Glow: a wide faint stroke, then a narrower brighter one, both scaled by glowPulse.
            val gr = Color.red(glowColor)
            val gg = Color.green(glowColor)
            val gb = Color.blue(glowColor)
            // Example: a glowPulse of 0.62 gives an outer glow alpha of 10 + 26 * 0.62 ≈ 26 and an
            // inner one of 70 + 110 * 0.62 ≈ 138.
            strokePaint.color = Color.argb((10 + 26 * glowPulse).toInt(), gr, gg, gb)
            strokePaint.strokeWidth = strokePx * 7f
            canvas.drawPath(body, strokePaint)
            strokePaint.color = Color.argb((70 + 110 * glowPulse).toInt(), gr, gg, gb)
            // The inner glow widens with the pulse, from 3.5 to 5 stroke widths.
            strokePaint.strokeWidth = strokePx * (3.5f + 1.5f * glowPulse)
            canvas.drawPath(body, strokePaint)
            // Vertical fill gradient from top to bottom.
            fillPaint.color = fillTop
            // A new gradient is built on every draw, since the body's top and bottom follow the
            // current bounds.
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

        /**
         * Reports the tail height as bottom padding; the bubble TextView's later setPadding call
         * replaces it.
         */
        override fun getPadding(padding: Rect): Boolean {
            padding.set(0, 0, 0, tailH.toInt())
            return true
        }
    }

    companion object {
        /**
         * Intent extra key that onCreate reads to start the party straight away.
         */
        const val EXTRA_PARTY_START = "extra_party_start"
        /**
         * Written on the main thread in onCreate and onDestroy, and Volatile so readers on other
         * threads see the latest value.
         */
        @Volatile
        var stageOpen = false
    }
}
