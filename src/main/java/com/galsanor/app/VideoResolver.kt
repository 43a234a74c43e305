/*
 * Turns a shared link into a title plus a labelled, insertion-ordered map of direct media URLs,
 * choosing the Facebook, TikTok or YouTube path by substring match on the normalized URL. YouTube
 * goes through NewPipe Extractor twice, then falls back to cutting ytInitialPlayerResponse out of
 * the watch page and then the embed page. TikTok pages are fetched with manual redirect handling
 * that gathers cookies, and the embedded JSON state is parsed for the video and music addresses.
 * Facebook is tried anonymously on URL variants, then with the WebView session cookie, then
 * through the video plugin page. Each path that runs out of attempts throws IllegalStateException
 * with the collected errors, each cut to 60 characters by describeError.
 */
package com.galsanor.app

import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream

/** Resuelve enlaces de YouTube, TikTok y Facebook en opciones de descarga. */
object VideoResolver {
    /**
     * The desktop agent is used for the first TikTok attempt, the YouTube page fallbacks and the
     * Facebook session and plugin requests; the mobile agent is used for the second TikTok
     * attempt, the anonymous Facebook requests and redirect lookups.
     */
    private const val DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    private const val MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

    /**
     * One downloadable choice: cookie, userAgent and referer are the headers needed to repeat the
     * request that found the URL, and convertToMp3 marks entries taken from an audio track or
     * TikTok sound.
     */
    data class MediaOption(
        val url: String,
        val ext: String,
        val cookie: String? = null,
        val userAgent: String? = null,
        val convertToMp3: Boolean = false,
        val audioUrl: String? = null,
        val referer: String? = null
    )
    /**
     * Options keep insertion order, so video entries from the height caps come before the audio
     * entry added after them.
     */
    data class ResolvedMedia(val title: String, val options: Map<String, MediaOption>)

    private data class VideoFormat(val height: Int, val url: String)
    private data class AudioCandidate(val obj: JSONObject, val bitrate: Long, val preferred: Boolean)

    private data class PageData(val html: String, val cookie: String?, val finalUrl: String)

    fun resolve(url: String): ResolvedMedia {
        val normalized = normalizeUrl(url)
        val l = normalized.lowercase(Locale.ROOT)
        return when {
            l.contains("facebook.com") || l.contains("fb.watch") -> resolveFacebook(normalized)
            l.contains("tiktok.com") -> resolveTikTok(normalized)
            else -> resolveYouTube(normalized)
        }
    }

    /**
     * Calls AudioUrlResolver.init() before extraction, then rebuilds a plain watch URL from the
     * 11-character ID when one is found so NewPipe service 0 gets a canonical link.
     */
    private fun resolveWithNewPipe(url: String): ResolvedMedia {
        AudioUrlResolver.init()
        val vid = extractYouTubeId(url)
        val target = if (vid != null) "https://www.youtube.com/watch?v=$vid" else url
        val info: StreamInfo = StreamInfo.getInfo(NewPipe.getService(0), target)

        val options = linkedMapOf<String, MediaOption>()

        // Vídeo: MP4 con códec admitido; el mejor que no supere cada umbral.
        val videoStreams = info.videoStreams.orEmpty()
            .filter { it.format == MediaFormat.MPEG_4 && isSupportedCodec(it.codec) && !it.content.isNullOrBlank() }
        // Por cada altura se queda el primer stream encontrado.
        val byHeight = HashMap<Int, VideoStream>()
        // Only the first stream seen for each height is kept, so the order of NewPipe's list
        // decides between duplicates.
        for (vs in videoStreams) {
            val h = parseResolution(vs.resolution)
            if (h > 0 && !byHeight.containsKey(h)) byHeight[h] = vs
        }
        // For each cap, takes the greatest known height at or under it; with heights {480} the
        // 1080 cap picks 480, the 720 cap finds "480" already present and skips, and the 360 cap
        // finds nothing.
        for (floor in listOf(1080, 720, 360)) {
            val h = byHeight.keys.filter { it <= floor }.maxOrNull() ?: continue
            val label = h.toString()
            if (options.containsKey(label)) continue
            // getValue cannot fail here because h was taken from byHeight's own keys.
            options[label] = MediaOption(byHeight.getValue(h).content, "")
        }

        // Audio: M4A de mayor bitrate, y si no hay, el de mejor bitrate.
        val audioStreams = info.audioStreams.orEmpty().filter { !it.content.isNullOrBlank() }
        // Missing bitrates compare as whatever averageBitrate reports; an M4A stream wins over any
        // non-M4A stream regardless of bitrate.
        val m4a = audioStreams.filter { it.format == MediaFormat.M4A }.maxByOrNull { it.averageBitrate }
        val bestAudio = m4a ?: audioStreams.maxByOrNull { it.averageBitrate }
        if (bestAudio != null) {
            options["MP3 alta calidad"] = MediaOption(bestAudio.content, "", convertToMp3 = true)
        }

        // Thrown when neither a usable video nor any audio stream survived the filters, which
        // makes resolveYouTube try again.
        if (options.isEmpty()) throw IllegalStateException("Sin formatos")
        return ResolvedMedia(info.name ?: "video", options)
    }

    // YouTube: NewPipe Extractor primero (2 intentos) y, si ambos fallan, el parser
    // manual de la página Web/embed.
    private fun resolveYouTube(url: String): ResolvedMedia {
        // Holds only the error from the latest NewPipe attempt, which is the one shown in the
        // final message.
        var lastErr: Exception? = null
        // The return inside repeat leaves resolveYouTube directly on the first success, because
        // repeat is inline.
        repeat(2) {
            try { return resolveWithNewPipe(url) } catch (e: Exception) {
                lastErr = e
                // Pauses 600 ms after each failed attempt, including the second one before the
                // page fallback; an interrupt during the pause is swallowed.
                try { Thread.sleep(600L) } catch (_: InterruptedException) {}
            }
        }
        // Fallback manual: página Web y, si falla, embed.
        val vid = extractYouTubeId(url)
        var webErr: Exception? = null
        // Without an ID, both page fallbacks are skipped and the message ends with an empty Web()
        // part.
        if (vid != null) {
            try {
                val html = fetchPage(
                    "https://www.youtube.com/watch?v=$vid",
                    DESKTOP_USER_AGENT, cookie = "CONSENT=YES+cb"
                )
                return parseYouTubeResponse(html, "web")
            } catch (e: Exception) { webErr = e }
            // Runs only when the watch page failed; its error replaces the watch-page error in
            // webErr.
            try {
                val html = fetchPage(
                    "https://www.youtube.com/embed/$vid",
                    DESKTOP_USER_AGENT, cookie = "CONSENT=YES+cb"
                )
                return parseYouTubeResponse(html, "embed")
            } catch (e: Exception) { webErr = e }
        }
        // Example message: "YouTube: NP(Sin formatos) · Web(HTTP 429)", each part at most 60
        // characters.
        throw IllegalStateException(
            "YouTube: NP(${describeError(lastErr)}) · Web(${describeError(webErr)})"
        )
    }

    private fun resolveTikTok(url: String): ResolvedMedia {
        // Parser de la página, sin NewPipe.
        val attempts = mutableListOf<String>()
        // A fresh progress object before the mobile attempt keeps the debug line about that
        // attempt rather than the desktop one.
        var progress = FetchProgress()
        var page: PageData? = null
        // Remembered so the download options reuse the agent that received the page's cookies.
        var pageUserAgent = MOBILE_USER_AGENT

        try {
            page = fetchTikTokPage(url, DESKTOP_USER_AGENT, progress)
            pageUserAgent = DESKTOP_USER_AGENT
        } catch (e: Exception) { attempts += "Web(${describeError(e)})" }
        if (page == null) {
            progress = FetchProgress()
            try {
                page = fetchTikTokPage(url, MOBILE_USER_AGENT, progress)
                pageUserAgent = MOBILE_USER_AGENT
            } catch (e: Exception) { attempts += "Móvil(${describeError(e)})" }
        }

        if (page == null) {
            // Falls back to the input URL so buildDebugInfo can still report a host when no
            // response was captured.
            if (progress.lastUrl.isBlank()) progress.lastUrl = url
            throw IllegalStateException("${attempts.joinToString("")} | ${buildDebugInfo(progress, null)}")
        }

        var resolved: ResolvedMedia? = null
        try {
            resolved = parseTikTokPage(page.html, page.finalUrl, page.cookie, pageUserAgent)
        } catch (e: Exception) {
            // The canonical-URL retry runs only when no item JSON was found at all; a page whose
            // item lacks video addresses fails without retrying.
            if (extractTikTokItem(page.html) == null) {
                // Reintento con la URL canónica del vídeo.
                resolved = retryTikTokFetch(url, page, pageUserAgent, progress)
            }
            if (resolved == null) {
                // Marks the failure as a parse failure for the debug line, after a retry may have
                // updated the HTTP status, byte count and URL.
                progress.stage = "parse"
                throw IllegalStateException(
                    "${describeError(e)}) | ${buildDebugInfo(progress, page.html)}"
                )
            }
        }
        return resolved
    }

    /**
     * Tries the page's final URL before the original link to build the video URL, copies the
     * retry's status, size and URL into the caller's progress, and returns null on any failure so
     * the caller raises the first parse error.
     */
    private fun retryTikTokFetch(original: String, failedPage: PageData, ua: String, progress: FetchProgress): ResolvedMedia? {
        val videoUrl = toTikTokVideoUrl(failedPage.finalUrl) ?: toTikTokVideoUrl(original) ?: return null
        return try {
            val retryProgress = FetchProgress()
            val retryPage = fetchTikTokPage(videoUrl, ua, retryProgress)
            progress.httpStatus = retryProgress.httpStatus
            progress.bytes = retryProgress.bytes
            progress.lastUrl = retryProgress.lastUrl
            parseTikTokPage(retryPage.html, retryPage.finalUrl, retryPage.cookie, ua)
        } catch (_: Exception) { null }
    }

    private fun resolveFacebook(url: String): ResolvedMedia {
        val errs = mutableListOf<String>()
        var anonErr: Exception? = null
        // Each variant is fetched with the mobile agent and no cookie; the first one that parses
        // wins, and anonErr keeps only the last variant's error.
        for (candidate in facebookUrlVariants(url)) {
            try {
                val html = fetchPage(candidate, MOBILE_USER_AGENT, cookie = null)
                return parseFacebookPage(html, cookie = null, userAgent = null)
            } catch (e: Exception) { anonErr = e }
        }
        errs += "Anónimo(${describeError(anonErr)})"
        // The session cookie is used only when the host is facebook.com or a subdomain, so an
        // fb.watch link that did not redirect skips this step.
        val sessionCookie = if (isFacebookHost(url)) getFacebookCookie() else null
        if (sessionCookie != null) {
            try {
                val html = fetchPage(url, DESKTOP_USER_AGENT, sessionCookie)
                return parseFacebookPage(html, sessionCookie, DESKTOP_USER_AGENT)
            } catch (e: Exception) {
                // A parse failure that names playable_url is reported as no data in the logged-in
                // HTML; other errors are shortened as usual.
                val code = if (e.message?.contains("Sin playable_url") == true) "Sin datos en el HTML con sesión" else describeError(e)
                errs += "Sesión($code)"
            }
        }
        try {
            // The original link is URL-encoded into the href parameter of the plugin page, which
            // is fetched without cookies.
            val embedUrl = "https://www.facebook.com/plugins/video.php?href=${URLEncoder.encode(url, "UTF-8")}&show_text=false"
            val html = fetchPage(embedUrl, DESKTOP_USER_AGENT, cookie = null)
            return parseFacebookPage(html, null, null)
        } catch (e: Exception) { errs += "Plugin(${describeError(e)})" }
        throw IllegalStateException("Facebook: ${errs.joinToString("")}")
    }

    @Volatile
    private var initialized = false

    /**
     * Returns an empty string for null, the class's simple name when the message is blank, and
     * otherwise the trimmed message cut to its first 60 characters.
     */
    private fun describeError(e: Exception?): String {
        if (e == null) return ""
        val msg = e.message?.trim().orEmpty().ifEmpty { e.javaClass.simpleName }
        return if (msg.length > 60) msg.substring(0, 60) else msg
    }

    // Normaliza a la URL canónica limpia antes de resolver/analizar.
    private fun normalizeUrl(input: String): String {
        val l = input.lowercase(Locale.ROOT)
        return when {
            l.contains("youtube.com") || l.contains("") -> {
                // The ID is rebuilt into a watch URL; input without a recognizable ID is returned
                // unchanged.
                val id = extractYouTubeId(input)
                if (id != null) "https://www.youtube.com/watch?v=" + id else input
            }
            l.contains("tiktok.com") -> {
                var url = input
                if (!(url.contains("/video/") || url.contains("/photo/"))) {
                    // A failed redirect lookup is ignored and url keeps the value it had.
                    runCatching { resolveRedirectUrl(url) }.getOrNull()?.let { url = it }
                }
                val cut = url.indexOfAny(charArrayOf())
                if (cut >= 0) url.substring(0, cut) else url
            }
            l.contains("facebook.com") || l.contains("fb.watch") -> {
                // A failed redirect lookup falls back to the raw input before tracking parameters
                // are removed.
                val resolved = runCatching { resolveRedirectUrl(input) }.getOrNull() ?: input
                stripTrackingParams(resolved)
            }
            else -> input
        }
    }

    /**
     * Compared against each query key after it is lowercased in stripTrackingParams.
     */
    private val FB_TRACKING_PARAMS = setOf("fbclid", "", "mibextid")

    private fun stripTrackingParams(raw: String): String {
        val q = raw.indexOf('?')
        if (q < 0) return raw
        val base = raw.substring(0, q)
        val queryAndFrag = raw.substring(q + 1)
        val hash = queryAndFrag.indexOf('#')
        val fragment = if (hash >= 0) queryAndFrag.substring(hash) else ""
        val query = if (hash >= 0) queryAndFrag.substring(0, hash) else queryAndFrag
        val keep = query.split(*charArrayOf()).filter { part ->
            val key = part.substringBefore('=').lowercase(Locale.ROOT)
            // Empty parts are dropped along with listed keys, and keys compare case-insensitively,
            // so "FBCLID=2" is removed too.
            part.isNotEmpty() && key !in FB_TRACKING_PARAMS
        }
        if (keep.isEmpty()) return base + fragment
        return base + "?" + keep.joinToString("&") + fragment
    }

    private fun buildDebugInfo(p: FetchProgress, html: String?): String {
        // The host comes from the last captured URL and becomes "-" when that URL is blank or
        // cannot be parsed.
        val host = runCatching { URL(p.lastUrl).host }.getOrDefault("").ifBlank { "-" }
        // With html null every marker check is false, which is the case for fetch failures before
        // any page was parsed.
        return "http=${p.httpStatus} bytes=${p.bytes} " +
            "universal=${mark(html?.contains("__UNIVERSAL_DATA_FOR_REHYDRATION__") == true)} " +
            "sigi=${mark(html?.contains("SIGI_STATE") == true)} " +
            "addr=${mark(html?.contains("downloadAddr") == true)} host=$host etapa=${p.stage}"
    }

    private fun mark(found: Boolean) = if (found) "" else ""

    private fun toTikTokVideoUrl(raw: String): String? {
        val clean = raw.substringBefore('?').substringBefore('#')
        if (clean.contains("/video/")) return clean
        val m = Regex("(@[A-Za-z0-9._-]+/video/[0-9]+)").find(clean) ?: return null
        return "https://www.tiktok.com/${m.groupValues[1]}"
    }

    // ---------------- YouTube (parser manual de la página Web/embed) ----------------

    private fun parseYouTubeResponse(htmlOrBody: String, path: String): ResolvedMedia {
        val player = extractPlayerResponse(htmlOrBody)
            ?: throw IllegalStateException("Sin playerResponse ($path)")
        val streaming = player.optJSONObject("streamingData")
            ?: throw IllegalStateException(
                ("YouTube ${player.optJSONObject("playabilityStatus")?.optString("status", "ERROR") ?: ""} " +
                    "${player.optJSONObject("playabilityStatus")?.optString("reason", "") ?: ""} ($path)").trim()
            )

        // A missing or blank title falls back to "video".
        val title = player.optJSONObject("videoDetails")?.optString("title")
            ?.takeIf { it.isNotBlank() } ?: "video"

        // Video (MP4 progresivo)
        val formats = streaming.optJSONArray("formats")
        val videoFormats = mutableListOf<VideoFormat>()
        if (formats != null) {
            for (i in 0 until formats.length()) {
                val f = formats.optJSONObject(i) ?: continue
                val vUrl = f.optString("url", "")
                // Entries without a plain url field are skipped, as are entries with no positive
                // height.
                if (vUrl.isEmpty()) continue
                val height = f.optInt("height", 0)
                if (height <= 0) continue
                val mime = f.optString("mimeType", "")
                if (!mime.startsWith("video/mp4")) continue
                if (!mime.contains("")) continue
                videoFormats.add(VideoFormat(height, vUrl))
            }
        }
        val options = linkedMapOf<String, MediaOption>()
        if (videoFormats.isNotEmpty()) {
            // Tracks heights already used, so with formats {720, 360} the 1080 cap takes 720, the
            // 720 cap takes 360, and the 360 cap finds nothing.
            val used = HashSet<Int>()
            // 1080 → 720 → 360: el mejor formato que no supere cada tope.
            for (cap in listOf(1080, 720, 360)) {
                val best = videoFormats
                    .filter { it.height <= cap && it.height !in used }
                    .maxByOrNull { it.height } ?: continue
                used.add(best.height)
                options[best.height.toString()] = MediaOption(best.url, "")
            }
        }

        // Audio: el preferido de mayor bitrate y, si no hay, el de mayor bitrate.
        val adaptive = streaming.optJSONArray("adaptiveFormats")
        val audios = mutableListOf<AudioCandidate>()
        if (adaptive != null) {
            for (i in 0 until adaptive.length()) {
                val f = adaptive.optJSONObject(i) ?: continue
                val mime = f.optString("mimeType", "")
                if (!mime.startsWith("audio")) continue
                if (f.optString("url", "").isEmpty()) continue
                val preferred = mime.contains("")
                audios.add(AudioCandidate(f, f.optLong("bitrate", 0), preferred))
            }
        }
        // Takes the preferred candidate with the highest bitrate, falling back to the highest
        // overall; a missing bitrate counts as 0.
        val bestAudio = audios.filter { it.preferred }.maxByOrNull { it.bitrate }?.obj
            ?: audios.maxByOrNull { it.bitrate }?.obj
        if (bestAudio != null) {
            val aUrl = bestAudio.optString("url")
            options["MP3 alta calidad"] = MediaOption(aUrl, "", convertToMp3 = true)
        }

        // Thrown when no format had a direct URL, which resolveYouTube turns into trying the embed
        // page.
        if (options.isEmpty()) throw IllegalStateException("Sin formatos con URL directa ($path)")
        return ResolvedMedia(title, options)
    }

    // ---------------- TikTok (parser de la página, sin NewPipe) ----------------

    private fun parseTikTokPage(html: String, finalUrl: String, cookie: String?, userAgent: String): ResolvedMedia {
        val itemStruct = extractTikTokItem(html)
            ?: throw IllegalStateException("Sin datos del vídeo en la página")
        val video = itemStruct.optJSONObject("video")
            ?: throw IllegalStateException("Sin vídeo en los datos")
        val noWatermarkMp4 = extractHttpUrl(video, "downloadAddr")
        val watermarkMp4 = extractHttpUrl(video, "playAddr")
        if (noWatermarkMp4 == null && watermarkMp4 == null) {
            throw IllegalStateException("Sin direcciones de vídeo en los datos")
        }

        // Uses the first line of the description; when it is blank the og:title meta tag is tried,
        // and the title can still end up empty because no default is applied here.
        var title = itemStruct.optString("desc").lineSequence().firstOrNull()?.trim().orEmpty()
        if (title.isBlank()) {
            val og = Regex("<meta[^>]+property=\"og:title\"[^>]+content=\"([^\"]*)\"").find(html)?.groupValues?.get(1)
            title = og?.trim().orEmpty()
        }

        // The music playUrl is kept only when it starts with "http", otherwise null.
        val musicPlayUrl = itemStruct.optJSONObject("music")?.optString("playUrl")?.trim()
            ?.takeIf { it.startsWith("http") }

        val options = linkedMapOf<String, MediaOption>()
        if (noWatermarkMp4 != null) {
            options["Vídeo sin marca"] = MediaOption(noWatermarkMp4, "", cookie, userAgent, referer = finalUrl)
        } else if (watermarkMp4 != null) {
            options["Vídeo con marca"] = MediaOption(watermarkMp4, "", cookie, userAgent, referer = finalUrl)
        }
        // The audio entry uses the music track when present, otherwise the same video URL, so any
        // page with a video also gets an MP3 option.
        val audio = musicPlayUrl ?: noWatermarkMp4 ?: watermarkMp4
        if (audio != null) options["MP3 alta calidad"] = MediaOption(audio, "", cookie, userAgent, true, referer = finalUrl)
        return ResolvedMedia(title, options)
    }

    /**
     * Mutable record of the last captured response and the current stage, shared across fetches so
     * error messages can report where a TikTok attempt stopped.
     */
    private class FetchProgress {
        var bytes: Int = 0
        var lastUrl: String = ""
        var httpStatus: Int = -1
        var stage: String = "bootstrap"
    }

    /**
     * Requests the home page first to collect cookies into the same map, ignoring its failures and
     * not capturing its status, then fetches the target page with those cookies.
     */
    private fun fetchTikTokPage(pageUrl: String, ua: String, progress: FetchProgress): PageData {
        val cookies = linkedMapOf<String, String>()
        progress.stage = "bootstrap"
        // capture is false here so the home page response never overwrites the status, size or URL
        // recorded for the target page.
        try { followRedirects("https://www.tiktok.com/", ua, cookies, false, progress) } catch (_: Exception) {}
        progress.stage = "fetch"
        val (html, finalUrl) = followRedirects(pageUrl, ua, cookies, true, progress)
        return PageData(html, buildCookieHeader(cookies), finalUrl)
    }

    /**
     * Keeps the name=value part before the first ';', so "tt=abc; Path=/; HttpOnly" stores tt →
     * abc; a later header with the same name overwrites, and a pair whose '=' comes first is
     * ignored.
     */
    private fun collectCookies(cookies: MutableMap<String, String>, conn: HttpURLConnection) {
        try {
            conn.headerFields["Set-Cookie"]?.forEach { header ->
                val pair = header.substringBefore(';').trim()
                val idx = pair.indexOf('=')
                if (idx > 0) cookies[pair.substring(0, idx)] = pair.substring(idx + 1)
            }
        } catch (_: Exception) {}
    }

    /**
     * Returns null for an empty map so no Cookie header is sent, and otherwise joins pairs in
     * insertion order.
     */
    private fun buildCookieHeader(cookies: LinkedHashMap<String, String>): String? =
        if (cookies.isEmpty()) null else cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }

    // Sigue las redirecciones a mano (máx. 6) guardando las cookies recibidas.
    private fun followRedirects(
        startUrl: String, ua: String, cookies: LinkedHashMap<String, String>,
        capture: Boolean, progress: FetchProgress
    ): Pair<String, String> {
        // Follows redirects by hand so cookies set on each hop are stored and sent on the next
        // one; returns the body decoded as UTF-8 with the URL that produced it.
        var nextUrl = startUrl
        var redirects = 0
        while (true) {
            val conn = (URL(nextUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15000; readTimeout = 20000
                setRequestProperty("User-Agent", ua); setRequestProperty("Accept-Language", "")
                val cookieHeader = buildCookieHeader(cookies)
                if (cookieHeader != null) setRequestProperty("Cookie", cookieHeader)
            }
            try {
                val status = conn.responseCode
                collectCookies(cookies, conn)
                // After six redirects, or when a redirect has no Location, the 3xx response is
                // handled like any other non-2xx status and ends in an "HTTP 302"-style error.
                if ((status == 301 || status == 302 || status == 303 || status == 307 || status == 308)
                    && redirects < 6
                ) {
                    val location = conn.getHeaderField("Location")
                    if (!location.isNullOrBlank()) {
                        redirects++
                        nextUrl = URL(URL(nextUrl), location).toString()
                        continue
                    }
                }
                // Error responses are still read so their status and size reach the debug line; a
                // missing error stream throws before anything is recorded.
                val stream = if (status in 200..299) conn.inputStream
                else conn.errorStream ?: throw IllegalStateException("HTTP $status")
                // Bodies are cut at 6 MiB, so a larger page is truncated rather than rejected.
                val body = readLimited(stream, 6 * 1024 * 1024)
                if (capture) {
                    progress.httpStatus = status
                    progress.bytes = body.size
                    progress.lastUrl = nextUrl
                }
                if (status !in 200..299) throw IllegalStateException("HTTP $status")
                return body.toString(Charsets.UTF_8) to nextUrl
            } finally {
                conn.disconnect()
            }
        }
    }

    // ---------------- Utilidades compartidas ----------------

    // Indica si el códec de vídeo es admitido; un códec vacío se acepta.
    private fun isSupportedCodec(codec: String?): Boolean {
        // Null and blank codecs are accepted, so streams without codec metadata are not filtered
        // out.
        val c = codec?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return c.isEmpty() ||
            c.startsWith("") ||
            c.startsWith("")
    }

    /**
     * Lets HttpURLConnection follow redirects and throws on any non-2xx final status without
     * reading the body.
     */
    private fun fetchPage(pageUrl: String, userAgent: String, cookie: String?): String {
        val conn = (URL(pageUrl).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Accept-Language", "")
            if (cookie != null) setRequestProperty("Cookie", cookie)
        }
        try {
            val status = conn.responseCode
            if (status !in 200..299) throw IllegalStateException("HTTP $status")
            val body = StringBuilder()
            // Reads line by line, so line breaks become '\n', and stops after 4,000,000 characters
            // of line content; with 10 left and a 25-character line, 10 characters are appended
            // and the loop ends.
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                var remaining = 4_000_000
                while (remaining > 0) {
                    val line = reader.readLine() ?: break
                    val n = minOf(line.length, remaining)
                    body.append(line, 0, n); body.append('\n')
                    remaining -= n
                }
            }
            return body.toString()
        } finally { conn.disconnect() }
    }

    /**
     * Asking for responseCode sends the request, after which conn.url is the URL reached by the
     * followed redirects; failures propagate to the caller's runCatching.
     */
    private fun resolveRedirectUrl(pageUrl: String): String {
        val conn = (URL(pageUrl).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true; connectTimeout = 10000; readTimeout = 10000
            setRequestProperty("User-Agent", MOBILE_USER_AGENT)
        }
        return try { conn.responseCode; conn.url.toString() } finally { conn.disconnect() }
    }

    /**
     * Reads until end of stream or the limit, shrinking the last read to what remains, so the
     * result never exceeds limit bytes.
     */
    private fun readLimited(stream: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream(); val chunk = ByteArray(64 * 1024); var total = 0
        while (total < limit) {
            val n = stream.read(chunk, 0, minOf(chunk.size, limit - total))
            if (n < 0) break
            out.write(chunk, 0, n); total += n
        }
        return out.toByteArray()
    }

    /**
     * The original URL always comes first; rewritten forms are added only when they differ from
     * it, and the second one only when it is not already in the list.
     */
    private fun facebookUrlVariants(baseUrl: String): List<String> {
        val variants = mutableListOf(baseUrl)
        if (baseUrl.contains("facebook.com")) {
            baseUrl.replace("m.facebook.com", "").replace("mbasic.facebook.com", "")
                .takeIf { it != baseUrl }?.let { variants.add(it) }
            baseUrl.replace("", "mbasic.facebook.com").replace("m.facebook.com", "mbasic.facebook.com")
                .takeIf { it != baseUrl && !variants.contains(it) }?.let { variants.add(it) }
        }
        return variants
    }

    private fun isFacebookHost(url: String): Boolean {
        val host = runCatching { URL(url).host }.getOrNull()?.lowercase(Locale.ROOT) ?: return false
        return host == "facebook.com" || host.endsWith(".facebook.com")
    }

    /**
     * Reads the WebView cookie jar for facebook.com and returns the whole cookie string only when
     * the c_user check passes; any exception yields null.
     */
    private fun getFacebookCookie(): String? = try {
        val cookie = CookieManager.getInstance().getCookie("https://www.facebook.com")
        if (cookie.isNullOrBlank()) null else {
            val hasSession = cookie.split(*charArrayOf()).any { it.trim().startsWith("c_user=") }
            if (hasSession) cookie else null
        }
    } catch (_: Exception) { null }

    /**
     * Tries patterns in order, using only the first match of each; the captured value is
     * unescaped, URL-decoded (or kept as is if decoding fails) and returned only when it starts
     * with "http".
     */
    private fun firstMatchingUrl(html: String, vararg patterns: String): String? {
        for (pattern in patterns) {
            val m = Regex(pattern).find(html) ?: continue
            val value = m.groupValues[1].replace("\\/", "/").replace("", "&").replace("", "=").replace("", "%")
            val decoded = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
            if (decoded.startsWith("http")) return decoded
        }
        return null
    }

    private fun parseFacebookPage(html: String, cookie: String?, userAgent: String?): ResolvedMedia {
        val hd = firstMatchingUrl(html, "\"browser_native_hd_url\"\\s*:\\s*\"([^\"]+)\"", "\"playable_url_quality_hd\"\\s*:\\s*\"([^\"]+)\"", "", "\"hd_src_no_ratelimit\"\\s*:\\s*\"([^\"]+)\"")
        val sd = firstMatchingUrl(html, "\"browser_native_sd_url\"\\s*:\\s*\"([^\"]+)\"", "\"playable_url\"\\s*:\\s*\"([^\"]+)\"", "", "\"sd_src_no_ratelimit\"\\s*:\\s*\"([^\"]+)\"", "\"delivery_url\"\\s*:\\s*\"([^\"]+)\"", "\"video_url\"\\s*:\\s*\"([^\"]+)\"")
        // Throws when neither an HD nor an SD URL was found, which moves resolveFacebook on to its
        // next attempt.
        val anySd = hd ?: sd ?: throw IllegalStateException("Sin playable_url en la página")
        val options = linkedMapOf<String, MediaOption>()
        if (hd != null) options[""] = MediaOption(hd, "", cookie, userAgent)
        if (sd != null && sd != hd) options[""] = MediaOption(sd, "", cookie, userAgent)
        if (options.isEmpty()) options[""] = MediaOption(anySd, "", cookie, userAgent)
        val ogTitle = Regex("<meta[^>]+property=\"og:title\"[^>]+content=\"([^\"]*)\"").find(html)?.groupValues?.get(1)
        val pageTitle = Regex("<title>([^<]+)</title>").find(html)?.groupValues?.get(1)
        val ownerName = Regex("\"owner\"\\s*:\\s*\\{[^{}]*\"name\"\\s*:\\s*\"([^\"]+)\"").find(html)?.groupValues?.get(1)?.replace("\\/", "/")
        // The uploader is taken from og:title, then the page title, then the owner name in the
        // JSON, using WebResolverActivity's helpers.
        val uploader = WebResolverActivity.uploaderFromTitle(ogTitle)
            ?: WebResolverActivity.uploaderFromTitle(pageTitle)
            ?: WebResolverActivity.cleanUploader(ownerName)
        val resolved = WebResolverActivity.composeTitle(
            WebResolverActivity.cleanTitle(ogTitle) ?: WebResolverActivity.cleanTitle(pageTitle),
            uploader
        )
        // Falls back to "Facebook" when composeTitle returns null.
        return ResolvedMedia(resolved ?: "Facebook", options)
    }

    private fun extractYouTubeId(url: String): String? =
        Regex("(?:v=|youtu\\.be/|/shorts/|/embed/|/live/|/v/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)

    /**
     * Joins every digit in the label, so "720p" gives 720; null or a label without digits gives 0,
     * which the caller skips.
     */
    private fun parseResolution(resolution: String?): Int {
        val digits = resolution?.filter { it.isDigit() }.orEmpty()
        return digits.toIntOrNull() ?: 0
    }

    /**
     * Looks first in the rehydration script under __DEFAULT_SCOPE__ → webapp.video-detail →
     * itemInfo → itemStruct, then in SIGI_STATE's ItemModule, taking the first key's object; JSON
     * errors fall through to the next layout or to null.
     */
    private fun extractTikTokItem(html: String): JSONObject? {
        val universal = Regex(
            "<script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\"[^>]*>(.*?)</script>",
            RegexOption.DOT_MATCHES_ALL
        ).find(html)?.groupValues?.get(1)
        if (universal != null) {
            try {
                val root = JSONObject(universal)
                val item = root.optJSONObject("__DEFAULT_SCOPE__")
                    ?.optJSONObject("webapp.video-detail")
                    ?.optJSONObject("itemInfo")
                    ?.optJSONObject("itemStruct")
                if (item != null) return item
            } catch (_: Exception) {}
        }
        val sigi = Regex(
            "<script id=\"SIGI_STATE\"[^>]*>(.*?)</script>",
            RegexOption.DOT_MATCHES_ALL
        ).find(html)?.groupValues?.get(1)
        if (sigi != null) {
            try {
                val root = JSONObject(sigi)
                val itemModule = root.optJSONObject("ItemModule")
                if (itemModule != null && itemModule.length() > 0) {
                    val key = itemModule.names()?.optString(0)
                    if (key != null) {
                        val item = itemModule.optJSONObject(key)
                        if (item != null) return item
                    }
                }
            } catch (_: Exception) {}
        }
        return null
    }

    private fun extractHttpUrl(obj: JSONObject, key: String): String? {
        val value = obj.optString(key).trim()
        return value.takeIf { it.startsWith("http") }
    }

    /**
     * Finds the first '{' after the marker and scans for its matching '}', skipping braces inside
     * JSON strings and escaped quotes; with {"a":"}","b":{}} the quoted brace is ignored, the
     * inner pair goes 2→1, and the last brace closes at depth 0.
     */
    private fun extractPlayerResponse(html: String): JSONObject? {
        val marker = "ytInitialPlayerResponse"; val idx = html.indexOf(marker)
        if (idx < 0) return null
        val start = html.indexOf('{', idx); if (start < 0) return null
        var depth = 0; var inString = false; var escape = false
        for (i in start until html.length) {
            val c = html[i]
            if (inString) {
                if (escape) escape = false else if (c == '\\') escape = true else if (c == '"') inString = false
            } else {
                when (c) { '"' -> inString = true; '{' -> depth++; '}' -> { depth--; if (depth == 0) {
                    // Returns null when the balanced text is not valid JSON; an object that never
                    // closes also ends in null after the loop.
                    return try { JSONObject(html.substring(start, i + 1)) } catch (_: Exception) { null }
                } } }
            }
        }
        return null
    }
}
