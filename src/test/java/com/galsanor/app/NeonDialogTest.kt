package com.galsanor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NeonDialogTest {

    @Test
    fun listDialogIsShownAndAnswered() {
        val act = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        var picked = -1
        var closed = false
        val d = NeonDialog.showList(act, "¿Cómo conseguiste Galsanor?", null, listOf("Amigos", "YouTube"),
            "Omitir", { picked = it }, { closed = true })
        assertTrue(d.isShowing)
        d.window!!.decorView.findText("YouTube")!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, picked)
        assertTrue(closed)
        assertFalse(d.isShowing)
    }
}
