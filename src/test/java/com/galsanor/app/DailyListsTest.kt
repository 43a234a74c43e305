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
        var done = false
        LokyLists.ensureDaily(app) { done = true }
        assertTrue(Host.until(30_000) { done })
        val top = PlaylistsStore.get(app, LokyLists.ID_TOP)!!
        assertEquals(LokyLists.NAME_TOP to listOf("Tango del Puerto"), top.name to top.entries.map { it.title })
        val reco = PlaylistsStore.get(app, LokyLists.ID_RECO)!!
        // From the stand-in site: the declared taste leads, the country's trending songs join in.
        assertEquals(LokyLists.NAME_RECO, reco.name)
        assertTrue(reco.entries.all { it.uri.startsWith(System.getProperty("videosite.url")!!) })
        val titles = reco.entries.map { it.title }
        assertTrue(titles.containsAll(listOf("Noche de Salsa", "Bailando Contigo", "Perreo en la Luna")))
        // Trending is Peru's: songs that trend only elsewhere stay out.
        assertTrue(titles.none { it in setOf("Flamenco Nuevo", "Milonga Gris", "Carretera Norte") })
    }
}
