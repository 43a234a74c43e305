/*
 * Resolves a page URL to direct media URLs by loading it in an invisible WebView on the main
 * thread, while the calling worker thread blocks on a latch. It also builds request headers for
 * downloading that media. captureMedia posts startWebCapture to the main looper. The page's script
 * reports through JsBridge, which posts back to the main handler and calls settleOnce only if the
 * view is still on the starting host's family. settleOnce is shared by the bridge, the
 * WebViewClient, the timeout path and failures, so the first outcome wins. applyRequestHeaders and
 * buildCookieHeader separately decide which CookieManager cookies go with a media request.
 */
package com.galsanor.app

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * FbNet: captura de media con un WebView oculto (sin UI) y cabeceras HTTP
 * (User-Agent, Cookie, Referer) para descargar media de FB/TikTok.
 * El hilo de trabajo queda bloqueado hasta que el WebView entrega el video
 * o expira el tiempo tope.
 */
object TextHelper {

    /**
     * Polling re-runs the page script every RETRY_DELAY_MS after each page finish, up to
     * MAX_RETRIES runs. For example, 11 runs with 10 gaps of 800 ms span about 8 s, which fits
     * inside the 12 s CAPTURE_TIMEOUT_MS that bounds how long captureMedia blocks.
     */
    private const val RETRY_DELAY_MS = 800L
    private const val MAX_RETRIES = 11
    private const val CAPTURE_TIMEOUT_MS = 12_000L

    /** Resultado de la captura: URL principal, URL secundaria y opciones (altura, url). */
    class CapturedMedia(
        val url: String?,
        val referer: String?,
        val options: List<Pair<Int, String>>?,
    )

    /**
     * Registered as AtomBridge, so its callbacks run on a background thread rather than the main
     * thread. Each callback validates its input there and only then posts to handler, where
     * view.url can be read. The settled, result and latch objects are the same instances that
     * captureMedia waits on.
     */
    class JsBridge(
        private val handler: Handler,
        private val view: WebView,
        private val expectedFamily: String,
        private val settled: AtomicBoolean,
        private val result: AtomicReference<CapturedMedia?>,
        private val latch: CountDownLatch,
    ) {

        @JavascriptInterface
        fun onTitle(title: String?) { }

        /**
         * Needs a non-empty opts list and a top-level string "a" starting with http. The first
         * option, which is the tallest after sorting, becomes url, and "a" becomes referer. For
         * {"opts":[{"h":360,"u":"http..a"},{"h":720,"u":"http..b"}],"a":"https..x"} the result has
         * url b, referer x and both options.
         */
        @JavascriptInterface
        fun onDashOptions(json: String?) {
            val opts = parseOptionsList(json) ?: return
            val orderedJson = try {
                JSONObject(json ?: "").optString("a")
            } catch (_: Exception) {
                ""
            }
            // optString gives an empty string when "a" is absent, and this check rejects it.
            if (!orderedJson.startsWith("http")) return
            // The family check is posted because view.url must be read on the main thread. A
            // report arriving after navigation to another family is dropped, and a later callback
            // can still settle.
            handler.post {
                if (isViewOnFamily(view, expectedFamily)) {
                    settleOnce(settled, result, latch,
                        CapturedMedia(url = opts.first().second, referer = orderedJson, options = opts))
                }
            }
        }

        /**
         * Both URLs must unescape to http URLs or nothing happens. The video goes into url and the
         * audio into referer, so readers of referer get the audio stream in this case.
         */
        @JavascriptInterface
        fun onDashPair(videoUrl: String?, audioUrl: String?) {
            val vid = unescapeHttpUrl(videoUrl) ?: return
            val aud = unescapeHttpUrl(audioUrl) ?: return
            handler.post {
                if (isViewOnFamily(view, expectedFamily)) {
                    settleOnce(settled, result, latch,
                        CapturedMedia(url = vid, referer = aud, options = null))
                }
            }
        }

        @JavascriptInterface
        fun onProbe(json: String?) { }

        @JavascriptInterface
        fun onForensic(summary: String?) { }

        @JavascriptInterface
        fun onError(msg: String?) { }

        /**
         * A single direct URL, with referer and options left null.
         */
        @JavascriptInterface
        fun onUrl(url: String?) {
            val u = unescapeHttpUrl(url) ?: return
            handler.post {
                if (isViewOnFamily(view, expectedFamily)) {
                    settleOnce(settled, result, latch,
                        CapturedMedia(url = u, referer = null, options = null))
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun captureMedia(context: Context, pageUrl: String): CapturedMedia? {
        // The WebView work is posted to the main looper, so blocking that looper on the latch
        // would stall the capture until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("FbNet.recapture solo puede llamarse desde un hilo de trabajo")
        }
        // A non-http page returns null before any WebView is created.
        if (!pageUrl.startsWith("http")) return null
        val latch = CountDownLatch(1)
        val settled = AtomicBoolean(false)
        val result = AtomicReference<CapturedMedia?>(null)
        val main = Handler(Looper.getMainLooper())
        // The application context keeps the WebView from holding on to an Activity passed by the
        // caller.
        val appCtx = (context.applicationContext ?: context)
        main.post { startWebCapture(appCtx, pageUrl, main, settled, result, latch) }
        // An interrupt is treated the same as a timeout.
        val finished = try {
            latch.await(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            false
        }
        // On timeout, settleOnce marks the capture settled, so late bridge callbacks, polling and
        // the cleanup thread treat it as finished. A result that wins the race right after await
        // returns is ignored here.
        if (!finished) {
            settleOnce(settled, result, latch, null)
            return null
        }
        // Null here means a failure path, such as the login page, a renderer crash or an
        // exception, settled first.
        return result.get()
    }

    /**
     * Runs on the main thread. A throw while building or loading the WebView settles with null.
     * The cleanup thread below starts after either outcome and destroys the view once the latch
     * opens, or after CAPTURE_TIMEOUT_MS plus 2 s.
     */
    private fun startWebCapture(
        appCtx: Context,
        pageUrl: String,
        main: Handler,
        settled: AtomicBoolean,
        result: AtomicReference<CapturedMedia?>,
        latch: CountDownLatch,
    ) {
        var wv: WebView? = null
        try {
            wv = WebView(appCtx).apply {
                visibility = View.INVISIBLE
                settings.apply {
                    javaScriptEnabled = true
                    savePassword = false
                    saveFormData = false
                    setSavePassword(false)
                    setSaveFormData(false)
                    setSavePassword(false)
                    setSaveFormData(false)
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = true
                    userAgentString =
                        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
                    cacheMode = WebSettings.LOAD_DEFAULT
                    allowFileAccess = false
                    allowContentAccess = false
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    safeBrowsingEnabled = true
                }
                // Acepta cookies propias y de terceros.
                CookieManager.getInstance().setAcceptCookie(true)
                // Third-party cookies are enabled for this view only, via the this argument.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                // Familia esperada derivada del host original (fb/tiktok); el bridge
                // solo acepta captura mientras el WebView siga navegando esa familia.
                val originHost = try { URL(pageUrl).host } catch (_: Exception) { "" }
                // Families are compared, not raw hosts, so navigation between hosts that
                // platformName maps to the same name still counts. An unparsable pageUrl yields an
                // empty host.
                val expectedFamily = WebResolverActivity.platformName(originHost)
                // Puente: URL directa (onUrl) + opciones/pares DASH (onDash*).
                addJavascriptInterface(
                    JsBridge(main, this, expectedFamily, settled, result, latch),
                    "AtomBridge",
                )
            }
            // pollCount is shared by the poll runnable and the client, which resets it on each
            // page finish.
            var pollCount = 0
            val poll = object : Runnable {
                override fun run() {
                    if (settled.get()) return
                    try {
                        // Results come back only through the AtomBridge callbacks, so the
                        // evaluation callback is null and script errors are ignored.
                        wv!!.evaluateJavascript(WebResolverActivity.defaultTitle(), null)
                    } catch (_: Exception) { /* noop */ }
                    pollCount++
                    if (pollCount >= MAX_RETRIES) return
                    if (settled.get()) return
                    main.postDelayed(this, RETRY_DELAY_MS)
                }
            }
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Si la página termina en el login, la captura acaba sin resultado.
                    if ((url ?: "").let { it.contains("facebook.com/login") || it.contains("login.php") }) {
                        settleOnce(settled, result, latch, null)
                        return
                    }
                    // Removing any pending run before posting keeps a single poll chain per view
                    // when several page loads finish.
                    main.removeCallbacks(poll)
                    pollCount = 0
                    if (!settled.get()) main.post(poll)
                }

                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?,
                ): Boolean {
                    // Returning true reports the renderer loss as handled, so the app process is
                    // not killed; the capture ends with null.
                    settleOnce(settled, result, latch, null)
                    return true
                }
            }
            wv.loadUrl(pageUrl)
        } catch (_: Throwable) {
            settleOnce(settled, result, latch, null)
        }
        // The wait happens on a separate thread so the main thread is never blocked; only the
        // teardown is posted back to it.
        Thread {
            try {
                latch.await(CAPTURE_TIMEOUT_MS + 2_000, TimeUnit.MILLISECONDS)
            } catch (_: Exception) { /* noop */ }
            main.post {
                try {
                    wv?.removeJavascriptInterface("AtomBridge")
                    wv?.stopLoading()
                    wv?.destroy()
                } catch (_: Exception) { /* noop */ }
            }
        }.start()
    }

    /** ¿El WebView sigue en la misma familia (fb/tiktok) que la URL inicial? */
    private fun isViewOnFamily(view: WebView, expectedFamily: String): Boolean {
        // A null or unparsable current URL counts as off-family, so nothing is captured before the
        // view has a URL.
        val currentHost = try { URL(view.url ?: "").host } catch (_: Exception) { null }
            ?: return false
        return WebResolverActivity.platformName(currentHost) == expectedFamily
    }

    private fun settleOnce(
        settled: AtomicBoolean,
        result: AtomicReference<CapturedMedia?>,
        latch: CountDownLatch,
        media: CapturedMedia?,
    ) {
        // compareAndSet lets only the first caller set a value. countDown sits in finally, so
        // captureMedia is released even if set throws.
        if (!settled.compareAndSet(false, true)) return
        try {
            result.set(media)
        } finally {
            latch.countDown()
        }
    }

    /** Cabeceras de navegador (User-Agent, Cookie, Referer) para descargar media de la plataforma. */
    fun applyRequestHeaders(
        conn: HttpURLConnection,
        mediaUrl: String,
        pageUrl: String?,
        cookieHeader: String? = null,
    ) {
        // Same user agent string the capture WebView uses, so requests look like the page session.
        conn.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
        )
        val cookie = buildCookieHeader(mediaUrl, pageUrl, cookieHeader)
        if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)
        // A Referer is sent only when pageUrl starts with http.
        val ref = pageUrl?.takeIf { it.startsWith("http") }
        if (ref != null) conn.setRequestProperty("Referer", ref)
    }

    /** Cookies al CDN solo desde el mismo proveedor que la URL del video.
     *  La cookie extra va SOLO a URLs fb/fbcdn (nunca a tiktokcdn). */
    fun buildCookieHeader(mediaUrl: String, pageUrl: String?, extra: String? = null): String? {
        // A missing or non-http page falls back to the Facebook root for cookie lookup and family
        // checks.
        val pageFull = pageUrl?.takeIf { it.startsWith("http") }
            ?: "https://www.facebook.com/"
        val cookies = LinkedHashMap<String, String>()
        val mediaHost = try { URL(mediaUrl).host.lowercase() } catch (_: Exception) { "" }
        val pageHost = try { URL(pageFull).host.lowercase() } catch (_: Exception) { "" }
        // Page cookies are added only when the media host and page are from the same provider. The
        // extra cookie is added only for the Facebook case.
        val fbVideo = isFacebookMediaHost(mediaUrl) &&
            WebResolverActivity.platformName(pageHost) == "facebook"
        val tiktokVideo = isTikTokHost(mediaHost) &&
            WebResolverActivity.platformName(pageHost) == "tiktok.com"
        val sameHost = mediaHost.isNotEmpty() &&
            WebResolverActivity.platformName(mediaHost) ==
            WebResolverActivity.platformName(pageHost)
        val cm = try {
            CookieManager.getInstance()
        } catch (_: Exception) { null /* CookieManager no disponible */ }
        if (cm != null) {
            // Media-URL cookies are parsed first. parseCookies keeps the first value seen for a
            // name, so media "a=1" plus page "a=2; b=3" gives "a=1; b=3".
            val mediaCookies = try { cm.getCookie(mediaUrl) } catch (_: Exception) { null }
            parseCookies(cookies, mediaCookies)
            if (fbVideo || tiktokVideo || sameHost) {
                val pageCookies = try { cm.getCookie(pageFull) } catch (_: Exception) { null }
                parseCookies(cookies, pageCookies)
            }
        }
        // La cookie extra SOLO viaja a URLs fb/fbcdn.
        if (fbVideo) parseCookies(cookies, extra)
        // An empty map returns null rather than an empty header.
        if (cookies.isEmpty()) return null
        return cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    private fun parseCookies(into: LinkedHashMap<String, String>, raw: String?) {
        if (raw.isNullOrBlank()) return
        for (pair in raw.split(';')) {
            val t = pair.trim()
            val eq = t.indexOf('=')
            // Skips pieces with no '=' or a leading '='. Only the first '=' splits, so "k=v=w"
            // stores k with value "v=w".
            if (eq <= 0) continue
            val name = t.substring(0, eq).trim()
            if (name.isEmpty() || into.containsKey(name)) continue
            into[name] = t.substring(eq + 1).trim()
        }
    }

    fun isFacebookMediaHost(url: String): Boolean {
        // An unparsable URL counts as not Facebook.
        val host = try { URL(url).host.lowercase() } catch (_: Exception) { return false }
        return host == "fbcdn.net" || host.endsWith(".fbcdn.net") ||
            WebResolverActivity.platformName(host) == "facebook"
    }

    /**
     * Takes a host, not a URL. It matches an exact domain or a dot-prefixed subdomain, so
     * "nottiktok.com" does not match.
     */
    fun isTikTokHost(host: String): Boolean =
        host == "tiktok.com" || host.endsWith(".tiktok.com") ||
            host == "tiktokcdn.com" || host.endsWith(".tiktokcdn.com") ||
            host == "tiktokcdn-us.com" || host.endsWith(".tiktokcdn-us.com") ||
            host == "tiktokcdn-eu.com" || host.endsWith(".tiktokcdn-eu.com")

    /** Desescapa una URL que llegó serializada por el bridge (barras escapadas,
     *  escapes de &, = y %, luego decodificación URL si aún no es una URL). null si no empieza por http. */
    private fun unescapeHttpUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var s = raw.trim()
        // Decoding runs only when escapes are present and no "://" is there yet; if URLDecoder
        // fails, the string with the replacements applied is kept.
        if (s.contains("\\/") || s.contains("\\u")) {
            s = s.replace("\\/", "/")
                .replace("\\u0026", "&")
                .replace("\\u003D", "=")
                .replace("\\u0025", "%")
            if (!s.contains("://")) try {
                s = URLDecoder.decode(s, "UTF-8")
            } catch (_: Exception) { /* noop */ }
        }
        // Strings without escapes are returned as trimmed, provided they start with http.
        return s.takeIf { it.startsWith("http") }
    }

    /** {"opts":[{"h":NNN,"u":"https..."}, ...]} →
     *  pares (h, url) ordenados mayor→menor. null si no hay opciones válidas. */
    private fun parseOptionsList(json: String?): List<Pair<Int, String>>? {
        if (json.isNullOrBlank()) return null
        val out = ArrayList<Pair<Int, String>>()
        return try {
            val arr = JSONObject(json).optJSONArray("opts") ?: return null
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val h = o.optInt("h", 0)
                val u = o.optString("u")
                // Entries with a missing or zero height, or a non-http url, are skipped.
                if (h > 0 && u.startsWith("http")) out.add(h to u)
            }
            // sortByDescending is stable, so options with equal heights keep their payload order.
            if (out.size > 1) out.sortByDescending { it.first }
            out.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }
}
