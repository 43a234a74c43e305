/*
 * Drives the share screen the way a text share would start it, then checks what reaches the
 * device's media store. share() builds the activity and its panel. resolvedAndTap() waits for the
 * link to resolve, then picks a quality and presses download. runDownloads() from the base class
 * runs the queued job and reports its status and error. HostMediaStore is installed before each
 * test, so every file check reads what the download wrote there.
 */
package com.galsanor.app

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaFormat
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ShareTest : HostedTest() {
    private val song = "https://www.youtube.com/watch?v=kVt9Lp2xQaA"

    /**
     * Installs the store the files are read back from before any screen opens.
     */
    @Before fun mediaStore() { HostMediaStore.install() }

    /** The share panel for [text], past the integrity gate. */
    private fun share(text: String): ActivityController<ShareActivity> {
        // Only create() is driven on the controller; the panel comes from calling buildPanel()
        // directly, and the controller is returned so each test reaches the activity through
        // get().
        val c = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).create()
        c.get().buildPanel()
        return c
    }

    private fun ShareActivity.resolvedAndTap(chip: Int) {
        // An enabled download button is taken as the sign that the link resolved; asserting
        // Host.until's result makes a link that never resolves fail here rather than at a later
        // click.
        assertTrue(Host.until { findViewById<android.view.View>(R.id.downloadButton).isEnabled })
        // The quality chip is clicked before download so the job is queued with that quality.
        findViewById<android.view.View>(chip).performClick()
        findViewById<android.view.View>(R.id.downloadButton).performClick()
    }

    @Test
    fun aYouTubeLinkDownloadsAt720p() {
        // The link sits after other words in the shared text, so the panel has to find it inside
        // the message.
        val a = share("Mira esto $song").get()
        a.resolvedAndTap(R.id.q720)
        val st = runDownloads()
        // st.error is the failure message, so a failed job reports its own error text.
        assertEquals(st.error, DownloadCenter.Status.DONE, st.status)
        val f = HostMediaStore.fileOf("Download/Galsanor/YouTube/Vídeos", "Ojos Color Café [Galsanor] 720p.mp4")
        // The saved file must match the served 720p media byte for byte.
        assertArrayEquals(File("stubs/videosite/media/tono-la-720p.mp4").readBytes(), f.readBytes())
    }

    @Test
    fun mp3AltaCalidadIsDecodedEncodedByLameAt320AndTagged() {
        // The host's decoder: the "compressed" samples are already 16-bit PCM (a 440 Hz tone, 1 s, stereo).
        val pcm = ByteArray(44100 * 4).also { b ->
            for (i in 0 until 44100) {
                // Amplitude 12000 stays inside the signed 16-bit range; each of the 44100 samples
                // is written for both channels little-endian, low byte first, so 4 bytes per frame
                // give 176400 bytes for the one second.
                val v = (sin(i * 2 * Math.PI * 440 / 44100) * 12000).toInt()
                for (c in 0..1) { b[4 * i + 2 * c] = v.toByte(); b[4 * i + 2 * c + 1] = (v shr 8).toByte() }
            }
        }
        // The registered decoder copies each input buffer straight to its output, so the PCM above
        // comes out of decoding unchanged.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        val fmt = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000L) }
        // The track is registered under the partial download's path in cacheDir/dl, since the
        // shadow extractor serves data only for a matching data source; the 1,000,000 µs duration
        // matches the one second of samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(app.cacheDir, "dl/Ojos Color Café [Galsanor]..part").absolutePath), fmt, pcm)

        // The music chip picks the MP3 conversion instead of a video quality.
        share(song).get().resolvedAndTap(R.id.qMusic)
        val st = runDownloads()
        assertEquals(st.error, DownloadCenter.Status.DONE, st.status)
        val mp3 = HostMediaStore.fileOf("Download/Galsanor/YouTube/Música", "Ojos Color Café [Galsanor].mp3").readBytes()
        // Mp3Converter's ID3v2.3 tag with the title, then LAME's first frame: MPEG-1 Layer III at 320 kbps.
        assertArrayEquals("ID3".toByteArray() + byteArrayOf(3, 0, 0), mp3.copyOf(6))
        // The ID3v2 header is 10 bytes, so the first frame's ID starts at offset 10.
        assertEquals("TIT2", String(mp3, 10, 4))
        // The title is read from offset 23, past the 10-byte tag header, the 10-byte frame header
        // and three more bytes; its 15 characters in UTF-16LE take 30 bytes.
        assertEquals("Ojos Color Café", String(mp3, 23, 30, Charsets.UTF_16LE))
        // The tag size in bytes 6 to 9 is syncsafe, with 7 bits per byte, and counts what follows
        // the 10-byte header; adding 10 gives the offset of the first audio frame.
        val audio = 10 + ((mp3[6].toInt() shl 21) or (mp3[7].toInt() shl 14) or (mp3[8].toInt() shl 7) or mp3[9].toInt())
        // Both bytes are masked to 0..255 before joining, so the sign of Kotlin's Byte doesn't
        // leak into the 16-bit value.
        assertEquals(0xFFFB, ((mp3[audio].toInt() and 0xFF) shl 8) or (mp3[audio + 1].toInt() and 0xFF))
        // The top four bits of the frame header's third byte are the bitrate index; for MPEG-1
        // Layer III, index 14 is 320 kbps.
        assertEquals(14, (mp3[audio + 2].toInt() shr 4) and 0x0F)
    }

    @Test
    fun aDirectMediaUrlDownloadsWithoutResolving() {
        val url = "http://127.0.0.1:${site.port()}/media/tono-mi-128k.m4a"
        val a = share(url).get()
        // An empty note shows the panel raised no notice for a direct media link.
        assertEquals("", a.findViewById<TextView>(R.id.shareNote).text.toString())
        // Download is clicked without waiting for any resolving.
        a.findViewById<android.view.View>(R.id.downloadButton).performClick()
        assertEquals(DownloadCenter.Status.DONE, runDownloads().status)
        assertArrayEquals(File("stubs/videosite/media/tono-mi-128k.m4a").readBytes(),
            HostMediaStore.fileOf("Download/Galsanor/Otros/Música", "tono-mi-128k [Galsanor].m4a").readBytes())
    }

    @Test
    fun withNoNetworkThePanelSaysSinConexionAndDoesNotResolve() {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        // With no active network info, the ConnectivityManager reports the device offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        val a = share(song).get()
        assertEquals("Sin conexión — revisa tu señal e inténtalo de nuevo", a.findViewById<TextView>(R.id.shareNote).text.toString())
        // Two seconds of main-looper time pass, so any delayed resolve would have run; the title
        // still holds its default label, showing none did.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals("YouTube", a.findViewById<TextView>(R.id.shareTitle).text.toString())
    }

    @Test
    fun aLinkAlreadyDownloadedIsOfferedAsSuchAndAPresentFileAsReplaceOrCopy() {
        share(song).get().resolvedAndTap(R.id.q720)
        assertEquals(DownloadCenter.Status.DONE, runDownloads().status)
        // Another quality of the same link: "Ya lo descargaste".
        share(song).get().resolvedAndTap(R.id.q360)
        // Picking another quality of a link that was already downloaded is answered with this
        // dialog.
        assertEquals("Ya lo descargaste", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // A file already in its folder (a direct link shared again): "Reemplazar / Guardar copia"; a copy gets the next name.
        val url = "http://127.0.0.1:${site.port()}/media/tono-mi-128k.m4a"
        share(url).get().findViewById<android.view.View>(R.id.downloadButton).performClick()
        assertEquals(DownloadCenter.Status.DONE, runDownloads().status)
        // The same direct link, shared again, finds its file already in the folder.
        share(url).get().findViewById<android.view.View>(R.id.downloadButton).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Reemplazar", d.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // The neutral button saves a copy instead of replacing the file.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(DownloadCenter.Status.DONE, runDownloads().status)
        // The copy takes " (2)" before the extension and sits next to the first file.
        assertTrue(HostMediaStore.fileOf("Download/Galsanor/Otros/Música", "tono-mi-128k [Galsanor] (2).m4a").isFile)
    }

    @Test
    fun aListCodeIsImportedAndTheListsScreenOpens() {
        val entry = PlaylistsStore.Entry("k1", "Ojos Color Café", "Luna Andina", song, true, null)
        // encode returns a nullable result; the !! makes a null fail the test here.
        val code = SharedListCodec.encode(PlaylistsStore.Playlist("x", "Para el viaje", PlaylistsStore.OWNER_USER, listOf(entry), ""))!!
        // The code is embedded in a longer message, as a user would share it.
        val a = share("Te paso mi lista: $code").get()
        // single() also asserts that exactly one list has that name, so a duplicate import would
        // fail.
        assertEquals(listOf("Ojos Color Café"), PlaylistsStore.all(app).single { it.name == "Para el viaje" }.entries.map { it.title })
        // The import then opens the lists screen, seen as the next activity started.
        assertEquals(PlaylistsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
