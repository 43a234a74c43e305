package com.galsanor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RescueTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val page = "https://www.facebook.com/reel/998877"

    @Before fun host() = HostMediaStore.install()

    @Test
    fun aFailedDownloadLeavesTheRescueRecordAndTheBrowserBringsTheFile() {
        HostSite(mapOf("/v.mp4" to ("video/mp4" to ByteArray(4000) { 7 }))).use { site ->
            // The page's link gives nothing: the download fails and leaves its record first.
            var nameAtError: String? = null
            DownloadCenter.addListener(object : DownloadCenter.Listener {
                override fun onUpdate(state: DownloadCenter.State) {
                    if (state.status == DownloadCenter.Status.ERROR)
                        nameAtError = ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE).getString("rescue_name", null)
                }
            })
            DownloadService.start(ctx, site.url("/nada.mp4"), "Reel [Galsanor].mp4", "Reel", "facebook", "video",
                null, null, false, page, false, null, null)
            assertEquals(DownloadCenter.Status.ERROR, runDownloads().status)
            assertEquals("Reel [Galsanor].mp4", nameAtError)

            // The browser in rescue mode: the page's script reports the video, the browser brings it.
            val web = Robolectric.buildActivity(WebResolverActivity::class.java,
                Intent(ctx, WebResolverActivity::class.java).putExtra("pageUrl", page).putExtra("rescue", true)).setup().get()
            val view = web.findViewById<android.view.ViewGroup>(android.R.id.content).let { find(it) }!!
            val bridge = shadowOf(view).getJavascriptInterface("AtomBridge") as WebResolverActivity.Bridge
            bridge.onUrl(site.url("/v.mp4"))
            val end = System.currentTimeMillis() + 10_000
            while (!web.isFinishing && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); Thread.sleep(20)
            }
            val result = shadowOf(web)
            assertEquals(Activity.RESULT_OK, result.resultCode)
            val file = result.resultIntent.getStringExtra("rescueFile")!!
            DownloadService.startLocal(ctx, file, "Reel [Galsanor].mp4", "Reel", "facebook", "video", false, null)
            assertEquals(DownloadCenter.Status.DONE, runDownloads().status)
            assertEquals(4000L, HostMediaStore.fileOf("Download/Galsanor/Facebook/Vídeos", "Reel [Galsanor].mp4").length())
        }
    }

    private fun find(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
}
