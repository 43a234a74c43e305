/*
 * Builds a "for you" screen whose sections are filled one at a time on the main thread. onCreate
 * sets up the views and calls refreshSections. That call clears the page, the cards list and the
 * summary, sets pending to the section count, and posts step 0 with an empty key set. Each
 * runSection step builds one section, skips songs already placed, decrements pending, and posts
 * the next step 120 ms later with the same set. Tapping a card plays its section's cards as the
 * queue. The shared handler is cleared on every reload and on destroy.
 */
package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * "Para ti": secciones que se cargan una tras otra con lo escuchado (las últimas, las que más
 * suenan, tus cantantes por escuchas) y la recomendación de Loky. Una canción no se repite entre
 * secciones (misma uri o mismo título + artista). Jalar hacia abajo vuelve a armarlo; tocar una
 * tarjeta la hace sonar con las de su sección como cola.
 */
class RecommendationsActivity : Activity() {

    /** Tarjeta de canción de una sección. */
    class Card(private val uri: String, private val title: String, private val artist: String?, val thumb: String?, val section: Int) {
        fun getUriValue(): String = uri
        fun getTitleText(): String = title
        fun getArtistName(): String? = artist
    }

    /** Un cantante con sus canciones y el total de escuchas. */
    class ArtistGroup(val name: String, private val plays: Int, val cards: List<Card>) {
        fun getPlaysCount(): Int = plays
    }

    /**
     * Every section step and thumbnail callback is posted here. removeCallbacksAndMessages(null)
     * therefore drops any step not yet run, so a reload restarts at section 0 and no step runs
     * after onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var page: LinearLayout
    private var miniPlayer: MiniPlayer? = null
    private lateinit var summary: TextView
    /**
     * This is the row that runSection fills, and it is only assigned through setContainerRow.
     * While it is null, the ?. calls in runSection add nothing.
     */
    private var containerRow: LinearLayout? = null
    /**
     * Holds the number of sections still to build. It is set to 4 by refreshSections and
     * decremented once per runSection step that gets past its early return.
     */
    private var pending = 0
    /**
     * Holds the cards placed for sections 0, 1 and 3 during the current load. Section 2's artist
     * cards are never added. The list serves both the duplicate check and the queue built when a
     * card is tapped.
     */
    private val cards = ArrayList<Card>()

    private fun dp(v: Int) = Neon.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowThemer.applyWindowBackground(this)
        super.onCreate(savedInstanceState)
        val root = ListRows.root(this)
        val bar = ListRows.topBar(this, "Para ti") { finish() }
        bar.addView(ListRows.pill(this, "Tu resumen") { startActivity(Intent(this, ResumenActivity::class.java)); ScreenAnim.forward(this) })
        root.addView(bar)
        val pullBar = TextView(this)
        pullBar.visibility = View.GONE
        pullBar.gravity = Gravity.CENTER
        pullBar.setTextColor(Neon.palette(this).textSecondary)
        root.addView(pullBar)
        summary = TextView(this)
        summary.setTextColor(Neon.palette(this).textSecondary)
        summary.setPadding(dp(18), 0, dp(18), 0)
        root.addView(summary)
        val scroll = PullRefreshScrollView(this)
        page = ListRows.page(this)
        scroll.addView(page)
        // This one boolean is shared by the pull and release listeners, so both read and write the
        // same refreshing state.
        val refreshing = Ref.BooleanRef()
        scroll.onPull = PullProgressListener(refreshing, this, pullBar, scroll)
        scroll.onRelease = PullRefreshListener(refreshing, this, pullBar)
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val (pinned, mini) = ListRows.withBars(this, root, scroll, BottomBarManager.TAB_FOR_YOU)
        miniPlayer = mini
        setContentView(pinned)
        WindowThemer.applyBarStyle(this)
        refreshSections()
    }

    override fun onResume() {
        BottomBarManager.onActivityShown(this)
        super.onResume()
        BottomBarManager.revealMiniBar(this)
        miniPlayer?.startTicker()
    }

    override fun onPause() {
        miniPlayer?.stopTicker()
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        ScreenAnim.back(this)
    }

    private fun refreshSections() {
        // Scheduled steps are cancelled before clearing. Otherwise a step from the previous load
        // could add views to the fresh page.
        handler.removeCallbacksAndMessages(null)
        page.removeAllViews()
        cards.clear()
        summary.text = ""
        pending = SECTIONS.size
        handler.post(DelayedRefreshTask(this, 0, HashSet()))
    }

    /** Las canciones candidatas de la sección [i], antes de quitar las repetidas. */
    private fun candidates(i: Int): List<Card> = when (i) {
        0 -> FavoritesStore.recentHeard(this, 20).map { Card(it.uri, it.title, it.artist, it.thumb, i) }
        1 -> FavoritesStore.topHeard(this, 20).map { Card(it.uri, it.title, it.artist, it.thumb, i) }
        // If the playlist is missing, the ?. and orEmpty() yield no cards for section 3.
        3 -> PlaylistsStore.get(this, LokyLists.ID_RECO)?.entries.orEmpty().map { Card(it.uri, it.title, it.artist, it.thumb, i) }
        else -> emptyList()
    }

    /** Cantantes por escuchas: las canciones del historial agrupadas por la llave del artista. */
    private fun artistGroups(): List<ArtistGroup> {
        // heard and all share indices, so heard[it].plays below is the play count of all[it].
        val heard = FavoritesStore.topHeard(this, 100)
        val all = heard.map { Card(it.uri, it.title, it.artist, it.thumb, 2) }
        val groups = ArrayList<ArtistGroup>()
        val done = HashSet<String>()
        all.forEach { c ->
            val key = CardKeyUtils.buildBlockKey(c.getTitleText(), c.getArtistName())
            // A blank key skips the card, and done.add returning false skips a key already
            // grouped. Each key therefore produces at most one group.
            if (key.isBlank() || !done.add(key)) return@forEach
            // For each new key, all cards are scanned again, up to 100 of them. For example, three
            // accepted cards with 5, 3 and 2 plays give one group with 10 plays and those three
            // cards.
            val same = all.indices.filter { CardKeyMatcher(c)(all[it]) }
            groups.add(ArtistGroup(CardKeyUtils.resolveArtist(c.getTitleText(), c.getArtistName()),
                same.sumOf { heard[it].plays }, same.map { all[it] }))
        }
        // Only the first 12 groups in CardScoreComparator order are kept.
        return groups.sortedWith(CardScoreComparator()).take(12)
    }

    private fun newSection(title: String) {
        page.addView(ListRows.header(this, title))
        val hs = HorizontalScrollView(this)
        hs.isHorizontalScrollBarEnabled = false
        val row = LinearLayout(this)
        hs.addView(row)
        page.addView(hs)
        LayoutAttacher(this)(row)
    }

    private fun cardView(title: String, subtitle: String?, thumb: String?, singer: String? = null, onClick: () -> Unit): View {
        val pal = Neon.palette(this)
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(0, 0, dp(10), 0)
        val img = ImageView(this)
        img.setImageResource(R.drawable.ic_music)
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        img.background = Neon.glassCard(this)
        box.addView(img, LinearLayout.LayoutParams(dp(120), dp(120)))
        if (thumb != null) {
            // The tag records the URL currently meant for this image. A singer photo that loads
            // later overwrites the tag with its own URL.
            img.tag = thumb
            ThumbStore.load(thumb, 320, TaggedThumbSetter(img, thumb))
        }
        // Tus cantantes: la foto del cantante (SingerAvatars) reemplaza la miniatura del video
        // cuando se encuentra y carga; si no, queda la miniatura.
        if (singer != null) Thread {
            // The lookup runs off the main thread. A null result leaves the thumbnail in place.
            // The image load is posted through handler, so it is dropped if the activity is
            // destroyed first.
            val avatar = SingerAvatars.fetchAvatarUrl(this, singer) ?: return@Thread
            handler.post { ThumbStore.load(avatar, 320) { bmp -> if (bmp != null) { img.tag = avatar; img.setImageBitmap(bmp) } } }
        }.start()
        for ((t, c) in listOf(title to pal.textPrimary, subtitle to pal.textSecondary)) {
            if (t.isNullOrBlank()) continue
            box.addView(TextView(this).apply {
                // Text size is chosen by colour: the title line uses 13f and the subtitle uses
                // 11.5f.
                text = t; setTextColor(c); textSize = if (c == pal.textPrimary) 13f else 11.5f
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(dp(120), LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        box.setOnClickListener { onClick() }
        return box
    }

    private fun play(queue: List<Card>, start: Int) {
        // Callers pass start as 0 or as a coerced indexOf, so items[start] is in range once the
        // queue is non-empty.
        if (queue.isEmpty()) return
        val items = queue.map {
            MusicService.TrackItem(Uri.parse(it.getUriValue()), it.getTitleText(), it.thumb, it.getArtistName(), it.thumb)
        }
        // The online queue is used only when every URI starts with "http". A single local file in
        // the queue sends it to setQueue.
        if (queue.all { it.getUriValue().startsWith("http") }) MusicService.setOnlineQueue(items, start)
        else MusicService.setQueue(items, start)
        MusicService.openTrack(this, items[start].uri, items[start].title)
    }

    companion object {
        /**
         * Order matters here. Index 2 is the artist branch, indices 0, 1 and 3 select candidates,
         * and the list size sets pending.
         */
        private val SECTIONS = listOf("Escuchadas hace poco", "Las que más escuchas", "Tus cantantes", "Loky te recomienda")

        /** Llave título + artista con la que una canción no se repite entre secciones. */
        private fun songKey(c: Card): String =
            CardKeyUtils.normalizeName(CardKeyUtils.cleanTitle(c.getTitleText(), c.getArtistName())) + "|" +
                CardKeyUtils.buildBlockKey(c.getTitleText(), c.getArtistName())

        /** Hace sonar la tarjeta, con las de su sección como cola. */
        fun openCardStatic(a: RecommendationsActivity, card: Card) {
            // Card is not a data class, so indexOf matches this exact instance in the filtered
            // list. A miss gives -1, which is coerced to 0.
            val queue = a.cards.filter { it.section == card.section }
            a.play(queue, queue.indexOf(card).coerceAtLeast(0))
        }

        /** Arma la sección [i] y deja la siguiente programada; [shown] lleva las canciones ya puestas. */
        fun runSection(a: RecommendationsActivity, i: Int, shown: HashSet<String>) {
            // Past the last section, or when the activity is finishing, the step returns without
            // decrementing pending or scheduling another step.
            if (i >= SECTIONS.size || a.isFinishing) return
            if (i == 2) {
                val groups = a.artistGroups()
                // The header is added only when there are groups. Each group card shows the first
                // non-null thumbnail among its songs and plays the group from index 0.
                if (groups.isNotEmpty()) a.newSection(SECTIONS[i])
                for (g in groups) a.containerRow?.addView(a.cardView(g.name,
                    if (g.getPlaysCount() == 1) "1 escucha" else "${g.getPlaysCount()} escuchas",
                    g.cards.firstOrNull { it.thumb != null }?.thumb, g.name) { a.play(g.cards, 0) })
            } else {
                val fresh = ArrayList<Card>()
                for (c in a.candidates(i)) {
                    // Fuera las repetidas: misma uri ya puesta o mismo título + artista.
                    if (a.cards.any(CardPidMatcher(c)) || songKey(c) in shown) continue
                    a.cards.add(c); fresh.add(c)
                    RecentSongsLoader(songKey(c), a, shown)()
                }
                // A section with no new songs gets neither a header nor a row.
                if (fresh.isNotEmpty()) {
                    a.newSection(SECTIONS[i])
                    val click = CardClickHandler(a)
                    for (c in fresh) a.containerRow?.addView(a.cardView(c.getTitleText(), c.getArtistName(), c.thumb) { click(c) })
                }
            }
            a.pending--
            if (a.pending == 0 && a.page.childCount == 0) {
                a.page.addView(ListRows.empty(a, "Escucha música y aquí verás tus canciones y cantantes."))
            }
            // The step is posted even after section 3. The call with index 4 then returns at the
            // first check.
            a.handler.postDelayed(DelayedRefreshTask(a, i + 1, shown), 120)
        }

        fun setContainerRow(a: RecommendationsActivity, row: LinearLayout) { a.containerRow = row }

        /** Secciones que faltan cargar; mientras haya, el pull no recarga. */
        fun getPendingRequests(a: RecommendationsActivity): Int = a.pending

        fun refreshSectionsStatic(a: RecommendationsActivity) = a.refreshSections()

        fun markShownStatic(a: RecommendationsActivity, shown: HashSet<String>, key: String) { shown.add(key) }

        fun applyShown(a: RecommendationsActivity, shown: HashSet<String>) {
            // The count shown is the size of the shown key set, not the number of cards. A single
            // key gives the singular form.
            a.summary.text = if (shown.size == 1) "1 canción para ti" else "${shown.size} canciones para ti"
        }
    }
}
