package com.galsanor.app

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

/** "Favoritos": las canciones con ♥ (FavoritesStore); tocar una la hace sonar, "Reproducir todo" las pone en cola, ✕ la quita. */
class FavoritesActivity : Activity() {

    private lateinit var page: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowThemer.applyWindowBackground(this)
        super.onCreate(savedInstanceState)
        val root = ListRows.root(this)
        val bar = ListRows.topBar(this, "Favoritos") { finish() }
        bar.addView(ListRows.pill(this, "Reproducir todo") { play(0) })
        root.addView(bar)
        page = ListRows.page(this)
        root.addView(ScrollView(this).apply { addView(page) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        WindowThemer.applyBarStyle(this)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun finish() {
        super.finish()
        ScreenAnim.back(this)
    }

    private fun refresh() {
        page.removeAllViews()
        val favs = FavoritesStore.all(this)
        if (favs.isEmpty()) page.addView(ListRows.empty(this, "Aún no tienes favoritas. Toca ♥ mientras suena una canción."))
        favs.forEachIndexed { i, f ->
            val img = ImageView(this)
            f.thumb?.let { img.tag = it; ThumbStore.load(it, 176, TaggedThumbSetter(img, it)) }
            page.addView(ListRows.row(this, f.title, f.artist, img, { play(i) }, "✕" to {
                FavoritesStore.remove(this, f.key)
                Toast.makeText(this, "Fuera de tus Favoritos", Toast.LENGTH_SHORT).show()
                refresh()
            }))
        }
    }

    /** Todas las favoritas como cola de MusicService, sonando desde la [start]. */
    private fun play(start: Int) {
        val favs = FavoritesStore.all(this)
        if (start !in favs.indices) return
        val items = favs.map { MusicService.TrackItem(Uri.parse(it.uri), it.title, it.thumb, it.artist, it.thumb) }
        if (favs.all { it.online }) MusicService.setOnlineQueue(items, start) else MusicService.setQueue(items, start)
        MusicService.openTrack(this, items[start].uri, items[start].title)
    }
}
