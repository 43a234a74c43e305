/*
 * Builds request context for fetching Facebook and TikTok media, and re-captures a page's media
 * URL when needed. cookieHeader merges cookies from the WebView cookie jar and an optional
 * snapshot string through absorb. applyContext puts that header, a fixed mobile User-Agent and a
 * Referer onto an HttpURLConnection. recapture blocks its calling thread while a hidden WebView on
 * the main looper loads the page, polls WebResolverActivity.PROBE_JS and receives results through
 * the AtomBridge JavaScript interface; the first accepted result, a login page, a setup failure or
 * the timeout settles a single latch. Host-family checks via WebResolverActivity.hostFamily decide
 * both which cookies are shared and which captures are accepted.
 */
package com.galsanor.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Shared network helpers for Facebook/TikTok media fetches: cookie header,
 * per-fetch request context and headless re-capture of a page's media URL.
 */
internal object FbNet {

    /**
     * Upper bound on the caller's wait in recapture; the cleanup thread waits 2000 ms longer
     * before destroying the WebView.
     */
    private const val RECAPTURE_TIMEOUT_MS = 12000L

    private const val RECAPTURE_POLL_MS = 800L

    /**
     * With RECAPTURE_POLL_MS at 800, the 11 probe runs after a page finish are one immediate run
     * plus ten delayed ones, spanning about 8000 ms, which fits inside the 12000 ms wait.
     */
    private const val RECAPTURE_MAX_POLLS = 11

    /** true when [url] is Meta media: fbcdn.net, or any Facebook-family CDN host. */
    fun isFbMedia(url: String): Boolean {
        // A malformed URL makes the result false rather than throwing.
        val h = try {
            URL(url).host.lowercase()
        } catch (e: Exception) {
            return false
        }
        // The suffix match needs the leading dot, so a host such as xfbcdn.net is not accepted.
        return h == "fbcdn.net" || h.endsWith(".fbcdn.net") ||
                WebResolverActivity.hostFamily(h) == "facebook"
    }

    /**
     * Build the Cookie header for a media fetch.
     *  - The media host's jar cookies are always included.
     *  - The page's jar cookies are added for Facebook media on a Facebook page,
     *    TikTok media on a TikTok page, or media and page of the same host family.
     *  - The snapshot cookies are added only for Facebook media.
     * Earlier names win; returns null when no cookie was found.
     */
    fun cookieHeader(
        mediaUrl: String,
        pageUrl: String?,
        snapshotCookie: String? = null
    ): String? {
        // Insertion-ordered, so the header keeps names in the order they were first seen; absorb
        // never overwrites, so earlier sources win.
        val merged = LinkedHashMap<String, String>()
        // Without an http page URL, the Facebook home page is used for the page cookie lookup and
        // the host-family checks.
        val base = if (pageUrl != null && pageUrl.startsWith("http")) {
            pageUrl
        } else {
            "https://www.facebook.com/"
        }
        // An unparseable media URL yields an empty host, which turns sameFamily off below.
        val mediaHost = try {
            URL(mediaUrl).host.lowercase()
        } catch (e: Exception) {
            ""
        }
        val pageHost = try {
            URL(base).host.lowercase()
        } catch (e: Exception) {
            ""
        }
        val fbContext = isFbMedia(mediaUrl) &&
                WebResolverActivity.hostFamily(pageHost) == "facebook"
        val ttContext = isTiktokMediaHost(mediaHost) &&
                WebResolverActivity.hostFamily(pageHost) == "tiktok.com"
        val sameFamily = mediaHost.isNotEmpty() &&
                WebResolverActivity.hostFamily(mediaHost) ==
                WebResolverActivity.hostFamily(pageHost)
        // A CookieManager failure keeps whatever was absorbed before it, and the snapshot step
        // below still runs.
        runCatching {
            val cm = CookieManager.getInstance()
            absorb(merged, runCatching { cm.getCookie(mediaUrl) }.getOrNull())
            if (fbContext || ttContext || sameFamily) {
                absorb(merged, runCatching { cm.getCookie(base) }.getOrNull())
            }
        }
        // Snapshot cookies come last, so a name already taken from the jar keeps the jar's value.
        if (fbContext) absorb(merged, snapshotCookie)
        if (merged.isEmpty()) return null
        // For jar cookies "a=1; b=2" and snapshot "b=9; c=3", the result is "a=1; b=2; c=3".
        return merged.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Parses a Cookie-style string of semicolon-separated name=value pairs into merged, adding
     * only names that are not already present.
     */
    private fun absorb(merged: LinkedHashMap<String, String>, raw: String?) {
        if (raw.isNullOrBlank()) return
        for (part in raw.split(';')) {
            val p = part.trim()
            val eq = p.indexOf('=')
            // Skips parts that have no '=' or an empty name, such as a bare flag or "=x".
            if (eq <= 0) continue
            val name = p.substring(0, eq).trim()
            if (name.isNotEmpty() && !merged.containsKey(name)) {
                // Only the first '=' splits the part, so values that contain '=' stay intact.
                merged[name] = p.substring(eq + 1).trim()
            }
        }
    }

    /** Apply the canonical per-fetch context: mobile UA, cookies, referer. */
    fun applyContext(conn: HttpURLConnection, mediaUrl: String, pageUrl: String?, snapshotCookie: String? = null) {
        // The same mobile User-Agent string that the hidden WebView uses in recapture.
        conn.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
        )
        val cookie = cookieHeader(mediaUrl, pageUrl, snapshotCookie)
        // A null or blank header means no Cookie property is set at all.
        if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)
        // Referer is sent only for page URLs starting with http, the same rule cookieHeader uses
        // when choosing its base.
        if (pageUrl != null && pageUrl.startsWith("http")) {
            conn.setRequestProperty("Referer", pageUrl)
        }
    }

    /**
     * Result of recapture: either a direct URL alone, a video and audio pair, or DASH options as
     * (height, URL) pairs sorted tallest first, with videoUrl set to the tallest option.
     */
    class FreshCapture(
        val videoUrl: String,
        val audioUrl: String?,
        val options: List<Pair<Int, String>>?
    )

    /**
     * Headless re-capture: load [pageUrl] in a hidden, never-attached WebView,
     * repeatedly run the probe script and resolve to the first capture reported
     * while the page is still on the expected host family.
     * Returns null on timeout, load failure, or a login page.
     */
    fun recapture(context: Context, pageUrl: String): FreshCapture? {
        /**
         * Non-http pages return null at once, without creating a WebView.
         */
        if (!pageUrl.startsWith("http")) return null
        val latch = CountDownLatch(1)
        /**
         * Makes the first settle win; later captures, the login check and the timeout do nothing
         * after it.
         */
        val settled = AtomicBoolean(false)
        var result: FreshCapture? = null
        val main = Handler(Looper.getMainLooper())
        val appCtx = context.applicationContext ?: context

        fun settle(value: FreshCapture?) {
            if (!settled.compareAndSet(false, true)) return
            result = value
            latch.countDown()
        }

        /**
         * The WebView is created and driven on the main looper, so setup is posted there while the
         * calling thread waits on the latch.
         */
        main.post {
            var wv: WebView? = null
            try {
                val view = WebView(appCtx).apply {
                    visibility = View.INVISIBLE
                    settings.javaScriptEnabled = true
                    settings.savePassword = false
                    settings.saveFormData = false
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = true
                    settings.userAgentString =
                        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.allowFileAccessFromFileURLs = false
                    settings.allowUniversalAccessFromFileURLs = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.safeBrowsingEnabled = true
                    // Accepting third-party cookies lets the page's embedded requests store into
                    // the shared jar that cookieHeader later reads.
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                }
                wv = view
                // Captures are accepted only while the WebView's current URL is still in this
                // family, so anything reported after a redirect to another site is dropped.
                val expectedFamily = WebResolverActivity.hostFamily(
                    runCatching { URL(pageUrl).host }.getOrNull().orEmpty()
                )

                // JavaScript interface methods are called off the main thread, so each one reposts
                // to main, where view.url can be read and settle called.
                view.addJavascriptInterface(object {
                    @JavascriptInterface
                    fun onUrl(found: String?) {
                        val v = cleanUrl(found) ?: return
                        main.post { if (hostAllowed(view, expectedFamily)) settle(FreshCapture(v, null, null)) }
                    }

                    @JavascriptInterface
                    fun onDashPair(video: String?, audio: String?) {
                        val v = cleanUrl(video) ?: return
                        // A pair is reported only when both the video and the audio value clean to
                        // http URLs.
                        val a = cleanUrl(audio) ?: return
                        main.post { if (hostAllowed(view, expectedFamily)) settle(FreshCapture(v, a, null)) }
                    }

                    @JavascriptInterface
                    fun onDashOptions(json: String?) {
                        val parsed = parseOptions(json) ?: return
                        // The shared audio URL is read from key "a" next to the "opts" array;
                        // without an http audio URL the options are ignored.
                        val audio = runCatching { JSONObject(json!!).optString("a") }.getOrDefault("")
                        if (!audio.startsWith("http")) return
                        main.post {
                            if (!hostAllowed(view, expectedFamily)) return@post
                            // parsed is non-empty and sorted by height, tallest first, so this is
                            // the tallest option.
                            val video = parsed.first().second
                            settle(FreshCapture(video, audio, parsed))
                        }
                    }

                    @JavascriptInterface
                    fun onTitle(raw: String?) {
                    }

                    @JavascriptInterface
                    fun onForensic(json: String?) {
                    }

                    @JavascriptInterface
                    fun onProbe(probeResult: String?) {
                    }

                    @JavascriptInterface
                    fun onError(message: String?) {
                    }
                }, "AtomBridge")

                // Counts probe runs since the latest page finish; it is reset there, so each
                // navigation gets a fresh series.
                var polls = 0
                val poll = object : Runnable {
                    override fun run() {
                        // Ends the chain once any result has settled.
                        if (settled.get()) return
                        try {
                            // The result callback is null; the probe reports back only through
                            // AtomBridge.
                            view.evaluateJavascript(WebResolverActivity.PROBE_JS, null)
                        } catch (_: Exception) {
                        }
                        if (++polls < RECAPTURE_MAX_POLLS && !settled.get()) {
                            main.postDelayed(this, RECAPTURE_POLL_MS)
                        }
                    }
                }
                view.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(v: WebView, url: String?) {
                        val u = url.orEmpty()
                        // Login page: settle without a capture.
                        if (u.contains("facebook.com/login") || u.contains("login.php")) {
                            settle(null)
                            return
                        }
                        // Cancels a pending poll from an earlier page, so only one poll chain runs
                        // at a time.
                        main.removeCallbacks(poll)
                        polls = 0
                        if (!settled.get()) main.post(poll)
                    }
                }
                view.loadUrl(pageUrl)
            } catch (_: Throwable) {
                // A setup failure settles null; the cleanup thread below still starts, and wv may
                // still be null.
                settle(null)
            }
            // Cleanup waits 2000 ms past the caller's timeout on its own thread, so the main
            // looper is never blocked; the WebView is then torn down on main.
            Thread {
                try {
                    latch.await(RECAPTURE_TIMEOUT_MS + 2000, TimeUnit.MILLISECONDS)
                } catch (_: Exception) {
                }
                main.post {
                    try {
                        wv?.removeJavascriptInterface("AtomBridge")
                        wv?.stopLoading()
                        wv?.destroy()
                    } catch (_: Exception) {
                    }
                }
            }.start()
        }
        /**
         * If this runs on the main thread, the posted setup cannot start until await times out, so
         * the call returns null.
         */
        val ok = try {
            latch.await(RECAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            false
        }
        /**
         * On a timeout or interrupt, settle(null) claims the settled flag, so later bridge
         * callbacks can no longer set result.
         */
        if (!ok) settle(null)
        return result
    }

    private fun hostAllowed(view: WebView, expectedFamily: String): Boolean {
        // A missing or unparseable current URL rejects the capture.
        val h = runCatching { URL(view.url.orEmpty()).host }.getOrNull() ?: return false
        return WebResolverActivity.hostFamily(h) == expectedFamily
    }

    /** Unescape a raw capture; null unless it yields an http URL. */
    private fun cleanUrl(raw: String?): String? {
        var v = raw?.trim().orEmpty()
        if (v.isBlank()) return null
        if (v.contains("\\/") || v.contains("\\u")) {
            v = v.replace("\\/", "/").replace("\\u0026", "&").replace("\\u003D", "=").replace("\\u0025", "%")
            // When no "://" remains, the string is URL-decoded as percent-encoded; if decoding
            // throws, v stays unchanged.
            if (!v.contains("://")) runCatching { v = URLDecoder.decode(v, "UTF-8") }
        }
        return v.takeIf { it.startsWith("http") }
    }

    /**
     * Reads an object holding an "opts" array of {h, u} entries and keeps those with a positive
     * height and an http URL; returns null when the input is blank, malformed or yields no
     * entries.
     */
    private fun parseOptions(json: String?): List<Pair<Int, String>>? {
        if (json.isNullOrBlank()) return null
        return try {
            val arr = JSONObject(json).optJSONArray("opts") ?: return null
            val out = mutableListOf<Pair<Int, String>>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val h = o.optInt("h", 0)
                val u = o.optString("u")
                if (h > 0 && u.startsWith("http")) out += h to u
            }
            // Sorts tallest first; for example, heights 360, 720 and 540 become 720, 540 and 360.
            out.sortByDescending { it.first }
            out.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Matches each base domain exactly or as a dot-prefixed subdomain; cookieHeader uses it to
     * pair TikTok media with a TikTok page.
     */
    fun isTiktokMediaHost(host: String): Boolean {
        return host == "tiktok.com" || host.endsWith(".tiktok.com") ||
                host == "tiktokcdn.com" || host.endsWith(".tiktokcdn.com") ||
                host == "tiktokcdn-us.com" || host.endsWith(".tiktokcdn-us.com") ||
                host == "tiktokcdn-eu.com" || host.endsWith(".tiktokcdn-eu.com")
    }
}
