/*
 * Tests that run against a VideoSite serving stubs/videosite on a local port. Before each test,
 * the site's base URL is published in the "videosite.url" property for the code under test to use,
 * and after each test the site is stopped. The tests cover turning a song page into its audio
 * stream URL, the error path for a page the site lacks, and the singer pictures shown by
 * RecommendationsActivity.
 */
package com.galsanor.app

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import videosite.VideoSite

/** Online songs through OnlineAudio, NewPipeDownloader and SingerAvatars (through "Para ti") against the stand-in video site. */
@RunWith(RobolectricTestRunner::class)
class OnlineSongsTest {
    private lateinit var site: VideoSite
    private lateinit var base: String

    @Before
    fun startSite() {
        site = VideoSite(File("stubs/videosite"), 0)
        // The base URL is built from the port the site reports.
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
        // In an MP4/M4A file, bytes 4 to 7 hold the "ftyp" box type, so the URL must lead to real
        // M4A data.
        assertEquals("ftyp", String(head, 4, 4))
    }

    @Test
    fun pageTheSiteLacksReportsLightFailThenThrows() {
        var lightFail: String? = null
        assertThrows(ExtractionException::class.java) {
            // The second argument receives a message before the ExtractionException is thrown.
            OnlineAudio.resolveAudioUrl("$base/watch?v=zzzzzzzzzzz") { lightFail = it }
        }
        assertTrue(lightFail!!.contains("not available"))
    }

    @Test
    fun paraTiShowsTheSingersPictureOrElseTheVideoThumbnail() {
        val app = RuntimeEnvironment.getApplication()
        for ((id, title, artist) in listOf(Triple("Mn8Bv6cXz4Q", "Tango del Puerto", "Camila Ferrán"), Triple("Rt6Yu8iOp0A", "Mix", "Nadie Conocido")))
            // Each song is noted once as a full listen, with the site's thumbnail URL as its
            // picture. Only the first singer is expected to get an avatar from the site.
            FavoritesStore.noteFullListen(app, MusicService.TrackItem(Uri.parse("$base/watch?v=$id"), title, "$base/thumb/$id/320x180.png", artist, null), true)
        val a = Robolectric.buildActivity(RecommendationsActivity::class.java).setup().get()
        val page = Host.first(a.window.decorView, PullRefreshScrollView::class.java)!!.getChildAt(0) as ViewGroup
        // Waits until the activity has no requests left pending before it reads the pictures.
        assertTrue(Host.until { RecommendationsActivity.getPendingRequests(a) == 0 })
        // The singers row is the view that follows the "Tus cantantes" header among the page's
        // children.
        val singers = page.getChildAt((0 until page.childCount).first { (page.getChildAt(it) as? TextView)?.text == "Tus cantantes" } + 1)
        // The picture is the first child of the view that holds the singer's name.
        fun picture(name: String) = (Host.find(singers, name)!!.parent as ViewGroup).getChildAt(0) as ImageView
        // The tag holds the URL that was loaded: an avatar at size 176, built from the id of the
        // song heard. The drawable turns into a bitmap once loading finishes.
        assertTrue(Host.until { picture("Camila Ferrán").tag == "$base/avatar/Mn8Bv6cXz4Q/176.png" && picture("Camila Ferrán").drawable is BitmapDrawable })
        // A singer without an avatar falls back to the thumbnail of the song heard.
        assertEquals("$base/thumb/Rt6Yu8iOp0A/320x180.png", picture("Nadie Conocido").tag)
        assertTrue(picture("Nadie Conocido").drawable is BitmapDrawable)
    }
}
