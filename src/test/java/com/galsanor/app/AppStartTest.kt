package com.galsanor.app

import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest : HostedTest() {
    @Test
    fun appStartsShowsTheIntegrityNoticeAndHomePastIt() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // AtomApp ran its start-up: the migrations leave the light theme with the "mar" preset.
        assertTrue(app is AtomApp)
        val prefs = app.getSharedPreferences("atomdown", 0)
        assertEquals("light", prefs.getString("theme", null))
        assertEquals("mar", prefs.getString("color_preset", null))
        // No signing certificate under Robolectric: the gate shows its notice and onCreate stops there.
        assertEquals("Copia no oficial", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Past the gate: the home's shortcuts and genre chips.
        a.buildHome()
        assertEquals(listOf("Mi música", "Listas", "Descargas", "Favoritos"),
            Host.texts(a.findViewById<LinearLayout>(R.id.mainOptionsRow)))
        assertEquals(Genres.ALL.map { it.label }, Host.texts(a.findViewById<LinearLayout>(R.id.mainGenreRow)))
    }
}
