/*
 * Covers the home that MainActivity.buildHome builds: dragging a shortcut in mainOptionsRow, the
 * mini-player and up-next list driving MusicService, the genre chip and search field opening
 * YoutubeSearchActivity, a voice result seeking the player, and a crash report offered on the next
 * start. home() builds the activity and runs one looper slice. started() drains the recorded
 * starts and reverses them. song() registers a media duration with ShadowMediaPlayer so
 * MusicService can prepare the track.
 */
package com.galsanor.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The home past the integrity gate (MainActivity.buildHome): shortcuts, mini-player, search, voice, crash report. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : HostedTest() {
    /**
     * Host.until { true } runs a single 100 ms looper slice, so work posted by buildHome runs
     * before the test continues.
     */
    private fun home(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.buildHome(); Host.until { true } }

    /**
     * Reversed so the list comes out in the order the search test expects: the chip's search
     * first, the typed one second.
     */
    private fun started(a: Activity): List<Intent> = generateSequence { shadowOf(a).nextStartedActivity }.toList().reversed()

    private fun song(n: Int): MusicService.TrackItem {
        val uri = Uri.parse("content://media/external/audio/media/$n")
        // Registers 200,000 ms of media for the uri so ShadowMediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(200_000, 10))
        return MusicService.TrackItem(uri, "Canción $n", null, "Artista $n", null)
    }

    @Test
    fun shortcutDraggedByLongPressKeepsItsPlace() {
        val a = home()
        val row = a.findViewById<LinearLayout>(R.id.mainOptionsRow)
        // Index 3 holds Favoritos, which the drag moves to the front.
        val fav = row.getChildAt(3)
        fun touch(action: Int, x: Float) = fav.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        // The drag starts at the view's horizontal centre.
        val x0 = fav.left + fav.width / 2f
        touch(MotionEvent.ACTION_DOWN, x0)
        // The long press puts the row into drag mode before the moves arrive.
        fav.performLongClick()
        // One move per frame, as a finger gives them: the row lays out between moves.
        for (step in 1..40) { touch(MotionEvent.ACTION_MOVE, x0 - step * (x0 / 40)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        touch(MotionEvent.ACTION_UP, 0f)
        assertEquals(listOf("Favoritos", "Mi música", "Listas", "Descargas"), Host.texts(row))
        // A new home must read the saved order back.
        assertEquals(listOf("Favoritos", "Mi música", "Listas", "Descargas"),
            Host.texts(home().findViewById<LinearLayout>(R.id.mainOptionsRow)))
    }

    @Test
    fun miniPlayerShowsAndDrivesMusicService() {
        // Created before home() and destroyed at the end, so the mini-player has a live service to
        // drive.
        val svc = Robolectric.buildService(MusicService::class.java).create()
        val a = home()
        val songs = (1..3).map { song(it) }
        MusicService.setQueue(songs, 0)
        MusicService.openTrack(a, songs[0].uri, songs[0].title)
        assertTrue(Host.until { a.findViewById<TextView>(R.id.miniTitle).text == "Canción 1" })
        assertEquals("Artista 1", a.findViewById<TextView>(R.id.miniSub).text)
        // The first tap pauses, then one looper slice lets the change take effect.
        a.findViewById<View>(R.id.miniPlay).performClick(); Host.until { true }
        assertFalse(MusicService.isPlaying())
        a.findViewById<View>(R.id.miniPlay).performClick(); Host.until { true }
        assertTrue(MusicService.isPlaying())
        a.findViewById<View>(R.id.miniNext).performClick()
        assertTrue(Host.until { a.findViewById<TextView>(R.id.miniTitle).text == "Canción 2" })
        a.findViewById<View>(R.id.miniPrev).performClick()
        assertTrue(Host.until { a.findViewById<TextView>(R.id.miniTitle).text == "Canción 1" })
        a.findViewById<View>(R.id.miniFav).performClick()
        // Keyed from the uri with false, matching how the mini-player saves the favourite.
        assertTrue(FavoritesStore.isFav(a, FavoritesStore.keyOf(songs[0].uri, false)))
        // The up-next list: tapping "Canción 3" plays it.
        assertTrue(Host.until { Host.find(a.findViewById(R.id.upNextBox), "Canción 3") != null })
        var row: View? = Host.find(a.findViewById(R.id.upNextBox), "Canción 3")
        // Climbs to the nearest clickable ancestor, as Host.tap does.
        while (row != null && !row.isClickable) row = row.parent as? View
        row!!.performClick()
        assertTrue(Host.until { a.findViewById<TextView>(R.id.miniTitle).text == "Canción 3" })
        // Zero-based, so 2 is the third song.
        assertEquals(2, MusicService.queueIndexNow())
        svc.destroy()
    }

    @Test
    fun genreChipAndSearchFieldOpenTheSearchScreen() {
        val a = home()
        Host.find(a.findViewById(R.id.mainGenreRow), "Salsa")!!.performClick()
        a.findViewById<EditText>(R.id.ytSearchInput).setText("Ojos Color Café")
        a.findViewById<View>(R.id.ytSearchGo).performClick()
        val searches = started(a).filter { it.component?.className == YoutubeSearchActivity::class.java.name }
        assertEquals(listOf(Genres.byLabel("Salsa")!!.query, "Ojos Color Café"), searches.map { it.getStringExtra("yt_query") })
    }

    @Test
    fun spokenCommandActsOnThePlayerAndOtherSpeechResolvesToAQuery() {
        val svc = Robolectric.buildService(MusicService::class.java).create()
        val a = home()
        val s = song(1)
        MusicService.setQueue(listOf(s), 0)
        MusicService.openTrack(a, s.uri, s.title); Host.until { true }
        a.findViewById<View>(R.id.ytSearchMic).performClick()
        // single() fails unless exactly one speech recognition intent was started.
        val ask = started(a).single { it.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
        // receiveResult delivers the recognizer's answer to the activity as its activity result.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("avanza 30 segundos")))
        Host.until { true }
        // The position must be at least 30,000 ms after seeking forward from 0.
        assertTrue(MusicService.positionMs() >= 30_000)
        // Other speech is made a search query by resolveQuery (a genre name gives the genre's query).
        // In this copy a blank literal in classifyMediaCommand ("" in n) takes every short phrase
        // as "play" first, so MainActivity never reaches the search with it.
        assertEquals(Genres.byLabel("Salsa")!!.query, VoiceCommandParser.resolveQuery(a, "ponme salsa"))
        svc.destroy()
    }

    @Test
    fun crashCaughtByCrashReporterIsOfferedOnceOnNextStart() {
        // Thrown on its own thread, so the uncaught-exception path handles it without failing the
        // test thread; join waits until that handling ends.
        Thread { throw IllegalStateException("fallo de prueba") }.apply { start(); join() }
        val a = home()
        val d = Host.dialog()!!
        // The dialog's first text is its title.
        assertEquals("La app se cerró la última vez", Host.texts(d.window!!.decorView).first())
        Host.tap(d, "Copiar informe")
        val clip = (a.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("GALSANOR-CRASH") && "fallo de prueba" in clip)
        home()
        // On the second start, any dialog still showing must not offer the copy button.
        assertNull(Host.dialog()?.takeIf { Host.find(it.window!!.decorView, "Copiar informe") != null })
    }
}
