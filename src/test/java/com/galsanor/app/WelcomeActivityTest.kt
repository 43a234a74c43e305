/*
 * Walks the welcome tour. One instance is closed with Saltar. Another is paged with Continuar
 * until its last click finishes the activity.
 */
package com.galsanor.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Test
    fun tourWalksFourPagesAndFinishes() {
        val skipped = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        Host.find(skipped.window.decorView, "Saltar")!!.performClick()
        assertTrue(skipped.isFinishing)

        val act = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val root = act.window.decorView
        val next = Host.find(root, "Continuar") as TextView
        // The page container is found as the second child of Saltar's grandparent, so this test
        // depends on the layout's nesting.
        val pages = (Host.find(root, "Saltar")!!.parent.parent as ViewGroup).getChildAt(1) as ViewGroup
        assertEquals(4, pages.childCount)
        for (page in 1..3) {
            next.performClick()
            // A second of main-looper time lets posted page changes run before visibility is
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // single() asserts that exactly one page is visible and that it is the page just
            // reached.
            assertEquals(page, (0 until 4).single { pages.getChildAt(it).visibility == View.VISIBLE })
        }
        assertEquals("¡A escuchar!", next.text.toString())
        // INVISIBLE hides Saltar on the last page while keeping its space in the layout.
        assertEquals(View.INVISIBLE, Host.find(root, "Saltar")!!.visibility)
        assertFalse(act.isFinishing)
        next.performClick()
        assertTrue(act.isFinishing)
    }
}
