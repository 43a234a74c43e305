/*
 * Checks that LokyLists.ensureDaily builds two playlists from the saved profile: a top list taken
 * from favourites and a recommendation list taken from the video site server that HostedTest
 * starts. Country and genres are saved through ServerLink first. MainActivity is brought up before
 * the call, and the callback sets done, which the test polls.
 */
package com.galsanor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyListsTest : HostedTest() {
    @Test
    fun ensureDailyBuildsTopAndRecommendationForTheProfile() {
        ServerLink.saveCountry(app, "PE")
        ServerLink.saveTasteGenres(app, listOf("Salsa"))
        FavoritesStore.add(app, FavoritesStore.Fav("yt:Mn8Bv6cXz4Q", "Tango del Puerto", "Camila Ferrán",
            "https://www.youtube.com/watch?v=Mn8Bv6cXz4Q", true, null, false, 244_000))
        // The app in the foreground (the searches wait for it).
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The callback sets this flag, and Host.until polls it between looper slices.
        var done = false
        LokyLists.ensureDaily(app) { done = true }
        // Waits 30 s instead of the default 10 s, because the recommendation list needs several
        // searches.
        assertTrue(Host.until(30_000) { done })
        val top = PlaylistsStore.get(app, LokyLists.ID_TOP)!!
        // The top list holds only the single favourite saved above.
        assertEquals(LokyLists.NAME_TOP to listOf("Tango del Puerto"), top.name to top.entries.map { it.title })
        val reco = PlaylistsStore.get(app, LokyLists.ID_RECO)!!
        // From the stand-in site: the declared taste leads, the country's trending songs join in, and no other song.
        assertEquals(LokyLists.NAME_RECO, reco.name)
        // Every entry must start with the base URL that Host.videoSite stores in videosite.url.
        assertTrue(reco.entries.all { it.uri.startsWith(System.getProperty("videosite.url")!!) })
        // Compared as sets, so neither order nor repeats matter; any title outside these nine
        // fails.
        assertEquals(setOf("Noche de Salsa", "Bailando Contigo", "Perreo en la Luna", "Ojos Color Café", "Amor de Madrugada",
            "Río Sin Orilla", "Fiesta en el Barrio", "Cumbia del Sol", "Valle Verde"), reco.entries.map { it.title }.toSet())
    }
}
