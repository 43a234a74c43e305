/*
 * Drives account sign-in from the settings screen against the local backend that HostedTest
 * starts, and checks that user lists and favourites reach the backend's backups folder and come
 * back after the local data is wiped. signInFromAjustes is the shared path: the settings screen,
 * then AccountActivity built from the intent that settings started, then back to settings. The
 * second test skips the UI. It calls ServerLink and BackupSync directly, and it points the server
 * property at an unreachable port before the backup fetch, so the restore flag must stay unset.
 */
package com.galsanor.app

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest : HostedTest() {
    /** Ajustes' "Cuenta" row opens the account screen (not mandatory), where [button] is tapped; back in Ajustes the row shows the account. */
    private fun signInFromAjustes(button: String) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the row lookup.
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        (Host.find(s.get().window.decorView, "Cuenta")!!.parent as View).performClick()
        val open = shadowOf(s.get()).nextStartedActivity
        // The default is true, so the check fails both when the extra is missing and when it is
        // true; the extra must be present and false.
        assertFalse(open.getBooleanExtra("mandatory", true))
        // Built from the captured intent, so the account screen gets the same extras it would get
        // in the app.
        val acc = Robolectric.buildActivity(AccountActivity::class.java, open).setup().get()
        val fields = mutableListOf<EditText>()
        // The walk is depth-first, so fields keeps layout order; the next line relies on the first
        // EditText being the address and the second the password.
        fun collect(v: View) { if (v is EditText) fields += v; if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(acc.window.decorView)
        fields[0].setText("ana@correo.pe"); fields[1].setText("secreto1")
        Host.find(acc.window.decorView, button)!!.performClick()
        // Host.until runs the main looper in 100 ms slices for up to 10 s, which gives the
        // sign-in's background work time to finish the activity.
        assertTrue(Host.until { acc.isFinishing })
        // Pausing and resuming settings lets the account row refresh; the next check expects a
        // view whose whole text is "ana".
        s.pause().resume()
        assertNotNull(Host.find(s.get().window.decorView, "ana"))
    }

    @Test
    fun signInFromAjustesPushesTheBackupAndAFreshInstallRestoresIt() {
        // A list and a favourite exist before sign-in, so there is local data to push.
        val list = PlaylistsStore.createUserList(app, "Para correr")
        PlaylistsStore.addEntry(app, list.id, PlaylistsStore.Entry("yt:kVt9Lp2xQaA", "Tono La", "Luna Andina",
            "https://www.youtube.com/watch?v=kVt9Lp2xQaA", true, null, 180_000))
        FavoritesStore.add(app, FavoritesStore.Fav("yt:mX3d8Qp1LzE", "Tono Mi", "Valeria Sol",
            "https://www.youtube.com/watch?v=mX3d8Qp1LzE", true, null, false, 200_000))
        // Creating the account within the free days, with local data: the backup is fetched, then pushed.
        signInFromAjustes("Crear cuenta")
        // backend.dir is a fresh temporary folder for each test, so any file found here was
        // written during this test.
        val backups = File(backend.dir, "backups")
        assertTrue(Host.until { backups.listFiles()!!.any { "Para correr" in it.readText() && "Tono Mi" in it.readText() } })

        // Fresh install: no local data; signing in again restores the lists and favourites.
        for (p in listOf("atomdown", "serverlink")) app.getSharedPreferences(p, 0).edit().clear().commit()
        // Both stores must be empty after the two preference files are cleared, so non-empty
        // stores later can only come from the restore.
        assertTrue(PlaylistsStore.all(app).isEmpty() && FavoritesStore.all(app).isEmpty())
        signInFromAjustes("Iniciar sesión")
        // Favourites becoming non-empty is taken as the sign that the restore has finished; the
        // lists are checked after it.
        assertTrue(Host.until { FavoritesStore.all(app).isNotEmpty() })
        // single() fails if the restore produced no list or more than one.
        val restored = PlaylistsStore.all(app).single()
        assertEquals("Para correr" to listOf("Tono La"), restored.name to restored.entries.map { it.title })
        assertEquals(listOf("Tono Mi"), FavoritesStore.all(app).map { it.title })
    }

    @Test
    fun aBackupFetchThatFailsAtSignInLeavesTheDeviceUnrestored() {
        PlaylistsStore.createUserList(app, "Para correr")
        // A null result means the account was made; a failed sign-in returns a message instead, as
        // in FreeDaysGateTest.
        assertEquals(null, ServerLink.signIn(app, "ana@correo.pe", "secreto1", true))
        System.setProperty("galsanor.server", "http://127.0.0.1:9") // the network fails from here on
        BackupSync.onSession(app)
        // The condition never holds, so this simply runs the looper for the full 2 s and lets the
        // failing background fetch end.
        Host.until(2000) { false }
        assertFalse(app.getSharedPreferences("atomdown", 0).getBoolean("backup_restored_once", false))
    }
}
