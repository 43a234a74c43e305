package com.galsanor.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import kotlin.collections.ArrayDeque

class LokyActivity : Activity() {

    // ---- Loky: personalidad --------------------------------------
    private var lokySpeaking = false
    private var talkPulseAnim: ObjectAnimator? = null
    private var lokyChatterIdx = 0
    private var lokyGreeted = false
    private var lokyHeardMusic = false
    private var stageEnsuredReco = false
    private var stageRecoAnnounced = false
    private var stagePaused = false
    private var stageAutoplayTried = false
    private var stageLoadingReco = false
    private var stageBtnLoading = false
    private var stageFadingOut = false
    private var stageRoot: View? = null
    private var lokySawPlaying = false
    private var lokyDimmed = false
    private var lokyReduced = false
    private var lokyDimAnim: ValueAnimator? = null

    /**
     * Reading this or any other lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var blinkHandler: Handler
    private lateinit var blinkLoop: Runnable
    private var blinkAnim: ValueAnimator? = null
    private lateinit var charmLoop: Runnable
    private var stageShadow: View? = null
    private var shadowAnim: AnimatorSet? = null

    // ---- Loky: fiesta / Volvió ------------------------
    private var dancing = false
    private var danceParty = false
    private var danceWrap: FrameLayout? = null
    private lateinit var danceHandler: Handler
    private var floatAnim: AnimatorSet? = null
    private var danceAnim: AnimatorSet? = null
    private lateinit var fiestaDeck: Neon.PhraseDeck       // frases para bailar
    private lateinit var volvioDeck: Neon.PhraseDeck
    private lateinit var horaLocaDeck: Neon.PhraseDeck
    private lateinit var elogioDeck: Neon.PhraseDeck
    private lateinit var alientoDeck: Neon.PhraseDeck

    // ---- Loky: globo de texto --------------------
    private var cloudView: View? = null
    private var cloudText: android.widget.TextView? = null
    private var cloudFloatAnim: AnimatorSet? = null
    private var cloudAnim: ObjectAnimator? = null
    private var lokyCloudSide = 0
    private var lokyLastScatterAt = 0L
    private var lidLeft: View? = null
    private var lidRight: View? = null

    private var partyOn = false
    private var partyIgnited = false
    private var partyKick = false

    // ---- Loky: charla + chips + datos de casa ----------
    private var lokyLastSayAt = 0L
    private var lokyChips: List<android.widget.TextView>? = null
    private var lokyChipIdx = 0
    @Volatile private var lokyCheerPending = false
    private var lokyDrainStep: Runnable? = null
    private lateinit var lokyChatterLoop: Runnable

    private lateinit var lokyChipSpots: List<Triple<Int, Float, Int>>
    private lateinit var lokyDatosCasa: List<Pair<String, String>>
    private lateinit var lokyMotionListener: SensorEventListener
    /**
     * Null until a SensorManager is set; callers must allow for that.
     */
    private var lokySensorMgr: SensorManager? = null

    // ---- Loky: datos ---------------------------------------------------
    @Volatile private var lokyFactText: String? = null
    @Volatile private var lokyFactBusy = false
    @Volatile private var lokyFactUsed = false
    @Volatile private var lokyFactKey: String? = null

    private lateinit var tecnoDeck: Neon.PhraseDeck
    private lateinit var musicaDeck: Neon.PhraseDeck
    private lateinit var cargaDeck: Neon.PhraseDeck
    private var lokyTypeGen = 0
    private lateinit var clockHandler: Handler
    private lateinit var clockLoop: Runnable
    private var clockTimeTv: TextView? = null
    private var clockDateTv: TextView? = null
    private var discoLights: DiscoLightsView? = null
    private var wakeGlow: View? = null

    // ---- Loky: interactividad ----------------------------------
    private var lokyLastAccel = 0f
    private var lokyShakeValley = false
    private var lokyShakeTurn = false
    private var lokyLastShakePeakAt = 0L
    private var lokyLastShakeAt = 0L
    private var lokyLastWakeAt = 0L

    private var lokyLastPauseFactAt = 0L

    private lateinit var lokyEfemerides: List<Triple<Int, Int, String>>  // (mes, día, dato)

    // ---- Mini-reproductor ------------------------------------------------
    private var playerBarView: View? = null
    private var playerTitleTv: TextView? = null
    private var playerArtistTv: TextView? = null
    private var playerPosTv: TextView? = null
    private var playerDurTv: TextView? = null
    private var playerSeek: SeekBar? = null
    private var playerSeeking = false
    private var playerPlayBtn: ImageButton? = null
    private var playerPlaySpin: LoadingRingView? = null
    private var playerNeonSpin: NeonSpinView? = null
    private var playerPrevBtn: ImageButton? = null
    private var playerNextBtn: ImageButton? = null

    /**
     * Both receivers are nullable, so null means there is nothing to unregister.
     */
    private var powerOffReceiver: BroadcastReceiver? = null
    private var lokyPowerReceiver: BroadcastReceiver? = null
    private var lokyReactionShown = false
    private var chargingMode = false

    /**
     * It starts at -1, which no real minute (0–59) equals.
     */
    private var lastClockMinute = -1

    /**
     * This is kotlin.collections.ArrayDeque, not the java.util one. It has no synchronization of
     * its own.
     */
    private lateinit var lokySpeechQueue: ArrayDeque<Triple<String, Long, Boolean>>

    private lateinit var lokyFiesta: List<String>
    private lateinit var lokyVolvio: List<String>
    private lateinit var lokyHoraLoca: List<String>
    private lateinit var lokyAliento: List<String>
    private lateinit var lokyTecno: List<String>
    private lateinit var lokyMusicaDatos: List<String>
    private lateinit var lokyCarga: List<String>

    private lateinit var danceWatch: Runnable
    private var lokyCurrentIsSong = false

    companion object {
        /**
         * This is a compile-time constant, so any sender and this activity read the same key
         * string.
         */
        const val EXTRA_PARTY_START = "extra_party_start"
        @Volatile var stageOpen = false
    }
}
