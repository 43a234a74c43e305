package com.galsanor.app

import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import videosite.VideoSite

/** Online songs through OnlineAudio, NewPipeDownloader and SingerAvatars against the stand-in video site. */
@RunWith(RobolectricTestRunner::class)
class OnlineSongsTest {
    private lateinit var site: VideoSite
    private lateinit var base: String

    @Before
    fun startSite() {
        site = VideoSite(File("stubs/videosite"), 0)
        base = "http://127.0.0.1:${site.port()}"
        System.setProperty("videosite.url", base)
    }

    @After
    fun stopSite() = site.stop()

    @Test
    fun songPageResolvesToBestAudioStreamAndItsBytes() {
        val url = OnlineAudio.resolveAudioUrl("$base/watch?v=kVt9Lp2xQaA")
        // M4A is preferred and 128 kbps is the closest to 160 among them (the 160 kbps stream is Opus).
        assertEquals("$base/media/tono-la-128k.m4a", url)
        val head = URL(url).openStream().use { it.readNBytes(8) }
        assertEquals("ftyp", String(head, 4, 4))
    }

    @Test
    fun pageTheSiteLacksReportsLightFailThenThrows() {
        var lightFail: String? = null
        assertThrows(ExtractionException::class.java) {
            OnlineAudio.resolveAudioUrl("$base/watch?v=zzzzzzzzzzz") { lightFail = it }
        }
        assertTrue(lightFail!!.contains("not available"))
    }

    @Test
    fun singerPictureComesFromVideosSearch() {
        val avatar = SingerAvatars.fetchAvatarUrl(RuntimeEnvironment.getApplication(), "Camila Ferrán")
        assertEquals("$base/avatar/Mn8Bv6cXz4Q/176.png", avatar)
        assertEquals("$base/avatar/Mn8Bv6cXz4Q/176.png", SingerAvatars.getCachedAvatar(RuntimeEnvironment.getApplication(), "camila ferrán"))
        assertNull(SingerAvatars.fetchAvatarUrl(RuntimeEnvironment.getApplication(), "Nadie Conocido"))
    }
}
