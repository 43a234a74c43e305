package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * "Listas": el resumen de todas las listas (las de Loky primero, luego las tuyas) y, al abrir una
 * ([openId]), sus canciones. Las listas del usuario se crean, renombran, borran y editan (añadir,
 * subir, quitar canciones); cualquier lista se reproduce por MusicService o se comparte como código
 * GALSANOR-LISTA. Jalar hacia abajo en el resumen vuelve a armar "Loky te recomienda".
 */
class PlaylistsActivity : Activity() {

    /** La lista abierta; null = el resumen de listas. */
    var openId: String? = null

    private lateinit var pal: ThemeHelper.Palette
    private lateinit var page: LinearLayout
    private var miniPlayer: MiniPlayer? = null
    private lateinit var titleView: TextView
    private lateinit var swipe: GestureDetector

    fun dp(v: Int): Int = Neon.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowThemer.applyWindowBackground(this)
        super.onCreate(savedInstanceState)
        pal = Neon.palette(this)
        val root = ListRows.root(this)
        val bar = ListRows.topBar(this, "Listas") { onBackPressed() }
        titleView = bar.findViewWithTag("title")
        bar.addView(ListRows.pill(this, "Nueva") { askNewList() })
        root.addView(bar)

        val pullBar = TextView(this)
        pullBar.visibility = View.GONE
        pullBar.textSize = 12.5f
        pullBar.setTextColor(pal.textSecondary)
        pullBar.gravity = android.view.Gravity.CENTER
        root.addView(pullBar)

        val scroll = PullRefreshScrollView(this)
        page = ListRows.page(this)
        scroll.addView(page)
        val pullRefreshing = Ref.BooleanRef()
        scroll.onPull = PlaylistsPullHint(pullRefreshing, pullBar, scroll)
        scroll.onRelease = PlaylistsPullRelease(pullRefreshing, pullBar, this)
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        swipe = GestureDetector(this, PlaylistsActivitySwipeBackListener(this))
        val (pinned, mini) = ListRows.withBars(this, root, scroll, BottomBarManager.TAB_PLAYLISTS)
        miniPlayer = mini
        setContentView(pinned)
        WindowThemer.applyBarStyle(this)
    }

    override fun onResume() {
        BottomBarManager.onActivityShown(this)
        super.onResume()
        BottomBarManager.revealMiniBar(this)
        miniPlayer?.startTicker()
        refresh()
    }

    override fun onPause() {
        miniPlayer?.stopTicker()
        super.onPause()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipe.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Con una lista abierta, atrás vuelve al resumen.
        if (openId != null) { openId = null; refresh() } else finish()
    }

    override fun finish() {
        super.finish()
        ScreenAnim.back(this)
    }

    /** Vuelve a dibujar el resumen o la lista abierta con lo que hay guardado. */
    fun refresh() {
        page.removeAllViews()
        val open = openId?.let { PlaylistsStore.get(this, it) }
        if (open == null) { openId = null; showOverview() } else showList(open)
    }

    private fun showOverview() {
        titleView.text = "Listas"
        val lists = PlaylistsStore.all(this).sortedWith(ContinueWithNextListComparator<Unit>())
        if (lists.isEmpty()) page.addView(ListRows.empty(this, "Aún no hay listas. Crea una con «Nueva»."))
        for (p in lists) {
            val sub = (if (p.entries.size == 1) "1 canción" else "${p.entries.size} canciones") + if (p.owner == PlaylistsStore.OWNER_LOKY) " · Loky" else ""
            val thumb = p.entries.firstOrNull { it.thumb != null }?.thumb
            page.addView(ListRows.row(this, p.name, sub, thumbView(thumb), { openId = p.id; refresh() }))
            if (p.id == LokyLists.ID_RECO) {
                val chips = LinearLayout(this)
                val genre = LokyLists.recoGenre(this).ifBlank { "Automático" }
                val country = CountryCatalog.getCountryName(LokyLists.effectiveRecoCountry(this)).ifBlank { "Automático" }
                chips.addView(ListRows.pill(this, "Género: $genre") { askRecoGenre() })
                chips.addView(ListRows.pill(this, "País: $country") { askRecoCountry() })
                page.addView(chips)
            }
        }
    }

    private fun showList(p: PlaylistsStore.Playlist) {
        titleView.text = p.name
        val mine = p.owner == PlaylistsStore.OWNER_USER
        // Cabecera con degradado del color dominante de la portada de la primera canción.
        val head = LinearLayout(this)
        head.orientation = LinearLayout.VERTICAL
        head.tag = p.id
        head.setPadding(dp(10), dp(10), dp(10), dp(12))
        head.addView(TextView(this).apply {
            text = if (p.entries.size == 1) "1 canción" else "${p.entries.size} canciones"
            setTextColor(pal.textSecondary)
        })
        val actions = LinearLayout(this)
        actions.addView(ListRows.pill(this, "Reproducir") { play(p, 0) })
        actions.addView(ListRows.pill(this, "Compartir") { share(p) })
        head.addView(actions)
        if (mine) {
            val edit = LinearLayout(this)
            edit.addView(ListRows.pill(this, "Añadir canción") { askAddSong(p) })
            edit.addView(ListRows.pill(this, "Renombrar") { askRename(p) })
            edit.addView(ListRows.pill(this, "Borrar") { askDelete(p) })
            head.addView(edit)
        }
        page.addView(head)
        p.entries.firstOrNull { it.thumb != null }?.thumb?.let {
            ThumbStore.load(it, 320, GradientBackgroundSetter(head, p.id, this, pal))
        }
        if (p.entries.isEmpty()) page.addView(ListRows.empty(this, "Lista vacía"))
        p.entries.forEachIndexed { i, e ->
            val acts = if (mine) arrayOf<Pair<String, () -> Unit>>(
                "▲" to { PlaylistsStore.moveEntry(this, p.id, e.key, -1); refresh() },
                "✕" to { PlaylistsStore.removeEntry(this, p.id, e.key); refresh() }
            ) else emptyArray()
            page.addView(ListRows.row(this, e.title, e.artist, thumbView(e.thumb), { play(p, i) }, *acts))
        }
    }

    /** Miniatura de una fila, cargada aparte; solo se pinta si la fila sigue con esa URL. */
    private fun thumbView(url: String?): ImageView {
        val img = ImageView(this)
        if (url != null) {
            img.tag = url
            ThumbStore.load(url, 176, TaggedThumbSetter(img, url))
        }
        return img
    }

    /** Pone la lista como cola de MusicService y hace sonar la canción [start]. */
    private fun play(p: PlaylistsStore.Playlist, start: Int) {
        if (p.entries.isEmpty()) return
        val items = p.entries.map { MusicService.TrackItem(Uri.parse(it.uri), it.title, it.thumb, it.artist, it.thumb) }
        if (p.entries.all { it.online }) MusicService.setOnlineQueue(items, start) else MusicService.setQueue(items, start)
        MusicService.setQueuePlaylistId(p.id)
        MusicService.openTrack(this, items[start].uri, items[start].title)
    }

    /** Comparte la lista como código GALSANOR-LISTA (solo sus canciones de internet). */
    private fun share(p: PlaylistsStore.Playlist) {
        val code = SharedListCodec.encode(p)
        if (code == null) {
            Toast.makeText(this, "Solo se comparten las canciones de internet", Toast.LENGTH_SHORT).show()
            return
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Mi lista «${p.name}» en Galsanor:\n$code")
        startActivity(Intent.createChooser(send, "Compartir lista"))
    }

    private fun askNewList() {
        NeonDialog.showInput(this, "Nueva lista", "Nombre de la lista", "Crear", { name ->
            if (name.isBlank()) false else {
                openId = PlaylistsStore.createUserList(this, name).id
                refresh()
                true
            }
        })
    }

    private fun askRename(p: PlaylistsStore.Playlist) {
        NeonDialog.showInput(this, "Renombrar lista", "Nombre de la lista", "Guardar", { name ->
            if (name.isBlank()) false else { PlaylistsStore.rename(this, p.id, name); refresh(); true }
        }, initial = p.name)
    }

    private fun askDelete(p: PlaylistsStore.Playlist) {
        NeonDialog.showConfirm(this, "Borrar lista", "¿Borrar «${p.name}»?", "Borrar", {
            PlaylistsStore.delete(this, p.id)
            openId = null
            refresh()
        })
    }

    /** Canciones para añadir: la que suena, tus favoritas y las últimas escuchadas. */
    private fun askAddSong(p: PlaylistsStore.Playlist) {
        val options = LinkedHashMap<String, PlaylistsStore.Entry>()
        MusicService.currentUri()?.let { u ->
            val on = MusicService.isCurrentOnline
            val e = PlaylistsStore.Entry(PlaylistsStore.keyOf(u, on), MusicService.currentTitle(),
                MusicService.currentArtist(), u.toString(), on, MusicService.currentThumbUrl())
            options[e.key] = e
        }
        for (f in FavoritesStore.all(this)) options.getOrPut(f.key) { PlaylistsStore.Entry(f.key, f.title, f.artist, f.uri, f.online, f.thumb, f.dur) }
        for (h in FavoritesStore.recentHeard(this, 30)) {
            val on = h.uri.startsWith("http")
            val key = PlaylistsStore.keyOf(Uri.parse(h.uri), on)
            options.getOrPut(key) { PlaylistsStore.Entry(key, h.title, h.artist, h.uri, on, h.thumb) }
        }
        val entries = options.values.toList()
        if (entries.isEmpty()) {
            Toast.makeText(this, "Escucha o marca favoritas para añadirlas", Toast.LENGTH_SHORT).show()
            return
        }
        NeonDialog.showList(this, "Añadir a «${p.name}»", null,
            entries.map { it.title + (it.artist?.let { a -> " — $a" } ?: "") }, "Cancelar",
            { i -> PlaylistsStore.addEntry(this, p.id, entries[i]); refresh() }, {})
    }

    private fun askRecoGenre() {
        val labels = listOf("Automático") + Genres.ALL.map { it.label }
        NeonDialog.showList(this, "Género de tus recomendaciones", null, labels, "Cancelar", { i ->
            LokyLists.setRecoGenre(this, if (i == 0) "" else labels[i])
            refresh()
        }, PlaylistsActivityAskRecoGenre2)
    }

    private fun askRecoCountry() {
        val countries = CountryCatalog.getCountries()
        NeonDialog.showList(this, "País de tus recomendaciones", null,
            listOf("Automático") + countries.map { it.second }, "Cancelar", { i ->
                LokyLists.setRecoCountry(this, if (i == 0) "" else countries[i - 1].first)
                refresh()
            }, PlaylistsActivityAskRecoCountry2)
    }

    /** Color dominante de una portada: el promedio que da reducirla a un píxel. */
    fun dominantColorOf(bmp: Bitmap): Int = Bitmap.createScaledBitmap(bmp, 1, 1, true).getPixel(0, 0)

    fun blendColor(a: Int, b: Int, t: Float): Int = ThemeHelper.blendColors(a, b, t)
}
