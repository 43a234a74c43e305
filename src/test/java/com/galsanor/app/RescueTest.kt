/*
 * Tests the rescue of a failed download from a video page. The download fails and leaves a record,
 * MainActivity offers it, WebResolverActivity gets the video link through its "AtomBridge"
 * JavaScript interface, and the next download run saves the file into HostMediaStore. A second
 * test checks that the resolver stays open through a slow sign-in page and unescapes the link it
 * receives. Both tests use app, site and runDownloads from HostedTest.
 */
package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RescueTest : HostedTest() {
    /**
     * Passed to the download as its source page, and expected back as "pageUrl" when the browser
     * is opened.
     */
    private val page = "https://www.facebook.com/reel/998877"

    /**
     * Installs the media store, so the saved file can be read back by its folder and name.
     */
    @Before fun mediaStore() { HostMediaStore.install() }

    @Test
    fun aFailedDownloadIsOfferedForRescueAndTheBrowserBringsTheFile() {
        // Facebook's media link gives nothing: the download fails and leaves its rescue record.
        DownloadService.start(app, "http://127.0.0.1:${site.port()}/media/nada.mp4", "Reel [Galsanor].mp4", "Reel",
            "facebook", "video", null, null, false, page, false, null, null)
        // runDownloads processes the queued download and returns its status.
        assertEquals(DownloadCenter.Status.ERROR, runDownloads().status)

        // MainActivity offers it; "Traerlo" opens the browser in rescue mode on the page.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The rescue offer appears as a dialog as soon as MainActivity is set up.
        val offer = Host.dialog()!!
        assertEquals(true, Host.texts(offer.window!!.decorView).contains("Facebook no entregó el vídeo"))
        Host.tap(offer, "Traerlo")
        // The browser is started for a result, and its intent carries the page URL.
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(page, asked.intent.getStringExtra("pageUrl"))

        // The page's script reports the video; the browser brings the file and returns it.
        val web = Robolectric.buildActivity(WebResolverActivity::class.java, asked.intent).setup().get()
        val view = Host.first(web.window.decorView, WebView::class.java)!!
        (shadowOf(view).getJavascriptInterface("AtomBridge") as WebResolverActivity.Bridge)
            .onUrl("http://127.0.0.1:${site.port()}/media/tono-la-360p.mp4")
        // The activity finishes itself once it has a link.
        Host.until { web.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        // The result goes back under the original request code, so MainActivity can match it to
        // the rescue it started.
        shadowOf(main).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, shadowOf(web).resultIntent)

        // startLocal saves it where the download would have gone.
        val st = runDownloads()
        assertEquals(st.error, DownloadCenter.Status.DONE, st.status)
        // The bytes must equal the served file, saved under the platform's Vídeos folder in
        // Download/Galsanor with the download's original name.
        assertArrayEquals(File("stubs/videosite/media/tono-la-360p.mp4").readBytes(),
            HostMediaStore.fileOf("Download/Galsanor/Facebook/Vídeos", "Reel [Galsanor].mp4").readBytes())
    }

    @Test
    fun theBrowserWaitsForASlowSignInAndKeepsTheCapturedLinkAsItCame() {
        val web = Robolectric.buildActivity(WebResolverActivity::class.java, Intent().putExtra("pageUrl", page)).setup().get()
        val view = Host.first(web.window.decorView, WebView::class.java)!!
        // Reports a sign-in page as finished loading.
        view.webViewClient.onPageFinished(view, "https://m.facebook.com/login.php")
        // Two minutes of looper time pass, and the activity must still be open and waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(false, web.isFinishing)
        // The page's JSON escapes the slashes; the query's own %-escapes belong to the link.
        (shadowOf(view).getJavascriptInterface("AtomBridge") as WebResolverActivity.Bridge)
            .onUrl("https:\\/\\/video.fbcdn.net\\/v\\/reel.mp4?efg=eyJ2%3D%3D&oh=00_Ab%2Bc")
        Host.until { web.isFinishing }
        // Only the JSON-escaped "\/" pairs become "/". The %3D and %2B escapes stay as they came,
        // so the link is not URL-decoded.
        assertEquals("https://video.fbcdn.net/v/reel.mp4?efg=eyJ2%3D%3D&oh=00_Ab%2Bc",
            shadowOf(web).resultIntent.getStringExtra("videoUrl"))
    }
}
