/*
 * Places the music widgets through Robolectric's AppWidgetManager shadow over a real MusicService.
 * The tests click the widget views and hand the resulting service intents back to that service.
 * Each test fills the queue through playSongs() and reads the widget text. After every click it
 * calls deliverOrder(), so the service acts and refreshes the widget before the next check.
 */
package com.galsanor.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The home-screen widgets, driven by OpacityPrefs over MusicService's state. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Created before each test and destroyed after it, so each test gets its own service instance.
     */
    private lateinit var svc: ServiceController<MusicService>
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before fun startService() { svc = Robolectric.buildService(MusicService::class.java).create() }
    @After fun stopService() { svc.destroy() }

    /**
     * 50 ms of main-looper time lets posted work, such as media preparation, run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun playSongs(n: Int) {
        val items = (1..n).map {
            val uri = Uri.parse("content://media/external/audio/media/$it")
            // Each URI gets a 200,000 ms duration and a 10 ms preparation delay in the shadow
            // player, which otherwise has no media for it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), ShadowMediaPlayer.MediaInfo(200_000, 10))
            MusicService.TrackItem(uri, "Canción $it.mp3", null, "Artista $it", null)
        }
        // The queue is set before the first track opens, so the service knows which song comes
        // next.
        MusicService.setQueue(items, 0)
        MusicService.openTrack(ctx, items[0].uri, items[0].title)
        idle()
    }

    /** Sends the service order a widget view started, as the system would. */
    private fun deliverOrder(): String {
        // A widget click leaves its started-service intent in the application's shadow;
        // nextStartedService takes the oldest one.
        val order = shadowOf(ctx).nextStartedService
        // The intent is handed to the test's own controller as a start command (flags 0, start id
        // 1), as the system would do.
        svc.withIntent(order).startCommand(0, 1)
        idle()
        // The action must be present; the !! fails on an order without one.
        return order.action!!
    }

    @Test
    fun musicWidgetShowsTheSongAndItsButtonsDriveTheService() {
        playSongs(2)
        val w = widgets.getViewFor(widgets.createWidget(MusicWidgetProvider::class.java, R.layout.widget_music))
        // The widget title drops the .mp3 extension that the queued title carries.
        assertEquals("Canción 1", w.findViewById<TextView>(R.id.widgetTitle).text.toString())
        assertEquals("Artista 1 · Reproduciendo", w.findViewById<TextView>(R.id.widgetSub).text.toString())
        assertEquals("Siguiente · Canción 2", w.findViewById<TextView>(R.id.widgetNext).text.toString())

        w.findViewById<View>(R.id.widgetFwd).performClick()
        assertEquals(MusicService.ACTION_NEXT, deliverOrder())
        assertEquals("Canción 2.mp3", MusicService.currentTitle())
        // The service refreshed the widget with the new song.
        assertEquals("Canción 2", w.findViewById<TextView>(R.id.widgetTitle).text.toString())
        w.findViewById<View>(R.id.widgetBack).performClick()
        assertEquals(MusicService.ACTION_PREV, deliverOrder())
        assertEquals("Canción 1.mp3", MusicService.currentTitle())
        w.findViewById<View>(R.id.widgetPlay).performClick()
        assertEquals(MusicService.ACTION_TOGGLE, deliverOrder())
        // Play toggles to pause, and the subtitle switches with it.
        assertEquals(false, MusicService.isPlaying())
        assertEquals("Artista 1 · En pausa", w.findViewById<TextView>(R.id.widgetSub).text.toString())
    }

    @Test
    fun queueWidgetListsTheQueueAndATappedRowPlays() {
        playSongs(3)
        val w = widgets.getViewFor(widgets.createWidget(MusicListWidgetProvider::class.java, R.layout.widget_music_list))
        // The header reads position over queue length: 1 of 3.
        assertEquals("Cola actual (1/3)", w.findViewById<TextView>(R.id.widgetQueueHead).text.toString())
        // The list's rows come from QueueWidgetService's factory, as the launcher asks for them.
        val factory = Robolectric.buildService(QueueWidgetService::class.java).create().get().onGetViewFactory(Intent())
        // onDataSetChanged() is called first, so the count and rows reflect the current queue.
        factory.onDataSetChanged()
        val list = w.findViewById<ListView>(R.id.widgetQueueList)
        val rows = (0 until factory.count).map { i ->
            val rv = factory.getViewAt(i)
            RemoteViews::class.java.getMethod("addFlags", Int::class.java).invoke(rv, 2) // a collection row, as RemoteViewsAdapter marks it
            // apply() inflates each row with the list as its parent.
            rv.apply(ctx, list)
        }
        // The playing row is marked ▶, and the other rows show their queue position.
        assertEquals(listOf("▶ Canción 1", "2 Canción 2", "3 Canción 3"), rows.map { Host.texts(it).joinToString(" ") })
        // The adapter makes the rows children of the list; a collection row's click looks up its
        // parent list to send the order.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(p: Int) = rows[p]
            override fun getItemId(p: Int) = p.toLong()
            override fun getView(p: Int, c: View?, parent: ViewGroup) = rows[p]
        }
        // Measuring and laying out at 600 × 800 px attaches the rows to the list, so the click
        // below can reach it.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 800)
        rows[2].findViewById<View>(R.id.rowTitle).performClick()
        assertEquals(MusicService.ACTION_PLAY_INDEX, deliverOrder())
        assertEquals("Canción 3.mp3", MusicService.currentTitle())
    }
}
