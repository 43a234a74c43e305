package com.galsanor.app

import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfo

// Resolución de enlaces de YouTube, Facebook y TikTok a URLs descargables.
//  - YouTube: NewPipe Extractor y, de reserva, el playerResponse de la página watch/embed →
//    opciones por altura + "MP3 alta calidad" (mejor m4a).
//  - Facebook: scraping anónimo (www/m/mbasic), luego con la sesión del WebView y por último el
//    plugin de vídeo. Extrae HD/SD y arma el título con el nombre del autor.
//  - TikTok: JSON embebido en la página (escritorio → móvil).
object ExtractorResolver {

    private const val MOBILE_UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
    private const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    @Volatile
    private var newPipeReady = false

    data class Option(
        val url: String,
        val ext: String,
        val cookie: String? = null,
        val ua: String? = null,           // UA con el que se obtuvo la URL
        val convertToMp3: Boolean = false,
        val audioUrl: String? = null,
        val referer: String? = null,      // página de origen, para CDNs que piden Referer
    )
    data class Resolved(val title: String, val options: Map<String, Option>)

    fun resolve(url: String): Resolved {
        val u = normalizeUrl(url)
        val lower = u.lowercase()
        return when {
            lower.contains("facebook.com") || lower.contains("fb.watch") -> resolveFacebook(u)
            lower.contains("tiktok.com") -> resolveTikTok(u)
            else -> resolveYouTube(u)
        }
    }

    private fun normalizeUrl(url: String): String {
        val u = url.lowercase()
        if (u.contains("youtube.com") || u.contains("")) {
            val id = extractVideoId(url) ?: return url
            return "https://www.youtube.com/watch?v=$id"
        }
        if (u.contains("facebook.com") || u.contains("fb.watch")) {
            // se sigue la redirección y se quitan los parámetros de tracking
            val canonical = try { resolveFinalUrl(url) } catch (_: Exception) { url }
            return stripTrackingParams(canonical)
        }
        if (u.contains("tiktok.com")) {
            // enlaces sin /video/ ni /photo/ se resuelven siguiendo la redirección
            var target = url
            if (!target.contains("/video/") && !target.contains("/photo/")) {
                try { target = resolveFinalUrl(target) } catch (_: Exception) {}
            }
            val cut = target.indexOfAny(charArrayOf())
            return if (cut >= 0) target.substring(0, cut) else target
        }
        return url
    }

    private fun resolveFinalUrl(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("User-Agent", MOBILE_UA)
        }
        return try {
            conn.responseCode
            conn.url.toString()
        } finally {
            conn.disconnect()
        }
    }

    // Limpia parámetros de tracking de enlaces de Facebook.
    private fun stripTrackingParams(url: String): String {
        val drop = setOf("fbclid", "", "mibextid")
        val qIdx = url.indexOf('?')
        if (qIdx < 0) return url
        val base = url.substring(0, qIdx)
        var query = url.substring(qIdx + 1)
        var frag = ""
        val hIdx = query.indexOf('#')
        if (hIdx >= 0) { frag = query.substring(hIdx); query = query.substring(0, hIdx) }
        val kept = query.split(*charArrayOf()).filter { p ->
            p.isNotEmpty() && p.substringBefore('=').lowercase() !in drop
        }
        return if (kept.isEmpty()) base + frag else base + "?" + kept.joinToString("&") + frag
    }

    // ============================== YOUTUBE ==============================

    private fun resolveYouTube(url: String): Resolved {
        // NewPipe Extractor: 2 intentos con una pausa entre ellos.
        var npError: Exception? = null
        repeat(2) {
            try { return resolveWithNewPipe(url) } catch (e: Exception) {
                npError = e
                try { Thread.sleep(600) } catch (_: InterruptedException) {}
            }
        }
        // Reserva: playerResponse de la página watch y, si falla, de la página embed.
        val videoId = extractVideoId(url)
        var webError: Exception? = null
        if (videoId != null) {
            try {
                return parsePlayerResponse(
                    fetch("https://www.youtube.com/watch?v=$videoId", DESKTOP_UA, cookie = "CONSENT=YES+cb"),
                    "web")
            } catch (e: Exception) {
                try {
                    return parsePlayerResponse(
                        fetch("https://www.youtube.com/embed/$videoId", DESKTOP_UA, cookie = "CONSENT=YES+cb"),
                        "embed")
                } catch (e1: Exception) {
                    webError = e1
                }
            }
        }
        throw IllegalStateException("YouTube: NP(${shortText(npError)}) · Web(${shortText(webError)})")
    }

    // Opciones por altura (1080/720/360) con progresivos MP4/H.264 y "MP3 alta calidad" con el
    // mejor audio disponible.
    private fun resolveWithNewPipe(url: String): Resolved {
        OnlineAudio.ensureNewPipe()
        val videoId = extractVideoId(url)
        val canonical = videoId?.let { "https://www.youtube.com/watch?v=$it" } ?: url
        val service = NewPipe.getService(0)
        val info = StreamInfo.getInfo(service, canonical)

        val options = linkedMapOf<String, Option>()

        // Vídeo: un stream MP4/AVC con contenido por resolución; para cada objetivo se toma la
        // mayor resolución que no lo supere.
        val byHeight = info.videoStreams.orEmpty()
            .filter { it.format == MediaFormat.MPEG_4 && isAvcCodec(it.codec) && !it.content.isNullOrBlank() }
            .groupBy { resolutionOf(it.resolution) }
            .filterKeys { it > 0 }
            .mapValues { it.value.first() }
        for (target in listOf(1080, 720, 360)) {
            val h = byHeight.keys.filter { it <= target }.maxOrNull() ?: continue
            val label = "${h}p"
            if (label in options) continue
            options[label] = Option(byHeight.getValue(h).content, "")
        }
        // Audio: el m4a de mayor bitrate; si no hay, el mejor de cualquier formato.
        val audios = info.audioStreams.orEmpty().filter { !it.content.isNullOrBlank() }
        val mobileAudio = audios.filter { it.format == MediaFormat.M4A }.maxByOrNull { it.averageBitrate }
            ?: audios.maxByOrNull { it.averageBitrate }
        if (mobileAudio != null) {
            options["MP3 alta calidad"] = Option(mobileAudio.content, "", convertToMp3 = true)
        }
        return Resolved(info.name ?: "video", if (options.isEmpty()) throw IllegalStateException("Sin formatos") else options)
    }

    private fun parsePlayerResponse(html: String, origin: String): Resolved {
        data class Fmt(val height: Int, val url: String)
        data class AFmt(val obj: JSONObject, val bitrate: Long, val isM4a: Boolean)

        val player = extractPlayerResponseJson(html)
            ?: throw IllegalStateException("Sin playerResponse ($origin)")
        val streaming = player.optJSONObject("streamingData")
        if (streaming == null) {
            val status = player.optJSONObject("playabilityStatus")?.optString("status", "ERROR") ?: ""
            val reason = player.optJSONObject("playabilityStatus")?.optString("reason", "") ?: ""
            throw IllegalStateException("YouTube $status $reason ($origin)".trim())
        }

        val title = player.optJSONObject("videoDetails")
            ?.optString("title")?.takeIf { it.isNotBlank() } ?: "video"

        // Progresivos mp4 con URL directa
        val progressive = mutableListOf<Fmt>()
        val formatsArr = streaming.optJSONArray("formats")
        if (formatsArr != null) {
            for (i in 0 until formatsArr.length()) {
                val f = formatsArr.optJSONObject(i) ?: continue
                val u = f.optString("url", "")
                if (u.isEmpty()) continue
                val h = f.optInt("height", 0)
                val mime = f.optString("mimeType", "")
                if (h <= 0 || !mime.startsWith("video/mp4") || !mime.contains("")) continue
                progressive += Fmt(h, u)
            }
        }
        val options = linkedMapOf<String, Option>()
        if (progressive.isNotEmpty()) {
            val used = HashSet<Int>()
            for (target in listOf(1080, 720, 360)) {
                val pick = progressive.filter { it.height <= target && it.height !in used }.maxByOrNull { it.height }
                    ?: continue
                used += pick.height
                options["${pick.height}p"] = Option(pick.url, "")
            }
        }

        // Audio adaptativo con URL directa: mejor m4a (MP3 alta calidad) y, de respaldo, el mejor de cualquier formato.
        val audios = mutableListOf<AFmt>()
        val adaptive = streaming.optJSONArray("adaptiveFormats")
        if (adaptive != null) {
            for (i in 0 until adaptive.length()) {
                val a = adaptive.optJSONObject(i) ?: continue
                val mime = a.optString("mimeType", "")
                if (!mime.startsWith("audio")) continue
                val au = a.optString("url", "")
                if (au.isEmpty()) continue
                audios += AFmt(a, a.optLong("bitrate", 0L), mime.contains(""))
            }
        }
        val bestM4a = audios.filter { it.isM4a }.maxByOrNull { it.bitrate }
        val chosen = bestM4a ?: audios.maxByOrNull { it.bitrate }
        chosen?.let { options["MP3 alta calidad"] = Option(it.obj.optString("url"), "", convertToMp3 = true) }

        if (options.isEmpty()) throw IllegalStateException("Sin formatos con URL directa ($origin)")
        return Resolved(title, options)
    }

    // Dígitos del label de resolución ("720p" → 720); 0 si no hay.
    private fun resolutionOf(label: String?): Int = label?.filter { it.isDigit() }?.toIntOrNull() ?: 0

    // Códecs aceptados para los progresivos; un códec vacío o ausente también se acepta.
    private fun isAvcCodec(codec: String?): Boolean {
        val c = codec?.trim()?.lowercase() ?: ""
        return c.isEmpty() || c.startsWith("") || c.startsWith("")
    }

    // Recorta el objeto JSON de ytInitialPlayerResponse contando llaves fuera de las cadenas.
    private fun extractPlayerResponseJson(html: String): JSONObject? {
        val key = html.indexOf("ytInitialPlayerResponse")
        if (key < 0) return null
        val start = html.indexOf('{', key)
        if (start < 0) return null
        var depth = 0
        var inStr = false
        var esc = false
        for (i in start until html.length) {
            val c = html[i]
            if (inStr) {
                if (esc) esc = false
                else if (c == '\\') esc = true
                else if (c == '"') inStr = false
                continue
            }
            when (c) {
                '"' -> inStr = true
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) {
                    return try { JSONObject(html.substring(start, i + 1)) } catch (_: Exception) { null }
                } }
            }
        }
        return null
    }

    private fun extractVideoId(url: String): String? {
        val m = Regex("(?:v=|youtu\\.be/|/shorts/|/embed/|/live/|/v/)([A-Za-z0-9_-]{11})").find(url)
        return m?.groupValues?.get(1)
    }

    // ============================== FACEBOOK ==============================

    private fun resolveFacebook(originalUrl: String): Resolved {
        // 1) scraping anónimo (sin login)
        val errors = mutableListOf<String>()
        var anonError: Exception? = null
        for (candidate in facebookCandidates(originalUrl)) {
            try {
                return parseFacebookHtml(fetch(candidate, MOBILE_UA))
            } catch (e: Exception) { anonError = e }
        }
        errors += "Anónimo(${shortText(anonError)})"

        // 2) con la sesión de Facebook del WebView
        if (isFacebookHost(originalUrl)) facebookSessionCookies()?.let { cookie ->
            try {
                return parseFacebookHtml(fetch(originalUrl, DESKTOP_UA, cookie), cookie, DESKTOP_UA)
            } catch (e: Exception) {
                val sesErr = if (e.message?.contains("Sin playable_url") == true) "Sin datos en el HTML con sesión" else shortText(e)
                errors += "Sesión($sesErr)"
            }
        }

        // 3) plugins/video.php como reserva
        try {
            val plugin = "https://www.facebook.com/plugins/video.php?href=${URLEncoder.encode(originalUrl, "UTF-8")}&show_text=false"
            return parseFacebookHtml(fetch(plugin, DESKTOP_UA))
        } catch (e: Exception) { errors += "Plugin(${shortText(e)})" }

        throw IllegalStateException("Facebook: ${errors.joinToString("")}")
    }

    // true si el host de la URL es de Facebook (facebook.com, sus subdominios o fb.watch).
    private fun isFacebookHost(url: String): Boolean {
        val host = try { URL(url).host.orEmpty().lowercase().trimEnd('.') } catch (_: Exception) { return false }
        return host == "facebook.com" || host.endsWith(".facebook.com") ||
            host == "fb.watch" || host.endsWith(".fb.watch")
    }

    // Cookies de sesión de Facebook si hay login en el WebView; null si no.
    private fun facebookSessionCookies(): String? {
        return try {
            val c = CookieManager.getInstance().getCookie("https://www.facebook.com")
                ?: return null
            if (c.isNotBlank() && c.split(*charArrayOf()).any { it.trim().startsWith("c_user=") }) c else null
        } catch (_: Exception) { null }
    }

    // Variantes de la URL en otros dominios de Facebook (www, mbasic.).
    private fun facebookCandidates(url: String): List<String> {
        val out = mutableListOf(url)
        if (url.contains("facebook.com")) {
            url.replace("m.facebook.com", "").replace("mbasic.facebook.com", "").let { if (it != url) out += it }
            url.replace("", "mbasic.facebook.com").replace("m.facebook.com", "mbasic.facebook.com")
                .let { if (it != url && it !in out) out += it }
        }
        return out
    }

    // Primer patrón cuyo grupo, desescapado y decodificado, sea una URL http.
    private fun findVideoUrl(html: String, vararg patterns: String): String? {
        for (p in patterns) {
            val raw = Regex(p).find(html)?.groupValues?.get(1) ?: continue
            var v = raw.replace("\\/", "/").replace("", "&").replace("", "=").replace("", "%")
            try { v = URLDecoder.decode(v, "UTF-8") } catch (_: Exception) {}
            if (v.startsWith("http")) return v
        }
        return null
    }

    private fun parseFacebookHtml(html: String, cookie: String? = null, ua: String? = null): Resolved {
        val hd = findVideoUrl(html,
            "\"browser_native_hd_url\"\\s*:\\s*\"([^\"]+)\"",
            "\"playable_url_quality_hd\"\\s*:\\s*\"([^\"]+)\"",
            "",
            "\"hd_src_no_ratelimit\"\\s*:\\s*\"([^\"]+)\"")
        val sd = findVideoUrl(html,
            "\"browser_native_sd_url\"\\s*:\\s*\"([^\"]+)\"",
            "\"playable_url\"\\s*:\\s*\"([^\"]+)\"",
            "",
            "\"sd_src_no_ratelimit\"\\s*:\\s*\"([^\"]+)\"",
            "\"delivery_url\"\\s*:\\s*\"([^\"]+)\"",
            "\"video_url\"\\s*:\\s*\"([^\"]+)\"")
        val videoUrl = hd ?: sd ?: throw IllegalStateException("Sin playable_url en la página")
        val options = linkedMapOf<String, Option>()
        if (hd != null) options[""] = Option(hd, "", cookie, ua)
        if (sd != null && sd != hd) options[""] = Option(sd, "", cookie, ua)
        if (options.isEmpty()) options[""] = Option(videoUrl, "", cookie, ua)

        // Título mostrado: autor + título de la página.
        val ogTitle = Regex("<meta[^>]+property=\"og:title\"[^>]+content=\"([^\"]*)\"").find(html)?.groupValues?.get(1)
        val docTitle = Regex("<title>([^<]+)</title>").find(html)?.groupValues?.get(1)
        val jsonAuthor = Regex("\"owner\"\\s*:\\s*\\{[^{}]*\"name\"\\s*:\\s*\"([^\"]+)\"").find(html)
            ?.groupValues?.get(1)?.replace("\\/", "/")
        val author = WebResolverActivity.fbAuthorOf(ogTitle)
            ?: WebResolverActivity.fbAuthorOf(docTitle)
            ?: WebResolverActivity.cleanAuthorName(jsonAuthor)
        val clean = WebResolverActivity.cleanPageTitleStrict(ogTitle)
            ?: WebResolverActivity.cleanPageTitleStrict(docTitle)
        val title = WebResolverActivity.fbDisplayTitle(clean, author) ?: "Facebook"
        return Resolved(title, options)
    }

    // GET con el UA y las cookies dadas; falla con códigos fuera de 2xx.
    private fun fetch(url: String, ua: String, cookie: String? = null): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.setRequestProperty("User-Agent", ua)
            conn.setRequestProperty("Accept-Language", "")
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val sb = StringBuilder()
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).useLines { lines ->
                lines.forEach { sb.append(it).append('\n') }
            }
            return sb.toString()
        } finally {
            conn.disconnect()
        }
    }

    // Mensaje corto de un error (máx. 60 caracteres); el nombre de la clase si no hay mensaje.
    private fun shortText(e: Exception?): String {
        if (e == null) return ""
        val msg = e.message?.trim().orEmpty()
        val text = if (msg.isEmpty()) e.javaClass.simpleName else msg
        return if (text.length > 60) text.substring(0, 60) else text
    }

    // ============================== TIKTOK ==============================
    // JSON de la web (__UNIVERSAL_DATA_FOR_REHYDRATION__ / SIGI_STATE) con dos rondas
    // (escritorio → móvil). downloadAddr (sin marca) y playAddr (con marca); las opciones
    // llevan cookies, UA y Referer de la página.

    // Una página de TikTok: HTML, cookies de la sesión anónima y URL final.
    private data class TikTokPage(val html: String, val cookie: String?, val finalUrl: String)

    // Datos del pedido para el reporte de fallos: código HTTP, bytes, URL final y etapa.
    private class TtFetchInfo {
        var http: Int = -1      // último código HTTP visto (-1: ni llegó a responder)
        var bytes: Int = 0      // último cuerpo leído
        var finalUrl: String = ""  // URL final tras las redirecciones
        var stage: String = "bootstrap"
    }

    private fun resolveTikTok(url: String): Resolved {
        val errors = mutableListOf<String>()
        var page: TikTokPage? = null
        var usedUa = DESKTOP_UA
        var info = TtFetchInfo()
        // Ronda 1: escritorio; ronda 2: móvil, con un registro nuevo.
        try {
            page = fetchTikTokPage(url, DESKTOP_UA, info)
        } catch (e: Exception) {
            errors += "Web(${shortText(e)})"
        }
        if (page == null) {
            info = TtFetchInfo()
            try {
                page = fetchTikTokPage(url, MOBILE_UA, info)
                usedUa = MOBILE_UA
            } catch (e: Exception) {
                errors += "Móvil(${shortText(e)})"
            }
        }
        if (page == null) {
            if (info.finalUrl.isBlank()) info.finalUrl = url
            throw IllegalStateException("${errors.joinToString("")} | ${ttForensic(info, null)}")
        }
        val p = page
        return try {
            parseTikTokHtml(p.html, p.finalUrl, p.cookie, usedUa)
        } catch (e: Exception) {
            val retried = if (extractTikTokItem(p.html) == null) retryTikTokCanonical(url, p, usedUa, info) else null
            if (retried == null) {
                info.stage = "parse"
                throw IllegalStateException("${shortText(e)}) | ${ttForensic(info, p.html)}")
            }
            retried
        }
    }

    // Reporte del último pedido y de las anclas presentes en el HTML; solo para mensajes de fallo.
    private fun ttForensic(info: TtFetchInfo, html: String?): String {
        val host = try { URL(info.finalUrl).host.ifBlank { "-" } } catch (_: Exception) { "-" }
        return "http=${info.http} bytes=${info.bytes}" +
            " universal=${ttForensicYn(html?.contains("__UNIVERSAL_DATA_FOR_REHYDRATION__") == true)}" +
            " sigi=${ttForensicYn(html?.contains("SIGI_STATE") == true)}" +
            " addr=${ttForensicYn(html?.contains("downloadAddr") == true)}" +
            " host=$host etapa=${info.stage}"
    }
    private fun ttForensicYn(v: Boolean): String = if (v) "" else ""

    // URL canónica con /video/ID para reintentar, o null si no se puede armar.
    private fun canonicalTikTokCandidate(u: String): String? {
        val clean = u.substringBefore('?').substringBefore('#')
        if ("/video/" in clean) return clean
        val m = Regex("(@[A-Za-z0-9._-]+/video/[0-9]+)").find(clean) ?: return null
        return "https://www.tiktok.com/${m.groupValues[1]}"
    }

    // El HTML no traía datos del vídeo: un reintento con la URL canónica. Los datos de
    // http/bytes/URL final del reintento pasan a `info`.
    private fun retryTikTokCanonical(inputUrl: String, first: TikTokPage, ua: String, info: TtFetchInfo): Resolved? {
        val target = canonicalTikTokCandidate(first.finalUrl) ?: canonicalTikTokCandidate(inputUrl) ?: return null
        return try {
            val info2 = TtFetchInfo()
            val p2 = fetchTikTokPage(target, ua, info2)
            info.http = info2.http; info.bytes = info2.bytes; info.finalUrl = info2.finalUrl
            parseTikTokHtml(p2.html, p2.finalUrl, p2.cookie, ua)
        } catch (_: Exception) { null }
    }

    // Bajada con redirecciones manuales: cada salto lleva las cookies acumuladas.
    private fun fetchTikTokPage(url: String, ua: String, info: TtFetchInfo): TikTokPage {
        val cookies = LinkedHashMap<String, String>()
        // Calentamiento best-effort en la portada (el cuerpo se descarta): planta las cookies
        // anónimas. Si falla, se sigue igual.
        info.stage = "bootstrap"
        try { fetchPage(ua, info, cookies, "https://www.tiktok.com/", record = false) } catch (_: Exception) {}
        info.stage = "fetch"
        val (html, finalUrl) = fetchPage(ua, info, cookies, url, record = true)
        return TikTokPage(html, cookieHeader(cookies), finalUrl)
    }

    // Captura los pares nombre=valor de los Set-Cookie (corta en ';': quedan name=value).
    private fun absorbSetCookies(cookies: LinkedHashMap<String, String>, conn: HttpURLConnection) {
        try {
            val headers = conn.headerFields ?: return
            for (line in headers["Set-Cookie"] ?: return) {
                val pair = line.substringBefore(';').trim()
                val eq = pair.indexOf('=')
                if (eq > 0) cookies[pair.substring(0, eq)] = pair.substring(eq + 1)
            }
        } catch (_: Exception) {}
    }

    private fun cookieHeader(cookies: LinkedHashMap<String, String>): String? =
        if (cookies.isEmpty()) null else cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }

    // Con `record` anota en `info` el código HTTP, los bytes y la URL final. Con códigos de
    // error se lee igual el cuerpo (para el registro) y luego se falla.
    private fun fetchPage(ua: String, info: TtFetchInfo, cookies: LinkedHashMap<String, String>, target: String, record: Boolean): Pair<String, String> {
        var current = target
        var hops = 0
        while (true) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false      // redirecciones manuales (cookies)
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("User-Agent", ua)
                setRequestProperty("Accept-Language", "")
                cookieHeader(cookies)?.let { setRequestProperty("Cookie", it) }
            }
            try {
                val code = conn.responseCode
                absorbSetCookies(cookies, conn)
                if (code in 301..303 || code == 307 || code == 308) {
                    val loc = conn.getHeaderField("Location")
                    if (!loc.isNullOrBlank() && hops < 6) {
                        hops++
                        current = URL(URL(current), loc).toString()
                        continue
                    }
                }
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: throw IllegalStateException("HTTP $code"))
                val body = stream.readBytes()
                if (record) { info.http = code; info.bytes = body.size; info.finalUrl = current }
                if (code !in 200..299) throw IllegalStateException("HTTP $code")
                return body.toString(Charsets.UTF_8) to current
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun extractTikTokItem(html: String): JSONObject? {
        Regex("<script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\"[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1)?.let { data ->
                try {
                    JSONObject(data).optJSONObject("__DEFAULT_SCOPE__")
                        ?.optJSONObject("webapp.video-detail")
                        ?.optJSONObject("itemInfo")
                        ?.optJSONObject("itemStruct")
                        ?.let { return it }
                } catch (_: Exception) {}
            }
        Regex("<script id=\"SIGI_STATE\"[^>]*>(.*?)</script>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1)?.let { data ->
                try {
                    JSONObject(data).optJSONObject("ItemModule")?.let { mod ->
                        (mod.names()?.optString(0))?.let { return mod.optJSONObject(it) }
                    }
                } catch (_: Exception) {}
            }
        return null
    }

    private fun parseTikTokHtml(html: String, pageUrl: String, cookie: String?, ua: String): Resolved {
        val item = extractTikTokItem(html) ?: throw IllegalStateException("Sin datos del vídeo en la página")
        val video = item.optJSONObject("video") ?: throw IllegalStateException("Sin vídeo en los datos")
        fun addr(key: String): String? =
            video.optString(key).trim().takeIf { it.startsWith("http") }
        val noWm = addr("downloadAddr")      // sin marca (prioridad)
        val wm = addr("playAddr")            // con marca (reserva)
        if (noWm == null && wm == null) throw IllegalStateException("Sin direcciones de vídeo en los datos")

        // Título: primera línea de la descripción; si está vacía, og:title.
        val desc = item.optString("desc").lineSequence().firstOrNull()?.trim().orEmpty()
        val title = desc.ifBlank {
            Regex("<meta[^>]+property=\"og:title\"[^>]+content=\"([^\"]*)\"").find(html)?.groupValues?.get(1)?.trim().orEmpty()
        }

        // Audio para el MP3: music.playUrl si existe; si no, el propio vídeo.
        val playMusic = item.optJSONObject("music")?.optString("playUrl")?.trim()
            ?.takeIf { it.startsWith("http") }

        val options = linkedMapOf<String, Option>()
        if (noWm != null) {
            options["Vídeo sin marca"] = Option(noWm, "", cookie, ua, referer = pageUrl)
        } else if (wm != null) {
            options["Vídeo con marca"] = Option(wm, "", cookie, ua, referer = pageUrl)
        }
        val mp3Audio = playMusic ?: noWm ?: wm
        mp3Audio?.let { options["MP3 alta calidad"] = Option(it, "", cookie, ua, convertToMp3 = true, referer = pageUrl) }
        return Resolved(title, options)
    }
}
