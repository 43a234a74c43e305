/*
 * Builds the app's home screen and keeps it in step with MusicService while it is in front.
 * onCreate applies the theme and layout, then runs buildHome unless IntegrityGuard blocks it;
 * buildHome wires every view and starts remote config, a network warm-up thread, the crash-report
 * check and the update check. onResume starts a one-second miniUpdater loop that repaints the
 * mini-player, the up-next list and the shadow pulse, and it restarts the Loky animations, the
 * download listener and the onboarding chain (country, name, taste, source); onPause stops each of
 * these. The "atomdown" SharedPreferences hold the state shared across methods and runs: chip
 * order, genre tap counts, the welcome flag, the last crash epoch shown and the pending Facebook
 * rescue record.
 */
package com.galsanor.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Request

import org.json.JSONObject

import kotlin.math.abs

class MainActivity : Activity() {

    companion object {
        // Aviso de versión hallado con la pantalla terminándose: se aplica
        // al volver a la principal.
        @Volatile private var deferredUpdate: UpdateChecker.UpdateInfo? = null
    }

    /**
     * Lazy, so the preferences are opened on first use, once the Activity has a Context. buildHome
     * also opens the same "atomdown" file as optionsPrefs, so both names read and write one store.
     */
    private val prefs by lazy { getSharedPreferences("atomdown", MODE_PRIVATE) }
    /**
     * Main-thread handler used only for footerAutoHide. armFooterAutoHide removes any earlier post
     * before adding a new one, so at most one close is pending at a time.
     */
    private val footerHandler = Handler(Looper.getMainLooper())
    /**
     * True from openHeaderMenu until closeHeaderMenu runs or the popup's dismiss listener fires.
     * footerAutoHide, checkKeyboard and collapseFooterSoon all read it.
     */
    private var footerMenuOpen = false
    /**
     * The menu LinearLayout that buildHome detaches from the layout. It stays null if buildHome
     * never ran, and then openHeaderMenu returns without doing anything.
     */
    private var footerMenuRef: LinearLayout? = null
    /**
     * Internal, so other code in the module can post a suggestion lookup through suggestHandler
     * and record it here. In this class only onPause uses it: it removes the runnable from
     * suggestHandler and sets the field to null.
     */
    internal var suggestPending: Runnable? = null
    private var menuPopup: PopupWindow? = null
    internal val suggestHandler = Handler(Looper.getMainLooper())
    internal var mainSuggestGen = 0
    /**
     * Checks footerMenuOpen again when it fires, so a post left over after the menu was closed by
     * hand does nothing.
     */
    private val footerAutoHide = Runnable { if (footerMenuOpen) closeHeaderMenu() }

    // Actividad recreada con estado guardado: el intent ya se atendió.
    private var restoredState = false
    /**
     * These four flags belong to this Activity instance, so a recreated instance (for example
     * after a theme change) starts them at false again. Each flag stops its prompt from being
     * posted twice by the same instance; the values ServerLink stores decide whether the prompt is
     * needed at all.
     */
    private var countryAskedThisRun = false
    private var nameAskedThisRun = false
    private var tasteAskedThisRun = false
    private var sourceAskedThisRun = false
    /**
     * Set by buildHome so refreshMiniPlayer can swap the play and pause icons. It stays null if
     * buildHome did not run, and the icon swap is then skipped.
     */
    private var miniPlayBtn: ImageButton? = null
    /**
     * The last uri and play state refreshMiniPlayer painted. null means nothing has been painted
     * yet, which forces the next tick to repaint the title, the cover, the play icon and the
     * equalizer.
     */
    private var miniSeenUri: Uri? = null
    private var miniSeenPlaying: Boolean? = null
    private val miniHandler = Handler(Looper.getMainLooper())
    /**
     * A loop that reposts itself. onResume removes any pending copy before posting it, so only one
     * chain runs at a time, and onPause removes it. Each tick calls refreshMiniPlayer, then
     * updateShadowPulse.
     */
    private val miniUpdater = object : Runnable {
        override fun run() {
            refreshMiniPlayer()
            updateShadowPulse()
            // cada segundo: contador y barrita del mini-reproductor en vivo
            miniHandler.postDelayed(this, 1000L)
        }
    }
    // Una descarga fallida puede dejar un rescate pendiente.
    private val downloadListener = DownloadCenter.Listener { state ->
        if (state.status == DownloadCenter.Status.ERROR) checkPendingRescue()
    }

    // Identificador del tema con que nació esta actividad: si cambió al
    // volver, se recrea.
    private var themeKeyAtCreate: String? = null
    /**
     * Joins the stored theme pref (default "light"), the night-mode flag and the preset id with
     * "|", giving for example "light|true|<id>". onResume compares it with themeKeyAtCreate and
     * calls recreate() on any difference.
     */
    private fun themeKeyNow(): String =
        (prefs.getString("theme", "light") ?: "light") + "|" + ThemeUtil.isNight(this) + "|" + ThemePresets.currentId(this)

    /**
     * Assigned only near the middle of buildHome. onResume still runs when the integrity guard
     * skipped buildHome, so refreshFacebookButton checks isInitialized before touching these
     * fields.
     */
    private lateinit var fbButton: ImageButton
    private lateinit var fbDot: View
    /**
     * The last keyboard state checkKeyboard saw. Only a change toggles the footer, so repeated
     * layout passes with the same geometry do nothing.
     */
    private var kbSeen = false
    // Loky: flotado + pestañeo periódico; al pausar se detiene todo.
    private var lokyBob: ObjectAnimator? = null
    /**
     * The handler and the runnable for the blink loop are kept so onPause can remove the pending
     * blink, onResume can repost it 700 ms later, and onDestroy can drop both.
     */
    private var lokyBlinkRunnable: Runnable? = null
    private var lokyBlinkHandler: Handler? = null
    /**
     * The two eyelid views and their wrapper, set only when wrapLokyHead succeeds. When they are
     * null, lokyBlinkOnce squashes the icon instead, and the bob animates the bare button.
     */
    private var lokyLidL: View? = null
    private var lokyLidR: View? = null
    private var lokyHeadWrap: FrameLayout? = null
    /**
     * The running eyelid animator. Each new blink cancels it first, so two animators never write
     * scaleY at the same time.
     */
    private var lokyBlinkAnim: ValueAnimator? = null
    /**
     * Request code that onActivityResult matches to tell the WebResolverActivity rescue result
     * apart from the voice result.
     */
    private val reqRescue = 778
    /**
     * Set when the rescue offer is built and cleared by its dismiss listener. While it is true,
     * checkPendingRescue, which both onResume and downloadListener call, will not open a second
     * offer.
     */
    private var rescueDialogShowing = false
    /**
     * The update most recently passed to applyFoundUpdate, or null after a check that found none.
     * A tap on statusText opens the dialog for it, or checks again when it is null.
     */
    private var foundUpdate: UpdateChecker.UpdateInfo? = null
    /**
     * True when a mandatory update dialog threw while opening. onResume then calls
     * applyFoundUpdate again, but only when no deferredUpdate took priority on that resume.
     */
    private var mandatoryShowPending = false

    private fun openDownloads() {
        startActivity(Intent(this, DownloadsActivity::class.java))
        ScreenAnim.forward(this)
    }

    // Reproductor completo de la pista actual; slide = entra desde la izquierda.
    private fun openFullPlayer(slide: Boolean = false) {
        // Returns without doing anything when MusicService has no current uri, so a tap on the
        // player card or the fade with nothing loaded opens nothing.
        val uri = MusicService.currentUri() ?: return
        val intent = Intent(this, AudioPlayerActivity::class.java)
            .setData(uri)
            .putExtra("title", MusicService.currentTitle())
        // The extra and the transition below both depend on slide, so AudioPlayerActivity is told
        // it came in from the left exactly when enterFromLeft plays.
        if (slide) intent.putExtra("at_enter_left", true)
        startActivity(intent)
        if (slide) ScreenAnim.enterFromLeft(this) else ScreenAnim.rise(this)
    }

    private fun openSideRecommendations() {
        // ScreenAnim.still keeps home motionless while the side screen covers it. The return slide
        // is played later by onResume, which reads mainReturnFrom and resets it.
        ScreenAnim.mainReturnFrom = -1   // al volver, entra desde la izquierda
        startActivity(Intent(this, RecommendationsActivity::class.java))
        ScreenAnim.still(this)
    }
    private fun openSideEscuchar() {
        ScreenAnim.mainReturnFrom = 1    // al volver, entra desde la derecha
        startActivity(Intent(this, EscucharActivity::class.java))
        ScreenAnim.still(this)
    }
    /**
     * Start point and state of the current touch. swipeFired is set by either the fling detector
     * or the release check, so one gesture opens at most one side screen; swipeSuppressed is
     * decided once per gesture on ACTION_DOWN.
     */
    private var swipeDownX = 0f
    private var swipeDownY = 0f
    private var swipeFired = false
    private var swipeSuppressed = false
    // Un toque sobre la tira de géneros no compite con el swipe entre pantallas.
    private fun inGenreStrip(x: Float, y: Float): Boolean {
        // Compares raw screen coordinates with the view's box on screen, edges included. An absent
        // or non-VISIBLE strip never suppresses the swipe.
        val v = findViewById<View>(R.id.mainGenreBox) ?: return false
        if (v.visibility != View.VISIBLE) return false
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        return x >= loc[0] && x <= loc[0] + v.width && y >= loc[1] && y <= loc[1] + v.height
    }

    // Las opciones se reordenan arrastrando: tampoco disparan el swipe.
    private fun inOptionsStrip(x: Float, y: Float): Boolean {
        // Same test as inGenreStrip, against the options box, so long-press drags that reorder
        // chips are not taken as page swipes.
        val v = findViewById<View>(R.id.mainOptionsBox) ?: return false
        if (v.visibility != View.VISIBLE) return false
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        return x >= loc[0] && x <= loc[0] + v.width && y >= loc[1] && y <= loc[1] + v.height
    }

    // El dock de navegación tampoco dispara el swipe.
    private fun inBottomNav(x: Float, y: Float): Boolean {
        // Same test again, against the bottom navigation dock.
        val v = findViewById<View>(R.id.bottomNav) ?: return false
        if (v.visibility != View.VISIBLE) return false
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        return x >= loc[0] && x <= loc[0] + v.width && y >= loc[1] && y <= loc[1] + v.height
    }

    /**
     * Runs before any child sees the event, so swipes are caught over the whole screen, including
     * over scrolling content. super.dispatchTouchEvent always runs at the end, so children still
     * get every event whether or not a swipe fired.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Bajada y subida reinician el reloj de inactividad.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN ||
            ev.actionMasked == MotionEvent.ACTION_UP) IdleWatcher.poke()
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Decided only on ACTION_DOWN, so a drag that starts in a strip and leaves it stays
            // suppressed for the whole gesture.
            swipeSuppressed = inGenreStrip(ev.rawX, ev.rawY) || inOptionsStrip(ev.rawX, ev.rawY) ||
                inBottomNav(ev.rawX, ev.rawY)
            swipeDownX = ev.rawX; swipeDownY = ev.rawY; swipeFired = false
        }
        // Any exception from the gesture detector is swallowed, so normal touch dispatch always
        // continues.
        if (!swipeSuppressed) try { homeSwipe?.onTouchEvent(ev) } catch (_: Exception) {}
        // Arrastre horizontal claro al soltar (si el fling no lo tomó ya).
        if (ev.actionMasked == MotionEvent.ACTION_UP && !swipeSuppressed && !swipeFired) {
            // Fallback for slower drags that did not count as a fling. It needs more than 55 dp
            // horizontally and a vertical move under 70% of that. At density 2, dp(55) is 110 px:
            // dx −150 with dy 60 passes (60 < 105) and opens recommendations, while dy 120 fails.
            val dx = ev.rawX - swipeDownX
            val dy = ev.rawY - swipeDownY
            if (abs(dx) > dp(55) && abs(dy) < abs(dx) * 0.7f) {
                if (dx < 0f) openSideRecommendations()
                else openSideEscuchar()
                swipeFired = true
            }
        }
        // The event is passed down whatever happened above, so buttons under a finished swipe
        // still receive their up event.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Created in buildHome. Before that it is null, and the ?. call in dispatchTouchEvent skips
     * it.
     */
    private var homeSwipe: GestureDetector? = null

    // Sombra de la tarjeta del mini-reproductor, que late mientras suena.
    private var shadowFrame: FrameLayout? = null
    /**
     * shadowLayers is set only when Neon.cardShadow returns a LayerDrawable; otherwise it stays
     * null and updateShadowPulse returns at once. shadowBaseAlphas are the resting alphas that the
     * pulse scales and stopShadowPulse restores; base is expected to have at most four entries,
     * one per cut value.
     */
    private var shadowLayers: LayerDrawable? = null
    private var shadowBaseAlphas: IntArray? = null
    private var shadowPulse: ValueAnimator? = null

    /**
     * Called every second by miniUpdater, so it must do nothing when nothing changes. It starts an
     * animator only when playback wants one and none is running, and it stops the pulse when
     * playback stops or animations are reduced.
     */
    private fun updateShadowPulse() {
        val layers = shadowLayers ?: return
        val base = shadowBaseAlphas ?: return
        val want = MusicService.isPlaying && !Neon.animationsReduced(this)
        if (want && shadowPulse == null) {
            val pulse = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1500L; repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                // Cuánto se atenúa cada capa de sombra en el punto bajo del pulso.
                val cut = floatArrayOf(0.20f, 0.15f, 0.10f, 0.07f)
                // Each layer's alpha is base × (1 − cut × (1 − p)). For layer 0 with base 200: p =
                // 0 gives 200 × 0.80 = 160, and p = 1 gives the full 200. The REVERSE repeat
                // swings p back and forth every 1.5 s.
                addUpdateListener { anim ->
                    val p = anim.animatedValue as Float
                    for (i in base.indices) {
                        layers.getDrawable(i).alpha = ((1f - cut[i] * (1f - p)) * base[i]).toInt()
                    }
                    shadowFrame?.invalidate()
                }
            }
            pulse.start(); shadowPulse = pulse
        } else if (!want) stopShadowPulse()
    }

    /**
     * Cancels and nulls the animator first, so the next updateShadowPulse can start a fresh one.
     * It then puts back the base alphas, so the card is not left dimmed partway through a pulse.
     * onPause and onDestroy both call it; a second call does no harm.
     */
    private fun stopShadowPulse() {
        shadowPulse?.cancel(); shadowPulse = null
        val layers = shadowLayers ?: return
        val base = shadowBaseAlphas ?: return
        for (i in base.indices) layers.getDrawable(i).alpha = base[i]
        shadowFrame?.invalidate()
    }

    /**
     * The theme is applied before super.onCreate so the window is created with it; if applying it
     * throws, the error is ignored and the default theme stays.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try { ThemeUtil.applyMainTheme(this) } catch (_: Exception) {}
        super.onCreate(savedInstanceState)
        // Remembers whether this instance was recreated from saved state, so buildHome does not
        // play an ACTION_VIEW audio intent a second time.
        restoredState = savedInstanceState != null
        setContentView(R.layout.activity_main)
        ThemeUtil.applySystemBars(this)

        // The logo and the wordmark each pick their drawable from the same night-mode check that
        // themeKeyNow uses.
        findViewById<ImageView>(R.id.logo).setImageResource(if (ThemeUtil.isNight(this)) com.galsanor.app.R.drawable.logo_header_dark else com.galsanor.app.R.drawable.logo_header_light)
        findViewById<ImageView>(R.id.headerName).setImageResource(if (ThemeUtil.isNight(this)) com.galsanor.app.R.drawable.galsanor_wordmark else com.galsanor.app.R.drawable.galsanor_wordmark_dark)
        // Barra inferior (centro = inicio).
        BottomNav.fill(findViewById(R.id.bottomNav), this, BottomNav.INICIO) { target ->
            when (target) {
                BottomNav.ESCUCHAR -> openSideEscuchar()
                BottomNav.PARATI -> openSideRecommendations()
                else -> findViewById<ScrollView>(R.id.mainScroll).smoothScrollTo(0, 0)
            }
        }

        // The POST_NOTIFICATIONS runtime permission exists only from API 33. The request is sent
        // without waiting for the answer, and any failure is ignored.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            try { requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 931) } catch (_: Exception) {}
        }

        // Un APK no oficial no sigue adelante.
        if (IntegrityGuard.blockIfUnofficial(this)) return
        // When blockIfUnofficial returns true, buildHome never runs and the bare layout stays on
        // screen. The lifecycle methods still run, which is why refreshFacebookButton checks its
        // lateinit fields.
        buildHome()
    }

    // Lo que sigue a la guardia de integridad en onCreate.
    internal fun buildHome() {

        // Audio abierto desde otra app (ACTION_VIEW): se reproduce directo en
        // la pantalla completa.
        intent?.let { viewIntent ->
            if (viewIntent.action == Intent.ACTION_VIEW && !restoredState) {
                // The audio is accepted when the MIME type starts with "audio" or the data string
                // contains "audio". A null type becomes "", so only the string test can pass, for
                // example a content uri with an /audio/ path and no type.
                val u = viewIntent.data
                val mime = viewIntent.type ?: ""
                if (u != null && (mime.startsWith("audio") || viewIntent.dataString?.contains("audio") == true)) try {
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The title comes from the last path segment, cut after any '/' and before any
                    // '?'. A segment "song.mp3?x=1" becomes "song.mp3", and a blank or absent
                    // segment becomes "Audio".
                    val name = u.lastPathSegment?.substringAfterLast('/')?.substringBefore('?')?.takeIf { it.isNotBlank() } ?: "Audio"
                    MusicService.openTrack(this, u, name)
                    startActivity(Intent(this, AudioPlayerActivity::class.java)
                        .setData(u).putExtra("title", name))
                } catch (_: Exception) { /* nunca tumbar por un audio raro */ }
            }
        }

        val pal = Neon.palette(this)
        findViewById<View>(R.id.mainRoot).background = Neon.screenBackground(this)

        // Logo o nombre tocados 3 veces → Salud; si no abre, se manda el informe.
        val statusText = findViewById<TextView>(R.id.statusText)
        statusText.setTextColor(pal.textSecondary)
        // These locals are captured by one listener shared by the logo and the wordmark, so taps
        // on both count together. A gap over 2 s resets the count: taps at 0, 1.5 and 3.0 s reach
        // three and open Health, while a third tap at 3.6 s (a 2.1 s gap) restarts the count at
        // one.
        var versionTaps = 0; var lastVersionTap = 0L
        val hiddenTap = View.OnClickListener {
            val now = SystemClock.uptimeMillis()
            if (now - lastVersionTap > 2000L) versionTaps = 0
            lastVersionTap = now; versionTaps++
            if (versionTaps >= 3) { versionTaps = 0
                // If HealthActivity cannot be started, the diagnostic report goes to WhatsApp
                // instead.
                try { startActivity(Intent(this, HealthActivity::class.java)) }
                catch (_: Exception) { sendReportWhatsApp() } }
        }
        findViewById<View>(R.id.logo).setOnClickListener(hiddenTap)
        findViewById<View>(R.id.headerName).setOnClickListener(hiddenTap)

        // Opciones reordenables: mantener apretada una y arrastrarla. El
        // orden queda guardado en "options_order".
        val optionsRow = findViewById<LinearLayout>(R.id.mainOptionsRow)
        // Same "atomdown" file as prefs. The chip order and the one-time drag hint are stored
        // here.
        val optionsPrefs = getSharedPreferences("atomdown", MODE_PRIVATE)
        // Drag state shared by every chip's listeners. dragChip is the chip being held, or null.
        // dragLastRawX is updated on every DOWN and MOVE because a long click carries no
        // coordinates, so the drag anchors at the finger's last x. The anchor pair is reset after
        // each swap.
        var dragChip: LinearLayout? = null
        var dragAnchorRawX = 0f
        var dragAnchorTransX = 0f
        var dragLastRawX = 0f

        // Any exception is ignored, for example when there is no vibrator or the call is refused,
        // so a drag never fails because of haptics.
        fun optionsVibrate(ms: Long) {
            try {
                val v = getSystemService(VIBRATOR_SERVICE) as? Vibrator
                v?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            } catch (_: Exception) {}
        }
        fun saveOptionsOrder() {
            // Reads every child's tag, which optionChip sets to its key, giving for example
            // "listas,mimusica,descargas,favoritos". commit() writes the file synchronously before
            // returning.
            val keys = (0 until optionsRow.childCount).map { optionsRow.getChildAt(it).tag as String }
            optionsPrefs.edit().putString("options_order", keys.joinToString(",")).commit()
        }
        fun endOptionsDrag(save: Boolean) {
            // dragChip is cleared before the 150 ms slide back, so touch events that arrive during
            // it are ignored. Lift and scale reset at once; only translationX animates.
            val chip = dragChip ?: return
            dragChip = null
            chip.translationZ = 0f; chip.scaleX = 1f; chip.scaleY = 1f
            chip.animate().translationX(0f).setDuration(150L).start()
            if (save) saveOptionsOrder()
        }
        fun optionChipTouch(chip: LinearLayout, ev: MotionEvent): Boolean {
            // DOWN returns false so the click and long-click machinery still see the press. UP or
            // CANCEL consumes the event and saves the order only when this chip is the one being
            // dragged.
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dragLastRawX = ev.rawX; return false }
                MotionEvent.ACTION_MOVE -> {}
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragChip === chip) { endOptionsDrag(true); return true }
                    return false
                }
                else -> return false
            }
            // Every MOVE updates the last x, even before a drag starts, so the long-click listener
            // has a fresh anchor.
            dragLastRawX = ev.rawX
            val live = dragChip ?: return false
            if (live !== chip) return false
            // The chip follows the finger from the anchor: translation = anchorTrans + (rawX −
            // anchorRawX).
            chip.translationX = dragAnchorTransX + (ev.rawX - dragAnchorRawX)
            val myIndex = optionsRow.indexOfChild(chip)
            // Compares the chip's visual centre with the layout centres of the others. A chip at
            // index 2 with left 200 and width 100, dragged −120 px, has centre 200 − 120 + 50 =
            // 130; the neighbour at index 1 with left 100 and width 100 has centre 150, so 130 <
            // 150 counts as crossed and the chip moves to index 1.
            val visualLeft = chip.left + chip.translationX
            val myCenter = visualLeft + chip.width / 2f
            for (i in 0 until optionsRow.childCount) {
                if (i == myIndex) continue
                val other = optionsRow.getChildAt(i)
                val otherCenter = other.left + other.width / 2f
                val crossed = (i < myIndex && myCenter < otherCenter) ||
                        (i > myIndex && myCenter > otherCenter)
                if (crossed) {
                    optionsRow.removeView(chip)
                    optionsRow.addView(chip, i)
                    // Compensa el salto de posición para que el chip siga bajo el dedo.
                    var newLeft = 0
                    for (j in 0 until i) {
                        val c = optionsRow.getChildAt(j)
                        val clp = c.layoutParams as LinearLayout.LayoutParams
                        newLeft += c.width + clp.marginStart + clp.marginEnd
                    }
                    chip.translationX = visualLeft - newLeft
                    dragAnchorTransX = chip.translationX
                    dragAnchorRawX = ev.rawX
                    optionsVibrate(15L)
                    // At most one swap per MOVE event; a fast drag across several chips swaps over
                    // several events.
                    break
                }
            }
            // Consumes every MOVE of the dragged chip, so the parent does not also act on it.
            return true
        }

        fun optionChip(pal: Neon.Palette, key: String, ic: Int, label: String,
                       onTap: () -> Unit): LinearLayout =
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(8), dp(14), dp(8))
                background = GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat(); setColor(Neon.surface(this@MainActivity))
                    setStroke(dp(1), Neon.withAlpha(pal.accent, 85)) }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) }
                // The tag is the chip's key; saveOptionsOrder reads it back to build the stored
                // order.
                isClickable = true; isFocusable = true; tag = key
                setOnClickListener { onTap() }
                addView(ImageView(this@MainActivity).apply { setImageResource(ic)
                    setColorFilter(pal.accent)
                    layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)) })
                addView(TextView(this@MainActivity).apply { text = label; textSize = 13f
                    setTextColor(pal.textPrimary)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(6) } })
                // false en DOWN (el tap sigue funcionando); true en MOVE/UP
                // cuando este chip es el que se arrastra.
                setOnTouchListener { v, ev -> optionChipTouch(v as LinearLayout, ev) }
                // Starts a drag only when none is active, then returns true so no click follows.
                // The anchor is the last x seen by the touch listener.
                // requestDisallowInterceptTouchEvent keeps ancestors from taking over the rest of
                // the gesture. The hint toast appears once, because its flag is stored before it
                // is shown.
                setOnLongClickListener {
                    if (dragChip == null) {
                        dragChip = this; dragAnchorRawX = dragLastRawX; dragAnchorTransX = translationX
                        translationZ = dp(8).toFloat(); scaleX = 1.06f; scaleY = 1.06f
                        requestDisallowInterceptTouchEvent(true); optionsVibrate(30L)
                        if (!optionsPrefs.getBoolean("options_drag_hint", false)) {
                            optionsPrefs.edit().putBoolean("options_drag_hint", true).apply()
                            Toast.makeText(this@MainActivity, "Arrastra para ordenar tu barra", Toast.LENGTH_SHORT).show()
                        }
                    }
                    true
                }
            }

        // A local type pairing each chip key with its icon, label and action; only the key takes
        // part in ordering.
        data class OptDef(val key: String, val iconRes: Int, val label: String, val action: () -> Unit)
        val optDefs = listOf(
            OptDef("mimusica", R.drawable.ic_music, "Mi música") { startActivity(Intent(this, MusicLibraryActivity::class.java)); ScreenAnim.forward(this) },
            OptDef("listas", R.drawable.ic_tool_queue, "Listas") { startActivity(Intent(this, PlaylistsActivity::class.java)); ScreenAnim.enterFromLeft(this) },
            OptDef("descargas", R.drawable.ic_download, "Descargas") { openDownloads() },
            OptDef("favoritos", R.drawable.ic_social_like, "Favoritos") {
                startActivity(Intent(this, FavoritesActivity::class.java))
                ScreenAnim.enterFromLeft(this)
            },
        )
        // Primero el orden guardado; las opciones que no estaban, al final.
        val savedKeys = optionsPrefs.getString("options_order", null)
            ?.split(",")?.map { it.trim() } ?: emptyList()
        // mapNotNull drops saved keys that match no option, and options not in the saved list are
        // added after them in optDefs order. Saved "descargas,old,mimusica" gives descargas,
        // mimusica, listas, favoritos. With nothing saved, the list is empty and optDefs order is
        // used.
        val orderedDefs = savedKeys.mapNotNull { k -> optDefs.firstOrNull { it.key == k } } +
            optDefs.filter { d -> savedKeys.none { it == d.key } }
        orderedDefs.forEach { o -> optionsRow.addView(optionChip(pal, o.key, o.iconRes, o.label, o.action)) }

        // Géneros ordenados por puntaje: toques, gustos declarados, escuchas y favoritos.
        findViewById<TextView>(R.id.mainGenreLabel).setTextColor(pal.textSecondary)
        val genreRow = findViewById<LinearLayout>(R.id.mainGenreRow)
        val mainGenres = Genres.ALL
        val declaredTastes = ServerLink.tasteGenres(this)
        // Tap counts are a JSON object keyed by genre label. A missing or unreadable value starts
        // from an empty object, so every tap score is zero.
        val genreTaps = try { JSONObject(
            prefs.getString("genre_taps_json", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        val heardList = FavoritesStore.topHeard(this, 100)
        val favList = FavoritesStore.all(this)
        // Example score: three taps (12), a declared taste (+1000), two heard matches with 5 and
        // 12 plays (5 + 8, because each is capped at 8) and one favourite match (+2) gives 1027.
        fun genreScore(g: Genres.Def): Int {
            var s = genreTaps.optInt(g.label, 0) * 4
            // Un género declarado en los gustos va por encima de todo.
            if (declaredTastes.contains(g.label)) s += 1000
            heardList.forEach { h -> if (Genres.matches(g, h.artist, h.title))
                s += minOf(h.plays, 8) }
            favList.forEach { f -> if (Genres.matches(g, f.artist, f.title)) s += 2 }
            return s
        }
        val scoredGenres = mainGenres.map { g -> g to genreScore(g) }
        // sortedByDescending keeps equal scores in Genres.ALL order, so with no history the strip
        // shows the default order and the label keeps its layout text.
        val orderedGenres = scoredGenres.sortedByDescending { it.second }.map { it.first }
        val anyTaste = scoredGenres.any { it.second > 0 }
        if (anyTaste) findViewById<TextView>(R.id.mainGenreLabel).text = "Géneros para ti"
        orderedGenres.forEach { g ->
            genreRow.addView(TextView(this).apply {
                text = g.label; textSize = 13f; setTextColor(pal.textPrimary)
                setPadding(dp(14), dp(7), dp(14), dp(7))
                background = GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat(); setColor(Neon.surface(this@MainActivity))
                    setStroke(dp(1), Neon.withAlpha(pal.accent, 85)) }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) }
                isClickable = true; isFocusable = true
                // The click adds one to the count in genreTaps and stores the whole object again.
                // The strip is only reordered the next time buildHome runs; this instance keeps
                // its order.
                setOnClickListener {
                    // Cada toque suma un voto al género.
                    try { genreTaps.put(g.label, genreTaps.optInt(g.label, 0) + 1)
                        prefs.edit().putString("genre_taps_json", genreTaps.toString()).apply()
                    } catch (_: Exception) {}
                    startActivity(Intent(this@MainActivity, YoutubeSearchActivity::class.java)
                        .putExtra("yt_query", g.query))
                    ScreenAnim.forward(this@MainActivity)
                }
            })
        }

        // Fling horizontal claro y rápido → Historial (izquierda) o Escuchar (derecha).
        homeSwipe = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Without the start event there is no distance to measure, so the fling is
                // ignored.
                if (e1 == null) return false
                val dx = e2.x - e1.x
                val dy = e2.y - e1.y
                // A clear fling needs vertical travel under 75% of horizontal travel and more than
                // 250 px/s horizontally. It then needs 60 dp of travel either way: left opens
                // recommendations, right opens Escuchar.
                val clear = abs(dy) < abs(dx) * 0.75f && abs(velocityX) > 250f
                if (clear && dx < -dp(60)) {
                    // Setting swipeFired stops the release check in dispatchTouchEvent from
                    // opening a second screen for the same gesture.
                    swipeFired = true
                    ScreenAnim.mainReturnFrom = -1
                    startActivity(Intent(this@MainActivity, RecommendationsActivity::class.java))
                    ScreenAnim.still(this@MainActivity)
                } else if (clear && dx > dp(60)) {
                    swipeFired = true
                    ScreenAnim.mainReturnFrom = 1
                    startActivity(Intent(this@MainActivity, EscucharActivity::class.java))
                    ScreenAnim.still(this@MainActivity)
                }
                // Returns false even after starting an activity; the detector's return value is
                // not used by dispatchTouchEvent anyway.
                return false
            }
        })

        // ── Mini-reproductor (Home) ─────────────────────────────────────────
        findViewById<LinearLayout>(R.id.playerCard).let {
            it.background = Neon.glassCard(this)
            Neon.fineEdges(it); it.elevation = 0f
        }
        findViewById<FrameLayout>(R.id.playerCardFrame).let {
            // The frame keeps the shadow drawable and its base alphas, so updateShadowPulse and
            // stopShadowPulse can change the alpha of each layer.
            val shadow = Neon.cardShadow(this)
            it.background = shadow
            shadowFrame = it
            shadowLayers = shadow as? LayerDrawable
            shadowBaseAlphas = Neon.cardShadowBaseAlphas(this)
        }
        findViewById<EqualizerView>(R.id.miniEq).setAccent(pal.accent)
        findViewById<TextView>(R.id.miniTimeCur).setTextColor(pal.textSecondary)
        findViewById<TextView>(R.id.miniTimeTotal).setTextColor(pal.textSecondary)
        findViewById<ImageView>(R.id.playerHeadIcon).setColorFilter(pal.accent)
        findViewById<TextView>(R.id.playerHeadText).setTextColor(pal.textPrimary)
        findViewById<TextView>(R.id.playerOpenHint).setTextColor(pal.accent)
        findViewById<TextView>(R.id.playerEmptyText).setTextColor(pal.textSecondary)

        findViewById<TextView>(R.id.exploreMusicLabel).setTextColor(pal.textPrimary)
        findViewById<LinearLayout>(R.id.exploreMusicButton).apply {
            background = Neon.ghostButton(this@MainActivity)
            setOnClickListener {
                startActivity(Intent(this@MainActivity, MusicLibraryActivity::class.java))
                ScreenAnim.forward(this@MainActivity)
            }
        }

        // The 3 dp padding inside 16 dp corners, with the cover clipped to 13 dp corners, gives an
        // even ring: 16 − 3 = 13.
        findViewById<FrameLayout>(R.id.miniCoverFrame).apply {
            background = GradientDrawable().apply {
                setColor(Neon.surface(this@MainActivity))
                cornerRadius = dp(16).toFloat(); }
            setPadding(dp(3), dp(3), dp(3), dp(3)); clipToOutline = true
        }
        findViewById<ImageView>(R.id.miniCover).apply {
            setColorFilter(pal.accent)
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, dp(13).toFloat()) }
            }
            clipToOutline = true
        }
        // Tocar el velado de abajo abre el reproductor completo.
        findViewById<View>(R.id.upNextFade)
            .setOnClickListener { openFullPlayer(false) }
        // La lista anidada de "A continuación" se queda con el arrastre.
        findViewById<ScrollView>(R.id.upNextScroll).setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true); false }
        // Al llegar al final de la lista se piden más canciones.
        findViewById<ScrollView>(R.id.upNextScroll).let { upScroll ->
            upScroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                val inner = upScroll.getChildAt(0) ?: return@setOnScrollChangeListener
                // Fires when the visible bottom is within 8 dp of the end of the content. The
                // callback clears upNextSig and runs on the UI thread, so refreshUpNext rebuilds
                // the rows from the longer queue.
                if (upScroll.height + scrollY >= inner.height - dp(8))
                    MusicService.extendQueue { _ ->
                        runOnUiThread { upNextSig = ""; refreshUpNext() }
                    }
            }
        }
        // La caja "A continuación" se ajusta para que la home termine justo tras ella.
        val upNextFrameV = findViewById<FrameLayout>(R.id.upNextFrame)
        val mainScrollV = findViewById<ScrollView>(R.id.mainScroll)
        val homeCol = mainScrollV.getChildAt(0) as? ViewGroup
        // The listener runs after every layout pass. fitUpNextFrame changes the height only when
        // it differs by more than 2 px, so the frame does not keep resizing by a pixel or two.
        homeCol?.let { col ->
            col.viewTreeObserver?.addOnGlobalLayoutListener {
                fitUpNextFrame(col, upNextFrameV, mainScrollV)
            }
        }
        findViewById<TextView>(R.id.miniTitle).setTextColor(pal.textPrimary)
        findViewById<TextView>(R.id.miniSub).setTextColor(pal.textSecondary)
        // accTint is the accent variant used for the prev and next glyphs on the card surface; the
        // other icons use pal.accent.
        val accTint = Neon.accentForSurface(this)

        // Teclado abierto → se oculta el pie (vigilado por geometría de la ventana).
        val rootView = findViewById<View>(R.id.mainRoot)
        // Each layout pass checks the window geometry for the keyboard; checkKeyboard acts only on
        // a change.
        rootView.viewTreeObserver
            .addOnGlobalLayoutListener { checkKeyboard(rootView) }

        findViewById<ImageButton>(R.id.miniPrev).apply {
            setColorFilter(accTint); background = Neon.neonGlowCircle(this@MainActivity)
            setOnClickListener { MusicService.previous() } }
        findViewById<ImageButton>(R.id.miniNext).apply {
            setColorFilter(accTint); background = Neon.neonGlowCircle(this@MainActivity)
            setOnClickListener { MusicService.next() } }
        findViewById<ImageButton>(R.id.miniFav)
            .setOnClickListener { toggleMiniFavorite() }
        // Barra de búsqueda hacia YouTube; el enter también busca.
        findViewById<LinearLayout>(R.id.ytSearchCard).apply {
            background = Neon.glassCard(this@MainActivity)
            Neon.fineEdges(this)
        }
        val ytInput = findViewById<EditText>(R.id.ytSearchInput).apply {
            background = Neon.inputBackground(this@MainActivity)
            setTextColor(pal.textPrimary); setHintTextColor(pal.textSecondary)
        }
        fun goYoutubeSearch() {
            // Passes the trimmed text as "yt_query"; empty input sends "", and
            // YoutubeSearchActivity receives it as it is.
            startActivity(Intent(this, YoutubeSearchActivity::class.java).putExtra(
                "yt_query", ytInput.text?.toString()?.trim().orEmpty()))
            ScreenAnim.forward(this)
        }
        findViewById<Button>(R.id.ytSearchGo).apply {
            background = Neon.ghostButton(this@MainActivity); setTextColor(pal.accent)
            setOnClickListener { goYoutubeSearch() } }
        // Micrófono → búsqueda por voz (resultado en onActivityResult).
        findViewById<ImageButton>(R.id.ytSearchMic).apply {
            setColorFilter(pal.accent)
            setOnClickListener { VoiceCommandParser.startVoiceRecognition(this@MainActivity, VoiceCommandParser.REQUEST_CODE_VOICE) }
        }
        // A tap on the field opens the search screen with the current text, and so do the Go
        // button and the keyboard's search action.
        ytInput.setOnClickListener { goYoutubeSearch() }
        val mainSuggestBox = findViewById<LinearLayout>(R.id.mainSuggestBox)
        mainSuggestBox.background = Neon.glassCard(this)
        // The clear button empties the field and gives it focus again; the text watcher below also
        // receives it.
        val ytClear = findViewById<ImageButton>(R.id.ytSearchClear)
        ytClear.setColorFilter(pal.textSecondary)
        ytClear.setOnClickListener {
            ytInput.text?.clear(); ytInput.requestFocus()
        }
        // Sugerencias en vivo mientras se escribe (la forma completa del observador).
        ytInput.addTextChangedListener(SuggestTextWatcher(ytClear, this, mainSuggestBox, ytInput, pal))
        // Only IME_ACTION_SEARCH is handled; other actions return false and keep their default
        // behaviour.
        ytInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { goYoutubeSearch(); true } else false
        }
        findViewById<ImageButton>(R.id.miniPlay).apply {
            background = Neon.playerPlayCircle(this@MainActivity)
            setColorFilter(Neon.playerIconOnAccent(this@MainActivity))
            setOnClickListener { MusicService.toggle() }
            // Kept so refreshMiniPlayer can swap the play and pause icons without looking the view
            // up again.
            miniPlayBtn = this
        }
        findViewById<LinearLayout>(R.id.playerCard).setOnClickListener {
            openFullPlayer(false)
        }
        // The first paint happens here; the one-second loop only starts in onResume.
        refreshMiniPlayer()

        // Botón Facebook: conectar o, si ya está conectado, menú para desconectar.
        fbButton = findViewById(R.id.fbConnectButton)
        fbDot = findViewById(R.id.fbStatusDot)
        fbButton.background = ovalGhostBackground()
        // If the menu is open, it closes 380 ms later. Then either the disconnect dialog or the
        // connect screen opens, depending on the stored connection state.
        fbButton.setOnClickListener {
            collapseFooterSoon()
            if (FacebookConnectActivity.isConnected(this)) showFacebookMenu()
            else { startActivity(Intent(this, FacebookConnectActivity::class.java)); ScreenAnim.forward(this) }
        }
        refreshFacebookButton()

        // Botón de contacto por WhatsApp.
        findViewById<ImageButton>(R.id.waContactButton).apply {
            background = ovalGhostBackground()
            setImageResource(R.drawable.ic_whatsapp)
            setColorFilter(Neon.palette(this@MainActivity).accent)
            setOnClickListener {
                collapseFooterSoon()
                // If no app can open the link, the exception is caught and a toast is shown
                // instead.
                try { startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/15550100000?text=vengo%20desde%20Galsanor"))) }
                catch (_: Exception) { Toast.makeText(this@MainActivity, "No se pudo abrir WhatsApp", Toast.LENGTH_SHORT).show() }
            }
        }

        findViewById<ImageButton>(R.id.settingsButton).apply {
            background = ovalGhostBackground()
            setImageResource(R.drawable.ic_settings)
            setColorFilter(Neon.palette(this@MainActivity).accent)
            setOnClickListener {
                collapseFooterSoon()
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java)); ScreenAnim.forward(this@MainActivity)
            }
        }

        val menuBtn = findViewById<ImageButton>(R.id.footerMenuButton).apply {
            background = ovalGhostBackground()
        }
        // Loky → su pantalla propia, sin transición.
        val lokyBtn = findViewById<ImageButton>(R.id.lokyButton).apply {
            // overridePendingTransition(0, 0) removes the window animation for this launch.
            setOnClickListener { startActivity(Intent(this@MainActivity, LokyActivity::class.java))
                overridePendingTransition(0, 0) }
        }
        // Must run before the bob starts, because the bob targets lokyHeadWrap when wrapLokyHead
        // created it.
        wrapLokyHead(lokyBtn)
        // Loky flota suavemente, salvo con animaciones reducidas.
        if (!Neon.animationsReduced(this)) {
            lokyBob?.cancel()
            // Moves 3 dp up and back over 2.2 s, forever. When the wrapper exists it moves, so the
            // eyelids travel with the head.
            lokyBob = ObjectAnimator.ofFloat(lokyHeadWrap ?: lokyBtn, "translationY", 0f, -dp(3).toFloat(), 0f).apply {
                duration = 2200L
                repeatCount = ObjectAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
        }
        // Loky pestañea cada tanto (a veces doble).
        if (!Neon.animationsReduced(this)) {
            // The first blink comes 1.5 s after setup. Each run blinks once, adds a second blink
            // 340 ms later with an 18% chance, and schedules the next run between 2.6 s and 5.6 s
            // later.
            val h = Handler(Looper.getMainLooper()).also { lokyBlinkHandler = it }
            val blink = object : Runnable {
                override fun run() {
                    lokyBlinkOnce(lokyBtn)
                    if (Math.random() < 0.18)
                        h.postDelayed({ lokyBlinkOnce(lokyBtn) }, 340L)
                    h.postDelayed(this, 2600L + (Math.random() * 3000).toLong())
                }
            }.also { lokyBlinkRunnable = it }
            h.postDelayed(blink, 1500L)
        }
        LokyLists.ensureDaily(this) { }

        // Menú del header: se saca del layout y se muestra en un PopupWindow,
        // con las filas en orden inverso.
        val menu = findViewById<LinearLayout>(R.id.footerMenu).apply {
            background = Neon.glassCard(this@MainActivity)
        }
        (menu.parent as? ViewGroup)?.removeView(menu)
        // Children are collected, removed and added back in reverse. The first row then gets no
        // top margin and the others get 8 dp: rows A, B, C become C, B, A with margins 0, 8 and 8
        // dp.
        val items = (0 until menu.childCount).map { menu.getChildAt(it) }
        menu.removeAllViews()
        items.asReversed().forEach { menu.addView(it) }
        for (i in 0 until menu.childCount) {
            val row = menu.getChildAt(i)
            val lp = row.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = if (i == 0) 0 else dp(8)
            row.layoutParams = lp
        }
        // From here on the menu has no parent, so openHeaderMenu can give it to a PopupWindow.
        footerMenuRef = menu
        menuBtn.setColorFilter(pal.accent)
        menuBtn.setOnClickListener {
            if (footerMenuOpen) closeHeaderMenu() else openHeaderMenu(menuBtn)
        }

        // Config remota: primero la guardada, luego la refrescada.
        applyRemoteConfig()
        // The callback applies the config again once the fetch finishes; applyRemoteConfig can run
        // any number of times.
        RemoteConfig.fetch(this) { applyRemoteConfig() }
        ServerLink.start(this)
        // Sin días gratis y sin cuenta → pantalla de cuenta.
        if (ServerLink.puertaOn(this) && ServerLink.daysLeft(this) <= 0
            && !ServerLink.hasAccount(this))
            // All three conditions must hold: the gate is on, no days are left (zero or fewer),
            // and there is no account.
            AccountActivity.open(this, "welcome", true)

        // Precalienta el extractor y la conexión para acortar el primer play.
        Thread {
            // execute() blocks, so this runs on a plain thread. It sends a single HEAD request
            // with a 6 s overall call timeout and closes the response at once; any failure is
            // ignored.
            try {
                OnlineAudio.ensureNewPipe()
                val warm = NewPipeDownloader.getClient().newBuilder()
                    .callTimeout(6, TimeUnit.SECONDS).build()
                val req = Request.Builder().url("https://www.youtube.com").head().build()
                warm.newCall(req).execute().close()
            } catch (_: Exception) {}
        }.start()

        // Si el último cierre dejó un crash, se muestra una vez.
        maybeShowCrashReport()
        // pref_check_updates defaults to true, so updates are checked unless the user turned it
        // off.
        if (prefs.getBoolean("pref_check_updates", true)) checkUpdate()
        // Tocar el estado: abre el actualizador si hay versión; si no, vuelve a chequear.
        statusText.setOnClickListener {
            val u = foundUpdate
            if (u != null) AppUpdater.showUpdateDialog(this, u) else checkUpdate()
        }

        // Captured last, after the whole screen is built. Until then themeKeyAtCreate is null and
        // onResume skips the theme comparison.
        themeKeyAtCreate = themeKeyNow()
        // Only schedules the welcome screen; the onboarding chain started by onResume waits for
        // the welcomed_v6 flag.
        maybeShowWelcome()
    }

    // La caja "A continuación" es la única flexible: crece hasta que la home
    // termina justo tras ella, con un mínimo de 118 dp.
    private fun fitUpNextFrame(col: ViewGroup, upNextFrameV: FrameLayout, mainScrollV: ScrollView) {
        try {
            if (upNextFrameV.visibility != View.VISIBLE) return
            // Returns early while the frame is hidden or before the first layout. Viewport 2000
            // px, column 1500 px with the frame at 300 px: others is 1200 and want is 800.
            // Viewport 1800 with a 2100 px column: 1800 − 1800 = 0, so the 118 dp floor applies.
            val viewport = mainScrollV.height; if (viewport <= 0 || col.height <= 0) return
            val others = col.height - upNextFrameV.height           // alto del resto de la home
            val want = maxOf(dp(118), viewport - others)
            if (abs(upNextFrameV.layoutParams.height - want) > 2) {
                upNextFrameV.layoutParams = upNextFrameV.layoutParams.apply { height = want }
            }
        } catch (_: Exception) {}
    }

    // Detecta el teclado por geometría de la ventana: al abrirse cierra el
    // menú del header y oculta el pie; al cerrarse lo vuelve a mostrar.
    private fun checkKeyboard(rootView: View) {
        try {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.rootView.height
            // The keyboard counts as open when more than 15% of the root height lies below the
            // visible frame. Root 2400 px with visible bottom 1500: 900 > 360, so it is open. A
            // visible bottom of 2300 (100 px hidden) counts as closed.
            val kbOpen = screenHeight > 0 && (screenHeight - r.bottom) > screenHeight * 0.15
            if (kbOpen != kbSeen) {
                kbSeen = kbOpen
                if (kbOpen && footerMenuOpen) closeHeaderMenu()
                // footerWrap is GONE while the keyboard is up and VISIBLE again once it closes;
                // the header menu is closed on the way.
                findViewById<View>(R.id.footerWrap).visibility = if (kbOpen) View.GONE else View.VISIBLE
            }
        } catch (_: Exception) {}
    }

    // Bienvenida: una sola vez, diferida un poco tras el arranque.
    private fun maybeShowWelcome() {
        if (prefs.getBoolean("welcomed_v6", false)) return
        // Posted 600 ms later on the decor view. The flag is written only after startActivity
        // returns, so a failed launch is tried again the next time buildHome runs.
        window.decorView.postDelayed({
            try {
                startActivity(Intent(this, WelcomeActivity::class.java))
                prefs.edit().putBoolean("welcomed_v6", true).apply()
            } catch (_: Exception) {}
        }, 600L)
    }

    // Tras la bienvenida se piden, en cadena y una vez por ejecución:
    // país → nombre → gustos → fuente.
    private fun maybeAskCountry() {
        // Each step either moves straight on when its answer is already stored, or marks itself
        // asked and posts its dialog, whose callback starts the next step. First run after the
        // welcome: the country picker 1.2 s later, then the name dialog 0.9 s after it, then
        // taste, then source.
        if (!prefs.getBoolean("welcomed_v6", false)) return
        if (!ServerLink.countryCode(this).isBlank()) { maybeAskName(); return }
        if (countryAskedThisRun) return
        countryAskedThisRun = true
        window.decorView.postDelayed({
            try {
                // Checked again after the delay, because the activity may be finishing or the
                // value may have been set in the meantime.
                if (isFinishing || isDestroyed) return@postDelayed
                if (!ServerLink.countryCode(this).isBlank()) return@postDelayed
                CountryCatalog.show(this, true) { maybeAskName() }
            } catch (_: Exception) {}
        }, 1200L)
    }

    internal fun maybeAskTaste() {
        if (tasteAskedThisRun) return
        // When taste was already asked, control moves to the source step before the welcome check,
        // and maybeAskSource checks the welcome flag itself.
        if (ServerLink.tasteAsked(this)) { maybeAskSource(); return }
        if (!prefs.getBoolean("welcomed_v6", false)) return
        tasteAskedThisRun = true
        window.decorView.postDelayed({
            try {
                if (isFinishing || isDestroyed) return@postDelayed
                if (ServerLink.tasteAsked(this)) return@postDelayed
                MusicTasteOnboarding.showTasteDialog(this, true) { maybeAskSource() }
            } catch (_: Exception) {}
        }, 900L)
    }

    internal fun maybeAskSource() {
        if (sourceAskedThisRun) return
        // Source is the last step, so an answer already stored ends the chain here.
        if (ServerLink.sourceAsked(this)) return
        if (!prefs.getBoolean("welcomed_v6", false)) return
        sourceAskedThisRun = true
        window.decorView.postDelayed({
            try {
                if (isFinishing || isDestroyed) return@postDelayed
                if (ServerLink.sourceAsked(this)) return@postDelayed
                SourceAsk.showPicker(this, true)
            } catch (_: Exception) {}
        }, 900L)
    }

    internal fun maybeAskName() {
        if (nameAskedThisRun) return
        // A stored name moves straight to taste, even when this instance has not asked for it.
        if (!ServerLink.userName(this).isBlank()) { maybeAskTaste(); return }
        if (!prefs.getBoolean("welcomed_v6", false)) return   // espera a la bienvenida
        nameAskedThisRun = true
        window.decorView.postDelayed({
            try {
                if (isFinishing || isDestroyed) return@postDelayed
                if (!ServerLink.userName(this).isBlank()) return@postDelayed
                NameDialogHelper.showNameDialog(this, true) { maybeAskTaste() }
            } catch (_: Exception) {}
        }, 900L)
    }

    // Envuelve el botón de Loky en un FrameLayout con dos párpados encima
    // para el pestañeo.
    private fun wrapLokyHead(btn: ImageButton) {
        try {
            // The eyelid geometry is computed for a 40 dp square, whatever size the button has at
            // run time.
            val s = dp(40)
            // Centro y tamaño de cada ojo, como fracción del ícono.
            val lidL = makeHeaderLid(s, 0.445f, 0.51f, 0.210f, 0.225f)
            val lidR = makeHeaderLid(s, 0.732f, 0.475f, 0.180f, 0.224f)
            // The wrapper takes the button's layout params and its index, so the parent lays it
            // out where the button was. The button then fills the wrapper and the two eyelids draw
            // above it in the order they were added.
            val parent = btn.parent as? ViewGroup ?: return
            val idx = parent.indexOfChild(btn)
            val lp = btn.layoutParams
            val wrap = FrameLayout(this).apply { layoutParams = lp }
            btn.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            parent.removeView(btn)
            wrap.addView(btn); wrap.addView(lidL); wrap.addView(lidR)
            parent.addView(wrap, idx)
            lokyLidL = lidL; lokyLidR = lidR; lokyHeadWrap = wrap
        } catch (_: Exception) { /* sin esto, Loky queda como estaba */ }
    }

    // Párpado: óvalo del color de la cara, colgado del borde superior del ojo.
    private fun makeHeaderLid(s: Int, cx: Float, cy: Float, w: Float, h: Float): View {
        // At s = 40 dp and density 2 (80 px), the left lid is 1.08 × 0.21 × 80 = 18 px wide and
        // 1.04 × 0.225 × 80 = 18 px tall, with left = 35.6 − 9 → 26 and top = 40.8 − 9 → 31. Each
        // lid is 8% wider and 4% taller than the eye box.
        val pw = (1.08f * w * s).toInt(); val ph = (1.04f * h * s).toInt()
        val left = (s * cx - pw / 2f).toInt()
        val top = (s * cy - ph / 2f).toInt()
        return View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(lokyFaceColor(cx, cy, w, h))
            }
            layoutParams = FrameLayout.LayoutParams(pw, ph)
                .apply { gravity = Gravity.TOP or Gravity.START; leftMargin = left; topMargin = top }
            // With the pivot at the top edge, scaleY grows downward: 0 leaves the eye fully open
            // and 1 covers it.
            pivotY = 0f; scaleY = 0f           // en reposo los ojos se ven enteros
            isClickable = false
        }
    }

    // Color del párpado: se muestrea la imagen sobre el ojo y al costado, se
    // descartan píxeles transparentes o muy claros y se queda el más oscuro.
    private fun lokyFaceColor(cx: Float, cy: Float, w: Float, h: Float): Int {
        return try {
            // The bitmap is decoded on every call; if decoding fails, the fallback colour is used.
            val bmp = BitmapFactory.decodeResource(resources, com.galsanor.app.R.drawable.loky) ?: return Neon.NAVY_SURFACE
            val bw = bmp.width; val bh = bmp.height
            fun px(fx: Float, fy: Float): Int =
                bmp.getPixel((bw * fx).toInt().coerceIn(0, bw - 1),
                             (bh * fy).toInt().coerceIn(0, bh - 1))
            // Two samples: one above the eye at cy − 0.85h, and one beside it, away from the
            // centre, at cx ± 0.95w. For the left eye (cx 0.445 < 0.5) the side sample is at x =
            // 0.445 − 0.1995 = 0.2455.
            val arriba = px(cx, cy - 0.85f * h)
            val costado = px(if (cx < 0.5f) cx - 0.95f * w else cx + 0.95f * w, cy)
            // Samples that are too transparent or too bright are dropped, and the darker of the
            // rest wins. If neither is usable, NAVY_SURFACE is returned.
            listOf(arriba, costado).filter { lokyFaceUsable(it) }.minByOrNull { lokyFaceLuminance(it) }
                ?: Neon.NAVY_SURFACE
        } catch (_: Exception) { Neon.NAVY_SURFACE }
    }
    /**
     * Weighted luma from 0 to 1 (0.299 R, 0.587 G, 0.114 B): pure white gives 1.0 and pure black
     * 0.0.
     */
    private fun lokyFaceLuminance(c: Int) = (Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f) / 255f
    /**
     * A sample is usable when alpha is over 200 and luma is under 0.85, so white highlights and
     * see-through edges are rejected.
     */
    private fun lokyFaceUsable(c: Int): Boolean = Color.alpha(c) > 200 && lokyFaceLuminance(c) < 0.85f

    // Pestañeo: con párpados, bajan y suben; sin ellos, se achica el ícono.
    private fun lokyBlinkOnce(btn: ImageButton) {
        val l = lokyLidL; val r = lokyLidR
        // Four values give evenly spaced keyframes, so the lids close, hold and reopen over
        // roughly equal parts of 480 ms, eased by the animator's default interpolator.
        if (l != null && r != null) {
            lokyBlinkAnim?.cancel()
            lokyBlinkAnim = ValueAnimator.ofFloat(0f, 1f, 1f, 0f).apply {
                duration = 480L
                addUpdateListener { l.scaleY = it.animatedValue as Float; r.scaleY = it.animatedValue as Float }
                start()
            }
            return
        }
        // Fallback when there are no eyelids: the icon squashes to 78% height over 180 ms, around
        // a pivot 42% down once the icon has a measured height.
        if (btn.height > 0) { btn.pivotX = btn.width / 2f; btn.pivotY = btn.height * 0.42f }
        ObjectAnimator.ofFloat(btn, "scaleY", 1f, 0.78f, 1f).apply {
            duration = 180L; interpolator = AccelerateDecelerateInterpolator(); start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Al volver de una pantalla lateral, el contenido entra desde ese lado.
        if (ScreenAnim.mainReturnFrom != 0) {
            // The side is used once and reset to 0, so a later resume from any other screen does
            // not replay the slide-in.
            val back = ScreenAnim.mainReturnFrom; ScreenAnim.mainReturnFrom = 0
            findViewById<View>(R.id.mainScroll)?.let {
                ScreenAnim.contentIn(this, it, back < 0)
            }
        }
        // Si el tema cambió en otra pantalla, se recrea.
        themeKeyAtCreate?.let { if (themeKeyNow() != it) { recreate(); return } }
        // The theme check above returns right after recreate(), so nothing below is restarted for
        // an instance that is about to be replaced. Its onPause still runs on the way out.
        lokyBob?.resume()
        // A deferred update takes priority and is cleared before it is applied. Only when there is
        // none is a failed mandatory dialog tried again from foundUpdate.
        val deferred = deferredUpdate
        if (deferred != null) {
            deferredUpdate = null
            try { applyFoundUpdate(deferred) } catch (e: Exception) {
                MusicService.diagAppend("update: fallo al aplicar el aviso diferido: ${e.javaClass.simpleName}")
            }
        } else if (mandatoryShowPending) {
            // La ventana obligatoria no se pudo mostrar antes: se reintenta.
            val pending = foundUpdate
            if (pending != null) {
                try { applyFoundUpdate(pending) } catch (e: Exception) {
                    MusicService.diagAppend("update: el reintento de la ventana falló: ${e.javaClass.simpleName}")
                }
            }
        }
        // The pending blink is removed, then reposted 700 ms later, so returning to the screen
        // never starts a second blink chain.
        lokyBlinkRunnable?.let { lokyBlinkHandler?.removeCallbacks(it); lokyBlinkHandler?.postDelayed(it, 700L) }
        BubbleService.sync(this)
        checkPendingRescue()
        // El estado de Facebook puede haber cambiado en otra pantalla.
        refreshFacebookButton()
        DownloadCenter.addListener(downloadListener)
        // Remove, then post: the first tick runs at once and only one loop is active.
        miniHandler.removeCallbacks(miniUpdater)
        miniHandler.post(miniUpdater)
        IdleWatcher.arm(this)
        // Called on every resume; the per-instance flags and the stored answers keep each prompt
        // from repeating.
        maybeAskCountry()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see the newest one.
        setIntent(intent)
    }

    /**
     * Undoes each thing onResume started. The blink animator, the suggestion post, the shadow
     * pulse and the auto-hide post are stopped; the bob is only paused, so onResume can resume it.
     */
    override fun onPause() {
        lokyBlinkRunnable?.let { lokyBlinkHandler?.removeCallbacks(it) }
        lokyBlinkAnim?.cancel(); lokyBlinkAnim = null
        miniHandler.removeCallbacks(miniUpdater)
        lokyBob?.pause()
        suggestPending?.let { suggestHandler.removeCallbacks(it) }; suggestPending = null
        DownloadCenter.removeListener(downloadListener)
        stopShadowPulse()
        IdleWatcher.disarm()
        footerHandler.removeCallbacks(footerAutoHide)
        // Cerrar el popup del menú al salir de la pantalla.
        menuPopup?.dismiss()
        super.onPause()
    }

    override fun onDestroy() {
        // Unlike onPause, this cancels the bob and drops the blink handler, so nothing else refers
        // to them after destruction.
        lokyBob?.cancel(); lokyBob = null
        lokyBlinkRunnable?.let { lokyBlinkHandler?.removeCallbacks(it) }
        lokyBlinkRunnable = null
        lokyBlinkHandler = null
        stopShadowPulse()
        super.onDestroy()
    }

    // ─── Facebook (header) ────────────────────────────────────────────────
    private fun ovalGhostBackground(): GradientDrawable {
        // The cast expects Neon.ghostButton to return a GradientDrawable; the shape is then
        // changed to an oval for the round header buttons.
        val d = Neon.ghostButton(this) as GradientDrawable
        d.shape = GradientDrawable.OVAL
        return d
    }

    // Ícono del acento y punto mint si está conectado; gris y punto rosa si no.
    private fun refreshFacebookButton() {
        if (!::fbButton.isInitialized) return
        val pal = Neon.palette(this)
        val connected = FacebookConnectActivity.isConnected(this)
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        val icon = getDrawable(R.drawable.ic_facebook)?.mutate()
        icon?.setTint(if (connected) pal.accent else pal.textSecondary)
        fbButton.setImageDrawable(icon)
        fbButton.contentDescription = if (connected) "Facebook conectado" else "Conectar Facebook"
        // The dot's fill follows the same connected flag as the icon tint and the content
        // description.
        fbDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (connected) Neon.MINT else Color.parseColor("#FF7AA8"))
        }
    }

    private fun showFacebookMenu() {
        // A single item, "Desconectar", clears the connection and repaints the button; the panel
        // background is set after show(), once the window exists.
        val dlg = AlertDialog.Builder(this)
            .setTitle("Facebook conectado")
            .setItems(arrayOf("Desconectar")) { _, _ ->
                FacebookConnectActivity.disconnect(this)
                refreshFacebookButton()
                Toast.makeText(this, "Facebook desconectado", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
        dlg.window?.setBackgroundDrawable(Neon.panelCard(this))
    }

    // ─── Config remota: aviso del header ─────────────────────────────────
    private fun applyRemoteConfig() {
        // Runs once with the stored config and again after the fetch. The notice shows only when
        // pref_notices (default true) is on and the announcement is not blank; otherwise it is
        // GONE, so an empty announcement fetched later hides one shown earlier.
        val c = RemoteConfig.current(this)
        findViewById<LinearLayout>(R.id.headerBox).background = null
        Neon.palette(this)
        val notice = findViewById<TextView>(R.id.announceText)
        if (prefs.getBoolean("pref_notices", true) && !c.announcement.isBlank()) {
            notice.text = c.announcement
            notice.setTextColor(if (ThemeUtil.isNight(this)) Color.WHITE else Neon.NAVY)
            notice.visibility = View.VISIBLE
        } else notice.visibility = View.GONE
    }

    // ─── Menú del header ─────────────────────────────────────────────────
    // Se despliega con cada fila entrando escalonada (salvo animaciones
    // reducidas) y se cierra solo a los 5 s.
    private fun openHeaderMenu(anchor: View) {
        // The popup is created once and reused. Its focusable flag and outside touches let it
        // close on its own, and the dismiss listener resets the state however it closes.
        val menu = footerMenuRef ?: return
        footerMenuOpen = true
        if (menuPopup == null) {
            menuPopup = PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
                isOutsideTouchable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                elevation = dp(10).toFloat()
                setOnDismissListener { footerMenuOpen = false; footerHandler.removeCallbacks(footerAutoHide) }
            }
        }
        menu.visibility = View.VISIBLE
        if (!Neon.animationsReduced(this)) {
            val ease = PathInterpolator(0.22f, 1f, 0.36f, 1f)
            for (i in 0 until menu.childCount) {
                val child = menu.getChildAt(i)
                child.animate().cancel()
                // Each row starts transparent and 10 dp higher, then fades in with a 45 ms
                // stagger: with three rows they start at 0, 45 and 90 ms, and the last ends at 350
                // ms.
                child.alpha = 0f; child.translationY = -dp(10).toFloat()
                child.animate().alpha(1f).translationY(0f).setStartDelay((i * 45).toLong()).setDuration(260L)
                    .setInterpolator(ease).start()
            }
        }
        // Alinea el borde derecho del menú con el del botón.
        menu.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // The menu is measured with no limits before it is shown, to get its width. Menu 500 px
        // and button 120 px give xOff −380, which lines up the right edges.
        val xOff = -(menu.measuredWidth - anchor.width)
        menuPopup?.showAsDropDown(anchor, xOff, dp(6))
        // The menu closes by itself after 5 s unless a button tap brings the close forward.
        armFooterAutoHide(5000L)
    }

    // Cierra con un fundido corto y restaura la opacidad para la próxima apertura.
    private fun closeHeaderMenu() {
        // Returns when neither the flag nor the popup shows the menu as open, so repeated calls do
        // nothing.
        if (!footerMenuOpen && menuPopup?.isShowing != true) return
        footerMenuOpen = false
        footerHandler.removeCallbacks(footerAutoHide)
        val popup = menuPopup ?: return
        val menu = footerMenuRef
        if (!Neon.animationsReduced(this) && menu != null) {
            for (i in 0 until menu.childCount) {
                val child = menu.getChildAt(i)
                child.animate().cancel()
                child.animate().alpha(0f).setDuration(120L).start()
            }
            // The popup is dismissed 130 ms later, just after the 120 ms fade ends, and each row's
            // alpha is set back to 1. openHeaderMenu does not touch alpha when animations are
            // reduced, so without this reset the rows would stay invisible.
            menu.postDelayed({
                popup.dismiss()
                for (i in 0 until menu.childCount) menu.getChildAt(i).alpha = 1f
            }, 130L)
        } else popup.dismiss()
    }

    /**
     * Replaces any pending close, so the newest delay always wins.
     */
    private fun armFooterAutoHide(ms: Long) {
        footerHandler.removeCallbacks(footerAutoHide)
        footerHandler.postDelayed(footerAutoHide, ms)
    }

    /**
     * When the menu is open, a button tap closes it 380 ms later instead of after the full 5 s.
     */
    private fun collapseFooterSoon() { if (footerMenuOpen) armFooterAutoHide(380L) }

    /**
     * Called only when the track uri changes. The thumbnail loads asynchronously at 544 px, and
     * its callback checks the current uri again, so an image for a track that has already changed
     * is thrown away.
     */
    private fun refreshMiniCover(uri: Uri?) {
        val cover = findViewById<ImageView>(R.id.miniCover)
        val thumbUrl = MusicService.currentThumbUrl()

        // With no thumbnail, a tinted music icon is centred with 24 dp padding; a loaded image
        // later removes that tint and padding.
        if (thumbUrl == null) {
            cover.setImageResource(R.drawable.ic_music)
            cover.setColorFilter(Neon.palette(this).accent)
            cover.scaleType = ImageView.ScaleType.FIT_CENTER
            cover.setPadding(dp(24), dp(24), dp(24), dp(24))
            return
        }
        ThumbStore.load(thumbUrl, 544) { bmp ->
            // Solo si sigue sonando la misma pista.
            if (bmp != null && MusicService.currentUri() == uri) {
                // Undoes the placeholder's tint, scale type and padding before the bitmap is set.
                cover.clearColorFilter()
                cover.scaleType = ImageView.ScaleType.CENTER_CROP
                cover.setPadding(0, 0, 0, 0)
                cover.setImageBitmap(bmp)
            }
        }
    }

    // ♥ del mini-reproductor: solo con cola de música.
    private var miniSeenFav: Boolean? = null

    private fun refreshMiniFavGlyph() {
        val favBtn = findViewById<ImageButton>(R.id.miniFav)
        // Visibility is set on every tick; the heart appears only for a music queue.
        favBtn.visibility = if (MusicService.isMusicQueue) View.VISIBLE else View.GONE
        val uri = MusicService.currentUri()
        // With no current uri, isFav is false. The key depends on both the uri and whether the
        // track is online.
        val isFav = uri != null && FavoritesStore.isFav(this, FavoritesStore.keyOf(
            uri, MusicService.isCurrentOnline))
        // The icon is repainted only when the favourite state changes; miniSeenFav set to null
        // forces a repaint.
        if (isFav == miniSeenFav) return
        miniSeenFav = isFav
        val favBtn2 = findViewById<ImageButton>(R.id.miniFav)
        if (isFav) {
            favBtn2.setImageResource(R.drawable.ic_heart_full)
            favBtn2.setColorFilter(0xFFE53935.toInt())
            favBtn2.alpha = 1f
        } else {
            favBtn2.setImageResource(R.drawable.ic_heart)
            favBtn2.setColorFilter(Neon.playerIconInk(this))
            favBtn2.alpha = 0.75f
        }
    }

    private fun toggleMiniFavorite() {
        // Does nothing outside a music queue or without a current uri, the same conditions that
        // hide the heart.
        if (!MusicService.isMusicQueue) return
        val uri = MusicService.currentUri() ?: return
        val online = MusicService.isCurrentOnline
        val key = FavoritesStore.keyOf(uri, online)
        if (FavoritesStore.isFav(this, key)) {
            FavoritesStore.remove(this, key)
            Toast.makeText(this, "Fuera de tus Favoritos", Toast.LENGTH_SHORT).show()
        } else {
            // Stores the title (default "Canción"), the artwork URL (art URL first, then
            // thumbnail) and the duration in whole seconds: 215400 ms becomes 215.
            FavoritesStore.add(this, FavoritesStore.Fav(
                key, MusicService.currentTitle() ?: "Canción",
                MusicService.currentArtist(), uri.toString(),
                online,
                (MusicService.currentArtUrl() ?: MusicService.currentThumbUrl()),
                false, (MusicService.durationMs() / 1000).toLong()))
            Toast.makeText(this, "Guardada en tus Favoritos", Toast.LENGTH_SHORT).show()
        }
        miniSeenFav = null      // fuerza el glifo en el próximo refresco
        refreshMiniFavGlyph()
    }

    // Se llama cada segundo: todo es idempotente y el título y la portada
    // solo se repintan cuando cambia la pista.
    private fun refreshMiniPlayer() {
        val cardEmpty = findViewById<LinearLayout>(R.id.playerEmpty)
        val cardMini = findViewById<LinearLayout>(R.id.playerMini)
        val openHint = findViewById<TextView>(R.id.playerOpenHint)
        val playerEq = findViewById<EqualizerView>(R.id.miniEq)
        val hasTrack = MusicService.hasTrack()

        if (!hasTrack) {
            cardEmpty.visibility = View.VISIBLE
            cardMini.visibility = View.GONE
            openHint.visibility = View.GONE
            playerEq.visibility = View.GONE
            // Clearing the remembered values means the next track gets a full repaint. Setting
            // upNextSig to "" makes refreshUpNext rebuild its rows.
            miniSeenPlaying = null; miniSeenUri = null; miniSeenFav = null; upNextSig = ""
            findViewById<FrameLayout>(R.id.upNextFrame).visibility = View.GONE
            return
        }
        cardEmpty.visibility = View.GONE
        cardMini.visibility = View.VISIBLE
        openHint.visibility = View.VISIBLE
        playerEq.visibility = View.VISIBLE

        val uri = MusicService.currentUri()
        // Only a new uri repaints the title and the cover, and the card slides in from 12 dp below
        // over 300 ms.
        if (uri != miniSeenUri) {
            miniSeenUri = uri
            findViewById<TextView>(R.id.miniTitle).text = MusicService.currentTitle()
            refreshMiniCover(uri)
            if (!Neon.animationsReduced(this)) {
                cardMini.animate().cancel(); cardMini.alpha = 0f; cardMini.translationY = dp(12).toFloat()
                cardMini.animate().alpha(1f).translationY(0f).setDuration(300L).start()
            }
        }

        val artist = MusicService.currentArtist().orEmpty()
        // The first match wins: radio, then podcast, audiobook and karaoke, each with " · artist"
        // when there is one, then the artist, then "Galsanor". A podcast by X shows "PODCAST · X".
        findViewById<TextView>(R.id.miniSub).text = when {
            MusicService.queueFromRadio -> "● EN VIVO"
            MusicService.queueFromPodcast -> if (artist.isBlank()) "PODCAST" else "PODCAST · $artist"
            MusicService.queueFromAudiobook -> if (artist.isBlank()) "AUDIOLIBRO" else "AUDIOLIBRO · $artist"
            MusicService.queueFromKaraoke -> if (artist.isBlank()) "KARAOKE" else "KARAOKE · $artist"
            artist.isBlank() -> "Galsanor"
            else -> artist
        }

        refreshMiniFavGlyph()
        refreshUpNext()

        val bar = findViewById<ProgressBar>(R.id.miniProgress)
        val dur = MusicService.durationMs()
        val pos = MusicService.positionMs()
        // Progress is pos × 1000 / dur: 90 s of 180 s gives 500. A zero or unknown duration gives
        // 0. The 1000L makes the product a Long, so long positions do not overflow Int.
        bar.progress = if (dur > 0) (pos * 1000L / dur).toInt() else 0
        // mmss takes whole seconds: 125000 ms → 125 s → "02:05".
        findViewById<TextView>(R.id.miniTimeCur).text = mmss((pos / 1000).toLong())
        findViewById<TextView>(R.id.miniTimeTotal).text = mmss((dur / 1000).toLong())

        // Prev and next are drawn at 35% opacity when MusicService reports nothing in that
        // direction.
        findViewById<ImageButton>(R.id.miniPrev).alpha = if (MusicService.hasPrev()) 1f else 0.35f
        findViewById<ImageButton>(R.id.miniNext).alpha = if (MusicService.hasNext()) 1f else 0.35f

        val playing = MusicService.isPlaying
        // The play icon and the equalizer state change only when playback state changes.
        if (playing != miniSeenPlaying) {
            miniSeenPlaying = playing
            miniPlayBtn?.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play_plain)
            playerEq.setPlaying(playing)
        }
    }

    // ── "A continuación": las pistas que siguen en la cola ───────────────
    internal var upNextSig = ""

    internal fun refreshUpNext() {
        val frame = findViewById<FrameLayout>(R.id.upNextFrame)
        val box = findViewById<LinearLayout>(R.id.upNextBox)
        val q = MusicService.queueSnapshot()
        // Example signature: index 3 in a 10-item queue gives "3|10|<uri>". When it matches
        // upNextSig, the rows are not rebuilt on that tick.
        val cur = MusicService.queueIndexNow()
        // Firma barata: posición + tamaño + pista actual; si no cambió, nada que hacer.
        val sig = "$cur|${q.size}|${MusicService.currentUri()}"
        if (sig == upNextSig) return
        upNextSig = sig
        // Solo las que siguen, no las anteriores.
        val rest = ((cur + 1) until q.size).toList()
        if (cur < 0 || rest.isEmpty()) { frame.visibility = View.GONE; box.removeAllViews(); return }
        val pal = Neon.palette(this)
        // The fade over the bottom of the list runs from transparent to the surface colour and is
        // set again on each rebuild.
        findViewById<View>(R.id.upNextFade).background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, Neon.surface(this)))
        box.removeAllViews()
        box.addView(TextView(this).apply {
            text = "A continuación"; textSize = 10.5f; setTextColor(pal.textSecondary)
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.08f; setPadding(0, 0, 0, dp(4))
        })
        // Each row gets the absolute queue index, not its position in the list, so a tap picks the
        // right track.
        rest.forEach { i -> box.addView(buildUpNextRow(i, q[i])) }
        frame.visibility = View.VISIBLE
    }

    // Fila: miniatura + título/artista; tocarla salta a esa pista de la cola.
    private fun buildUpNextRow(gi: Int, t: MusicService.TrackItem): View {
        val pal = Neon.palette(this)
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isClickable = true; isFocusable = true
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(46))
            // pickFromQueue receives the absolute index gi.
            setOnClickListener { MusicService.pickFromQueue(this@MainActivity, gi) }
            setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_DOWN)
                    findViewById<ScrollView>(R.id.mainScroll)
                        ?.requestDisallowInterceptTouchEvent(true)
                false   // el click sigue funcionando
            }
            addView(ImageView(this@MainActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, o: Outline) {
                        o.setRoundRect(0, 0, v.width, v.height, dp(10).toFloat()) } }
                clipToOutline = true
                val th = t.thumbUrl
                // Each row has its own ImageView and loads its own thumbnail. Without a URL it
                // shows the padded music icon on a rounded surface.
                if (th != null) ThumbStore.load(th, 544) { bmp ->
                    if (bmp != null) setImageBitmap(bmp) }
                else { scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageResource(R.drawable.ic_music)
                    setColorFilter(pal.accent); setPadding(dp(9), dp(9), dp(9), dp(9))
                    background = GradientDrawable().apply {
                        setColor(Neon.surface(this@MainActivity)); cornerRadius = dp(10).toFloat() } }
            })
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = dp(10) }
                addView(TextView(this@MainActivity).apply {
                    text = t.title; textSize = 13f; maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(pal.textPrimary) })
                // The artist line is added only when the artist is not blank, so rows without one
                // show only the title.
                t.artist?.takeIf { it.isNotBlank() }?.let {
                    addView(TextView(this@MainActivity).apply {
                        text = it; textSize = 10.5f; maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setTextColor(pal.textSecondary) })
                }
            })
        }
    }

    // ─── Informes de fallo ───────────────────────────────────────────────
    // Si el último cierre dejó un crash nuevo (marca GALSANOR-CRASH con su
    // epoch), se ofrece copiar el informe una sola vez.
    private fun maybeShowCrashReport() {
        try {
            val file = File(cacheDir, "last_error.txt")
            // The file must start with "GALSANOR-CRASH" followed by a number that parses as a
            // Long; anything else is ignored.
            if (!file.exists()) return
            val text = file.readText()
            val firstLine = text.lineSequence().firstOrNull() ?: ""
            if (!firstLine.startsWith("GALSANOR-CRASH")) return
            val epoch = firstLine.removePrefix("GALSANOR-CRASH").trim().toLongOrNull() ?: return
            // Shown only when the epoch is newer than the stored one, for example 500 after 400.
            // The new epoch is stored before the dialog opens, so each crash is offered once even
            // if the dialog fails.
            if (epoch <= prefs.getLong("crash_shown_epoch", 0L)) return
            prefs.edit().putLong("crash_shown_epoch", epoch).apply()
            // The body is the first 6000 characters of the file.
            showCopyableReport("La app se cerró la última vez", "Copia el informe y pégalo en el chat.",
                text.take(6000), "Copiar informe")
        } catch (_: Exception) {}
    }

    // Último error + registro del navegador interno, sin secretos.
    private fun combinedDiagText(): String {
        // An absent file adds nothing, but the log header line is always added between the two
        // parts.
        val sb = StringBuilder()
        val err = File(cacheDir, "last_error.txt")
        if (err.exists()) sb.append(err.readText())
        sb.append("\n\n===== REGISTRO DEL NAVEGADOR INTERNO (resolver_log.txt) =====\n")
        val log = File(cacheDir, "resolver_log.txt")
        if (log.exists()) sb.append(log.readText())
        // The combined text goes through NetUtils.redactSecrets before leaving this method.
        return NetUtils.redactSecrets(sb.toString())
    }

    private fun sendReportWhatsApp() {
        val file = File(cacheDir, "last_error.txt")
        // Needs a non-empty last_error file. The report is percent-encoded into the link's text
        // parameter.
        if (file.exists() && file.length() > 0L) {
            val url = "https://wa.me/15550100000?text=" + Uri.encode(buildWhatsAppReport())
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
                Toast.makeText(this, "No se pudo abrir WhatsApp", Toast.LENGTH_SHORT).show()
            }
            return
        }
        Toast.makeText(this, "Aún no hay diagnóstico: reproduce un fallo y vuelve", Toast.LENGTH_LONG).show()
    }

    // Resumen: equipo, arranques correctos, últimas líneas de fallo y el
    // registro recortado a los 6000 caracteres más recientes.
    private fun buildWhatsAppReport(): String {
        val full = combinedDiagText()
        // Counts "preparada en" by splitting on it: "a preparada en b preparada en c" splits into
        // 3 parts, so 2 starts are counted.
        val okCount = full.split("preparada en").size - 1
        // Keeps the last five lines that contain any of the markers, trimmed and non-empty; each
        // one is later cut to 150 characters.
        val failLines = full.lines().filter { l ->
            val t = l.trim()
            t.contains("[YT]") || t.contains("[TT]") || t.contains("vigia") ||
                t.contains("No se pudo") || t.contains("falló")
        }.map { it.trim() }.filter { it.isNotEmpty() }.takeLast(5)
        val sb = StringBuilder()
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            sb.append("REPORTE Galsanor v").append(pi.versionName)
        } catch (_: Exception) {
            sb.append("REPORTE Galsanor")
        }
        sb.append("\nEquipo: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("\nAndroid: ")
            .append(Build.VERSION.RELEASE).append("\nFecha: ")
            .append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()))
        sb.append("\n\n✅ Funcionando: ")
        sb.append(if (okCount > 0) "$okCount canciones arrancaron bien" else "sin arranques registrados")
        sb.append("\n❌ Fallando: ")
        if (failLines.isEmpty()) {
            sb.append("ningún fallo registrado")
        } else {
            failLines.forEach { sb.append("\n• ").append(it.take(150)) }
        }
        sb.append("\n\n— Registro de alertas —\n")
        // The combined text is appended last, so the tail keeps its most recent 6000 characters.
        if (full.length > 6000) {
            sb.append("…(se muestran las más recientes)\n")
            sb.append(full.takeLast(6000))
        } else {
            sb.append(full)
        }
        return sb.toString()
    }

    private fun showCopyableReport(title: String, intro: String, body: String, copyLabel: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // IdleWatcher.holdWhile is given the dialog, so the idle watcher receives it for as long
        // as it is open.
        IdleWatcher.holdWhile(dialog)
        val pad = Neon.dp(this, 18)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = Neon.panelCard(this@MainActivity)
        }
        root.addView(TextView(this).apply {
            text = title; textSize = 17f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Neon.palette(this@MainActivity).textPrimary)
        })
        root.addView(TextView(this).apply {
            text = intro; textSize = 13f
            setTextColor(Neon.palette(this@MainActivity).textSecondary)
            setPadding(0, Neon.dp(this@MainActivity, 6), 0, 0)
        })
        val bodyView = TextView(this).apply {
            text = body; textSize = 11f; typeface = Typeface.MONOSPACE
            setTextColor(Neon.palette(this@MainActivity).textPrimary)
            setTextIsSelectable(true)
        }
        val scroll = ScrollView(this).apply { addView(bodyView) }
        // The body scrolls inside a box 34% of the screen height tall, so long reports do not
        // stretch the dialog.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.34f).toInt()).apply {
            topMargin = Neon.dp(this@MainActivity, 10)
        })
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, Neon.dp(this@MainActivity, 14), 0, 0)
        }
        row.addView(TextView(this).apply {
            text = "Cerrar"; textSize = 14f
            setTextColor(Neon.palette(this@MainActivity).textSecondary)
            setPadding(Neon.dp(this@MainActivity, 14), Neon.dp(this@MainActivity, 10),
                Neon.dp(this@MainActivity, 14), Neon.dp(this@MainActivity, 10))
            background = Neon.ghostButton(this@MainActivity)
            setOnClickListener { dialog.dismiss() }
        })
        row.addView(TextView(this).apply {
            text = copyLabel; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Neon.neonButtonInk(this@MainActivity))
            setPadding(Neon.dp(this@MainActivity, 16), Neon.dp(this@MainActivity, 10),
                Neon.dp(this@MainActivity, 16), Neon.dp(this@MainActivity, 10))
            background = Neon.neonButton(this@MainActivity)
            setOnClickListener {
                try {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the full body passed in, not just the part on screen.
                    cm.setPrimaryClip(ClipData.newPlainText("Galsanor", body))
                    Toast.makeText(this@MainActivity, "Copiado", Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {}
                dialog.dismiss()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = Neon.dp(this@MainActivity, 8) })
        root.addView(row)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // The width is the screen width minus 32 dp, capped at 560 dp: 1080 px at density 3 gives
        // min(984, 1680) = 984. It is set after show().
        val width = minOf(resources.displayMetrics.widthPixels - Neon.dp(this, 32), Neon.dp(this, 560))
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // ─── Rescate de descargas de Facebook ────────────────────────────────
    // Una descarga fallida deja su registro; se ofrece traerla con el
    // navegador interno y la sesión del usuario.
    private fun checkPendingRescue() {
        try {
            // Returns while an offer is already showing or the activity is finishing.
            if (rescueDialogShowing || isFinishing) return
            val name = prefs.getString("rescue_name", null)
            val page = prefs.getString("rescue_page", null)
            // Both rescue_name and rescue_page must be present. The title defaults to "Vídeo de
            // Facebook" and the error defaults to "".
            if (name.isNullOrBlank() || page.isNullOrBlank()) return
            val title = prefs.getString("rescue_title", null) ?: "Vídeo de Facebook"
            showRescueOffer(title, page, prefs.getString("rescue_error", null) ?: "")
        } catch (_: Exception) {}
    }

    private fun clearRescueRecord() {
        // Removes all eight rescue_* keys at once, so an offer never sees a partial record.
        prefs.edit().remove("rescue_name").remove("rescue_title").remove("rescue_platform").remove("rescue_kind")
            .remove("rescue_convert").remove("rescue_page").remove("rescue_error").remove("rescue_ts").apply()
    }

    private fun showRescueOffer(title: String, page: String, error: String) {
        rescueDialogShowing = true
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        IdleWatcher.holdWhile(dialog)
        val pad = Neon.dp(this, 18)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = Neon.panelCard(this@MainActivity)
        }
        root.addView(TextView(this).apply {
            text = "Facebook no entregó el vídeo"; textSize = 17f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Neon.palette(this@MainActivity).textPrimary)
        })
        root.addView(TextView(this).apply {
            // Title T with error E reads «T» llegó vacío (E); with no error the part in brackets
            // is left out.
            text = StringBuilder().append('«').append(title).append("» llegó vacío")
                .append(if (!error.isBlank()) " ($error)" else "")
                .append(".\nQueda una vía: el navegador de la app, con tu sesión.").toString()
            textSize = 13f
            setTextColor(Neon.palette(this@MainActivity).textSecondary)
            setPadding(0, Neon.dp(this@MainActivity, 6), 0, 0)
        })
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, Neon.dp(this@MainActivity, 14), 0, 0)
        }
        row.addView(TextView(this).apply {
            text = "Ahora no"; textSize = 14f
            setTextColor(Neon.palette(this@MainActivity).textSecondary)
            setPadding(Neon.dp(this@MainActivity, 14), Neon.dp(this@MainActivity, 10),
                Neon.dp(this@MainActivity, 14), Neon.dp(this@MainActivity, 10))
            background = Neon.ghostButton(this@MainActivity)
            setOnClickListener {
                // "Ahora no" deletes the record, so the offer does not come back.
                clearRescueRecord()
                dialog.dismiss()
            }
        })
        row.addView(TextView(this).apply {
            text = "Traerlo"; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Neon.neonButtonInk(this@MainActivity))
            setPadding(Neon.dp(this@MainActivity, 16), Neon.dp(this@MainActivity, 10),
                Neon.dp(this@MainActivity, 16), Neon.dp(this@MainActivity, 10))
            background = Neon.neonButton(this@MainActivity)
            setOnClickListener {
                // Dismissing resets rescueDialogShowing through the listener. The record is kept
                // until onActivityResult, which needs it to save the file.
                dialog.dismiss()
                val intent = Intent(this@MainActivity, WebResolverActivity::class.java)
                    .putExtra("pageUrl", page)
                    .putExtra("rescue", true)
                try {
                    startActivityForResult(intent, reqRescue)
                    ScreenAnim.forward(this@MainActivity)
                } catch (_: Exception) {
                    // If the browser screen cannot open, the record is dropped so the same offer
                    // is not made again.
                    Toast.makeText(this@MainActivity, "No se pudo abrir el navegador de la app", Toast.LENGTH_LONG).show()
                    clearRescueRecord()
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = Neon.dp(this@MainActivity, 8) })
        root.addView(row)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnDismissListener { rescueDialogShowing = false }
        dialog.show()
        val width = minOf(resources.displayMetrics.widthPixels - Neon.dp(this, 32), Neon.dp(this, 560))
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Búsqueda por voz: una orden de reproducción se ejecuta; si no, se busca.
        if (requestCode == VoiceCommandParser.REQUEST_CODE_VOICE) {
            if (resultCode != RESULT_OK) return
            // A blank transcript, a command handleCommand consumed, or a blank query each stops
            // here. Otherwise the search opens with autoplay on.
            val heard = VoiceCommandParser.extractSpokenText(data)
            if (heard.isBlank()) return
            if (VoiceCommandParser.handleCommand(this, heard)) return
            val q = VoiceCommandParser.resolveQuery(this, heard)
            if (q.isBlank()) return
            startActivity(Intent(this, YoutubeSearchActivity::class.java)
                .putExtra("yt_query", q)
                .putExtra("yt_autoplay", true))
            ScreenAnim.forward(this)
            return
        }
        if (requestCode != reqRescue) return
        // The record is read before it is cleared; platform, kind and convert have defaults in
        // case the keys are absent.
        val name = prefs.getString("rescue_name", null)
        val title = prefs.getString("rescue_title", null) ?: "Vídeo de Facebook"
        val platform = prefs.getString("rescue_platform", null) ?: "facebook"
        val kind = prefs.getString("rescue_kind", null) ?: "video"
        val convert = prefs.getBoolean("rescue_convert", false)
        val dlError = prefs.getString("rescue_error", null) ?: ""
        // Success needs RESULT_OK, a non-blank rescueFile and a stored name. The audio file is
        // optional and is passed only when it is not blank.
        val file = if (resultCode == RESULT_OK) data?.getStringExtra("rescueFile") else null
        val audioFile = if (resultCode == RESULT_OK)
            data?.getStringExtra("rescueAudioFile")?.takeIf { it.isNotBlank() } else null
        if (!file.isNullOrBlank() && !name.isNullOrBlank()) {
            DownloadService.startLocal(this, file, name, title, platform, kind, convert, audioFile)
            clearRescueRecord()
            Toast.makeText(this, "Vídeo traído, guardando…", Toast.LENGTH_LONG).show()
            return
        }
        val reason = data?.getStringExtra("reason")
        // When the user closed the browser, the record is discarded without a report.
        if (reason == "user_closed") {
            clearRescueRecord()
            return
        }
        val webError = data?.getStringExtra("error") ?: ""
        val summary = data?.getStringExtra("summary") ?: ""
        // Joins the download error (with its prefix), the web error and the summary, each only
        // when not blank, then trims. With all three empty, the dialog shows "Sin detalle del
        // intento.".
        val full = buildString {
            if (!dlError.isBlank()) append("Descarga normal: ").append(dlError).append('\n')
            if (!webError.isBlank()) append(webError).append('\n')
            if (!summary.isBlank()) append(summary)
        }.trim()
        clearRescueRecord()
        showCopyableReport("No se pudo traer el vídeo", "Copia el diagnóstico y pégalo en el chat.",
            if (full.isBlank()) "Sin detalle del intento." else full,
            "Copiar diagnóstico")
    }

    // ─── Actualizaciones ─────────────────────────────────────────────────
    private fun checkUpdate() {
        // A finished update is cleared before each check. A null result hides the band and clears
        // foundUpdate.
        AppUpdater.clearFinishedUpdate(this)
        UpdateChecker.check(this) { update ->
            try {
                if (update == null) {
                    foundUpdate = null
                    findViewById<TextView>(R.id.statusText).visibility = View.GONE
                    return@check
                }
                // Con la pantalla terminándose, el aviso queda para la vuelta.
                if (isFinishing || isDestroyed) {
                    // With the screen finishing or destroyed, the update goes into the companion
                    // field, and the next MainActivity onResume applies it.
                    deferredUpdate = update
                    MusicService.diagAppend("update: hallada la ${update.versionName} con la pantalla en movida — se aplica al volver")
                    return@check
                }
                applyFoundUpdate(update)
            } catch (e: Exception) {
                MusicService.diagAppend("update: fallo al aplicar el aviso: ${e.javaClass.simpleName}")
            }
        }
    }

    // Muestra la banda de versión; si es obligatoria abre la ventana, y si
    // falla, se reintenta en el próximo onResume.
    private fun applyFoundUpdate(update: UpdateChecker.UpdateInfo) {
        // The band is always shown; the dialog opens only for a mandatory update. A failure sets
        // mandatoryShowPending so onResume tries again, and success clears it.
        val statusText = findViewById<TextView>(R.id.statusText)
        foundUpdate = update
        statusText.text = getString(R.string.update_available) + ": " + update.versionName
        statusText.visibility = View.VISIBLE
        if (update.mandatory) {
            try {
                AppUpdater.showUpdateDialog(this, update)
                mandatoryShowPending = false
            } catch (e: Exception) {
                mandatoryShowPending = true
                MusicService.diagAppend("update: la ventana no se pudo mostrar (${e.javaClass.simpleName}) — queda la banda y se reintenta al volver")
            }
        }
    }

    /**
     * Decimal megabytes with one digit, in the default locale: 2,500,000 bytes gives "2.5".
     */
    private fun mb(bytes: Long): String = String.format("%.1f", bytes / 1e6)

    /**
     * Minutes are not wrapped into hours: 3725 s gives "62:05".
     */
    private fun mmss(totalSec: Long): String = "%02d:%02d".format(totalSec / 60, totalSec % 60)

    /**
     * Rounds toward zero: 55 dp at density 2.625 is 144.375, which becomes 144 px.
     */
    internal fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
