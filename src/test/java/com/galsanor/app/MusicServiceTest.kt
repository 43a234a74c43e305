/*
 * Tests MusicService through its static API and its start intents. They cover moving through a
 * local queue, seeking and the listening profile this leaves in FavoritesStore, an online song
 * played through StreamProxy and cached by StreamFileCache against a VideoSite server, and a
 * PLAY_INDEX intent accepted only with the service token. Each test gets a freshly created service
 * that is destroyed afterwards. Simulated time moves forward by idling the main looper, while the
 * network paths are awaited by polling with real sleeps under a deadline.
 */
package com.galsanor.app

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import videosite.VideoSite

/** MusicService: local queue, online song through the local proxy, widget orders. */
@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    /**
     * A per-test folder, used when the site's files must be copied and altered without touching
     * the shared ones.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var svc: ServiceController<MusicService>

    @Before fun startService() { svc = Robolectric.buildService(MusicService::class.java).create() }
    @After fun stopService() { svc.destroy() }

    /**
     * Moves the main looper's clock forward by [ms] and runs whatever falls due in that time. The
     * player's position advances with this clock.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun song(n: Int, durMs: Int = 200_000): MusicService.TrackItem {
        val uri = Uri.parse("content://media/external/audio/media/$n")
        // Registers the URI with the player shadow so it prepares with a duration of [durMs]. The
        // default is 200 s, so a 60 s seek stays inside the song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), ShadowMediaPlayer.MediaInfo(durMs, 10))
        return MusicService.TrackItem(uri, "Canción $n", null, "Artista $n", null)
    }

    private fun playQueue(vararg items: MusicService.TrackItem) {
        // The queue is set before the track is opened, so the opened item is position 0 of that
        // queue.
        MusicService.setQueue(items.toList(), 0)
        MusicService.openTrack(ctx, items[0].uri, items[0].title)
        idle(50)
    }

    @Test
    fun localQueueMovesAndIsNoted() {
        val a = song(1); val b = song(2)
        playQueue(a, b)
        assertTrue(MusicService.isPlaying())
        assertEquals(a.uri, MusicService.currentUri())
        // After 5 s of looper time the position must be at least 5,000 ms.
        idle(5_000)
        assertTrue(MusicService.positionMs() >= 5_000)
        MusicService.seekTo(60_000); idle(10)
        // After seeking to 60 s and idling 10 ms, the position must fall between 60,000 and
        // 61,000.
        assertTrue(MusicService.positionMs() in 60_000..61_000)
        MusicService.next(); idle(50)
        assertEquals(1, MusicService.queueIndexNow())
        assertEquals("Canción 2", MusicService.currentTitle())
        // At index 1 of a two-item queue, there is a previous item but no next one.
        assertTrue(MusicService.hasPrev() && !MusicService.hasNext())
        MusicService.previous(); idle(50)
        assertEquals(a.uri, MusicService.currentUri())
        MusicService.toggle()
        assertFalse(MusicService.isPlaying())
        // Plays by artist, and the early leave of song 2 as a skip.
        val profile = FavoritesStore.singerProfile(ctx).mapValues { it.value.toList() }
        // The profile is keyed by the artist name in lowercase. Artist 1 has two plays (the first
        // open and the return after previous), and artist 2 has one play plus one skip.
        assertEquals(mapOf("artista 1" to listOf(2, 0), "artista 2" to listOf(1, 1)), profile)
    }

    @Test
    fun onlineSongPlaysThroughLocalProxy() {
        // The stand-in site's song (40 s, 640 KB) is big enough for a cached head.
        val site = Host.videoSite()
        // The base URL is read from the system property, not taken from the site object.
        val base = System.getProperty("videosite.url")!!
        val media = File("stubs/videosite/media/tono-la-128k.m4a")
        try {
            val page = "$base/watch?v=kVt9Lp2xQaA"
            // The proxy URL is built from the page's cache key plus the current quality suffix.
            // The player shadow only knows a data source registered under that exact URL.
            val proxied = StreamProxy.urlFor(ctx, StreamFileCache.keyOf(page) + StreamFileCache.qualitySuffix(ctx))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxied), ShadowMediaPlayer.MediaInfo(214_000, 10))
            var created: MediaPlayer? = null
            ShadowMediaPlayer.setCreateListener { mp, _ -> created = mp }
            val item = MusicService.TrackItem(Uri.parse(page), "Ojos Color Café", null, "Luna Andina", null)
            MusicService.setOnlineQueue(listOf(item), 0)
            MusicService.openTrack(ctx, item.uri, item.title)
            val end = System.currentTimeMillis() + 15_000
            // Resolving the song runs over real sockets, so each turn both idles the looper and
            // sleeps in real time. The 15 s deadline is shared with the wait for related songs
            // below.
            while (!MusicService.isPlaying() && System.currentTimeMillis() < end) { idle(20); Thread.sleep(20) }
            assertTrue(MusicService.isPlaying())
            // The player is fed the local proxy URL, not the site's media URL.
            assertEquals(DataSource.toDataSource(proxied), shadowOf(created).dataSource)
            assertEquals("$base/media/tono-la-128k.m4a", MusicService.cachedStreamUrl(page))
            // Reading the proxy URL must return exactly the bytes of the file the site serves.
            assertArrayEquals(media.readBytes(), URL(proxied).openStream().use { it.readBytes() })
            // The last song of an online queue brings its related songs, most viewed first.
            while (MusicService.queueSnapshot().size < 3 && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(listOf("Ojos Color Café", "Río Sin Orilla", "Amor de Madrugada"), MusicService.queueSnapshot().map { it.title })
        } finally {
            // Runs in finally, so the server stops even when an assertion fails.
            site.stop()
        }
    }

    @Test
    fun songUnderTheParallelDownloadIsCachedAndPlaysFromItsFile() {
        // The stand-in site with its song cut under the parallel download's 512,000 bytes: one stream caches it.
        val dir = tmp.newFolder("site")
        // Copies the site's files so that this test's media file can be cut short.
        File("stubs/videosite").copyRecursively(dir)
        val media = File(dir, "media/tono-mi-128k.m4a")
        // Cutting the file to 400,000 bytes keeps it under the 512,000 bytes named in the comment
        // above.
        media.writeBytes(media.readBytes().copyOf(400_000))
        val site = VideoSite(dir, 0)
        // Points later lookups by code under test at this server's actual port.
        System.setProperty("videosite.url", "http://127.0.0.1:${site.port()}")
        try {
            val item = MusicService.TrackItem(Uri.parse("http://127.0.0.1:${site.port()}/watch?v=Qm3RzT8wLbc"),
                "Amor de Madrugada", null, "Luna Andina", null)
            val page = item.uri.toString()
            // Answers with 198 s for any data source, since the song is played first through the
            // proxy and later from a file.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(198_000, 10) }
            var created: MediaPlayer? = null
            ShadowMediaPlayer.setCreateListener { mp, _ -> created = mp }
            MusicService.setOnlineQueue(listOf(item), 0)
            MusicService.openTrack(ctx, item.uri, item.title)
            // Waits up to 15 s for the cache to hold a file for the page.
            assertTrue(Host.until(15_000) { StreamFileCache.fileFor(ctx, page) != null })
            val file = StreamFileCache.fileFor(ctx, page)!!
            // The cached file must hold the whole cut song, byte for byte.
            assertArrayEquals(media.readBytes(), file.readBytes())
            // Opening the same song again must play from the cached file's URI.
            MusicService.openTrack(ctx, item.uri, item.title)
            assertTrue(Host.until { MusicService.isPlaying() && created?.let { shadowOf(it).dataSource } ==
                DataSource.toDataSource(ctx, Uri.fromFile(file)) })
        } finally {
            site.stop()
        }
    }

    @Test
    fun playIndexOrderNeedsTheToken() {
        val c = song(3)
        playQueue(song(1), song(2), c)
        // Builds a PLAY_INDEX start intent that asks for index 2 and carries [token] as
        // "at_token".
        fun order(token: String) = Intent(ctx, MusicService::class.java).setAction("com.galsanor.app.music.PLAY_INDEX")
            .putExtra("index", 2).putExtra("at_token", token)
        svc.withIntent(order("otra-ficha")).startCommand(0, 1); idle(50)
        // With the wrong token, the order is ignored and playback stays at index 0.
        assertEquals(0, MusicService.queueIndexNow())
        svc.withIntent(order(MusicService.getServiceToken(ctx))).startCommand(0, 2); idle(50)
        assertEquals(2, MusicService.queueIndexNow())
        assertEquals(c.uri, MusicService.currentUri())
        assertTrue(MusicService.isPlaying())
    }
}
