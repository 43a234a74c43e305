/*
 * Writes two log files to cacheDir, opens HealthActivity with three taps on the home logo, and
 * checks that the screen lists each bracketed code with its count, most frequent first.
 */
package com.galsanor.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HealthActivityTest : HostedTest() {
    @Test
    fun tripleTapOnTheLogoListsTheLoggedErrorCodesMostFrequentFirst() {
        File(app.cacheDir, "last_error.txt").writeText(
            "[2026-12-16 10:00:00] [TT] veredicto: FALLO en etapa 2/4\n[2026-12-16 10:01:00] [CAP] vía=invisible\n[PRE] corte\n")
        File(app.cacheDir, "resolver_log.txt").writeText(
            "[10:02] [BURBUJA] toque\n[10:03] [TT] página\n[10:04] [TT] otra\n[PRE] reintento\n")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.buildHome() }
        // Three clicks in a row with no looper run between them.
        repeat(3) { home.findViewById<View>(R.id.logo).performClick() }
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(HealthActivity::class.java.name, intent.component!!.className)

        val act = Robolectric.buildActivity(HealthActivity::class.java, intent).setup().get()

        // Keeps only the code labels and their count labels, in screen order.
        val rows = Host.texts(act.window.decorView).filter { it.startsWith("[") || it.endsWith("×") }
        // [BURBUJA] and [CAP] both have a count of 1, and the expected list puts [BURBUJA] first.
        assertEquals(listOf("[TT]", "3×", "[PRE]", "2×", "[BURBUJA]", "1×", "[CAP]", "1×"), rows)
    }
}
