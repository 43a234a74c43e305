package com.galsanor.app

import android.graphics.Color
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
        var v: View? = Host.find(s.window.decorView, title) ?: error("no $title")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        if (choice != null) Host.tap(Host.dialog()!!, choice)
    }

    @Test
    fun themeAndPresetChosenInSettingsDrawTheHome() {
        app.getSharedPreferences("atomdown", 0).edit().putBoolean("welcomed_v6", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().buildHome()
        // The settings button sits in the header menu, a popup.
        main.get().findViewById<View>(R.id.footerMenuButton).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<ImageButton>(R.id.settingsButton).performClick()
        val open = shadowOf(main.get()).nextStartedActivity
        main.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, open).setup()
        set(settings.get(), "Tema", "Negro puro")
        set(settings.get(), "Color", "Fuego")
        settings.get().finish()
        val before = main.get()
        // MainActivity notices the new theme key on resume and recreates itself.
        main.restart().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val home = main.get()
        assertNotSame(before, home)
        home.buildHome()
        val fuego = ThemePresets.ALL.first { it.id == "fuego" }.accent
        assertEquals(Color.BLACK, (shadowOf(home.window).backgroundDrawable as ColorDrawable).color)
        assertEquals(fuego, (home.findViewById<ImageButton>(R.id.footerMenuButton).colorFilter as PorterDuffColorFilter).color)
    }
}
