/*
 * Builds a listening-summary screen from stored play history, favorites and playlists. onCreate
 * first calls loadStats, which copies every figure into fields once; the view builders and
 * shareSummary then read only those fields, so loadStats must run before any of them. The layout
 * is a vertical column with a fixed top bar, a scrolling page and a mini player pinned at the
 * bottom. The page holds either a single encouragement card or the full set of sections. onResume
 * and onPause start and stop the player's ticker and keep the bottom padding equal to the
 * navigation bar height.
 */
package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat

class ResumenActivity : Activity() {

    /**
     * Set in onCreate before any builder runs; every builder reads colors from it, so a builder
     * called earlier would throw for an uninitialized lateinit.
     */
    private lateinit var palette: ThemeHelper.Palette
    /**
     * Assigned in onCreate. onResume reads and re-pads it, which is valid because onCreate always
     * runs first in the activity lifecycle.
     */
    private lateinit var rootColumn: LinearLayout
    /**
     * Nullable and reached only through safe calls, so onResume and onPause can call it without a
     * separate initialization check.
     */
    private var banner: MiniPlayerView? = null

    /**
     * These stats are a snapshot taken once in onCreate. Nothing reloads them in onResume, so the
     * screen keeps showing the values from when it was created.
     */
    private var totalListens: Int = 0
    private var distinctSongs: Int = 0
    private var topSongs: List<FavoritesStore.Heard> = emptyList()
    /**
     * Pairs of display name and summed plays, at most five, sorted by plays in descending order.
     */
    private var topSingers: List<Pair<String, Int>> = emptyList()
    private var favoriteCount: Int = 0
    private var playlistCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowThemer.applyWindowBackground(this)
        super.onCreate(savedInstanceState)
        palette = AppDrawables.getPalette(this)
        // Must come before the view building below, since the threshold check and every section
        // read the fields it fills.
        loadStats()

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.background = AppDrawables.createPageGradient(this)
        rootColumn = root

        // Barra superior: botón atrás + título
        val topBar = LinearLayout(this)
        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setPadding(dp(16), dp(14), dp(16), dp(6))
        val backBtn = ImageButton(this)
        backBtn.setImageResource(R.drawable.ic_back)
        backBtn.contentDescription = getString(R.string.back)
        backBtn.background = AppDrawables.createCardDrawable(this)
        backBtn.setColorFilter(palette.accentColor)
        backBtn.setPadding(dp(9), dp(9), dp(9), dp(9))
        backBtn.layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        backBtn.setOnClickListener { finish() }
        topBar.addView(backBtn)
        val headline = TextView(this)
        headline.text = "Tu resumen en Galsanor"
        headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        headline.setTextColor(palette.textPrimaryColor)
        headline.setTypeface(headline.typeface, android.graphics.Typeface.BOLD)
        // Zero width with weight 1 gives the headline all the width left after the 40dp back
        // button.
        val headlineLp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        headlineLp.marginStart = dp(12)
        headline.layoutParams = headlineLp
        topBar.addView(headline)
        rootColumn.addView(topBar)

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.setPadding(dp(16), dp(4), dp(16), dp(24))

        val scroll = ScrollView(this)
        scroll.addView(page)
        // Zero height with weight 1 lets the scroll view fill the space between the top bar and
        // the player, which keeps the player pinned at the bottom.
        val scrollLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        scroll.layoutParams = scrollLp
        rootColumn.addView(scroll)

        // Barra de reproducción
        val player = MiniPlayerView(this)
        banner = player
        // The cast requires MiniPlayerView's root to already carry LinearLayout.LayoutParams; any
        // other type, or null, throws here.
        val playerLp = player.root.layoutParams as LinearLayout.LayoutParams
        playerLp.setMargins(dp(14), dp(8), dp(14), dp(10))
        rootColumn.addView(player.root)

        // The page is already attached through the scroll view, so the cards added after this call
        // still appear.
        setContentView(rootColumn)
        WindowThemer.applyBarStyle(this)

        // With fewer than ten total plays, say nine, only the encouragement card is added, and the
        // return skips every section below.
        if (totalListens < 10) {
            // Tarjeta muted "estás creciendo"
            page.addView(buildGrowingCard())
            return
        }

        // 1) Total de escuchas
        page.addView(buildListensCard())

        // 2) Top 5 canciones escuchadas
        if (topSongs.isNotEmpty()) page.addView(buildSongsSection())
        // 3) Top 5 cantantes más escuchados
        if (topSingers.isNotEmpty()) page.addView(buildSingersSection())
        // 4) Tu colección (favoritas, listas, distintas)
        page.addView(buildCollectionSection())
        // 5) Botón compartir resumen (intent texto)
        page.addView(buildShareButton())
    }

    /**
     * Top songs come from a five-track query. Singers come from a separate 100-track pass, so only
     * plays of those 100 tracks count toward an artist's total.
     */
    private fun loadStats() {
        totalListens = FavoritesStore.getTotalPlayCount(this)
        distinctSongs = FavoritesStore.getPlayHistoryCount(this)
        topSongs = FavoritesStore.topHeard(this, 5)
        // Top cantantes: escuchas sumadas por clave de artista, mostrando el nombre del artista
        val artistByKey = LinkedHashMap<String, Pair<String, Int>>()
        // Tracks are grouped by CardKeyUtils.buildBlockKey, and tracks with a blank key are
        // skipped. Example: track A with artist "X" and 7 plays and track B with the same key, no
        // artist and 4 plays merge into ("X", 11).
        FavoritesStore.topHeard(this, 100).forEach { t ->
            val key = CardKeyUtils.buildBlockKey(t.title, t.artist)
            if (key.isBlank()) return@forEach
            val prev = artistByKey[key]
            // The display name prefers this track's non-blank artist, then the name already stored
            // for the key, then resolveArtist, then the key itself. A later track with a non-blank
            // artist therefore replaces an earlier name.
            val shown = t.artist?.takeIf { it.isNotBlank() }
                ?: prev?.first
                ?: CardKeyUtils.resolveArtist(t.title, t.artist)
                ?: key
            artistByKey[key] = shown to ((prev?.second ?: 0) + t.plays)
        }
        // The LinkedHashMap keeps first-seen order, and sortedWith is stable, so artists with
        // equal plays keep the order in which their tracks came back from the query.
        topSingers = artistByKey.values
            .sortedWith(compareByDescending { it.second })
            .take(5)
        // Favoritas y listas creadas por el usuario
        favoriteCount = FavoritesStore.all(this).size
        // Only playlists whose owner is exactly "user" are counted; all others are ignored.
        playlistCount = PlaylistsStore.all(this).count { it.owner == "user" }
    }

    /** Fila de ranking numerada (título y subtítulo) con un texto a la derecha: sirve para el top de
     *  canciones (artista + escuchas) y el de cantantes (escuchas). */
    private fun buildRankRow(rank: Int, title: String, subtitle: String?, trailing: String): LinearLayout {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, dp(5), 0, dp(5))
        val numTv = TextView(this)
        numTv.text = rank.toString()
        numTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        numTv.setTypeface(numTv.typeface, android.graphics.Typeface.BOLD)
        numTv.setTextColor(palette.accentColor)
        // A fixed 28dp number column lines up the titles across all rows, whether the rank has one
        // digit or two.
        numTv.layoutParams = LinearLayout.LayoutParams(dp(28), LinearLayout.LayoutParams.WRAP_CONTENT)
        row.addView(numTv)
        val texts = LinearLayout(this)
        texts.orientation = LinearLayout.VERTICAL
        // The weighted middle column absorbs the spare width, so the trailing text always sits at
        // the right edge.
        texts.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        val titleTv = TextView(this)
        titleTv.text = title
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
        titleTv.setTypeface(titleTv.typeface, android.graphics.Typeface.BOLD)
        titleTv.setTextColor(palette.textPrimaryColor)
        titleTv.maxLines = 1
        titleTv.ellipsize = TextUtils.TruncateAt.END
        texts.addView(titleTv)
        // For a null or blank subtitle the second line is left out entirely, so the row is shorter
        // instead of showing an empty line.
        if (!subtitle.isNullOrBlank()) {
            val sub = TextView(this)
            sub.text = subtitle
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            sub.setTextColor(palette.textSecondaryColor)
            sub.maxLines = 1
            sub.ellipsize = TextUtils.TruncateAt.END
            texts.addView(sub)
        }
        row.addView(texts)
        val trailTv = TextView(this)
        trailTv.text = trailing
        trailTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        trailTv.setTextColor(palette.textSecondaryColor)
        val trailLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        trailLp.marginStart = dp(10)
        trailTv.layoutParams = trailLp
        row.addView(trailTv)
        return row
    }

    /**
     * The singular form is used only for exactly 1; zero gives "0 veces".
     */
    private fun formatPlays(plays: Int): String = if (plays == 1) "1 vez" else "$plays veces"

    private fun buildSongsSection(): LinearLayout {
        val container = buildSectionCard("TUS CANCIONES DE SIEMPRE")
        // Ranks are index plus one and follow the order in which topHeard returned the
        // tracks.
        topSongs.forEachIndexed { i, track ->
            container.addView(
                buildRankRow(
                    rank = i + 1,
                    title = track.title,
                    subtitle = track.artist,
                    trailing = formatPlays(track.plays)
                )
            )
        }
        return container
    }

    /** Top de cantantes más escuchados, con su nº de escuchas. */
    private fun buildSingersSection(): LinearLayout {
        val container = buildSectionCard("TUS CANTANTES DE SIEMPRE")
        topSingers.forEachIndexed { i, pair ->
            val n = pair.second
            // Singers have no subtitle, so buildRankRow shows only the name. The count uses the
            // singular "escucha" only when it is 1.
            container.addView(buildRankRow(i + 1, pair.first, null, if (n == 1) "1 escucha" else "$n escuchas"))
        }
        return container
    }

    /** La colección entera: favoritas, listas y canciones distintas que han sonado. */
    private fun buildCollectionSection(): LinearLayout {
        val container = buildSectionCard("TU COLECCIÓN")
        container.addView(buildStatRow("Canciones favoritas", favoriteCount))
        container.addView(buildStatRow("Listas tuyas", playlistCount))
        container.addView(buildStatRow("Canciones distintas escuchadas", distinctSongs))
        return container
    }

    /**
     * The label takes the weighted width, which pushes the bold value to the right end of the row.
     */
    private fun buildStatRow(label: String, value: Int): LinearLayout {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, dp(4), 0, dp(4))
        val labelTv = TextView(this)
        labelTv.text = label
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
        labelTv.setTextColor(palette.textSecondaryColor)
        labelTv.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(labelTv)
        val valueTv = TextView(this)
        // Formatted through formatNumber, so the count uses the device locale's digit grouping.
        valueTv.text = formatNumber(value)
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        valueTv.setTypeface(valueTv.typeface, android.graphics.Typeface.BOLD)
        valueTv.setTextColor(palette.textPrimaryColor)
        row.addView(valueTv)
        return row
    }

    /** Botón que comparte el resumen como texto (Intent ACTION_SEND con selector de destino). */
    private fun buildShareButton(): TextView {
        val btn = TextView(this)
        btn.text = "Compartir mi resumen"
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
        btn.setTypeface(btn.typeface, android.graphics.Typeface.BOLD)
        btn.gravity = Gravity.CENTER
        btn.setTextColor(AppDrawables.getContrastTextColor(this))
        btn.background = AppDrawables.createPillDrawable(this)
        btn.setPadding(dp(12), dp(12), dp(12), dp(12))
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.topMargin = dp(16)
        btn.layoutParams = lp
        btn.setOnClickListener { shareSummary() }
        return btn
    }

    /**
     * Builds the share text from the cached fields. The song line appears only when topSongs is
     * non-empty and the singer line only when topSingers is non-empty. Only the total listens go
     * through formatNumber; the other counts are appended as plain integers.
     */
    private fun shareSummary() {
        val text = StringBuilder()
        text.append("Mi resumen en Galsanor\n")
        text.append("Escuchas: ").append(formatNumber(totalListens)).append("\n")
        topSongs.firstOrNull()?.let { top ->
            text.append("Mi canción de siempre: ").append(top.title)
            if (!top.artist.isNullOrBlank()) text.append(" — ").append(top.artist)
            text.append(" (").append(formatPlays(top.plays)).append(")\n")
        }
        topSingers.firstOrNull()?.let { top ->
            text.append("Mi cantante de siempre: ").append(top.first)
                .append(" (").append(top.second).append(" escuchas)\n")
        }
        text.append("Favoritas: ").append(favoriteCount)
            .append(" · Listas tuyas: ").append(playlistCount).append("\n")
        text.append("— con Galsanor")
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text.toString())
        // If startActivity throws for any reason, the user sees a short toast and the activity
        // does not crash.
        try {
            startActivity(Intent.createChooser(intent, "Compartir mi resumen"))
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo compartir", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A hero card with a diagonal gradient from the accent color to that color scaled by 0.5f,
     * with 22dp corners and white text drawn on top.
     */
    private fun buildListensCard(): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(palette.accentColor, AppDrawables.scaleColor(palette.accentColor, 0.5f))
        ).apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dp(22).toFloat() }
        AppDrawables.applyOutlineClip(card)
        card.setPadding(dp(20), dp(18), dp(20), dp(20))
        val cardLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        cardLp.topMargin = dp(8)
        card.layoutParams = cardLp

        val label = TextView(this)
        label.text = "ESCUCHAS EN GALSANOR"
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        label.setTypeface(label.typeface, android.graphics.Typeface.BOLD)
        // An alpha of 204 out of 255 is 80 percent white; the subtitle below uses 230, about 90
        // percent.
        label.setTextColor(AppDrawables.withAlpha(0xFFFFFFFF.toInt(), 204))
        card.addView(label)

        val count = TextView(this)
        count.text = formatNumber(totalListens)
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46f)
        count.setTypeface(count.typeface, android.graphics.Typeface.BOLD)
        count.setTextColor(0xFFFFFFFF.toInt())
        count.setPadding(0, dp(2), 0, 0)
        card.addView(count)

        val sub = TextView(this)
        sub.text = "escuchas en total · $distinctSongs canciones distintas"
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        sub.setTextColor(AppDrawables.withAlpha(0xFFFFFFFF.toInt(), 230))
        card.addView(sub)
        return card
    }

    /**
     * Returns the card with its header already added as the first child, so callers append their
     * rows after it.
     */
    private fun buildSectionCard(title: String): LinearLayout {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.background = AppDrawables.createPopupDrawable(this)
        AppDrawables.applyOutlineClip(container)
        container.setPadding(dp(16), dp(14), dp(16), dp(14))
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(12)
        container.layoutParams = lp

        val header = TextView(this)
        header.text = title
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        header.setTypeface(header.typeface, android.graphics.Typeface.BOLD)
        header.setTextColor(palette.accentColor)
        header.setPadding(0, 0, 0, dp(8))
        container.addView(header)
        return container
    }

    /**
     * Shown alone when the play count is below the threshold in onCreate; it reads no stats.
     */
    private fun buildGrowingCard(): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.background = AppDrawables.createPopupDrawable(this)
        AppDrawables.applyOutlineClip(card)
        card.setPadding(dp(18), dp(16), dp(18), dp(16))
        val cardLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        cardLp.topMargin = dp(10)
        card.layoutParams = cardLp

        val title = TextView(this)
        title.text = "Tu resumen está creciendo"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        title.setTypeface(title.typeface, android.graphics.Typeface.BOLD)
        title.setTextColor(palette.textPrimaryColor)
        card.addView(title)

        val text = TextView(this)
        text.text = "Escucha más música y vuelve: aquí verás tus canciones y cantantes de siempre"
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        text.setTextColor(palette.textSecondaryColor)
        text.setPadding(0, dp(6), 0, 0)
        card.addView(text)
        return card
    }

    /**
     * Creates a new NumberFormat on each call using the default locale, so 12345 shows as "12,345"
     * or "12.345" depending on the device.
     */
    private fun formatNumber(n: Int): String {
        val nf = NumberFormat.getInstance()
        return nf.format(n)
    }

    /**
     * Truncates rather than rounds: 15 at density 2.75 gives 41.25, which becomes 41 pixels.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * The back button calls finish, so it also gets the back transition, which runs after
     * super.finish.
     */
    override fun finish() {
        super.finish()
        ScreenAnim.back(this)
    }

    /**
     * Runs on every return to the foreground, so the bottom padding tracks the current navigation
     * bar height and the player stays clear of it.
     */
    override fun onResume() {
        super.onResume()
        BottomBarManager.applyImmersiveFlags(this)
        BottomBarManager.applyTopInset(this)
        val chrome = BottomBarManager.navBarHeight(this)
        // Padding is reset only when the height has changed, which avoids a new layout pass on
        // every resume.
        if (rootColumn.paddingBottom != chrome) {
            rootColumn.setPadding(
                rootColumn.paddingLeft, rootColumn.paddingTop, rootColumn.paddingRight, chrome
            )
        }
        // The ticker starts here and stops in onPause, so it runs only while the activity is in
        // the foreground.
        banner?.startTicker()
    }

    override fun onPause() {
        // Stopped before super.onPause, so the ticker is already off by the time the activity
        // finishes pausing.
        banner?.stopTicker()
        super.onPause()
    }
}
