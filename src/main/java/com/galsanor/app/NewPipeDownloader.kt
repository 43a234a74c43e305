/*
 * Turns NewPipeExtractor's download requests into OkHttp calls. execute copies the URL, headers,
 * method and body into an OkHttp request, runs it synchronously on one lazily built client and
 * wraps the reply in a NewPipe Response. Because the client lives in the companion, every instance
 * shares its timeouts and connection pool. warmUpAsync sends a HEAD request to YouTube on a new
 * thread, using a client derived from the shared one.
 */
package com.galsanor.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/**
 * [Downloader] mínimo sobre OkHttp exigido por NewPipeExtractor.
 *
 * [execute] es bloqueante: ejecuta la petición de forma síncrona con el
 * cliente compartido.
 */
class NewPipeDownloader : Downloader() {

    private val client: OkHttpClient = getClient()

    @Throws(IOException::class)
    override fun execute(request: Request): Response {
        val reqBuilder = okhttp3.Request.Builder()
            .url(request.url())
        // A header name can carry several values; addHeader keeps each of them instead of
        // replacing earlier ones.
        for ((name, values) in request.headers()) {
            for (value in values) {
                reqBuilder.addHeader(name, value)
            }
        }

        val data = request.dataToSend()
        val body = data?.toRequestBody()
        // OkHttp requires a body for POST and PUT, so an empty byte array is sent when dataToSend
        // is null. Any other method is sent as GET, and its data is dropped.
        when (request.httpMethod().uppercase()) {
            "POST" -> reqBuilder.post(body ?: ByteArray(0).toRequestBody())
            "PUT" -> reqBuilder.put(body ?: ByteArray(0).toRequestBody())
            "HEAD" -> reqBuilder.head()
            else -> reqBuilder.get()
        }

        // use closes the OkHttp response after its body has been read fully into a string. The
        // last argument is the URL reached after any redirects.
        client.newCall(reqBuilder.build()).execute().use { response ->
            return Response(
                response.code,
                response.message,
                response.headers.toMultimap(),
                response.body?.string(),
                response.request.url.toString()
            )
        }
    }

    companion object {

        private val clientLazy: Lazy<OkHttpClient> = lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        }

        fun getClient(): OkHttpClient = clientLazy.value

        /**
         * Pre-calienta la conexión con YouTube en un hilo de fondo con una
         * petición HEAD.
         */
        fun warmUpAsync() {
            Thread { pingYoutube() }.start()
        }

        private fun pingYoutube() {
            try {
                // newBuilder derives from the shared client, so a connection opened here can be
                // reused by later calls; the 6-second limit covers the whole call.
                val client = getClient().newBuilder()
                    .callTimeout(6, TimeUnit.SECONDS)
                    .build()
                client.newCall(
                    okhttp3.Request.Builder()
                        .url("https://www.youtube.com")
                        .head()
                        .build()
                ).execute().close()
            } catch (_: Exception) {
                // fallo silencioso — el warm-up es opcional
            }
        }
    }
}
