/*
 * Tests YoutubeSearchActivity, opened with a "yt_query" extra and optionally "yt_autoplay",
 * against the site from HostedTest, and the suggestion box on MainActivity's home. A result is
 * read through the activity's results list, and a tap on it loads all the results into
 * MusicService's queue. The service is created before each test and destroyed after it, so the
 * queue can be read. Asynchronous work is awaited by polling the main looper in real time.
 */
package com.galsanor.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The search screen and the home's live suggestions, against the stand-in video site. */
@RunWith(RobolectricTestRunner::class)
class SearchTest : HostedTest() {
    private lateinit var svc: ServiceController<MusicService>

    @Before
    fun start() { svc = Robolectric.buildService(MusicService::class.java).create() }

    @After
    fun stop() { svc.destroy() }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each turn runs the main looper's pending tasks and then sleeps 20 ms, for up to 10 s of
        // real time.
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Asserted once more after the loop, so a timeout fails the test.
        assertTrue(cond())
    }

    /**
     * [extras] is applied to the start intent before the activity is set up.
     */
    private fun open(extras: Intent.() -> Unit) = Robolectric.buildActivity(YoutubeSearchActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), YoutubeSearchActivity::class.java).apply(extras)).setup().get()

    @Test
    fun searchListsSongsTapPlaysAndNoMatchSaysSo() {
        val a = open { putExtra("yt_query", "cumbia") }
        // Results arrive asynchronously, so this waits until there are some.
        waitFor { a.results.isNotEmpty() }
        val titles = a.results.map { it.title }
        // Songs only (music_songs): the live video and the one-hour mix are not listed.
        assertEquals(setOf("Ojos Color Café", "Amor de Madrugada", "Fiesta en el Barrio", "Cumbia del Sol", "Valle Verde"), titles.toSet())
        (Host.find(a.window.decorView, "Fiesta en el Barrio")!!.parent as View).performClick()
        // The whole result list becomes the queue in the same order, and the tapped song is the
        // current one.
        assertEquals(titles, MusicService.queueSnapshot().map { it.title })
        assertEquals("Fiesta en el Barrio", MusicService.currentTitle())
        // Tapping a result also opens the player screen.
        assertEquals(AudioPlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // A new search from the screen's own field.
        Host.first(a.window.decorView, EditText::class.java)!!.setText("zzqx nada")
        Host.all(a.window.decorView, Button::class.java).first { it.text == "Buscar" }.performClick()
        // The no-results message quotes the query between « and ».
        waitFor { "No se encontró nada para «zzqx nada»" in Host.texts(a.window.decorView) }
        assertTrue(a.results.isEmpty())
    }

    @Test
    fun voiceSearchPlaysTheFirstResult() {
        val a = open { putExtra("yt_query", "tango"); putExtra("yt_autoplay", true) }
        // With autoplay on, the first result must become the current song.
        waitFor { a.results.isNotEmpty() && MusicService.currentTitle() == a.results[0].title }
        assertEquals(0, MusicService.queueIndexNow())
        // The queue holds every result, with its URI, in list order.
        assertEquals(a.results.map { it.uri }, MusicService.queueSnapshot().map { it.uri })
    }

    @Test
    fun emptyQueryShowsAnEmptySearch() {
        val a = open { putExtra("yt_query", "") }
        // Runs any pending tasks before checking that the search stayed empty and shows its hint.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.results.isEmpty())
        assertTrue("Escribe el nombre de una canción o de un artista" in Host.texts(a.window.decorView))
    }

    @Test
    fun homeFieldSuggestsFromTwoLettersAndATapSearchesIt() {
        // Builds the home explicitly after setup, so the search field and the suggestion box
        // exist.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.buildHome() }
        val box = home.findViewById<LinearLayout>(R.id.mainSuggestBox)
        home.findViewById<EditText>(R.id.ytSearchInput).setText("l")
        // The condition is never true, so this only lets 1 s pass. Even then, one letter must not
        // show the suggestions.
        Host.until(1_000) { false }
        assertEquals(View.GONE, box.visibility)
        home.findViewById<EditText>(R.id.ytSearchInput).setText("lu")
        // With two letters, the box becomes visible.
        assertTrue(Host.until { box.visibility == View.VISIBLE })
        assertTrue("luna andina" in Host.texts(box))
        var row: View = Host.find(box, "luna andina")!!
        // Climbs from the suggestion's text to its clickable row.
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(YoutubeSearchActivity::class.java.name, next.component?.className)
        // The tapped suggestion's text becomes the query of the search screen.
        assertEquals("luna andina", next.getStringExtra("yt_query"))
    }
}
