/*
 * Tests Loky's stage, LokyActivity, and each way of reaching it: the home menu, the idle watcher,
 * the "Hora Loca" switch in Ajustes and power broadcasts. Every test creates a MusicService and
 * empties its queue, and destroys the service after. play() registers media info for content URIs
 * numbered from 1, queues the songs and opens the first. Flags in the "atomdown" preferences, set
 * before the stage is built, steer what it shows. The checks read the texts shown, MusicService's
 * state and whether the activity is finishing.
 */
package com.galsanor.app

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import wikipedia.Wikipedia
import java.io.File
import java.time.Duration
import java.util.Date

/** Loky's stage: opened from the home or by the idle watcher, its player, shake facts, party mode from Ajustes and charging mode on plugging in. */
@RunWith(RobolectricTestRunner::class)
class LokyStageTest : HostedTest() {
    private lateinit var svc: ServiceController<MusicService>

    /**
     * The service is created before the queue is cleared, and each test gets a fresh one.
     */
    @Before fun emptyQueue() { svc = Robolectric.buildService(MusicService::class.java).create(); MusicService.setQueue(emptyList(), 0) }
    @After fun stopService() { svc.destroy() }

    // With full animations, the stage's first frame makes Robolectric's clock leap about 9 s, past the
    // greeting and the first fact; the tests that time Loky's speech turn animations down (a setting of the app).
    private fun reducedMotion() = app.getSharedPreferences("atomdown", 0).edit().putString("pref_animations", "reduced").commit()

    /**
     * Advances Robolectric's clock by ms and runs what falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun play(vararg songs: Pair<String, String>) {
        val items = songs.mapIndexed { i, (title, artist) ->
            val uri = Uri.parse("content://media/external/audio/media/${i + 1}")
            // Each song lasts 200 000 ms, with a preparation delay of 10.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(200_000, 10))
            MusicService.TrackItem(uri, title, null, artist, null)
        }
        MusicService.setQueue(items, 0)
        MusicService.openTrack(app, items[0].uri, items[0].title)
        // 50 ms is longer than the 10 ms preparation delay set above.
        idle(50)
    }

    private fun stage(intent: Intent = Intent(app, LokyActivity::class.java)) =
        Robolectric.buildActivity(LokyActivity::class.java, intent).setup().get()

    /**
     * single() throws unless exactly one view has this content description.
     */
    private fun button(a: LokyActivity, desc: String): View =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()

    /**
     * Sends only an ACTION_DOWN, with down and event times of 0.
     */
    private fun touch(a: LokyActivity, x: Float, y: Float) =
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))

    @Test
    fun lokyButtonOpensTheStageWithClockGreetingAndPlayer() {
        reducedMotion()
        ServerLink.saveUserName(app, "Ana")
        app.getSharedPreferences("atomdown", 0).edit().putBoolean("loky_presented", true).commit()
        play("Ojos Color Café" to "Luna Andina", "Noche de Salsa" to "Orquesta Marea Alta")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.buildHome()
        main.findViewById<View>(R.id.footerMenuButton).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.lokyButton).performClick()
        // The sequence ends at the first null, so first() throws if the menu started no
        // LokyActivity.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == LokyActivity::class.java.name }
        // The time is taken before the stage opens, and the clock check accepts this time or the
        // time after idling, in case a minute turns in between.
        val before = Date()
        val a = stage(opened)
        idle(2_500)
        val shown = Host.texts(a.window.decorView)
        // Today's date in the default locale, e.g. "EEE d MMM", with its first letter in upper
        // case.
        val date = java.text.SimpleDateFormat("EEE d MMM").format(Date()).replaceFirstChar { it.uppercase() }
        assertTrue(shown.toString(), setOf(Neon.clockText(a, before).toString(), Neon.clockText(a, Date()).toString()).any { it in shown })
        assertTrue(shown.toString(), date in shown)
        assertTrue(shown.toString(), "¡Hola, Ana! Aquí está Loky 🎵" in shown)
        assertTrue(shown.containsAll(listOf("Ojos Color Café", "Luna Andina")))
        // The player bar's buttons act on MusicService.
        button(a, "Reproducir o pausar").performClick()
        // The song was playing, so one tap pauses it.
        assertFalse(MusicService.isPlaying())
        button(a, "Siguiente").performClick(); idle(600)
        assertEquals("Noche de Salsa", MusicService.currentTitle())
        assertTrue("Noche de Salsa" in Host.texts(a.window.decorView))
        // A touch on the player keeps the stage; one outside it closes the stage.
        val bar = IntArray(2).also { button(a, "Siguiente").getLocationOnScreen(it) }
        touch(a, bar[0] + 5f, bar[1] + 5f); idle(600)
        assertFalse(a.isFinishing)
        // A point near the top-left corner, away from the player bar.
        touch(a, 10f, 10f); idle(600)
        assertTrue(a.isFinishing)
    }

    @Test
    fun withNothingPlayingTheStagePlaysLokysRecommendation() {
        val a = stage()
        // Waits until MusicService's queue comes from the recommendation list.
        assertTrue(Host.until { MusicService.queuePlaylistId == LokyLists.ID_RECO })
        val reco = PlaylistsStore.get(app, LokyLists.ID_RECO)!!
        assertEquals(LokyLists.NAME_RECO, reco.name)
        // Only entries marked online are queued, in list order.
        assertEquals(reco.entries.filter { it.online }.map { it.title }, MusicService.queueSnapshot().map { it.title })
        assertTrue(reco.entries.isNotEmpty())
        idle(600)
        assertTrue(MusicService.currentTitle() in Host.texts(a.window.decorView))
    }

    @Test
    fun twentySecondsIdleOnTheHomeOpensTheStageUnlessSwitchedOff() {
        fun opened(m: MainActivity) = generateSequence { shadowOf(m).nextStartedActivity }
            .any { it.component?.className == LokyActivity::class.java.name }
        // A fresh process (no dialog of an earlier test holding the watcher, no saver shown), and a user
        // past the first-run questions (they hold the watcher while open).
        IdleWatcher.suppressed = false; IdleWatcher.onSaverClosed()
        val prefs = app.getSharedPreferences("atomdown", 0)
        prefs.edit().putBoolean("welcomed_v6", true).putBoolean(IdleWatcher.PREF_ENABLED, false).commit()
        ServerLink.saveCountry(app, "PE"); ServerLink.saveUserName(app, "Ana"); ServerLink.markTasteAsked(app); ServerLink.markSourceAsked(app)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        home.get().buildHome()
        // With the watcher off, 25 s of idling opens nothing.
        idle(25_000)
        assertFalse(opened(home.get()))
        prefs.edit().putBoolean(IdleWatcher.PREF_ENABLED, true).commit()
        // From the pause and resume, 19 s opens nothing and a further 1.5 s does, so the stage
        // opens between 19 and 20.5 s.
        home.pause().resume()
        idle(19_000)
        assertFalse(opened(home.get()))
        idle(1_500)
        assertTrue(opened(home.get()))
    }

    @Test
    @Config(instrumentedPackages = ["com.galsanor.app"])   // Loky's 15 s between sayings runs on Robolectric's clock
    fun aShakeMakesLokySayAFactAboutThePlayingArtist() {
        // A local article server on a free port, stopped in finally.
        val wiki = Wikipedia(File("stubs/wikipedia"), 0)
        System.setProperty("wikipedia.url", "http://127.0.0.1:${wiki.port()}")
        try {
            reducedMotion()
            app.getSharedPreferences("atomdown", 0).edit().putBoolean("loky_presented", true).commit()
            play("Ojos Color Café" to "Luna Andina")
            val stage = Robolectric.buildActivity(LokyActivity::class.java).create()
            val sm = stage.get().getSystemService(SensorManager::class.java)
            val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
            // The sensor is added before start and resume, so it exists when the stage looks for
            // it.
            shadowOf(sm).addSensor(acc)
            val a = stage.start().resume().get()
            idle(1_000)
            // The fact is asked for as the song is seen; the shake comes once the answer is in.
            repeat(500) { if (wiki.answered() == 0) Thread.sleep(20) }
            Thread.sleep(300)
            // Three readings on the z axis: a strong one, a weak one, then a strong one.
            for (g in floatArrayOf(30f, 2f, 30f))
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(0f, 0f, g)).build())
            val fact = "Dato musical: Su sencillo «Ojos Color Café» superó el millón y medio de " +
                "reproducciones y fue número uno en las listas de Perú en 2023."
            // Up to 400 idles of 100 ms, which is 40 s on the looper clock.
            repeat(400) { if (fact !in Host.texts(a.window.decorView)) idle(100) }
            assertTrue(fact in Host.texts(a.window.decorView))
        } finally { wiki.stop() }
    }

    @Test
    fun hourLocaSwitchedOnInAjustesStartsThePartyOnTheStage() {
        play("Noche de Salsa" to "Orquesta Marea Alta")
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        (Host.find(s.window.decorView, "Hora Loca")!!.parent as View).performClick()
        val a = stage(shadowOf(s).nextStartedActivity)
        assertTrue(Host.until { MusicService.queuePlaylistId == LokyLists.ID_PARTY })
        // The disco lights are shown in party mode.
        assertEquals(View.VISIBLE, Host.first(a.window.decorView, DiscoLightsView::class.java)!!.visibility)
        val party = PlaylistsStore.get(app, LokyLists.ID_PARTY)!!
        assertEquals(LokyLists.NAME_PARTY, party.name)
        assertTrue(party.entries.isNotEmpty())
        // The queue is the party list, in the same order.
        assertEquals(party.entries.map { it.title }, MusicService.queueSnapshot().map { it.title })
    }

    @Test
    fun pluggingInOpensTheStageInChargingModeUnlessLokyIsOffAndUnpluggingClosesIt() {
        // A static flag, reset so the first broadcast can open a stage.
        LokyActivity.stageOpen = false   // no stage left open by an earlier test
        val prefs = app.getSharedPreferences("atomdown", 0)
        prefs.edit().putBoolean(IdleWatcher.PREF_ENABLED, false).commit()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)); idle(100)
        // With IdleWatcher.PREF_ENABLED off, power connection starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        prefs.edit().putBoolean(IdleWatcher.PREF_ENABLED, true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)); idle(100)
        val a = stage(shadowOf(app).nextStartedActivity)
        // Charging mode shows over the lock screen and turns the screen on.
        assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn)
        // Plugged in again with the stage open: the stage stays, and no second one opens.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)); idle(1_000)
        assertFalse(a.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        // Unplugging finishes the stage.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED)); idle(600)
        assertTrue(a.isFinishing)
    }
}
