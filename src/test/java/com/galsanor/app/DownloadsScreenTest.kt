package com.galsanor.app

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest : HostedTest() {
    /**
     * Runs before every test, so each one starts with HostMediaStore in place.
     */
    @Before fun mediaStore() { HostMediaStore.install() }

    private fun screen() = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()

    /**
     * Starts a download of a file served by site under /media and returns the state that
     * runDownloads reports for it.
     */
    private fun finished(file: String, kind: String): DownloadCenter.State {
        DownloadService.start(app, "http://127.0.0.1:${site.port()}/media/$file", file, file, "otros", kind,
            null, null, false, null, false, null, null)
        return runDownloads()
    }

    @Test
    fun showsARunningDownloadsProgressCancelsItAndOpensAFinishedOneInThePlayer() {
        // A server that sends half the file and then holds on.
        val hold = CountDownLatch(1)
        // Port 0 lets the system pick a free port, which is read back later through
        // slow.address.port.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/lento.mp4") { ex ->
                ex.sendResponseHeaders(200, 200_000)
                ex.responseBody.write(ByteArray(100_000)); ex.responseBody.flush()
                // The 10 s limit keeps the handler from blocking forever if the latch is never
                // released.
                hold.await(10, TimeUnit.SECONDS)
                // Wrapped in runCatching because the client may have closed the connection after
                // the cancel.
                runCatching { ex.responseBody.write(ByteArray(100_000)); ex.close() }
            }
            start()
        }
        try {
            DownloadService.start(app, "http://127.0.0.1:${slow.address.port}/lento.mp4", "lento.mp4", "Lento", "otros",
                "video", null, null, false, null, false, null, null)
            startDownloadServices()
            // Only half the bytes arrive, so progress must land in 1..50; for example, 100,000 of
            // 200,000 bytes gives at most 50.
            assertTrue(Host.until { DownloadCenter.all().last().progress in 1..50 })
            // Read once, so the screen must show this exact percentage.
            val pct = DownloadCenter.all().last().progress
            val a = screen()
            assertTrue(Host.texts(a.window.decorView).any { it.startsWith("Descargando · $pct%") })
            Host.find(a.window.decorView, "Cancelar")!!.performClick()
            startDownloadServices()
            // Releases the held handler after the cancel so the server thread can end.
            hold.countDown()
            assertEquals(DownloadCenter.Status.CANCELLED, runDownloads().status)
            assertTrue(Host.until { Host.texts(a.window.decorView).contains("Cancelada") })
        } finally { slow.stop(0) }

        val done = finished("tono-la-128k.m4a", "musica")
        val a = screen()
        Host.find(a.window.decorView, "Abrir")!!.performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(AudioPlayerActivity::class.java.name, play.component!!.className)
        // The player must get the saved uri for this download's id as its data.
        assertEquals(DownloadService.savedUri(done.id), play.data)
    }

    @Test
    fun trimsADownloadedSongAndSharesTheClip() {
        val done = finished("tono-mi-128k.m4a", "musica")
        // The host's extractor: the copied song has one 10 s AAC track.
        val samples = ByteArray(3000) { (it % 251).toByte() }
        // The duration is in microseconds: 10,000,000 µs is 10 s, which the bar reports as 10,000
        // ms.
        val fmt = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1).apply { setLong(MediaFormat.KEY_DURATION, 10_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(app.cacheDir, "trim_src/${done.fileName}").absolutePath), fmt, samples)
        // Registers the provider under the authority that the shared clip uri uses.
        Robolectric.setupContentProvider(AtomProvider::class.java, "com.galsanor.app.files")

        val a = screen()
        Host.find(a.window.decorView, "Recortar")!!.performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val bar = Host.first(d.window!!.decorView, TrimRangeBar::class.java)!!
        assertEquals(10_000L, bar.durationMs)
        // Selects the range from 2 s to 5 s.
        bar.startMs = 2_000L; bar.endMs = 5_000L
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the work behind the positive button can start the chooser.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val clip = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The space before "(recorte)" is percent-encoded as %20 in the uri.
        assertEquals("content://com.galsanor.app.files/share/tono-mi-128k%20(recorte).m4a", clip.toString())
        // The clip read back through the provider must equal the registered samples byte for byte.
        assertArrayEquals(samples, app.contentResolver.openInputStream(clip)!!.readBytes())
    }

    @Test
    fun trimReadsTheDurationOfASongThatAlsoHasATrackWithoutOne() {
        val done = finished("tono-mi-128k.m4a", "musica")
        val src = DataSource.toDataSource(File(app.cacheDir, "trim_src/${done.fileName}").absolutePath)
        // The first track carries a 10 s duration.
        ShadowMediaExtractor.addTrack(src, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1).apply { setLong(MediaFormat.KEY_DURATION, 10_000_000L) }, ByteArray(3000))
        // A timed-metadata track, which carries no duration.
        ShadowMediaExtractor.addTrack(src, MediaFormat().apply { setString(MediaFormat.KEY_MIME, "application/id3") }, ByteArray(10))
        Host.find(screen().window.decorView, "Recortar")!!.performClick()
        // The second track has no KEY_DURATION, yet the bar must still read 10,000 ms from the
        // first one.
        assertEquals(10_000L, Host.first(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, TrimRangeBar::class.java)!!.durationMs)
    }
}
