package com.galsanor.app

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LokyActivity : Activity() {
    private var clockDateTv: TextView? = null
    private var clockTimeTv: TextView? = null
    private var partyKick = false
    private var partyOn = false
    private var playerArtistTv: TextView? = null
    private var playerBarView: View? = null
    private var playerDurTv: TextView? = null
    private var playerNeonSpin: NeonSpinView? = null
    private var playerNextBtn: ImageButton? = null
    private var playerPlayBtn: ImageButton? = null
    private var playerPlaySpin: LoadingRingView? = null
    private var playerPosTv: TextView? = null
    private var playerPrevBtn: ImageButton? = null
    private var playerSeek: SeekBar? = null
    private var playerSeeking = false
    private var playerTitleTv: TextView? = null
    private var stageAutoplayTried = false
    private var stageBtnLoading = false
    private var stageEnsuredReco = false
    private var stageLoadingReco = false
    private var stageRecoAnnounced = false
    private var lastClockMinute = -1
    private val danceHandler = Handler(Looper.getMainLooper())

    // Solo repinta el reloj cuando cambia el minuto.
    private fun updateStageClock() {
        val now = Calendar.getInstance()
        // Minute of the day, e.g. 14:05 gives 14*60+5 = 845, so the clock only repaints when this
        // number changes.
        val minute = now.get(Calendar.MINUTE) + now.get(Calendar.HOUR_OF_DAY) * 60
        if (minute == lastClockMinute) return
        lastClockMinute = minute
        clockTimeTv?.text = Neon.clockText(this, now.time)
        var raw = SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(now.time)
        clockDateTv?.let { dateTv ->
            if (raw.isNotEmpty()) {
                // Uppercases only the first character, using Locale.ROOT so the result does not
                // depend on the device locale's casing rules, e.g. "lun 3 mar" becomes "Lun 3
                // mar".
                raw = raw[0].toString().uppercase(Locale.ROOT) + raw.substring(1)
            }
            dateTv.text = raw
        }
    }

    // Ajusta el halo de neón a la altura de la barra del reproductor.
    private fun syncNeonSpin() {
        val bar = playerBarView ?: return
        val spin = playerNeonSpin ?: return
        // Height is 0 before the first layout pass, so the halo stays as it is until the bar has
        // been measured.
        if (bar.height <= 0) return
        val lp = spin.layoutParams as? FrameLayout.LayoutParams ?: return
        // The halo is dp(14) taller than the bar.
        val h = bar.height + dp(14)
        // Reassigning layoutParams requests a new layout, so it is done only when the height
        // actually changes.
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
            if (!stageEnsuredReco) {
                // Set before the call, so the daily lists are requested at most once per activity,
                // even if the call throws.
                stageEnsuredReco = true
                LokyLists.ensureDaily(this) {}
            }
            maybeAnnounceReco()
        } catch (e: Exception) {
            // A failed request or announcement is only logged; the player refresh below still
            // runs.
            MusicService.diagAppend("escenario: el aviso de reco falló: ${e.javaClass.simpleName}: ${e.message}")
        }
        val has = MusicService.hasTrack()
        playerNeonSpin?.setSpinning(
            has && (MusicService.isPlaying() || MusicService.tapLoadActive()) || stageLoadingReco
        )
        syncNeonSpin()
        // Always enabled: with no track, a tap starts the recommendation or party music.
        playerPlayBtn?.isEnabled = true
        playerPrevBtn?.isEnabled = has
        playerNextBtn?.isEnabled = has
        val alpha = if (has) 1.0f else 0.35f
        val btnLoading = stageLoadingReco ||
            (has && MusicService.tapLoadActive() && !MusicService.isPlaying())
        // Icon and spinner are swapped only when the loading state changes.
        if (btnLoading != stageBtnLoading) {
            stageBtnLoading = btnLoading
            playerPlayBtn?.alpha = if (btnLoading) 0.0f else 1.0f
            playerPlaySpin?.visibility = if (btnLoading) View.VISIBLE else View.GONE
            playerPlaySpin?.setSpinning(btnLoading)
        }
        playerPrevBtn?.alpha = alpha
        playerNextBtn?.alpha = alpha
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
            // Leaves the bar alone while the user is dragging it.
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
        if (dur > 0) {
            playerSeek?.max = dur
        }
        if (!playerSeeking && dur > 0) {
            // Clamps the position into 0..dur so the bar never goes past its max.
            playerSeek?.progress = pos.coerceIn(0, dur)
        } else if (!playerSeeking && dur <= 0) {
            playerSeek?.progress = 0
        }
        playerPosTv?.text = fmtTime(pos)
        playerDurTv?.text = fmtTime(dur)
    }

    private fun onStagePlayTap() {
        try {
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
            // Clears the flag so a later tap can try again.
            stageLoadingReco = false
            MusicService.diagAppend("escenario: el play falló: ${e.javaClass.simpleName}: ${e.message}")
            updateStagePlayer()
        }
    }

    private fun startStageReco() {
        // Guards against a second start while one is loading; clearing this flag also stops a
        // pending awaitStageList retry.
        if (stageLoadingReco) return
        stageLoadingReco = true
        updateStagePlayer()
        val reco = PlaylistsStore.get(this, "loky_reco")
        val top = PlaylistsStore.get(this, "loky_top")
        MusicService.diagAppend("escenario: play — reco = ${reco?.entries?.size}, top = ${top?.entries?.size}")
        // "loky_reco" wins over "loky_top"; a null or empty list is skipped.
        val ready = when {
            !reco?.entries.isNullOrEmpty() -> reco
            !top?.entries.isNullOrEmpty() -> top
            else -> null
        }
        if (ready != null) {
            playStageList(ready)
            return
        }
        LokyLists.ensureDaily(this) {}
        // 30 retries plus the first check is 31 checks at 700 ms, about 21.7 s before giving up.
        awaitStageList(30)
    }

    private fun maybeAutoplayReco() {
        // Autoplay is attempted once per activity and not while it is finishing.
        if (stageAutoplayTried || isFinishing) return
        stageAutoplayTried = true
        try {
            if (partyOn) {
                // In party mode this ignites when partyKick is set or nothing is loaded.
                if (partyKick || !MusicService.hasTrack()) {
                    partyIgnition()
                }
                return
            }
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
            // Stops the retry chain once loading has finished or been cleared elsewhere.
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
                    awaitStageList(triesLeft - 1)
                } else {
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
        // Announces once, and only when nothing is loaded and "loky_reco" has entries.
        if (stageRecoAnnounced) return
        if (MusicService.hasTrack()) return
        val reco = PlaylistsStore.get(this, "loky_reco")
        if (reco?.entries.isNullOrEmpty()) return
        stageRecoAnnounced = true
        lokyTypeSay("Ahí te recomiendo algunas canciones, causita")
    }

    // Prefiere las entradas en línea; si no hay ninguna, usa la lista completa.
    private fun playStageList(list: PlaylistsStore.Playlist, phrase: String = "Te pongo mi recomendación, causita") {
        // Cleared first so the refresh below no longer shows loading, even when the list turns out
        // empty.
        stageLoadingReco = false
        val online = list.entries.filter { it.online }
        val group = if (online.isNotEmpty()) online else list.entries
        val items = group.map {
            MusicService.TrackItem(Uri.parse(it.uri), it.title, it.thumb, it.artist, it.thumb)
        }
        if (items.isEmpty()) {
            updateStagePlayer()
            return
        }
        // The queue type matches the group chosen above.
        if (online.isNotEmpty()) {
            MusicService.setOnlineQueue(items, 0)
        } else {
            MusicService.setQueue(items, 0)
        }
        MusicService.setQueuePlaylistId(list.id)
        // Opens the first item, matching the queue's start index 0.
        MusicService.openTrack(this, items[0].uri, items[0].title)
        lokyTypeSay(phrase)
        updateStagePlayer()
    }
}
