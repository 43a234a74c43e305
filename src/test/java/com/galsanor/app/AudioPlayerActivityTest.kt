package com.galsanor.app

import android.app.Activity
import android.app.Presentation
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import java.time.Duration
import lyricsites.LyricSites
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import videosite.VideoSite

/** The full player screen over a playing MusicService: one test per job. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var svc: ServiceController<MusicService>

    @Before fun startService() {
        svc = Robolectric.buildService(MusicService::class.java).create()
        // The service's state is process-wide: no timer or queue extension left by an earlier test.
        MusicService.cancelSleepTimer()
        until { !MusicService.isBuildingQueue() }
    }
    @After fun stopService() { KaraokeTvSession.disable(); svc.destroy() }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) { idle(20); Thread.sleep(20) }
        return cond()
    }

    private fun song(n: Int, title: String = "Canción $n", artist: String = "Artista $n", durMs: Int = 200_000): MusicService.TrackItem {
        val uri = Uri.parse("content://media/external/audio/media/$n")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), ShadowMediaPlayer.MediaInfo(durMs, 10))
        return MusicService.TrackItem(uri, title, null, artist, null)
    }

    /** Plays the queue from its first song and opens the player on it, as the callers do. */
    private fun open(vararg items: MusicService.TrackItem): View {
        MusicService.setQueue(items.toList(), 0)
        MusicService.openTrack(ctx, items[0].uri, items[0].title)
        idle(50)
        val intent = Intent(ctx, AudioPlayerActivity::class.java).setData(items[0].uri).putExtra("title", items[0].title)
        val a: Activity = Robolectric.buildActivity(AudioPlayerActivity::class.java, intent).setup().get()
        idle(600)
        return a.window.decorView
    }

    private fun tap(v: View, label: String) = assertTrue(Host.find(v, label)!!.performClick())
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun pick(i: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)

    @Test
    fun showsThePlayingSongAndDrivesIt() {
        val screen = open(song(1), song(2))
        idle(3_000)
        val shown = Host.texts(screen)
        assertTrue(shown.containsAll(listOf("Canción 1", "Artista 1", "3:20", AudioPlayerActivity.formatMs(MusicService.positionMs()))))
        val (prev, play, next) = Host.all(screen, ImageButton::class.java)
        play.performClick()
        assertFalse(MusicService.isPlaying())
        next.performClick(); idle(600)
        assertEquals("Canción 2", MusicService.currentTitle())
        assertTrue("Canción 2" in Host.texts(screen))
        prev.performClick(); idle(600)
        assertEquals(0, MusicService.queueIndexNow())
    }

    @Test
    fun queueDialogMarksPlaysAndGrows() {
        val site = VideoSite(File("stubs/videosite"), 0)
        System.setProperty("videosite.url", "http://127.0.0.1:${site.port()}")
        try {
            val online = MusicService.TrackItem(Uri.parse("http://127.0.0.1:${site.port()}/watch?v=kVt9Lp2xQaA"),
                "Ojos Color Café", null, "Luna Andina", null)
            val screen = open(song(1), song(2), online)
            // A fast swipe to the right over the title opens the queue.
            val at = IntArray(2).also { Host.find(screen, "Canción 1")!!.getLocationOnScreen(it) }
            val y = at[1] + 5f
            listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 220f)
                .forEachIndexed { i, (action, x) -> screen.dispatchTouchEvent(MotionEvent.obtain(0L, i * 15L, action, x, y, 0)) }
            val list = Host.all(dialogView(), ListView::class.java).single()
            assertTrue("▶ Canción 1" in Host.texts(list.adapter.getView(0, null, list)))
            // Its end is in sight, so it asks for related songs of the last one (two at first) and keeps asking.
            assertTrue(until { list.adapter.count >= 5 && "1 de ${list.adapter.count}" in Host.texts(dialogView()) })
            list.performItemClick(list.adapter.getView(1, null, list), 1, 1L); idle(600)
            assertEquals(1, MusicService.queueIndexNow())
            assertTrue(MusicService.isPlaying())
        } finally {
            site.stop()
        }
    }

    @Test
    fun namedSoundBringsLevelsBack() {
        val screen = open(song(3))
        tap(screen, "Ecualizador")
        val eq = dialogView()
        val seeks = Host.all(eq, SeekBar::class.java)
        val band0 = seeks[0]
        val bass = seeks[seeks.size - 3]
        fun drag(sb: SeekBar, steps: Int) = repeat(steps) { sb.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        drag(band0, 2); drag(bass, 4)
        val saved = MusicService.eqBandLevel(0) to MusicService.eqBass()
        tap(eq, "+ Guardar")
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        Host.all(prompt.window!!.decorView, EditText::class.java).single().setText("Fiesta")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(10)
        drag(band0, 3); drag(bass, 2)
        assertNotEquals(saved, MusicService.eqBandLevel(0) to MusicService.eqBass())
        tap(eq, "Fiesta")
        assertEquals(saved, MusicService.eqBandLevel(0) to MusicService.eqBass())
        assertEquals(saved, band0.progress + MusicService.eqLevelRange().first to bass.progress)
    }

    @Test
    fun speedAndPitchReachTheService() {
        val screen = open(song(4))
        tap(screen, "Velocidad"); pick(3)
        assertEquals(1.25f, MusicService.speedNow())
        tap(screen, "Tono"); pick(2)
        assertEquals(Math.pow(2.0, 2 / 12.0).toFloat(), MusicService.pitchNow(), 1e-4f)
        assertTrue(Host.texts(screen).containsAll(listOf("Velocidad 1.25x", "Tono +2")))
        // A chosen chip is dark: its text takes the on-accent colour.
        assertEquals(Neon.playerIconOnAccent(ctx), Host.all(screen, TextView::class.java).first { it.text == "Tono +2" }.currentTextColor)
    }

    @Test
    fun sleepTimerStopsPlayback() {
        val screen = open(song(5, durMs = 3_600_000))
        tap(screen, "Dormir"); pick(0)
        assertTrue("Dormir ✓" in Host.texts(screen))
        idle(4 * 60_000)
        assertTrue(MusicService.isPlaying())
        idle(61_000)
        assertFalse(MusicService.isPlaying())
        assertTrue("Dormir" in Host.texts(screen))
    }

    @Test
    fun lyricsComeFromTheSiteAndFollowThePosition() {
        val site = LyricSites(File("stubs/lyricsites"), 0).apply { start() }
        System.setProperty("lyrics.url", "http://127.0.0.1:${site.port()}")
        try {
            val screen = open(song(6, "Ojos Color Café", "Luna Andina", 214_000))
            tap(screen, "Letra")
            assertTrue(until { "Bajé del cerro con la luna en la mano" in Host.texts(screen) })
            MusicService.seekTo(25_500); idle(600)
            val bold = Host.all(screen, TextView::class.java).filter { it.typeface?.style == Typeface.BOLD }.map { it.text.toString() }
            assertTrue("tus ojos color café, mi norte y mi abrigo" in bold)
            assertFalse("La quena llora en la plaza del pueblo" in bold)
            // Dragging the first line to the middle says it is the one sung now: the lyrics take that offset.
            MusicService.toggle()
            val scroll = Host.all(screen, ScrollView::class.java).single()
            val first = (scroll.getChildAt(0) as ViewGroup).getChildAt(0)
            scroll.scrollTo(0, first.top + first.height / 2 - scroll.height / 2)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
                scroll.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 5f, 5f, 0))
            idle(400)
            assertEquals(12_000L - MusicService.positionMs(), AudioPlayerActivity.lyricOffsetMs)
        } finally {
            site.stop()
        }
    }

    @Test
    fun lyricsLookupThatFailedOfflineIsAskedAgain() {
        System.setProperty("lyrics.url", "http://127.0.0.1:1")
        var got: LyricsStore.Result? = null; var answers = 0
        val ask = { LyricsStore.fetch("offline:ojos", "Ojos Color Café", "Luna Andina", 214, false) { got = it; answers++ } }
        ask(); assertTrue(until { answers == 1 })
        val site = LyricSites(File("stubs/lyricsites"), 0).apply { start() }
        System.setProperty("lyrics.url", "http://127.0.0.1:${site.port()}")
        try { ask(); assertTrue(until { got != null }) } finally { site.stop() }
    }

    @Test
    fun localSongReadsTheLrcBesideIt() {
        val dir = java.nio.file.Files.createTempDirectory("musica").toFile()
        val audio = File(dir, "Canción propia.mp3").apply { writeBytes(ByteArray(64)) }
        File(dir, "Canción propia.lrc").writeText("[00:01.00]Primera línea\n[00:03.00]Segunda línea\n[00:05.00]Tercera línea\n[00:07.00]Cuarta línea\n")
        val uri = Uri.fromFile(audio)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), ShadowMediaPlayer.MediaInfo(9_000, 10))
        val screen = open(MusicService.TrackItem(uri, audio.name, null, null, null))
        tap(screen, "Letra")
        assertTrue(until { Host.texts(screen).containsAll(listOf("Primera línea", "Cuarta línea")) })
    }

    @Test
    fun karaokeGoesToTheSecondDisplay() {
        // An HDMI screen (display type 2, external) that takes presentations.
        val tv = ShadowDisplayManager.addDisplay("w1280dp-h720dp", 2)
        shadowOf(ctx.getSystemService(DisplayManager::class.java).getDisplay(tv)).setFlags(Display.FLAG_PRESENTATION)
        val screen = open(song(7))
        tap(screen, "TV")
        svc.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 1); idle(100)
        val shown = ShadowDialog.getLatestDialog() as Presentation
        assertTrue(KaraokeTvSession.isShowing() && shown.isShowing)
        assertEquals(tv, shown.display.displayId)
        tap(screen, "TV ✓")
        svc.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 2); idle(100)
        assertFalse(KaraokeTvSession.isShowing() || shown.isShowing)
    }
}
