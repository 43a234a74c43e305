/*
 * Checks that the update check and the remote config fall back when their fetches fail. It also
 * checks that two services keep their built-in addresses when no system property points elsewhere.
 */
package com.galsanor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateConfigTest : HostedTest() {
    @Test
    fun updateCheckAndRemoteConfigFallBackAtTheirBlankAddresses() {
        // A config kept from an earlier start stays when the fetch fails.
        app.getSharedPreferences("remoteconfig", 0).edit().putString("announcement", "Hola").commit()
        var configDone = false
        // Both calls finish through callbacks; each callback sets its flag, and Host.until waits
        // for both.
        RemoteConfig.fetch(app) { configDone = true }
        var update: UpdateChecker.UpdateInfo? = null
        var updateDone = false
        UpdateChecker.check(app) { update = it; updateDone = true }
        assertTrue(Host.until { configDone && updateDone })
        assertEquals("Hola", RemoteConfig.current(app).announcement)
        assertNull(update)
    }

    @Test
    fun servicesKeepTheirOwnAddressesWhenNoSettingPointsElsewhere() {
        // clearProperty returns the previous value, so the map keeps what each property held for
        // restoring later.
        val kept = listOf("archive.url", "lyrics.url").associateWith { System.clearProperty(it) }
        try {
            assertEquals("https://archive.org/services/img/libro", LibriVox.coverUrl("libro"))
            assertEquals("https://lrclib.net/api/get?x=1", LyricsStore.siteUrl("https://lrclib.net/api/get?x=1"))
        } finally {
            // Only properties that had a value are set back; those that were unset stay cleared.
            kept.forEach { (k, v) -> if (v != null) System.setProperty(k, v) }
        }
    }
}
