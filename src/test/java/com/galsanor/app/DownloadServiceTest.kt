package com.galsanor.app

import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun host() = HostMediaStore.install()

    @Test
    fun aDirectFileEndsInTheGalsanorFolder() {
        HostSite(mapOf("/clip.mp4" to ("video/mp4" to ByteArray(5000) { it.toByte() }))).use { site ->
            DownloadService.start(ctx, site.url("/clip.mp4"), "clip [Galsanor].mp4", "clip", "otros", "video",
                null, null, false, site.url("/clip.mp4"), false, null, null)
            val st = runDownloads()
            assertEquals(st.error, DownloadCenter.Status.DONE, st.status)
            assertEquals(5000L, HostMediaStore.fileOf("Download/Galsanor/Otros/Vídeos", "clip [Galsanor].mp4").length())
        }
    }

    @Test
    fun mp3IsEncodedByLameAt320AndStartsWithItsId3Tag() {
        // The host's decoder: the "compressed" samples are already 16-bit PCM (a 440 Hz tone).
        val pcm = ByteArray(44100 * 4).also { b ->
            for (i in 0 until 44100) {
                val v = (sin(i * 2 * Math.PI * 440 / 44100) * 12000).toInt()
                b[4 * i] = v.toByte(); b[4 * i + 1] = (v shr 8).toByte(); b[4 * i + 2] = v.toByte(); b[4 * i + 3] = (v shr 8).toByte()
            }
        }
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        val fmt = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000L) }
        val name = "tono [Galsanor]."
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(File(ctx.cacheDir, "dl"), "$name.part").absolutePath), fmt, pcm)
        HostSite(mapOf("/a.m4a" to ("audio/mp4" to ByteArray(3000)))).use { site ->
            DownloadService.start(ctx, site.url("/a.m4a"), name, "Tono", "youtube", "musica",
                null, null, true, "https://www.youtube.com/watch?v=tonoLA01", false, null, null)
            val st = runDownloads()
            assertEquals(st.error, DownloadCenter.Status.DONE, st.status)
            val mp3 = HostMediaStore.fileOf("Download/Galsanor/YouTube/Música", "tono [Galsanor].mp3").readBytes()
            assertArrayEquals("ID3".toByteArray(), mp3.copyOf(3))
            val audio = 10 + ((mp3[6].toInt() shl 21) or (mp3[7].toInt() shl 14) or (mp3[8].toInt() shl 7) or mp3[9].toInt())
            // MPEG-1 Layer III frame header, bitrate index 14 = 320 kbps.
            assertEquals(0xFF, mp3[audio].toInt() and 0xFF)
            assertEquals(0xE0, mp3[audio + 1].toInt() and 0xE0)
            assertEquals(14, (mp3[audio + 2].toInt() shr 4) and 0x0F)
            assertTrue(DownloadedSongs.isDownloaded(ctx, "https://www.youtube.com/watch?v=tonoLA01"))
        }
    }
}
