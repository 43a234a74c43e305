/*
 * Robolectric tests that drive MusicLibraryActivity over songs seeded into HostMediaStore. They
 * cover the folder and all-songs listings, playing a folder into MusicService's queue, renaming
 * and deleting through a row's menu, and measuring a song's loudness so that its gain is applied
 * on the next play. Each test installs a fresh store, grants READ_MEDIA_AUDIO and creates a
 * MusicService before it opens the activity, and destroys the service afterwards. Row helpers find
 * a title by its text and climb the view tree to reach the clickable row or its menu button.
 * Playback is checked through MusicService's static accessors.
 */
package com.galsanor.app

import android.Manifest
import android.content.Context
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicLibraryActivityTest {
    /**
     * A getter, so every use asks RuntimeEnvironment for the current application instead of
     * keeping one across tests.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var store: HostMediaStore
    private lateinit var svc: ServiceController<MusicService>

    @Before fun host() {
        store = HostMediaStore.install()
        // Granted before any test calls open(), so the permission is already in place when the
        // activity reads the library.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Created before any activity exists, and destroyed in @After so that no service carries
        // over into the next test.
        svc = Robolectric.buildService(MusicService::class.java).create()
    }
    @After fun stopService() { svc.destroy() }

    private fun open(): View {
        val root = Robolectric.buildActivity(MusicLibraryActivity::class.java).setup().get().window.decorView
        // The listing may not be on screen right after setup, so this polls until the "Todas las
        // canciones" entry appears.
        Host.until { "Todas las canciones" in Host.texts(root) }
        return root
    }
    /**
     * The title text sits two levels below the clickable row, so the click goes to the
     * grandparent. A layout change in the row's nesting would make this click the wrong view.
     */
    private fun tapRow(root: View, text: String) = (Host.find(root, text)!!.parent.parent as View).performClick()
    private fun menu(root: View, song: String, item: String) {
        // Here the title's direct parent is the row, and its last ImageButton is the one that
        // opens the item dialog. Host.tap then picks [item] in that dialog by its text.
        val row = Host.find(root, song)!!.parent as android.view.ViewGroup
        (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<ImageButton>().last().performClick()
        Host.tap(Host.dialog()!!, item)
    }

    @Test
    fun listsSongsByFolderAndInAllSongsAndPlaysAFolder() {
        // Durations are in milliseconds: B is 120 s, A is 60 s and C is 30 s. That gives 210 s in
        // all (shown as "3 min"), 90 s in ATDown (shown as "1 min") and 120 s in Otros ("2 min"),
        // so minutes are rounded down.
        val b = store.add("B.mp3", "B", "Uno", 120_000, "Music/Otros/")
        val a = store.add("A [AT].mp3", "A", "Dos", 60_000, "Music/ATDown/")
        val c = store.add("C.mp3", "C", null, 30_000, "Music/ATDown/")
        // Registering each URI with the player shadow lets MediaPlayer prepare it. Without this,
        // playing the folder would not start.
        for (u in listOf(a, b, c)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, u), ShadowMediaPlayer.MediaInfo(30_000, 10))
        val root = open()
        // Galsanor/ATDown folders come first, then by name.
        val labels = Host.texts(root)
        // The first label after "Todas las canciones" is its own summary, followed by each
        // folder's name and its summary. The "›" chevrons are filtered out so that only these five
        // labels are compared.
        assertEquals(listOf("3 canciones · 3 min", "ATDown", "2 canciones · 1 min", "Otros", "1 canciones · 2 min"),
            labels.subList(labels.indexOf("Todas las canciones") + 1, labels.size).filter { it != "›" }.take(5))

        tapRow(root, "Todas las canciones")
        assertEquals(listOf("A", "B", "C"), Host.texts(root).filter { it in setOf("A", "B", "C") })
        // The back control is found by its content description, and single() fails if none or more
        // than one view matches.
        val back = ArrayList<View>().also { root.findViewsWithText(it, "Atrás", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        back.single().performClick()

        tapRow(root, "ATDown")
        Host.find(root, "▶  Reproducir todo")!!.performClick()
        // Lets the main looper run the queued prepare and start, so the queue and the playing
        // state are readable afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Queue titles are the display names with their extensions and tags, not the titles "A"
        // and "C" that the rows show.
        assertEquals(listOf("A [AT].mp3", "C.mp3"), MusicService.queueSnapshot().map { it.title })
        assertEquals(a, MusicService.currentUri())
        assertTrue(MusicService.isPlaying())
    }

    @Test
    fun renamesAndDeletesSongsWithAndWithoutConfirmation() {
        val old = store.add("Vieja.mp3", "Vieja", null, 60_000, "Music/Mias/")
        store.add("Borrar.mp3", "Borrar", null, 60_000, "Music/Mias/")
        store.add("Quitar.mp3", "Quitar", null, 60_000, "Music/Mias/")
        val root = open()
        tapRow(root, "Mias")

        menu(root, "Vieja", "Editar nombre")
        val rename = Host.dialog()!!.window!!.decorView
        Host.first(rename, EditText::class.java)!!.setText("Nueva")
        Host.find(rename, "Guardar")!!.performClick()
        // The new name is saved to the store with the original ".mp3" extension kept, so "Nueva"
        // becomes "Nueva.mp3".
        ctx.contentResolver.query(old, arrayOf("_display_name"), null, null, null)!!
            .use { it.moveToFirst(); assertEquals("Nueva.mp3", it.getString(0)) }
        Host.until { "Nueva" in Host.texts(root) }

        // Confirmation is asked by default.
        menu(root, "Borrar", "Eliminar")
        // The count is still 3 because choosing "Eliminar" only opened the confirmation dialog.
        assertEquals(3, store.count())
        // Takes the last view in the confirmation dialog whose text is "Eliminar" and clicks it,
        // which drops the count from 3 to 2.
        Host.all(Host.dialog()!!.window!!.decorView, TextView::class.java).last { it.text == "Eliminar" }.performClick()
        assertEquals(2, store.count())
        Host.until { "Borrar" !in Host.texts(root) && "Quitar" in Host.texts(root) }

        // commit() writes the preference synchronously, so the very next menu action already reads
        // it as false.
        ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE).edit().putBoolean("pref_confirm_delete", false).commit()
        menu(root, "Quitar", "Eliminar")
        // With confirmation off, choosing "Eliminar" deletes at once: the count goes from 2 to 1
        // and no dialog is involved.
        assertEquals(1, store.count())
    }

    @Test
    fun librarySongIsMeasuredAndGetsItsGainOnTheNextPlay() {
        val song = store.add("Tono.mp3", "Tono", null, 60_000, "Music/Mias/")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, song), ShadowMediaPlayer.MediaInfo(60_000, 10))
        // The host's decoder and the file's track: 16-bit PCM at 8231/32768 (-12 dB), so the gain is -10 dB.
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        // 88,200 bytes make 44,100 16-bit samples, which is one second of mono audio at 44.1 kHz.
        // Each sample is 8231 stored little-endian, with the low byte first and the high byte
        // second.
        val pcm = ByteArray(88_200) { if (it % 2 == 0) (8231 and 0xFF).toByte() else (8231 shr 8).toByte() }
        // The track is registered under the song file's absolute path in filesDir/media, built
        // from its relative folder and its display name.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(ctx.filesDir, "media/Music/Mias/Tono.mp3").absolutePath),
            MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), pcm)
        var created: android.media.MediaPlayer? = null
        // Keeps the last MediaPlayer created, so its volume can be read after the second play.
        ShadowMediaPlayer.setCreateListener { mp, _ -> created = mp }
        val root = open()
        tapRow(root, "Mias")
        (Host.find(root, "Tono")!!.parent as View).performClick()
        assertTrue(Host.until { LoudnessAnalyzer.getGain(ctx, song.toString()) != null })
        assertEquals(-10f, LoudnessAnalyzer.getGain(ctx, song.toString())!!, 0.01f)
        (Host.find(root, "Tono")!!.parent as View).performClick()
        Host.until { MusicService.isPlaying() }
        // A gain of -10 dB becomes 10^(-10/20), which is about 0.316 as a linear volume on the
        // left channel.
        assertEquals(0.316f, shadowOf(created).leftVolume, 0.001f)
    }
}
