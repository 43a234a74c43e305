/*
 * Checks that the "bubble" flag in the remoteconfig preferences starts and stops BubbleService
 * through BubbleService.sync, and that tapping the overlay view the service adds opens
 * ShareActivity. The overlay permission is granted through ShadowSettings first. The service is
 * then created by hand from the captured intent, because Robolectric only records startService
 * calls.
 */
package com.galsanor.app

import android.content.Context
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
    /**
     * Not a HostedTest, so no local servers run for this test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theRemoteFlagStartsTheBubbleWhoseTapOpensThePanelForTheCopiedLink() {
        ShadowSettings.setCanDrawOverlays(true)
        // commit() writes synchronously, so sync reads the new value.
        app.getSharedPreferences("remoteconfig", Context.MODE_PRIVATE).edit().putBoolean("bubble", true).commit()
        BubbleService.sync(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(BubbleService::class.java.name, started.component!!.className)
        // create() runs onCreate, where the bubble view must be added to the window manager.
        val svc = Robolectric.buildService(BubbleService::class.java, started).create().get()
        val wm = svc.getSystemService(WindowManager::class.java)
        // single() requires exactly one view added to the window manager.
        val bubble = (org.robolectric.shadow.api.Shadow.extract<ShadowWindowManagerImpl>(wm)).views.single()
        bubble.performClick()
        val panel = shadowOf(app).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, panel.component!!.className)
        assertTrue(panel.getBooleanExtra("bubble_tap", false))

        // With the flag off, sync must issue a stopService for the same class, which Robolectric
        // records as nextStoppedService.
        app.getSharedPreferences("remoteconfig", Context.MODE_PRIVATE).edit().putBoolean("bubble", false).commit()
        BubbleService.sync(app)
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
