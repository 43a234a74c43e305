/*
 * Tests user lists, sharing a list as a code, the pull-to-refresh of Loky's recommendation, the
 * "Para ti" screen and favourites, on top of HostedTest, which supplies app. Songs are TrackItems
 * whose URIs point at the site named by the videosite.url property, and listening history is
 * seeded through FavoritesStore. Each test empties the MusicService queue first. It then drives
 * the activities through text-based taps and dialogs, and asserts on PlaylistsStore and the
 * MusicService queue.
 */
package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Lists, "Para ti" and the pull to refresh of "Loky te recomienda". */
@RunWith(RobolectricTestRunner::class)
class ListsTest : HostedTest() {
    /**
     * The property is read on each use, and !! throws if it is unset.
     */
    private val base get() = System.getProperty("videosite.url")!!

    /**
     * For id "kVt9Lp2xQaA" the URI is "$base/watch?v=kVt9Lp2xQaA".
     */
    private fun song(id: String, title: String, artist: String) =
        MusicService.TrackItem(Uri.parse("$base/watch?v=$id"), title, null, artist, null)

    private fun root(a: Activity): View = a.window.decorView

    /** Nothing left playing by an earlier test. */
    @Before fun noSong() = MusicService.setQueue(emptyList(), 0)

    /** Taps the clickable view that holds [text] (a row or a button) in [v]. */
    private fun tap(v: View, text: String) {
        // The error lists every text found, to show what was on screen instead.
        var t: View? = Host.find(v, text) ?: error("no \"$text\" in ${Host.texts(v)}")
        // The safe cast yields null at the root, so the !! below throws when nothing up the chain
        // is clickable.
        while (t != null && !t.isClickable) t = t.parent as? View
        t!!.performClick()
    }

    /** The song row that shows [title]. */
    private fun rowOf(a: Activity, title: String): View = Host.find(root(a), title)!!.parent.parent as ViewGroup

    @Test
    fun createFillReorderAndPlayAList() {
        val one = song("kVt9Lp2xQaA", "Ojos Color Café", "Luna Andina")
        val two = song("pX7nD2kYs0E", "Río Sin Orilla", "Los Cóndores del Sur")
        // Two songs heard: they are offered when adding to a list.
        FavoritesStore.noteFullListen(app, one, true)
        FavoritesStore.noteFullListen(app, two, true)
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        tap(root(a), "Nueva")
        // The first EditText of the name dialog gets the name before "Crear" is tapped.
        Host.dialog()!!.let { d -> Host.first(d.window!!.decorView, EditText::class.java)!!.setText("Para correr"); Host.tap(d, "Crear") }
        // After creation the activity holds the new list open, and its id is used for the store
        // checks.
        val id = a.openId!!
        // Each dialog row reads "title — artist".
        for (t in listOf("Ojos Color Café — Luna Andina", "Río Sin Orilla — Los Cóndores del Sur")) {
            tap(root(a), "Añadir canción")
            Host.tap(Host.dialog()!!, t)
        }
        // The second song goes up, then the list plays in that order.
        tap(rowOf(a, "Río Sin Orilla"), "▲")
        // One ▲ tap swaps the two entries in the stored list.
        assertEquals(listOf("Río Sin Orilla", "Ojos Color Café"), PlaylistsStore.get(app, id)!!.entries.map { it.title })
        tap(root(a), "Reproducir")
        // The queue follows the list's new order, and its playlist id is set to this list.
        assertEquals(listOf(two.uri, one.uri), MusicService.queueSnapshot().map { it.uri })
        assertEquals(two.uri, MusicService.currentUri())
        assertEquals(id, MusicService.queuePlaylistId)
        // Removing one leaves the other.
        tap(rowOf(a, "Río Sin Orilla"), "✕")
        assertEquals(listOf("Ojos Color Café"), PlaylistsStore.get(app, id)!!.entries.map { it.title })
    }

    @Test
    fun shareAListAsCode() {
        val p = PlaylistsStore.createUserList(app, "Salsa")
        for (s in listOf(song("Jc8Vb4nMx2R", "Noche de Salsa", "Orquesta Marea Alta"), song("Ur2Wq6eTy5K", "Bailando Contigo", "Orquesta Marea Alta")))
            // Entries go straight into the store, without the add dialog.
            PlaylistsStore.addEntry(app, p.id, PlaylistsStore.Entry(PlaylistsStore.keyOf(s.uri, true), s.title, s.artist, s.uri.toString(), true, null))
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        tap(root(a), "Salsa")
        tap(root(a), "Compartir")
        val chooser = shadowOf(a).nextStartedActivity
        // The chooser carries the sharing intent in EXTRA_INTENT, and the code is in that inner
        // intent's EXTRA_TEXT.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("GALSANOR-LISTA:"))
        // The code carries the list (ShareTest imports such a code through ShareActivity).
        val shared = SharedListCodec.decode(text)!!
        // Comparing two pairs checks the name and the entries in one assert.
        assertEquals("Salsa" to PlaylistsStore.get(app, p.id)!!.entries, shared.name to shared.entries)
    }

    @Test
    fun pullOnTheOverviewRegeneratesTheRecommendation() {
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        PlaylistsStore.createUserList(app, "Mía")
        // The list is made after the activity was set up, so refresh() and an idle are needed for
        // it to show.
        a.refresh()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val scroll = Host.first(root(a), PullRefreshScrollView::class.java)!!
        // A drag down from the top row, past the threshold, and release.
        val t = SystemClock.uptimeMillis()
        // With a threshold of 100 px, far is 240 px: a 200 px drag from the starting y of 40.
        val far = 40f + scroll.pullThresholdPx * 2
        for ((i, ev) in listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_MOVE to far, MotionEvent.ACTION_UP to far).withIndex())
            // Each event is 50 ms after the last, at x = 60, all sharing the same down time.
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, ev.first, 60f, ev.second, 0))
        assertTrue(Host.texts(root(a)).contains("Recargando…"))
        // The recommendation must exist and the reload label must be gone before the checks.
        assertTrue(Host.until { PlaylistsStore.get(app, LokyLists.ID_RECO) != null && !Host.texts(root(a)).contains("Recargando…") })
        val reco = PlaylistsStore.get(app, LokyLists.ID_RECO)!!
        assertTrue(reco.entries.isNotEmpty() && reco.entries.all { it.uri.startsWith(base) })
        // The overview shows it first, with its genre and country choices.
        val names = Host.texts(root(a))
        // indexOf gives -1 when absent, which leaves the range empty, so both names must be shown
        // with the recommendation first.
        assertTrue(names.indexOf("Loky te recomienda") in 0 until names.indexOf("Mía"))
        assertNotNull(Host.find(root(a), "Género: Automático"))
    }

    @Test
    fun paraTiShowsHistorySectionsOnceEachAndPlaysATap() {
        val cafe = song("kVt9Lp2xQaA", "Ojos Color Café", "Luna Andina")
        val amor = song("Qm3RzT8wLbc", "Amor de Madrugada", "Luna Andina")
        val rio = song("pX7nD2kYs0E", "Río Sin Orilla", "Los Cóndores del Sur")
        // The same song under a second address counts as the same card.
        val cafeAgain = song("kVt9Lp2xQaB", "Ojos Color Café", "Luna Andina")
        // Luna Andina gets 3 + 2 + 1 = 6 listens, hence "6 escuchas", while the two café addresses
        // make one card, for 3 songs.
        for ((s, n) in listOf(cafe to 3, amor to 2, rio to 1, cafeAgain to 1)) repeat(n) { FavoritesStore.noteFullListen(app, s, true) }
        val a = Robolectric.buildActivity(RecommendationsActivity::class.java).setup().get()
        assertTrue(Host.until { RecommendationsActivity.getPendingRequests(a) == 0 })
        assertNotNull(Host.find(root(a), "3 canciones para ti"))
        // Only texts inside the scroll view count, so the header count above is not included.
        val shown = Host.texts(Host.first(root(a), PullRefreshScrollView::class.java)!!)
        assertTrue(shown.containsAll(listOf("Escuchadas hace poco", "Tus cantantes", "Luna Andina", "6 escuchas")))
        // The title is the assert message, naming which card appeared zero times or more than
        // once.
        for (t in listOf("Ojos Color Café", "Amor de Madrugada", "Río Sin Orilla")) assertEquals(t, 1, shown.count { it == t })
        tap(root(a), "Amor de Madrugada")
        assertEquals(amor.uri, MusicService.currentUri())
        // Tapping a card plays a queue of all three songs.
        assertEquals(3, MusicService.queueSnapshot().size)
    }

    @Test
    fun favouriteFromTheMiniPlayerIsListedPlaysAndGoes() {
        // The service is created here so playback can start, and is destroyed at the end.
        val svc = Robolectric.buildService(MusicService::class.java).create()
        val uri = Uri.parse("content://media/external/audio/media/7")
        // A content URI is registered through the context, with 180 000 ms and a preparation delay
        // of 10.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(180_000, 10))
        MusicService.setQueue(listOf(MusicService.TrackItem(uri, "Mi Canción", null, "Mi Artista", null)), 0)
        MusicService.openTrack(app, uri, "Mi Canción")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.buildHome()
        // Favourites the song that is playing.
        home.findViewById<View>(R.id.miniFav).performClick()
        // The home's "Favoritos" shortcut opens the list.
        tap(home.findViewById(R.id.mainOptionsRow), "Favoritos")
        // The list is built from the intent the shortcut started.
        val a = Robolectric.buildActivity(FavoritesActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The queue is emptied, so the tap below must refill it from the favourites list.
        MusicService.setQueue(emptyList(), 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        tap(root(a), "Mi Canción")
        assertEquals(uri, MusicService.currentUri())
        assertTrue(Host.until { MusicService.isPlaying() })
        tap(rowOf(a, "Mi Canción"), "✕")
        // Removing the row also empties the store.
        assertTrue(FavoritesStore.all(app).isEmpty())
        assertTrue(Host.find(root(a), "Mi Canción") == null)
        svc.destroy()
    }
}
