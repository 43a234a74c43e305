package com.galsanor.app

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Utilidades de red compartidas.
 *
 *  • openFollowingRedirects: abre una URL siguiendo redirecciones A MANO (con tope de
 *    cantidad y de tiempo total) y solo hacia http/https.
 *  • readUtf8: lee un stream como texto UTF-8 con tope.
 *  • stripUrlQueries: quita query string y fragmento de las URLs de un texto.
 *  • redactSecrets: para mostrar contenido en mensajes de error sin exponer
 *    material de sesión.
 */
object NetUtils {

    /**
     * The loop makes up to 7 connections. A redirect received on the last one throws.
     */
    private const val MAX_REDIRECTS = 6

    fun openFollowingRedirects(url: String): HttpURLConnection {
        var current = url
        // Tope de TIEMPO TOTAL para toda la cadena de redirecciones.
        val deadline = System.currentTimeMillis() + 90_000L
        for (i in 0..MAX_REDIRECTS) {
            if (System.currentTimeMillis() > deadline)
                throw IOException("Tiempo total de redirecciones agotado")
            // Una conexión por vuelta, sin seguir redirecciones automáticamente.
            val con = (URL(current).openConnection() as HttpURLConnection).apply {
                // Hops are followed by hand so that each target's scheme can be checked.
                instanceFollowRedirects = false
                connectTimeout = 20000
                readTimeout = 60000
                setRequestProperty("User-Agent", "ATOMDown")
            }
            try {
                con.connect()
                when (con.responseCode) {
                    in 301..303, 307, 308 -> {
                        val loc = con.getHeaderField("Location")
                        con.disconnect()
                        if (loc.isNullOrEmpty() || i == MAX_REDIRECTS) throw IOException("Redirección inválida o demasiadas redirecciones")
                        // A relative Location is resolved against the current URL.
                        val next = URL(URL(current), loc)
                        if (next.protocol != "http" && next.protocol != "https")
                            throw IOException("Redirección a un esquema no permitido")
                        current = next.toString()
                    }
                    else -> return con
                }
            } catch (t: Throwable) {
                // This also covers the IOExceptions thrown above, so a failing hop never leaves
                // its connection open.
                con.disconnect()
                throw t
            }
            con.disconnect()
        }
        throw IOException("Tiempo total de redirecciones agotado")
    }

    /** Lee como máximo [maxBytes] caracteres UTF-8 para no superar memoria. */
    fun readUtf8(stream: InputStream, maxBytes: Int): String =
        stream.bufferedReader().use {
            val buf = CharArray(8192)
            var total = 0L
            val sb = StringBuilder()
            // The cap counts decoded characters, not bytes. With maxBytes = 10000 at most 10000
            // chars are read. If maxBytes is 0 or less, the result is "".
            while (total < maxBytes) {
                val n = it.read(buf, 0, minOf(buf.size, (maxBytes - total).toInt()))
                if (n < 0) break
                sb.appendRange(buf, 0, n)
                total += n
            }
            sb.toString()
        }

    /** Recorta la query string y el fragmento de las URLs http/https embebidas. */
    fun stripUrlQueries(json: String): String =
        json.replace(Regex("""(https?://[^\s?#"'<>]+)[?#][^\s"'<>]*"""), "$1")

    /** Oculta cookies de sesión y firmas/tokens de URLs para poder mostrar excerpts de error. */
    fun redactSecrets(text: String): String {
        var t = text
        // `nombre=valor` de cookies de sesión.
        t = t.replace(Regex("""(?i)\b(c_user|xs|sb|datr|fr|presence|wd|fbl_st|vpd)\s*=\s*[^;\s&]+"""), "$1=•••")
        // Línea entera de Cookie para que no viaje en errores.
        t = t.replace(Regex("""(?im)^\s*cookie\s*[:=].*$"""), "[línea de cookie retirada]")
        // Firmas o tokens en query params `sig=`/`oh=`/`token=`.
        t = t.replace(Regex("""(?i)([?&](?:oh|oe|sig|signature|hmac|token)=)[^&\s]+"""), "$1•••")
        return t
    }
}
