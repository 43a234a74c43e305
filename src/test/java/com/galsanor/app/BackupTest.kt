package com.galsanor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest : HostedTest() {
    @Test
    fun playlistAndFavouriteArePushedAndRestoredOnAFreshInstall() {
        val list = PlaylistsStore.createUserList(app, "Para correr")
        PlaylistsStore.addEntry(app, list.id, PlaylistsStore.Entry("yt:kVt9Lp2xQaA", "Tono La", "Luna Andina",
            "https://www.youtube.com/watch?v=kVt9Lp2xQaA", true, null, 180_000))
        FavoritesStore.add(app, FavoritesStore.Fav("yt:mX3d8Qp1LzE", "Tono Mi", "Valeria Sol",
            "https://www.youtube.com/watch?v=mX3d8Qp1LzE", true, null, false, 200_000))
        // Signing in (as AccountActivity does) with local data: the backup is fetched, then pushed.
        assertNull(ServerLink.signIn(app, "ana@correo.pe", "secreto1", true))
        BackupSync.onSession(app)
        val backups = File(backend.dir, "backups")
        assertTrue(Host.until { backups.listFiles()!!.any { "Para correr" in it.readText() && "Tono Mi" in it.readText() } })

        // Fresh install: no local data; signing in again restores the lists and favourites.
        for (p in listOf("atomdown", "serverlink")) app.getSharedPreferences(p, 0).edit().clear().commit()
        assertTrue(PlaylistsStore.all(app).isEmpty() && FavoritesStore.all(app).isEmpty())
        assertNull(ServerLink.signIn(app, "ana@correo.pe", "secreto1", false))
        BackupSync.onSession(app)
        assertTrue(Host.until { FavoritesStore.all(app).isNotEmpty() })
        val restored = PlaylistsStore.all(app).single()
        assertEquals("Para correr" to listOf("Tono La"), restored.name to restored.entries.map { it.title })
        assertEquals(listOf("Tono Mi"), FavoritesStore.all(app).map { it.title })
    }
}
