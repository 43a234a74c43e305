/*
 * Shows the current track from the shared playback state in a compact bar. It polls that state,
 * because the service sends it no callbacks. startTicker runs refresh at once and then every
 * second on the main thread until stopTicker, so a screen pairs these calls with its own visible
 * time. refresh shows or hides the bar depending on whether a track exists and reloads the title
 * and cover only when the track's uri changes. The transport buttons call the service and refresh
 * right away instead of waiting for the next tick.
 */
package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Barra de reproducción compacta de las pantallas secundarias (Mi música, Resumen): portada,
 * título y artista, anterior / play-pausa / siguiente. Se refresca cada segundo mientras la
 * pantalla está visible (startTicker/stopTicker), se oculta sin pista y avisa al cambiar de
 * visibilidad. Un toque abre el reproductor completo.
 */
class MiniPlayer(private val activity: Activity) {

    private fun dp(v: Int) = Neon.dp(activity, v)
    /**
     * Colours are read once, when the player is built, and are not read again by this instance.
     */
    private val pal = Neon.palette(activity)
    private val handler = Handler(Looper.getMainLooper())
    private var onVisibilityChanged: (() -> Unit)? = null
    /**
     * The uri of the track whose title and cover are on screen. It is cleared when the bar hides,
     * so the same track coming back is drawn again.
     */
    private var seenUri: android.net.Uri? = null

    private val cover = ImageView(activity)
    private val title = TextView(activity).apply {
        textSize = 14f; setTextColor(pal.textPrimary); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    private val sub = TextView(activity).apply {
        textSize = 12f; setTextColor(pal.textSecondary); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    private val play = button(R.drawable.ic_play_plain) { MusicService.toggle() }

    val root: View = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        background = Neon.glassCard(activity)
        setPadding(dp(10), dp(8), dp(6), dp(8))
        // Stays hidden until the first refresh finds a track.
        visibility = View.GONE
        addView(cover, LinearLayout.LayoutParams(dp(44), dp(44)))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), 0, dp(6), 0)
            addView(title); addView(sub)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(button(R.drawable.ic_skip_prev) { MusicService.previous() })
        addView(play)
        addView(button(R.drawable.ic_skip_next) { MusicService.next() })
        setOnClickListener {
            // With no current track, a tap does nothing.
            val uri = MusicService.currentUri() ?: return@setOnClickListener
            activity.startActivity(Intent(activity, AudioPlayerActivity::class.java)
                .setData(uri).putExtra("title", MusicService.currentTitle()))
            ScreenAnim.rise(activity)
        }
    }

    /**
     * Reposts itself 1000 ms after each refresh. Only removeCallbacks ends the chain.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 1000L) }
    }

    private fun button(icon: Int, onClick: () -> Unit) = ImageButton(activity).apply {
        setImageResource(icon); setColorFilter(pal.accent); background = null
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        setOnClickListener { onClick(); refresh() }
    }

    fun setOnVisibilityChanged(cb: () -> Unit) { onVisibilityChanged = cb }

    /**
     * Removing the callback first stops a second call from starting a second chain, which would
     * refresh twice a second.
     */
    fun startTicker() { handler.removeCallbacks(tick); tick.run() }

    fun stopTicker() = handler.removeCallbacks(tick)

    private fun refresh() {
        val show = MusicService.hasTrack()
        val vis = if (show) View.VISIBLE else View.GONE
        // Comparing with the current visibility means the callback, which re-pads the host's
        // scroll view, fires only on a real change.
        if (root.visibility != vis) { root.visibility = vis; onVisibilityChanged?.invoke() }
        if (!show) { seenUri = null; return }
        val uri = MusicService.currentUri()
        if (uri != seenUri) {
            seenUri = uri
            title.text = MusicService.currentTitle()
            // For a new track the tinted note icon, padded and fit to centre, is drawn as a
            // placeholder.
            cover.setImageResource(R.drawable.ic_music); cover.setColorFilter(pal.accent)
            cover.scaleType = ImageView.ScaleType.FIT_CENTER; cover.setPadding(dp(8), dp(8), dp(8), dp(8))
            val thumb = MusicService.currentThumbUrl()
            // The setter gets the uri as well as the view. The load starts only when both a
            // thumbnail URL and a uri exist.
            if (thumb != null && uri != null) ThumbStore.load(thumb, 176, MiniCoverSetter(uri, cover))
        }
        // Unlike the title, the artist and the play icon update on every tick, so a pause or
        // resume made elsewhere shows within a second.
        sub.text = MusicService.currentArtist().orEmpty().ifBlank { "Galsanor" }
        play.setImageResource(if (MusicService.isPlaying) R.drawable.ic_pause else R.drawable.ic_play_plain)
    }
}

/** ResumenActivity la llama MiniPlayerView. */
typealias MiniPlayerView = MiniPlayer
