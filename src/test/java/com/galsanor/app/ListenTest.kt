/*
 * Tests the listening hub against a ListenSite serving stubs/listen on a free port: each test
 * points the radio, podcast and archive URL properties at it and creates a MusicService, and both
 * are torn down after. The helpers find views by their text and tap the nearest clickable
 * ancestor. They wait by polling while advancing the main looper, because network answers arrive
 * on real threads. The tests cover the radio directory and live playback, a stream joined
 * mid-frame, podcast resume, audiobook search and resume, and stored progress that must survive a
 * corrupt preference.
 */
package com.galsanor.app

import android.app.Activity
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import listen.ListenSite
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
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The "Escuchar" hub: live radio, podcasts and LibriVox audiobooks, against the stand-in sites (stubs/listen). */
@RunWith(RobolectricTestRunner::class)
class ListenTest {
    private lateinit var site: ListenSite
    private lateinit var base: String
    private lateinit var svc: ServiceController<MusicService>

    @Before
    fun start() {
        // Port 0 takes any free port, so base is built from the port the site reports.
        site = ListenSite(File("stubs/listen"), 0)
        base = "http://127.0.0.1:${site.port()}"
        // All three properties get the same base, set before any activity or the service is built
        // in this test.
        for (k in listOf("radio.url", "podcasts.url", "archive.url")) System.setProperty(k, base)
        svc = Robolectric.buildService(MusicService::class.java).create()
    }

    @After
    fun stop() { svc.destroy(); site.stop() }

    /**
     * idleFor moves Robolectric's clock forward by ms and runs whatever falls due, so delayed
     * posts fire without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round advances the looper clock 20 ms and sleeps 20 real ms, for up to ten real
        // seconds; the assert after the loop checks once more, so a timeout fails the test instead
        // of falling through.
        while (!cond() && System.currentTimeMillis() < end) { idle(20); Thread.sleep(20) }
        assertTrue(cond())
    }

    /**
     * EditText and Button both extend TextView, so this list is also what search() filters for the
     * field and the button.
     */
    private fun texts(a: Activity) = Host.all(a.window.decorView, TextView::class.java)

    /** Taps the card (or tile) whose title is [title]. */
    private fun tap(a: Activity, title: String) {
        // When several views show the title, the last one in Host.all's order is tapped.
        var v: View = texts(a).last { it.text.toString() == title }
        // Climbs to the first clickable ancestor; past the decor view the parent is not a View, so
        // the cast throws if none is clickable.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    private fun search(a: Activity, q: String) {
        texts(a).filterIsInstance<EditText>().first().setText(q)
        // With no "Buscar" button, the safe call skips the tap and only the text is set.
        texts(a).filterIsInstance<Button>().firstOrNull { it.text == "Buscar" }?.performClick()
    }

    @Test
    fun radioListsByGenreOnceNarrowsAndPlaysLive() {
        // Registers an AAC decoder that copies each input buffer to the output, with 8192-byte
        // buffers, so the radio can decode under Robolectric.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        val a = Robolectric.buildActivity(RadioActivity::class.java).setup().get()
        waitFor { a.painted.isNotEmpty() }
        // Nine entries in the directory, one of them twice: eight tiles, each under one genre.
        assertEquals(8, a.painted.size)
        // The station listed twice in the directory yields one tile.
        assertEquals(1, a.painted.count { it.name == "Radio Sol FM" })
        val shown = texts(a).map { it.text.toString() }
        // "Más emisoras" is in the filter but not in the expected list, so this also asserts that
        // it is not shown.
        assertEquals(listOf("Pop", "Rock", "Latina", "Noticias", "Tango y folklore", "Clásica"),
            shown.filter { it in listOf("Pop", "Rock", "Latina", "Noticias", "Tango y folklore", "Clásica", "Más emisoras") })
        assertEquals(listOf("Pop Hits Latinos", "Radio Sol FM", "Rock & Pop 101"), a.painted.take(3).map { it.name })
        // Typing alone narrows painted; no button is tapped here.
        texts(a).filterIsInstance<EditText>().first().setText("rock")
        assertEquals(setOf("Rock Norte", "Rock & Pop 101"), a.painted.map { it.name }.toSet())
        // A tapped suggestion searches it.
        texts(a).first { it.text == "Rock Norte" }.performClick()
        assertEquals(listOf("Rock Norte"), a.painted.map { it.name })
        tap(a, "Rock Norte")
        waitFor { MusicService.isPlaying() }
        assertTrue(MusicService.queueFromRadio)
        assertEquals("Rock Norte", MusicService.currentTitle())
        // A fresh home is built after playback starts, and its mini player subtitle is polled
        // until it shows the live label.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.buildHome() }
        assertTrue(Host.until { home.findViewById<TextView>(R.id.miniSub).text == "● EN VIVO" })
    }

    @Test
    fun radioJoinedMidFramePlays() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        // A live stream joined inside an ADTS frame: its first byte is no frame sync.
        val aac = File("stubs/listen/media/live.aac").readBytes()
        val mid = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Length 0 makes HttpServer send a chunked body of open length; it starts 3 bytes into
            // the file and then carries four whole copies, so later frames are there to be found.
            createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { o -> o.write(aac, 3, aac.size - 3); repeat(4) { o.write(aac) } } }
            start()
        }
        var played = false
        // The callback set as the third argument flips played; the fourth is left empty.
        val r = RadioEngine(svc.get(), "http://127.0.0.1:${mid.address.port}/", { played = true }, {})
        // The finally block stops the engine and the server even when waitFor fails.
        try { r.start(); waitFor { played } } finally { r.stop(); mid.stop(0) }
    }

    @Test
    fun podcastEpisodePlaysAndResumesWhereItStopped() {
        val a = Robolectric.buildActivity(PodcastsActivity::class.java).setup().get()
        waitFor { texts(a).any { it.text == "Historias de la Radio" } }
        tap(a, "Historias de la Radio")
        waitFor { a.episodes.size == 3 }
        // ShadowMediaPlayer plays only data sources with registered info: each episode gets its
        // duration times 1000 and a preparation delay of 10.
        for (e in a.episodes) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e.contentUri.toString()), ShadowMediaPlayer.MediaInfo(e.duration * 1000, 10))
        tap(a, "Voces de la posguerra")
        waitFor { MusicService.isPlaying() }
        assertTrue(MusicService.queueFromPodcast)
        // 90 s of playback on the looper clock, which the resume check below expects back within
        // 90 000 to 91 000 ms.
        idle(90_000)
        // This pauses the episode, after which a fresh activity is expected to offer "Continuar".
        MusicService.toggle()
        val b = Robolectric.buildActivity(PodcastsActivity::class.java).setup().get()
        tap(b, "Continuar: Voces de la posguerra")
        waitFor { MusicService.isPlaying() }
        assertEquals("Voces de la posguerra", MusicService.currentTitle())
        assertTrue(MusicService.positionMs() in 90_000..91_000)
    }

    @Test
    fun audiobookFoundBySearchPlaysFirstChapterAndResumes() {
        val book = "$base/download/quijote_1_librivox/quijote_1_0"
        // For n = 1 the URL is $base/download/quijote_1_librivox/quijote_1_01_64kb.mp3; all three
        // chapters get 1 200 000 ms.
        for (n in 1..3) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$book${n}_64kb.mp3"), ShadowMediaPlayer.MediaInfo(1_200_000, 10))
        val a = Robolectric.buildActivity(EscucharActivity::class.java).setup().get()
        tap(a, "Radio en vivo")
        // nextStartedActivity consumes the intent, so the next check sees only the podcasts start.
        assertEquals(RadioActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        tap(a, "Podcasts")
        assertEquals(PodcastsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // The list fills before any search, so the query below replaces results that are already
        // there.
        waitFor { a.found.isNotEmpty() }
        search(a, "quijote")
        waitFor { a.found.map { it.title } == listOf("Don Quijote de la Mancha") }
        tap(a, "Don Quijote de la Mancha")
        waitFor { MusicService.isPlaying() }
        assertTrue(MusicService.queueFromAudiobook)
        assertEquals("${book}1_64kb.mp3", MusicService.currentUri().toString())
        // The queue holds all three chapters, with chapter 1 current.
        assertEquals(3, MusicService.queueSnapshot().size)
        idle(45_000)
        MusicService.toggle()
        val b = Robolectric.buildActivity(EscucharActivity::class.java).setup().get()
        assertTrue(texts(b).any { it.text == "Continuar: Don Quijote de la Mancha: Capítulo 1" })
        // The author's name is not in the title, so this search must match on another field.
        search(b, "cervantes")
        waitFor { b.found.map { it.title } == listOf("Don Quijote de la Mancha") }
        tap(b, "Don Quijote de la Mancha")
        waitFor { MusicService.isPlaying() }
        assertEquals("${book}1_64kb.mp3", MusicService.currentUri().toString())
        assertTrue(MusicService.positionMs() in 45_000..46_000)
    }

    @Test
    fun audiobookProgressSurvivesAnUnreadableMainEntry() {
        val ctx = RuntimeEnvironment.getApplication()
        AudiobooksStore.noteProgress(ctx, "$base/libro1", "Libro uno", "", null, 600, 60_000, force = true)
        AudiobooksStore.noteProgress(ctx, "$base/libro2", "Libro dos", "", null, 600, 90_000, force = true)
        // Replaces the stored "books" string with text that cannot be parsed, between the second
        // and third saves.
        ctx.getSharedPreferences("audiobooks_store", 0).edit().putString("books", "[{roto").commit()
        AudiobooksStore.noteProgress(ctx, "$base/libro3", "Libro tres", "", null, 600, 30_000, force = true)
        // libro1's 60 000 ms must still be readable after the corrupt write and a later save.
        assertEquals(60_000, AudiobooksStore.positionFor(ctx, "$base/libro1"))
    }
}
