/*
 * Loads a web page in a WebView with cookies and a mobile user agent, then finds a video on it. A
 * polling loop injects a JavaScript probe that reports back through the AtomBridge interface. The
 * first capture or failure sets the shared settled flag; later reports, polls and timeouts are
 * ignored after that. A normal capture returns the video URL, title, author, cookie and user agent
 * to the caller, while rescue mode first downloads the files on a background thread. The companion
 * object cleans page titles and author names and gives access to the activity's private result and
 * summary state.
 */
package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlin.jvm.internal.Ref

/**
 * Navegador interno: abre la página con la sesión del usuario, la sonda (PROBE_JS) informa
 * las URL de vídeo por "AtomBridge", y se devuelve la captura al que lo abrió.
 * En modo rescate («rescue») baja el archivo él mismo y devuelve su ruta en «rescueFile».
 */
class WebResolverActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var webView: WebView
    private lateinit var status: TextView
    /**
     * The link to open; its host also decides which page hosts may report captures.
     */
    private var pageUrl = ""
    private var platform = "otros"
    private var rescue = false
    /**
     * Set by the first capture, fail or user close; every later path checks it and does nothing.
     */
    private var settled = false
    /**
     * Counts probe runs for the current page load and appears in the summary as "sondeos".
     */
    private var polls = 0
    /**
     * True while the login page is shown; the timeout is paused until a normal page finishes.
     */
    private var waitingLogin = false
    private var title: String? = null
    private var author: String? = null
    private var reasonCode = ""
    /**
     * Insertion-ordered diagnostics, so the summary lists keys in the order they were first set.
     */
    private val summary = LinkedHashMap<String, String>()
    /** Lo que vuelve al llamador; en rescate lleva «rescueFile». */
    private val result = Intent()

    /**
     * Re-posted by probe itself until MAX_POLLS is reached.
     */
    private val poll = Runnable { probe() }
    /**
     * Fires when no capture arrives within TIMEOUT_MS of the load or of leaving the login page.
     */
    private val timeout = Runnable { fail("no_capture", "Página vista, sin vídeo") }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.applyMainTheme(this)
        super.onCreate(savedInstanceState)
        pageUrl = intent.getStringExtra("pageUrl").orEmpty()
        platform = intent.getStringExtra("platform") ?: "otros"
        // Rescue mode makes capture download the files instead of only returning URLs.
        rescue = intent.getBooleanExtra("rescue", false)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#060B38")) }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        status = TextView(this).apply {
            text = if (rescue) "Abriendo la página para traer el vídeo…" else "Buscando el vídeo en la página…"
            setTextColor(Color.WHITE); textSize = 14f
        }
        bar.addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(TextView(this).apply {
            text = "Cerrar"; setTextColor(Color.parseColor("#00DDEA")); textSize = 14f
            setTypeface(typeface, Typeface.BOLD); setPadding(dp(12), dp(6), 0, dp(6))
            setOnClickListener { closeByUser() }
        })
        root.addView(bar)
        webView = WebView(this)
        root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        ThemeUtil.applySystemBars(this, forceDark = true)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Keeps the page from starting audio or video on its own; the probe only reads the page
        // and its video elements.
        s.mediaPlaybackRequiresUserGesture = true
        s.userAgentString = MOBILE_UA
        // With file and content access off, the page can only load network resources.
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies let the page and its media hosts share the user's logged-in session.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.addJavascriptInterface(Bridge(), "AtomBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val scheme = request?.url?.scheme?.lowercase() ?: ""
                // Returning true cancels any navigation that is not http or https, so app and
                // intent links go nowhere.
                return scheme != "http" && scheme != "https"
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                val u = url.orEmpty()
                // En la página de acceso el usuario inicia sesión aquí mismo; se sigue esperando.
                if (u.contains("facebook.com/login") || u.contains("login.php")) {
                    updateSummary(this@WebResolverActivity, "login", "pedido")
                    status.text = "Inicia sesión en Facebook para seguir"
                    handler.removeCallbacks(timeout); waitingLogin = true
                    return
                }
                // After login the full timeout starts again from zero.
                if (waitingLogin) { waitingLogin = false; handler.postDelayed(timeout, TIMEOUT_MS) }
                // Each finished page restarts probing from zero, dropping any poll still queued
                // for the previous page.
                handler.removeCallbacks(poll); polls = 0; handler.post(poll)
            }
        }
        // A non-http link fails before the timeout is scheduled or anything loads.
        if (!pageUrl.startsWith("http://") && !pageUrl.startsWith("https://")) {
            fail("error", "Enlace no válido"); return
        }
        handler.postDelayed(timeout, TIMEOUT_MS)
        webView.loadUrl(pageUrl)
    }

    /**
     * The probe result arrives through Bridge callbacks, so the null callback here ignores
     * evaluateJavascript's return value.
     */
    private fun probe() {
        if (settled) return
        try { webView.evaluateJavascript(PROBE_JS, null) } catch (_: Exception) {}
        // Pre-increment allows 60 probes per page, 800 ms apart, which is about 48 s, inside the
        // 60 s timeout.
        if (++polls < MAX_POLLS) handler.postDelayed(poll, POLL_MS)
    }

    /** Mensajes solo mientras la página sigue en la familia de host del enlace. */
    private fun hostAllowed(): Boolean {
        val h = runCatching { URL(webView.url.orEmpty()).host }.getOrNull() ?: return false
        val exp = runCatching { URL(pageUrl).host }.getOrNull() ?: return false
        return hostFamily(h) == hostFamily(exp)
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so each one posts its work
     * to the main handler before touching state or views.
     */
    inner class Bridge {
        @JavascriptInterface fun onUrl(found: String?) {
            val v = cleanUrl(found) ?: return
            handler.post { if (hostAllowed()) capture(v, null, null) }
        }
        @JavascriptInterface fun onDashPair(video: String?, audio: String?) {
            val v = cleanUrl(video) ?: return
            val a = cleanUrl(audio) ?: return
            handler.post { if (hostAllowed()) capture(v, a, null) }
        }
        @JavascriptInterface fun onDashOptions(json: String?) {
            // Keeps only options with a positive height and an http URL and takes the tallest, for
            // example 360 and 720 give 720; the whole JSON is passed on as dashOptions.
            val o = runCatching { JSONObject(json ?: "") }.getOrNull() ?: return
            val a = cleanUrl(o.optString("a")) ?: return
            val best = (0 until (o.optJSONArray("opts")?.length() ?: 0))
                .mapNotNull { o.optJSONArray("opts")?.optJSONObject(it) }
                .filter { it.optInt("h") > 0 && it.optString("u").startsWith("http") }
                .maxByOrNull { it.optInt("h") } ?: return
            handler.post { if (hostAllowed()) capture(best.optString("u"), a, json) }
        }
        @JavascriptInterface fun onTitle(raw: String?) {
            // Only the first non-blank title is kept.
            if (!raw.isNullOrBlank()) handler.post { if (title == null) title = raw }
        }
        @JavascriptInterface fun onAuthor(raw: String?) {
            if (!raw.isNullOrBlank()) handler.post { if (author == null) author = cleanAuthorName(raw) }
        }
        /**
         * Left empty, so the probe's diagnostic report is dropped.
         */
        @JavascriptInterface fun onForensic(json: String?) {}
        @JavascriptInterface fun onProbe(result: String?) {
            if (!result.isNullOrBlank()) handler.post { updateSummary(this@WebResolverActivity, "sonda", result) }
        }
        @JavascriptInterface fun onError(message: String?) {
            if (!message.isNullOrBlank()) handler.post { updateSummary(this@WebResolverActivity, "error js", message) }
        }
    }

    /** Captura lista: se devuelve (normal) o se baja el archivo (rescate). */
    private fun capture(videoUrl: String, audioUrl: String?, dashOptions: String?) {
        // The first capture wins; later bridge posts find settled set and return.
        if (settled) return
        settled = true
        handler.removeCallbacks(poll); handler.removeCallbacks(timeout)
        val cookie = FbNet.cookieHeader(videoUrl, pageUrl)
        val ua = runCatching { webView.settings.userAgentString }.getOrNull()
        val rawTitle = title ?: runCatching { webView.title }.getOrNull()
        // Only Meta hosts get the strict title cleaning that strips counters and the "De Autor"
        // segment.
        val isFb = hostFamily(runCatching { URL(pageUrl).host }.getOrNull().orEmpty()) == "facebook"
        result.putExtra("videoUrl", videoUrl)
            .putExtra("title", if (isFb) cleanPageTitleStrict(rawTitle) else cleanPageTitle(rawTitle))
            .putExtra("author", author ?: fbAuthorOf(rawTitle))
            .putExtra("cookie", cookie).putExtra("ua", ua)
        audioUrl?.let { result.putExtra("audioUrl", it) }
        dashOptions?.let { result.putExtra("dashOptions", it) }
        // Only TikTok captures carry the page as referer.
        if (platform == "tiktok") result.putExtra("referer", pageUrl)
        val found = if (audioUrl != null) "vídeo + audio" else "vídeo"
        if (!rescue) {
            status.text = "Vídeo encontrado"
            // The found label says whether the capture was video alone or video plus audio.
            ResultFinisher(this, Ref.ObjectRef<String>().apply { element = found }, result).invoke()
            return
        }
        status.text = "Vídeo encontrado: trayéndolo…"
        Thread {
            try {
                // The file names are fixed, so each rescue overwrites the previous download in the
                // cache.
                val dir = File(cacheDir, "rescue").apply { mkdirs() }
                val video = File(dir, "rescate.mp4")
                fetch(videoUrl, video, cookie, ua)
                if (audioUrl != null) {
                    val audio = File(dir, "rescate-audio.m4a")
                    fetch(audioUrl, audio, FbNet.cookieHeader(audioUrl, pageUrl), ua)
                    result.putExtra("rescueAudioFile", audio.absolutePath)
                }
                handler.post {
                    FileReadyCallback(this).invoke(video)
                    ResultFinisher(this, Ref.ObjectRef<String>().apply { element = found }, result).invoke()
                }
            } catch (e: Exception) {
                // settled is cleared first because fail returns early while it is set.
                handler.post { settled = false; fail("error", "${e.javaClass.simpleName}: ${e.message}") }
            }
        }.start()
    }

    /**
     * Sends the page's user agent, cookie and referer, throws on any non-2xx status or empty body,
     * and always disconnects.
     */
    private fun fetch(url: String, out: File, cookie: String?, ua: String?) {
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000; readTimeout = 60000
            setRequestProperty("User-Agent", ua ?: MOBILE_UA)
            cookie?.let { setRequestProperty("Cookie", it) }
            setRequestProperty("Referer", pageUrl)
        }
        try {
            if (con.responseCode !in 200..299) throw java.io.IOException("HTTP ${con.responseCode}")
            con.inputStream.use { i -> out.outputStream().use { i.copyTo(it) } }
            if (out.length() == 0L) throw java.io.IOException("El archivo llegó vacío")
        } finally { con.disconnect() }
    }

    /**
     * Only the first ending counts; the caller gets RESULT_CANCELED with a reason, an error text
     * and the diagnostic summary.
     */
    private fun fail(reason: String, error: String) {
        if (settled) return
        settled = true
        handler.removeCallbacks(poll); handler.removeCallbacks(timeout)
        setReasonCode(this, reason)
        setResult(RESULT_CANCELED, Intent().putExtra("reason", reason).putExtra("error", error)
            .putExtra("summary", summaryText()))
        finish()
    }

    /**
     * If a result was already settled it is kept, and the activity just finishes.
     */
    private fun closeByUser() {
        if (!settled) {
            settled = true
            setResult(RESULT_CANCELED, Intent().putExtra("reason", "user_closed").putExtra("summary", summaryText()))
        }
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = closeByUser()

    /**
     * Pending polls and the timeout are removed so they cannot run after destruction; runCatching
     * covers a WebView that fails to tear down.
     */
    override fun onDestroy() {
        handler.removeCallbacks(poll); handler.removeCallbacks(timeout)
        runCatching { webView.removeJavascriptInterface("AtomBridge"); webView.destroy() }
        super.onDestroy()
    }

    /**
     * Example output: "página=m.facebook.com · sondeos=3 · sonda=videos=0 reps=0 ·
     * motivo=no_capture".
     */
    private fun summaryText(): String =
        (listOf("página=${runCatching { URL(pageUrl).host }.getOrNull() ?: "-"}", "sondeos=$polls") +
            summary.map { "${it.key}=${it.value}" } + listOfNotNull(reasonCode.takeIf { it.isNotEmpty() }?.let { "motivo=$it" }))
            .joinToString(" · ")

    private fun cleanUrl(found: String?): String? {
        if (found.isNullOrBlank()) return null
        var v = found.trim()
        if (v.contains("\\/") || v.contains("\\u")) {
            v = v.replace("\\/", "/").replace("\\u0026", "&").replace("\\u003D", "=").replace("\\u0025", "%")
            if (!v.startsWith("http://") && !v.startsWith("https://")) runCatching { v = URLDecoder.decode(v, "UTF-8") }
        }
        return if (v.startsWith("http://") || v.startsWith("https://")) v else null
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val POLL_MS = 800L
        private const val MAX_POLLS = 60
        private const val TIMEOUT_MS = 60_000L
        // A fixed mobile Chrome user agent, used for the page and for downloads when the WebView's
        // own is unavailable.
        private const val MOBILE_UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

        /** Sonda que se inyecta en la página: informa por AtomBridge las URL de vídeo, título y autor. */
        const val PROBE_JS = """(function(){try{
var B=window.AtomBridge;if(!B)return;
var html=document.documentElement?document.documentElement.innerHTML:'';
function un(s){return s.replace(/\\\//g,'/').replace(/\\u0026/g,'&');}
var og=document.querySelector('meta[property="og:title"]');
B.onTitle((og&&og.content)||document.title||'');
var m=html.match(/"owner":\{[^}]*?"name":"([^"]+)"/)||html.match(/"author":\{[^}]*?"nickname":"([^"]+)"/);
if(m)B.onAuthor(m[1]);
var reps=[],aud=null,re=/"mime_type":"(video|audio)\\\/mp4"(?=(?:[^}]*?"height":(\d+))?)[^}]*?"base_url":"([^"]+)"/g,r;
while((r=re.exec(html))){if(r[1]=='audio'){if(!aud)aud=un(r[3]);}else if(r[2])reps.push({h:parseInt(r[2]),u:un(r[3])});}
B.onForensic(JSON.stringify({fc:reps.length,dd:reps.length?1:0,dl:html.length}));
if(reps.length&&aud){B.onDashOptions(JSON.stringify({opts:reps,a:aud}));return;}
var keys=['browser_native_hd_url','playable_url_quality_hd','browser_native_sd_url','playable_url','playAddr','downloadAddr'];
for(var i=0;i<keys.length;i++){var k=html.match(new RegExp('"'+keys[i]+'":"([^"]+)"'));if(k){B.onUrl(un(k[1]));return;}}
var v=document.querySelectorAll('video');
for(var j=0;j<v.length;j++){var s=v[j].currentSrc||v[j].src;if(s&&s.indexOf('http')==0){B.onUrl(s);return;}}
B.onProbe('videos='+v.length+' reps='+reps.length);
}catch(e){try{window.AtomBridge.onError(String(e));}catch(_){}}})();"""

        /** Familia de un host: "facebook" para todo Meta; si no, el dominio (p. ej. "tiktok.com"). */
        fun hostFamily(host: String): String {
            val h = host.lowercase().trim().trimEnd('.')
            val fb = listOf("facebook.com", "fb.watch", "fb.com", "fbcdn.net", "facebook.net")
            if (fb.any { h == it || h.endsWith(".$it") }) return "facebook"
            return h.split('.').takeLast(2).joinToString(".")
        }

        // Matches a trailing " | Facebook" or " - TikTok" style site name.
        private val SITE_SUFFIX = Regex("\\s*[|·\\-–]\\s*(Facebook|TikTok|YouTube|Instagram)\\s*$", RegexOption.IGNORE_CASE)
        // Matches a leading counter such as "12K views · ", up to and including the first "|" or
        // "·".
        private val COUNTS = Regex("^[\\d.,]+\\s*[KkMm]?\\s*(reproducciones|views|visualizaciones|reacciones|reactions|likes|me gusta|comentarios|comments)\\b.*?[|·]\\s*", RegexOption.IGNORE_CASE)
        // Titles equal to one of these words, ignoring case, are treated as saying nothing.
        private val GENERIC = setOf("facebook", "tiktok", "youtube", "watch", "video", "vídeo", "reel", "reels",
            "log in", "iniciar sesión", "inicia sesión", "log into facebook")

        /** Título de la pestaña sin el sufijo del sitio; null si no dice nada. */
        fun cleanPageTitle(raw: String?): String? {
            var t = raw?.replace(Regex("\\s+"), " ")?.trim() ?: return null
            // Repeats while a suffix matches, so "Song | YouTube | Facebook" becomes "Song".
            while (SITE_SUFFIX.containsMatchIn(t)) t = t.replace(SITE_SUFFIX, "").trim()
            // Drops a leading "(3) " count from the tab title.
            t = t.replace(Regex("^\\(\\d+\\)\\s*"), "")
            return t.takeIf { it.isNotBlank() && it.lowercase() !in GENERIC }
        }

        /** Como cleanPageTitle, quitando además contadores y el «De Autor» de Facebook. */
        fun cleanPageTitleStrict(raw: String?): String? {
            // Example: "12K views · Song | De Autor | Facebook" loses " | Facebook", then "12K
            // views · ", then the segment starting with "De", leaving "Song".
            var t = cleanPageTitle(raw) ?: return null
            t = t.replace(COUNTS, "")
            t = t.split(Regex("\\s+\\|\\s+")).firstOrNull { seg ->
                !seg.matches(Regex("(?i)^(de|by|por)\\s+.+"))
            }?.trim() ?: return null
            // Also rejects what is left when it is only digits and K or M, such as "1.2K".
            return t.takeIf { it.isNotBlank() && it.lowercase() !in GENERIC && !it.matches(Regex("[\\d\\s.,KkMm]+")) }
        }

        /** Nombre de autor sin arroba ni sufijo; null si no dice nada. */
        fun cleanAuthorName(raw: String?): String? {
            // Example: "@user | TikTok" becomes "user".
            val t = raw?.replace(Regex("\\s+"), " ")?.trim()?.removePrefix("@")?.replace(SITE_SUFFIX, "")?.trim()
            return t?.takeIf { it.isNotBlank() && it.lowercase() !in GENERIC }
        }

        /** Autor de un título de Facebook («… | De Autor | Facebook» o «Autor - …»). */
        fun fbAuthorOf(title: String?): String? {
            val t = title ?: return null
            // Takes the text after the first "| de", "| by" or "| por" up to the next pipe, so
            // "Song | De Autor | Facebook" gives "Autor".
            Regex("(?i)\\|\\s*(?:de|by|por)\\s+([^|]+)").find(t)?.let { return cleanAuthorName(it.groupValues[1]) }
            return null
        }

        /** Título para mostrar: el de la página o, sin él, «Vídeo de Autor». */
        fun fbDisplayTitle(title: String?, author: String?): String? =
            title?.takeIf { it.isNotBlank() } ?: author?.takeIf { it.isNotBlank() }?.let { "Vídeo de $it" }

        // Lets code outside the activity attach the rescued file path to the private result
        // Intent.
        fun setOutputFile(a: WebResolverActivity, f: File) {
            a.result.putExtra("rescueFile", f.absolutePath)
        }

        fun updateSummary(a: WebResolverActivity, key: String, value: String) {
            a.summary[key] = value
            // The status bar shows the summary, so each diagnostic also becomes visible on screen.
            a.status.text = a.summaryText()
        }

        fun setReasonCode(a: WebResolverActivity, reason: String) {
            a.reasonCode = reason
            // Also refreshes the summary already stored in result so it includes the reason.
            a.result.putExtra("summary", a.summaryText())
        }

        // Exposes the main-thread handler so code outside can post work on the UI thread.
        fun getMainHandler(a: WebResolverActivity): Handler = a.handler
    }
}
