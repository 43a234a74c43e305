/*
 * Checks the free-days gate: once the backend's record of a device's first start is moved back
 * eight days, MainActivity.buildHome must open AccountActivity as mandatory until an account
 * exists. The test edits devices.json in the backend folder directly and calls ServerLink.start
 * again to pick up the new count. Two more tests cover the password-eye icon's alpha and a sign-in
 * with the wrong password.
 */
package com.galsanor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import com.galsanor.stubs.BackendServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FreeDaysGateTest : HostedTest() {
    /**
     * Drains every recorded start until nextStartedActivity returns null.
     */
    private fun started(a: MainActivity): List<Intent> =
        generateSequence { shadowOf(a).nextStartedActivity }.toList()

    @Test
    fun noDaysLeftAndNoAccountOpensMandatoryAccountScreenUntilSignedIn() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // First start: the backend counts this device's free days from now.
        ServerLink.start(a)
        // Waits until ServerLink.puertaOn holds, which the test takes as the first start having
        // been answered.
        assertTrue(Host.until { ServerLink.puertaOn(a) })
        assertEquals(BackendServer.FREE_DAYS, ServerLink.daysLeft(a))
        // Eight days later: the backend's record of the first start lies eight days back.
        val devices = File(backend.dir, "devices.json")
        val j = JSONObject(devices.readText())
        // Eight days in milliseconds is 8 × 24 × 3600 × 1000 = 691,200,000; the L keeps the
        // product a Long.
        j.getJSONObject(j.keys().next()).put("first", System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        devices.writeText(j.toString())
        ServerLink.start(a)
        // The test expects the days left, counted from eight days back, to reach zero or below.
        assertTrue(Host.until { ServerLink.daysLeft(a) <= 0 })

        // buildHome is called directly, because that is where the gate is checked.
        a.buildHome()
        // single() fails if the account screen was started zero times or more than once.
        val gate = started(a).single { it.component?.className == AccountActivity::class.java.name }
        // The default is false, so a missing extra fails the check.
        assertTrue(gate.getBooleanExtra("mandatory", false))

        // Creating an account on the account screen.
        val acc = Robolectric.buildActivity(AccountActivity::class.java, gate).setup().get()
        val root = acc.findViewById<ViewGroup>(android.R.id.content)
        val fields = mutableListOf<EditText>()
        fun collect(v: View) { if (v is EditText) fields += v; if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(root)
        fields[0].setText("ana@correo.pe"); fields[1].setText("secreto1")
        Host.find(root, "Crear cuenta")!!.performClick()
        assertTrue(Host.until { acc.isFinishing })
        // Read through the first activity, so the account must be kept outside any single activity
        // instance.
        assertTrue(ServerLink.hasAccount(a))

        // Next start: the gate no longer opens.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        b.buildHome()
        assertTrue(started(b).none { it.component?.className == AccountActivity::class.java.name })
    }

    /**
     * NATIVE graphics mode makes drawing produce real pixels in the bitmap.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePasswordEyeDrawsAtItsButtonsImageAlpha() {
        val acc = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val eye = Host.first(acc.window.decorView, ImageButton::class.java)!!
        // 100 out of a maximum of 255.
        eye.imageAlpha = 100
        val bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        eye.drawable.apply { setBounds(0, 0, 48, 48) }.draw(Canvas(bmp))
        val alphas = IntArray(48 * 48).also { bmp.getPixels(it, 0, 48, 0, 0, 48, 48) }.map { Color.alpha(it) }
        // Some pixel must be drawn, and none may be more opaque than the button's alpha; a fully
        // opaque pixel would read 255 and fail.
        assertTrue(alphas.max() in 1..100)
    }

    @Test
    fun wrongPasswordGivesNoAccount() {
        // With true the call creates the account; null means success.
        assertEquals(null, ServerLink.signIn(app, "ana@correo.pe", "secreto1", true))
        // Removing the token ends the session, so the next call must check the password.
        app.getSharedPreferences("serverlink", 0).edit().remove("token").commit()
        assertEquals("Correo o contraseña incorrectos", ServerLink.signIn(app, "ana@correo.pe", "otra", false))
        assertTrue(!ServerLink.hasAccount(app))
    }
}
