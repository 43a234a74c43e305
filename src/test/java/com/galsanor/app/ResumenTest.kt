/*
 * Tests the listening summary. Play history is built with FavoritesStore.noteFullListen, then
 * ResumenActivity is opened through "Para ti", and its totals, top song and top singer are checked
 * both on screen and in the share text. A second test checks that a history already holding many
 * songs still takes in a new one as the most recent.
 */
package com.galsanor.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The listening summary from the play history, and "Compartir mi resumen", opened from "Para ti". */
@RunWith(RobolectricTestRunner::class)
class ResumenTest {
    @Test
    fun summaryShowsTotalsTopSongsAndSingersAndSharesThem() {
        val app = RuntimeEnvironment.getApplication()
        // Notes the same song as a full listen [n] times.
        fun heard(id: String, title: String, artist: String, n: Int) = repeat(n) {
            FavoritesStore.noteFullListen(app, MusicService.TrackItem(Uri.parse("http://127.0.0.1:9/watch?v=$id"), title, null, artist, null), true)
        }
        // These add up to 6 + 3 + 2 = 11 listens of 3 distinct songs. Luna Andina reaches 6 + 3 =
        // 9 listens and leads, and Ojos Color Café, with 6, is the top song.
        heard("kVt9Lp2xQaA", "Ojos Color Café", "Luna Andina", 6)
        heard("Qm3RzT8wLbc", "Amor de Madrugada", "Luna Andina", 3)
        heard("pX7nD2kYs0E", "Río Sin Orilla", "Los Cóndores del Sur", 2)
        // Opened from its entry in "Para ti".
        val paraTi = Robolectric.buildActivity(RecommendationsActivity::class.java).setup().get()
        Host.find(paraTi.window.decorView, "Tu resumen")!!.performClick()
        // The summary is built from the very intent that "Tu resumen" started.
        val a = Robolectric.buildActivity(ResumenActivity::class.java, shadowOf(paraTi).nextStartedActivity).setup().get()
        val shown = Host.texts(a.window.decorView)
        assertTrue(shown.containsAll(listOf("11", "escuchas en total · 3 canciones distintas", "Ojos Color Café", "6 veces",
            "TUS CANTANTES DE SIEMPRE", "Luna Andina", "9 escuchas", "Los Cóndores del Sur", "2 escuchas")))
        Host.find(a.window.decorView, "Compartir mi resumen")!!.performClick()
        // The started intent is a chooser, and the actual send intent is inside it as
        // EXTRA_INTENT.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The full text is the failure message, so a mismatch shows what was actually shared.
        assertTrue(text, text.contains("Escuchas: 11") && text.contains("Mi canción de siempre: Ojos Color Café — Luna Andina (6 veces)") &&
            text.contains("Mi cantante de siempre: Luna Andina (9 escuchas)"))
    }

    @Test
    fun aNewSongEntersAFullHistory() {
        val app = RuntimeEnvironment.getApplication()
        fun heard(n: Int) = FavoritesStore.noteFullListen(app, MusicService.TrackItem(Uri.parse("http://127.0.0.1:9/watch?v=t$n"), "Tema $n", null, "Luna Andina", null), true)
        // 100 songs, each heard twice, make 200 listens before the new song is heard once.
        for (n in 1..100) repeat(2) { heard(n) }
        heard(101)
        // The new song, although heard only once, is the most recent entry.
        assertEquals("Tema 101", FavoritesStore.recentHeard(app, 1).single().title)
    }
}
