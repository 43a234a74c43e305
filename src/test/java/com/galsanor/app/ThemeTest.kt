/*
 * Checks the colours a theme preference gives the welcome screen, and that the project's screens
 * show no action bar. screen() saves the theme name, opens the welcome activity and reads three
 * colours: the window background, the status bar and the first tour dot. The dot row is found as
 * the view just before the Continuar button in the same column.
 */
package com.galsanor.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    /** Color de fondo de la ventana, de la barra de estado y del punto activo del tour. */
    private fun screen(theme: String): List<Int> {
        val ctx = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the preference is saved before the activity reads it.
        ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE).edit().putString("theme", theme).commit()
        val act = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val button = Host.find(act.window.decorView, "Continuar")!!
        val column = button.parent as LinearLayout
        val dots = column.getChildAt(column.indexOfChild(button) - 1) as LinearLayout
        // On the first page the first dot is the active one; its fill is read as the default
        // colour of the drawable's ColorStateList.
        val dot = (dots.getChildAt(0).background as GradientDrawable).color!!.defaultColor
        val bg = (shadowOf(act.window).backgroundDrawable as ColorDrawable).color
        return listOf(bg, act.window.statusBarColor, dot)
    }

    @Test
    fun presetAndNightAndBlackThemesColourTheScreen() {
        // The accent comes from the preset set here, so each theme must pair its own background
        // with this accent.
        ThemePresets.set(RuntimeEnvironment.getApplication(), "fuego")
        val fuego = ThemePresets.current(RuntimeEnvironment.getApplication()).accent
        assertEquals(listOf(Color.parseColor("#0A0F22"), Color.parseColor("#0A0F22"), fuego), screen("midnight"))
        assertEquals(listOf(Color.BLACK, Color.BLACK, fuego), screen("black"))
        // Día: fondo blanco y el acento oscurecido para leerse sobre blanco.
        assertEquals(listOf(Color.WHITE, Color.WHITE, ThemeHelper.scaleColor(fuego, 0.55f)), screen("light"))
    }

    @Test
    fun screensTheProjectWroteShowNoPlatformTitleBar() {
        for (screen in listOf(YoutubeSearchActivity::class.java, EscucharActivity::class.java, RadioActivity::class.java,
                PodcastsActivity::class.java, DownloadsActivity::class.java, WebResolverActivity::class.java,
                FacebookConnectActivity::class.java))
            // The class's simple name is the failure message, so a failing screen is named.
            assertNull(screen.simpleName, Robolectric.buildActivity(screen).setup().get().actionBar)
    }
}
