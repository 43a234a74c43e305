package com.galsanor.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File

// This file shows part 4 of the LokyActivity class: the party ignition and playlist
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
class LokyActivity : Activity() {

    private var cloudText: TextView? = null
    private var cloudView: View? = null
    private var danceParty = false
    private var discoLights: DiscoLightsView? = null
    private var playerNeonSpin: NeonSpinView? = null
    private var lokyDimmed = false
    private var lokySpeaking = false
    private var lokyTypeGen = 0
    private var lokyLastWakeAt = 0L
    private var lokyLastScatterAt = 0L
    private var lokyChipIdx = 0
    private var lokyChips: List<TextView> = emptyList()

    // spot: gravedad, fracción vertical de la escena, margen horizontal en dp.
    private val lokyChipSpots: List<Triple<Int, Float, Int>> = listOf(
        Triple(Gravity.TOP or Gravity.START, 0.18f, 24),
        Triple(Gravity.TOP or Gravity.END, 0.28f, 20),
        Triple(Gravity.TOP or Gravity.START, 0.42f, 32),
        Triple(Gravity.TOP or Gravity.END, 0.55f, 28))

    private val danceHandler = Handler(Looper.getMainLooper())
    private var dancing = false

    // Modo fiesta: prende las luces disco y el giro del player.
    private var partyOn = false
    private var partyIgnited = false

    private val lokyFiesta = listOf(
        "¡A bailar, causita!",
        "¡Qué tal fiesta!",
        "¡Nadie se queda sentado!")

    // Mazos que eligen el índice de la próxima frase de cada lista.
    private val fiestaDeck = Neon.PhraseDeck(lokyFiesta.size)


    private fun partyIgnition() {
        if (partyIgnited) return
        if (isFinishing) return
        // The flag is set before the try block, so a failed ignition is not retried on a later
        // call.
        partyIgnited = true
        try {
            discoLights?.let { f ->
                f.visibility = View.VISIBLE
                // In reduced mode the lights show at full alpha with no fade.
                if (!lokyReduced) {
                    f.alpha = 0f
                    f.animate().alpha(1f).setDuration(650).start()
                } else f.alpha = 1f
            }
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
    private var stageLoadingReco = false

    private fun startPartyMusic() {
        // While a recommendation request is in flight, further calls return at once, so only one
        // fetch runs at a time.
        if (stageLoadingReco) return
        val existing = PlaylistsStore.get(this, "loky_party")
        if (existing?.entries?.isNotEmpty() == true) {
            playStageList(existing, "¡Puro tonazo, causita! ¡A bailar!")
            // A stored list plays at once. A new list is then fetched, excluding the current entry
            // keys, and overwrites the stored one without touching what is already playing.
            refreshPartyList(existing.entries.map { it.key }.toSet())
            return
        }
        stageLoadingReco = true
        updateStagePlayer()
        LokyLists.fetchPartyReco(this) { entries ->
            danceHandler.post {
                stageLoadingReco = false
                if (entries.isNotEmpty()) {
                    val pl = PlaylistsStore.Playlist(
                        "loky_party", "Hora Loca de Loky", "loky", entries, "")
                    PlaylistsStore.put(this, pl)
                    LokyLists.preloadEntries(this, entries)
                    playStageList(pl, "¡Puro tonazo, causita! ¡A bailar!")
                } else {
                    // An empty recommendation falls back to the general stage recommendation.
                    startStageReco()
                }
            }
        }
    }

    private fun refreshPartyList(exclude: Set<String>) {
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
        // For example, 125000 ms gives "2:05". Negative input shows as "0:00".
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    private fun tickLoky() {
        if (lokyBarsVisible()) applyLokyImmersive()
        lokyPrepareFact()
        val playing = MusicService.isPlaying()
        val musicWorld = MusicService.isMusicQueue()
        if (playing && musicWorld && !dancing) startDance()
        if ((!playing || !musicWorld) && dancing) stopDance()
        // El baile se reinicia cuando cambia el modo fiesta.
        if (playing && musicWorld && dancing && danceParty != partyOn) {
            stopDance()
            startDance()
        }
        syncPartyLights(playing)
        if (playing) lokyHeardMusic = true
        // Loky dims after 18 s without a wake, but never while speaking.
        if (!lokyDimmed && !lokySpeaking && System.currentTimeMillis() - lokyLastWakeAt > 18_000L) {
            lokySetDim(true)
        }
        try {
            val cv = cloudView
            if (cv != null && cv.visibility == View.VISIBLE && cv.alpha > 0.4f) {
                val d = cv.background as? SpeechBubbleDrawable
                if (d != null) {
                    val f = if (Neon.animationsReduced(this)) {
                        0.85f
                    } else {
                        // The phase runs from 0 to 1 every 2800 ms, so the glow swings between
                        // 0.24 and 1.0. For example, 700 ms into a cycle gives a phase of 0.25, a
                        // sine of 1 and a glow of 1.0.
                        val ph = System.currentTimeMillis() % 2800L / 2800f
                        Math.sin(ph * 2.0 * Math.PI).toFloat() * 0.38f + 0.62f
                    }
                    d.setGlowPulse(f)
                    cv.invalidate()
                }
            }
        } catch (e: Exception) {
            // El brillo de la nube es adorno; un fallo no detiene el tick.
        }
        // Once playback stops after music was heard, the flag is armed. The next time playback
        // resumes, one "came back" phrase is said and the flag is cleared.
        if (!playing && lokySawPlaying && lokyHeardMusic && !lokyReactionShown) {
            lokyReactionShown = true
        }
        if (playing && !lokySawPlaying && lokyReactionShown) {
            lokyReactionShown = false
            lokyBubbleSay(lokyVolvioNext())
        }
        updateStagePlayer()
        lokySawPlaying = playing
    }

    private fun logLoky(msg: String) {
        try {
            // Logging failures are swallowed, so writing to the log can never throw.
            File(cacheDir, "last_error.txt").appendText("[LOKY] $msg\n")
        } catch (e: Exception) {
        }
    }

    private fun lokyBubbleSay(text: String) {
        lokyTypeGen++
        val tv = cloudText ?: return
        ensureCloudVisible()
        // Repeating the same text does not restart the animation; the cloud only pops again if it
        // has faded.
        if (tv.text.toString() == text) {
            if (tv.alpha < 1f) popCloud()
            return
        }
        tv.text = Neon.lokySpeech(text, ThemePresets.accents(this).first)
        popCloud()
    }

    private fun popCloud() {
        val cloud = cloudView ?: return
        if (Neon.animationsReduced(this)) {
            cloud.alpha = 1f
            cloud.scaleX = 1f
            cloud.scaleY = 1f
            cloud.translationY = 0f
            return
        }
        stopCloudFloat()
        // Any running animation is cancelled first, so a new pop never competes with an older one.
        cloud.animate().cancel()
        // The pivot goes to the bottom center so the cloud grows from its base. Before the first
        // measure, the height is 0 and the current pivot is kept.
        if (cloud.measuredHeight > 0) {
            cloud.pivotX = cloud.measuredWidth / 2f
            cloud.pivotY = cloud.measuredHeight.toFloat()
        }
        // An alpha below 0.5 counts as hidden, which gets the full entrance from below.
        if (cloud.alpha < 0.5f) {
            // Nube oculta: aparece desde abajo con rebote.
            cloud.alpha = 0f
            cloud.scaleX = 0.5f
            cloud.scaleY = 0.5f
            cloud.translationY = dp(18).toFloat()
            cloud.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(430)
                .setInterpolator(OvershootInterpolator(2f))
                .withEndAction { startCloudFloat() }.start()
        } else {
            cloud.scaleX = 0.85f
            cloud.scaleY = 0.85f
            cloud.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(300)
                .setInterpolator(OvershootInterpolator(2.2f))
                .withEndAction { startCloudFloat() }.start()
        }
    }

    private var lokySawPlaying = false

    private var lokyReduced = false

    private var lokyReactionShown = false

    private val lokyVolvio = listOf(
        "¡No tan rápido, causita!",
        "Casi, causita, ¡pero no!",
        "Eso vuelve, causita.",
        "Ni modo, causita... ¡la invoco!",
        "Todavía no se va, me querés más.")
    private val volvioDeck = Neon.PhraseDeck(lokyVolvio.size)
    /**
     * The size 4 matches both praise lists.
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
        // A blank user name falls back to the account name. If both are blank, the list that uses
        // "causita" is chosen.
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
        // About 35% of the calls give praise instead of a party phrase.
        if (Math.random() < 0.35) {
            lokyTypeSay(lokyElogioNext())
        } else {
            lokyTypeSay(lokyFiesta[fiestaDeck.next()])
        }
    }

    private fun lokyAlientoNext(): String = lokyAliento[alientoDeck.next()]

    /** Muestra un rato una palabra suelta en la escena mientras suena música. */
    private fun lokyScatterWord() {
        if (Neon.animationsReduced(this)) return
        if (lokySpeaking) return
        if (cloudView?.visibility == View.VISIBLE) return
        // Como mucho una palabra cada 60 s; sin música ese minuto no se gasta.
        val now = System.currentTimeMillis()
        if (now - lokyLastScatterAt < 60_000L) return
        val isMusic = MusicService.isPlaying() && MusicService.isMusicQueue()
        if (isMusic) { /* tope ya cargado */ } else return
        // The timestamp is set before the chip check, so an empty chip list still uses up the
        // minute.
        lokyLastScatterAt = now
        if (lokyChips.isEmpty()) return
        val pool = if (MusicService.isPlaying())
            listOf("¡Eso!", "¡A bailar!", "¡Qué rico!", "🎵", "¡Muévete!", "¡Fiesta!", "¡A gozar!")
        else
            listOf("¡Dale play!", "¡Tú puedes!", "¡Sonríe!", "🎵", "¡Oe!", "¡Vamos!")
        // Chips and spots rotate with one shared index. With 3 chips and 4 spots, the
        // chip-and-spot pairings shift on each round.
        val chip = lokyChips[lokyChipIdx % lokyChips.size]
        val spot = lokyChipSpots[lokyChipIdx % lokyChipSpots.size]
        lokyChipIdx++
        val gen = ((chip.tag as? Int) ?: 0) + 1
        chip.tag = gen
        chip.animate().cancel()
        chip.text = pool.random()
        val lp = chip.layoutParams as FrameLayout.LayoutParams
        // spot: v-gravedad + h-gravedad, fracción vertical, margen horizontal.
        lp.gravity = spot.first
        // If the parent has no height yet, the screen height is used. For example, a 2000 px stage
        // at 0.42 gives an 840 px top margin.
        val stageH = (chip.parent as? View)?.height?.takeIf { it > 0 }
            ?: resources.displayMetrics.heightPixels
        lp.topMargin = (stageH * spot.second).toInt()
        // Masking with START or END decides which side gets the horizontal margin; the other side
        // is set to 0.
        lp.leftMargin = if (spot.first and Gravity.START ==
            Gravity.START) dp(spot.third) else 0
        lp.rightMargin = if (spot.first and Gravity.END ==
            Gravity.END) dp(spot.third) else 0
        chip.layoutParams = lp
        chip.visibility = View.VISIBLE
        chip.scaleX = 0.6f
        chip.scaleY = 0.6f
        chip.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start()
        chip.postDelayed({
            if (chip.tag != gen) return@postDelayed        // otro disparo lo tomó
            chip.animate().alpha(0f).setDuration(500)
                .withEndAction { chip.visibility = View.INVISIBLE }.start()
        }, 2400L)
    }

    private var lokyHeardMusic = false


}
