/*
 * Seeds HostMediaStore with three songs, two of which share a title and an artist that differs
 * only in case, and checks that DuplicatesActivity groups them, pre-checks one and deletes it.
 * Delete confirmation is turned off in the atomdown preferences, so the click deletes at once.
 */
package com.galsanor.app

import android.content.Context
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DuplicatesActivityTest {
    @Test
    fun findsTwoCopiesOfASongAndDeletesThePickedOne() {
        val store = HostMediaStore.install()
        store.add("Hips.mp3", "Hips Don't Lie", "Shakira", 218000, bytes = ByteArray(300))
        // The artist differs in case and the duration by 1000 ms, yet this must still count as a
        // copy.
        val copy = store.add("Hips (1).mp3", "Hips Don't Lie", "SHAKIRA", 219000, "Download/", ByteArray(200))
        store.add("Otra.mp3", "Otra", "Otro", 100000)
        RuntimeEnvironment.getApplication().getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .edit().putBoolean("pref_confirm_delete", false).commit()

        val act = Robolectric.buildActivity(DuplicatesActivity::class.java).setup().get()
        val root = act.window.decorView
        Host.until { "2 copias" in Host.texts(root) }
        val boxes = Host.all(root, CheckBox::class.java)
        // Only the second box starts checked and it is labelled Hips.mp3, so that file is the one
        // deleted; the query below still finds copy.
        assertEquals(listOf(false, true), boxes.map { it.isChecked })
        assertEquals(true, boxes[1].text.startsWith("Hips.mp3"))

        Host.find(root, "Eliminar copias marcadas")!!.performClick()
        // Three songs minus the one deleted leaves 2.
        assertEquals(2, store.count())
        RuntimeEnvironment.getApplication().contentResolver.query(copy, null, null, null, null)!!
            .use { assertEquals(1, it.count) }
        Host.until { "No hay canciones repetidas" in Host.texts(root) }
    }
}
