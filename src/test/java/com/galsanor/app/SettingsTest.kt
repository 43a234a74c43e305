/*
 * Tests that each Settings control reaches the code that reads it. The set helper taps a row by
 * its title and, when given a choice, picks it from the dialog that opens. The tests then check
 * MainActivity recreated with the chosen theme and accent, both widget kinds redrawn with the
 * chosen opacity and theme, an alarm scheduled in AlarmManager that plays its song and can be
 * turned off, and the 24-hour clock and mascot switches. They rely on app from HostedTest.
 */
package com.galsanor.app

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings: each control writes what its reader reads. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : HostedTest() {

    /** Taps the row titled [title] in Settings, then [choice] in the list it opens (if any). */
    private fun set(s: SettingsActivity, title: String, choice: String? = null) {
        // Fails at once with the title in the message if the row is missing.
        var v: View? = Host.find(s.window.decorView, title) ?: error("no $title")
        // The title is usually not clickable itself, so this climbs to the first clickable
        // ancestor.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        if (choice != null) Host.tap(Host.dialog()!!, choice)
    }

    @Test
    fun themeAndPresetChosenInSettingsDrawTheHome() {
        // Written before MainActivity is built, so the home starts with this flag already set.
        app.getSharedPreferences("atomdown", 0).edit().putBoolean("welcomed_v6", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().buildHome()
        // The settings button sits in the header menu, a popup.
        main.get().findViewById<View>(R.id.footerMenuButton).performClick()
        // The popup is found through the application's latest popup window, and its settings
        // button opens SettingsActivity.
        shadowOf(app).latestPopupWindow.contentView.findViewById<ImageButton>(R.id.settingsButton).performClick()
        val open = shadowOf(main.get()).nextStartedActivity
        // Pausing and stopping the home mirrors it being covered by Settings, so
        // restart().resume() later runs its resume path.
        main.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, open).setup()
        set(settings.get(), "Tema", "Negro puro")
        set(settings.get(), "Color", "Fuego")
        settings.get().finish()
        val before = main.get()
        // MainActivity notices the new theme key on resume and recreates itself.
        main.restart().resume()
        // Lets the recreation queued on resume run before the current activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val home = main.get()
        assertNotSame(before, home)
        // Builds the home on the new instance, since the old one is gone.
        home.buildHome()
        val fuego = ThemePresets.ALL.first { it.id == "fuego" }.accent
        // With "Negro puro", the window background is plain black.
        assertEquals(Color.BLACK, (shadowOf(home.window).backgroundDrawable as ColorDrawable).color)
        // The accent of the "Fuego" preset tints the menu button.
        assertEquals(fuego, (home.findViewById<ImageButton>(R.id.footerMenuButton).colorFilter as PorterDuffColorFilter).color)
    }

    @Test
    fun widgetOpacityFromSettingsRebuildsTheWidgets() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val ids = listOf(widgets.createWidget(MusicWidgetProvider::class.java, R.layout.widget_music),
            widgets.createWidget(MusicListWidgetProvider::class.java, R.layout.widget_music_list))
        // Reads each widget's background color from the view the widget manager currently holds
        // for it.
        fun backgrounds() = ids.map { (widgets.getViewFor(it).background as GradientDrawable).color!!.defaultColor }
        // Both widgets start fully opaque, with FF in the top byte.
        assertEquals(listOf(0xFF0A123C.toInt(), 0xFF0A123C.toInt()), backgrounds())
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        set(s.get(), "Opacidad de los widgets", "50 %")
        // The "50 %" choice is stored as the number 50.
        assertEquals(50, app.getSharedPreferences("atomdown", 0).getInt("widget_opacity", 0))
        // The top byte becomes 0x80 (128, about half of 255) while the color below stays the same.
        // Both widgets are rebuilt with no further call.
        assertEquals(listOf(0x800A123C.toInt(), 0x800A123C.toInt()), backgrounds())
        // The black theme has its own backgrounds.
        set(s.get(), "Tema", "Negro puro")
        // The black theme keeps the 0x80 opacity, with black as the color.
        assertEquals(listOf(0x80000000.toInt(), 0x80000000.toInt()), backgrounds())
    }

    @Test
    fun alarmSetInSettingsIsScheduledPlaysItsSongAndTurnsOff() {
        val uri = Uri.parse("content://media/external/audio/media/9")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(200_000, 10))
        // A favorite of a local song, whose "Despertar · Sol" label is what the alarm's song list
        // offers.
        FavoritesStore.add(app, FavoritesStore.Fav("local:$uri", "Despertar", "Sol", uri.toString(), false, null, false))
        // A live service is needed so the alarm can play its song.
        val svc = Robolectric.buildService(MusicService::class.java).create()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        set(s, "Hora")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // Picks 6:30 and confirms, which stores the alarm time.
            updateTime(6, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Turning the alarm on with no song asks for one first.
        set(s, "Alarma", "Despertar · Sol")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The scheduled time must match what AlarmPrefs computes for 6:30.
        assertEquals(AlarmPrefs.nextTriggerMillis(6, 30), alarm.triggerAtMs)

        // Fires the alarm's pending intent directly, as AlarmManager would.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals(uri, MusicService.currentUri())
        assertTrue(MusicService.isPlaying())
        assertEquals(1, alarms.scheduledAlarms.size) // still set, for the next day

        set(s, "Alarma")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Destroyed here because this test creates its own service.
        svc.destroy()
    }

    @Test
    fun settingsChangeWhatTheirReadersDo() {
        // Today at 15:05, an hour where 12-hour and 24-hour formats differ.
        val threePm = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 15); set(Calendar.MINUTE, 5) }.time
        val before = Neon.clockText(app, threePm)
        // The mascot starts enabled.
        assertTrue(IdleWatcher.enabled(app))
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        set(s, "Reloj de 24 horas")
        set(s, "Loky (mascota)")
        assertNotEquals(before, Neon.clockText(app, threePm))
        // After the toggle, the clock shows "15:05" in 24-hour format.
        assertEquals("15:05", Neon.clockText(app, threePm))
        // Turning off "Loky (mascota)" disables IdleWatcher.
        assertFalse(IdleWatcher.enabled(app))
    }
}
