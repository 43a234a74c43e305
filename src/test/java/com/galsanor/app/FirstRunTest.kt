/*
 * Walks through the first-run questions shown by MainActivity, answering each in turn, then checks
 * the answers through the ServerLink getters and the backend's devices.json. next() waits for a
 * dialog that is not an AlertDialog and records its first text as the question. After
 * ServerLink.start, only country and source may appear in the backend file.
 */
package com.galsanor.app

import android.app.AlertDialog
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FirstRunTest : HostedTest() {
    @Test
    fun questionsAreAskedInOrderAndReadBackThroughServerLink() {
        // Stored before the activity is built, so MainActivity reads it on its first setup.
        app.getSharedPreferences("atomdown", 0).edit().putBoolean("welcomed_v6", true).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = mutableListOf<String>()
        fun next(): android.app.Dialog {
            // AlertDialogs are excluded, so only the question dialogs are counted.
            assertTrue(Host.until { Host.dialog().let { it != null && it !is AlertDialog } })
            val d = Host.dialog()!!
            // The first visible text in layout order is taken as the question.
            asked += Host.texts(d.window!!.decorView).first()
            return d
        }
        Host.tap(next(), "Perú")
        next().let { Host.first(it.window!!.decorView, EditText::class.java)!!.setText("Ana"); Host.tap(it, "Guardar") }
        Host.tap(next(), "Elegir mis géneros")
        next().let { Host.tap(it, "Salsa"); Host.tap(it, "Rock"); Host.tap(it, "Guardar") }
        Host.tap(next(), "Por WhatsApp")
        // Waits for the last question to close; the result is not asserted.
        Host.until { Host.dialog() == null || Host.dialog() is AlertDialog }

        assertEquals(listOf("¿Cuál es tu país de residencia?", "¿Cómo quieres que te llamemos?",
            "¿Cómo quieres descubrir música?", "Tus géneros", "¿Cómo conseguiste Galsanor?"), asked)
        assertEquals("PE", ServerLink.countryCode(a))
        assertEquals("Ana", ServerLink.userName(a))
        // The genres come back in the order they were tapped.
        assertEquals(listOf("Salsa", "Rock"), ServerLink.tasteGenres(a))
        assertTrue(ServerLink.tasteAsked(a) && ServerLink.sourceAsked(a))
        // Country and source reach the backend with the start notice; name and taste stay on the phone.
        ServerLink.start(a)
        val devices = File(backend.dir, "devices.json")
        assertTrue(Host.until { devices.exists() })
        // devices.json is an object keyed by device; only one device has started, so the first key
        // is taken.
        val d = JSONObject(devices.readText()).let { it.getJSONObject(it.keys().next()) }
        assertEquals("PE" to "whatsapp", d.getString("country") to d.getString("source"))
        // Searches the raw file text, so the name and the genre must appear nowhere in it.
        assertTrue("Ana" !in devices.readText() && "Salsa" !in devices.readText())
    }
}
