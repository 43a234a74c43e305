/*
 * Runs queued downloads one at a time on a single-thread executor. Each job fetches its file over
 * HTTP or takes a local file, optionally muxes in a separate audio track, optionally converts to
 * MP3, and then copies the result into the public Downloads folder. The companion's static job map
 * links the two sides: enqueue stores the Job and starts the service with its id, and
 * onStartCommand looks it up and hands it to the worker. Every phase change goes through publish
 * into DownloadCenter, while the foreground notification is rebuilt from the job held in current.
 * The service stops itself once the running counter drops back to zero.
 */
package com.galsanor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Descargas en segundo plano: baja el archivo (o el par DASH vídeo + audio y lo une),
 * lo convierte a MP3 si se pidió, y lo guarda en Download/Galsanor/<Plataforma>/<Tipo>.
 * El estado se publica en DownloadCenter; la notificación muestra el progreso.
 */
class DownloadService : Service() {

    /** Una descarga. Los campos volátiles los leen la UI y los callbacks de conversión. */
    class Job(
        val id: Int,
        val url: String,
        val fileName: String,
        val title: String,
        val platform: String,
        val kind: String,
        val cookie: String?,
        val ua: String?,
        val convertToMp3: Boolean,
        val page: String?,
        val fromWeb: Boolean,
        val audioUrl: String?,
        val referer: String?,
        val localFile: String? = null,
        val localAudio: String? = null,
    ) {
        /**
         * Set from the main thread by the cancel action, then polled by fetch, by the conversion
         * abort check and by run between steps.
         */
        @Volatile var cancelled = false
        @Volatile var convertProgress = 0
        @Volatile var phase = DownloadCenter.Phase.CONNECTING
        @Volatile var downloaded = 0L
        /**
         * -1 means the server sent no length; publish then reports 0% and the notification shows
         * an indeterminate bar.
         */
        @Volatile var total = -1L
        @Volatile var speedBps = 0L
        /**
         * -1 means the remaining time is unknown.
         */
        @Volatile var etaSec = -1L
        @Volatile var destPath = ""
        /**
         * Starts as the requested name; run replaces it with the final extension just before save.
         */
        @Volatile var savedName = fileName
        /** Extensión según el Content-Type, para nombres que llegan sin ella. */
        @Volatile var contentExt: String? = null
    }

    /**
     * A single thread runs jobs strictly in arrival order, so current refers to at most one job at
     * a time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Counts jobs accepted but not yet finished; the service only shuts down when this falls to
     * zero.
     */
    private val running = AtomicInteger(0)
    /**
     * The job whose progress the foreground notification shows; it is null between jobs.
     */
    @Volatile private var current: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // -1 when the extra is missing, which matches no job because ids start at 1.
        val id = intent?.getIntExtra(EXTRA_ID, -1) ?: -1
        if (intent?.action == ACTION_CANCEL) {
            // This only sets the flag and publishes CANCELLED; the worker notices the flag at its
            // next check and finishes through its own cleanup.
            jobs[id]?.let { it.cancelled = true; publish(it, DownloadCenter.Status.CANCELLED, null) }
            return START_NOT_STICKY
        }
        val job = jobs[id] ?: return START_NOT_STICKY
        running.incrementAndGet()
        // A service started with startForegroundService must call startForeground promptly, so it
        // happens here before the job reaches the worker.
        refreshForeground(false)
        worker.execute {
            try { run(job) } finally {
                jobs.remove(job.id)
                // The decrement runs on the worker but the stop runs on the main thread, and the
                // second check there skips stopping if another job was accepted in between.
                if (running.decrementAndGet() == 0) {
                    Handler(Looper.getMainLooper()).post {
                        if (running.get() == 0) {
                            stopForeground(true)
                            stopSelf()
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun run(job: Job) {
        current = job
        // Work files live under cacheDir/dl; temps collects only the files this job creates, so
        // finally deletes them on any outcome and leaves browser-supplied local files in place.
        val work = File(cacheDir, "dl").apply { mkdirs() }
        val temps = mutableListOf<File>()
        try {
            // 1. El archivo: el que trajo el navegador (rescate) o el de la red.
            var media = job.localFile?.let { File(it) } ?: File(work, job.fileName + ".part").also {
                temps += it
                fetch(job, job.url, it)
            }
            // The extension comes from the file name if it has one, otherwise from the
            // Content-Type recorded by fetch, otherwise mp4; e.g. "clip" served as audio/mpeg
            // gives "mp3".
            var ext = job.fileName.substringAfterLast('.', "").ifEmpty { job.contentExt ?: "mp4" }
            // 2. Par DASH: el vídeo sin audio se une con su pista de audio.
            val audio = job.localAudio?.let { File(it) } ?: job.audioUrl?.let { u ->
                File(work, job.fileName + ".audio.part").also { temps += it; fetch(job, u, it) }
            }
            // When a separate audio track exists, the muxed MP4 replaces the video file and the
            // extension becomes mp4.
            if (audio != null) {
                job.phase = DownloadCenter.Phase.SAVING
                publish(job, DownloadCenter.Status.DOWNLOADING, null)
                val merged = File(work, job.fileName + ".mux").also { temps += it }
                if (!mergeDash(media, audio, merged)) throw IOException("No se pudo unir vídeo y audio")
                media = merged; ext = "mp4"
            }
            // Checked here because mergeDash itself does not look at the cancel flag.
            if (job.cancelled) throw CancelledException()
            // 3. MP3 320 kbps.
            if (job.convertToMp3) {
                job.phase = DownloadCenter.Phase.CONVERTING
                job.convertProgress = 0
                publish(job, DownloadCenter.Status.DOWNLOADING, null)
                val mp3 = File(work, job.fileName + ".mp3").also { temps += it }
                // The notifier publishes each percent and throttles notification refreshes, and
                // the abort check lets the converter stop early once the job is cancelled.
                val ok = Mp3Converter.convert(media, mp3, job.title,
                    ConvertProgressNotifier(job, this, Ref.LongRef()), ConvertAbortCheck(job))
                // Cancellation is checked before ok, so a converter that stopped because of a
                // cancel is reported as cancelled rather than as an error.
                if (job.cancelled) throw CancelledException()
                if (!ok) throw IOException("No se pudo convertir a MP3")
                media = mp3; ext = "mp3"
            }
            // 4. Guardar en la carpeta pública.
            job.phase = DownloadCenter.Phase.SAVING
            publish(job, DownloadCenter.Status.DOWNLOADING, null)
            // An empty result is treated as a failure and is never saved.
            if (media.length() == 0L) throw IOException("El archivo llegó vacío")
            // e.g. "song.webm" converted to MP3 becomes "song.mp3"; a name with no dot keeps its
            // whole text before the new extension.
            job.savedName = job.fileName.substringBeforeLast('.') + "." + ext
            val uri = save(job, media)
            // Recorded before DONE is published, so a listener reacting to DONE already finds the
            // URI through savedUri.
            saved[job.id] = uri
            // Keyed by the page URL when there is one, otherwise by the download URL.
            DownloadedSongs.register(this, job.page ?: job.url, uri.toString())
            publish(job, DownloadCenter.Status.DONE, null)
        } catch (e: Exception) {
            // Once the flag is set, any exception counts as a cancellation whatever its type.
            if (job.cancelled || e is CancelledException) {
                publish(job, DownloadCenter.Status.CANCELLED, null)
            } else {
                // The error text is the exception's class name plus its message, e.g.
                // "IOException: HTTP 403".
                val err = "${e.javaClass.simpleName}: ${e.message}"
                rememberRescue(job, err)
                publish(job, DownloadCenter.Status.ERROR, err)
            }
        } finally {
            // Also runs after success, since by then the saved copy already lives in public
            // storage.
            temps.forEach { it.delete() }
            current = null
            // Reads back the state just published, so the final notification matches DONE,
            // CANCELLED or ERROR.
            notifyDone(job)
        }
    }

    /**
     * A subclass of IOException, so it travels the same catch path as real I/O errors.
     */
    private class CancelledException : IOException("cancelada")

    /** Baja [url] a [out], publicando bytes, velocidad y tiempo restante. */
    private fun fetch(job: Job, url: String, out: File) {
        job.phase = DownloadCenter.Phase.CONNECTING
        publish(job, DownloadCenter.Status.DOWNLOADING, null)
        /**
         * 20 s connect and 60 s read timeouts; a stalled stream throws and ends as ERROR.
         */
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 20000
            readTimeout = 60000
            // This default agent string is sent when the caller supplied none.
            setRequestProperty("User-Agent", job.ua ?: "ATOMDown")
            job.cookie?.let { setRequestProperty("Cookie", it) }
            job.referer?.let { setRequestProperty("Referer", it) }
        }
        try {
            if (con.responseCode !in 200..299) throw IOException("HTTP ${con.responseCode}")
            // Only the first fetch of a job sets this, so for a DASH pair the video response
            // decides; parameters after ';' are dropped before matching, and unknown types fall
            // back to mp4.
            if (job.contentExt == null) job.contentExt = when (con.contentType?.substringBefore(';')?.trim()) {
                "audio/mp4", "audio/x-m4a" -> "m4a"
                "audio/mpeg" -> "mp3"
                "audio/webm", "video/webm" -> "webm"
                else -> "mp4"
            }
            // -1 when the response has no Content-Length.
            job.total = con.contentLengthLong
            job.downloaded = 0
            job.phase = DownloadCenter.Phase.DOWNLOADING
            val t0 = System.currentTimeMillis()
            var lastPub = 0L
            con.inputStream.use { input ->
                out.outputStream().use { os ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before every 64 KiB read, so a cancel takes effect within one
                        // read.
                        if (job.cancelled) throw CancelledException()
                        val n = input.read(buf)
                        if (n < 0) break
                        os.write(buf, 0, n)
                        job.downloaded += n
                        val now = System.currentTimeMillis()
                        // Speed, ETA and the notification are refreshed at most every 500 ms.
                        if (now - lastPub >= 500) {
                            lastPub = now
                            // Average speed since the response began, with a 1 ms floor to avoid
                            // dividing by zero; e.g. 5,000,000 bytes after 2 s gives 2,500,000
                            // B/s, and with 10,000,000 total the ETA is 2 s.
                            val secs = ((now - t0) / 1000.0).coerceAtLeast(0.001)
                            job.speedBps = (job.downloaded / secs).toLong()
                            job.etaSec = if (job.total > 0 && job.speedBps > 0)
                                (job.total - job.downloaded) / job.speedBps else -1L
                            publish(job, DownloadCenter.Status.DOWNLOADING, null)
                            refreshForeground(false)
                        }
                    }
                }
            }
        } finally {
            con.disconnect()
        }
    }

    /** Une la pista de vídeo de [video] con la de audio de [audio] en un MP4 (sin re-codificar). */
    private fun mergeDash(video: File, audio: File, out: File): Boolean {
        val vEx = MediaExtractor()
        val aEx = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            vEx.setDataSource(video.absolutePath)
            aEx.setDataSource(audio.absolutePath)
            val vTrack = firstTrack(vEx, "video/")
            val aTrack = firstTrack(aEx, "audio/")
            // Fails if either file lacks the wanted kind of track; firstTrack has already selected
            // the track for reading.
            if (vTrack < 0 || aTrack < 0) return false
            muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val vOut = muxer.addTrack(vEx.getTrackFormat(vTrack))
            val aOut = muxer.addTrack(aEx.getTrackFormat(aTrack))
            muxer.start()
            // 2 shl 20 is 2 MiB, the room available for any single sample.
            val buffer = ByteBuffer.allocate(2 shl 20)
            val info = MediaCodec.BufferInfo()
            // Copies every video sample first and then every audio sample, each carrying its
            // extractor timestamp and a key-frame flag taken from the sync flag.
            for ((ex, track) in listOf(vEx to vOut, aEx to aOut)) {
                while (true) {
                    val size = ex.readSampleData(buffer, 0)
                    if (size < 0) break
                    info.offset = 0
                    info.size = size
                    info.presentationTimeUs = ex.sampleTime
                    info.flags = if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    muxer.writeSampleData(track, buffer, info)
                    if (!ex.advance()) break
                }
            }
            muxer.stop()
            // Success means the muxer stopped and the output is non-empty; any exception returns
            // false, which run turns into an IOException.
            return out.length() > 0L
        } catch (e: Exception) {
            return false
        } finally {
            try { muxer?.release() } catch (_: Exception) {}
            vEx.release(); aEx.release()
        }
    }

    /**
     * Returns and selects the first track whose MIME starts with prefix, e.g. "video/avc" for
     * "video/"; returns -1 when none matches.
     */
    private fun firstTrack(ex: MediaExtractor, prefix: String): Int {
        for (i in 0 until ex.trackCount) {
            if ((ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: "").startsWith(prefix)) {
                ex.selectTrack(i); return i
            }
        }
        return -1
    }

    /** Copia [media] a Download/Galsanor/<Plataforma>/<Tipo> y devuelve su URI. */
    private fun save(job: Job, media: File): Uri {
        // The MIME type follows savedName's extension, and anything unlisted is stored as
        // video/mp4.
        val mime = when (job.savedName.substringAfterLast('.').lowercase()) {
            "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "webm" -> "video/webm"; else -> "video/mp4"
        }
        // From Android 10 the file goes through MediaStore: IS_PENDING hides the entry until the
        // copy completes and is then cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, job.savedName)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH, relativePath(job.platform, job.kind))
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("MediaStore no creó el archivo")
            try {
                contentResolver.openOutputStream(uri)!!.use { os -> media.inputStream().use { it.copyTo(os) } }
                contentResolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) {
                // A failed copy deletes the half-created entry and rethrows, so run reports the
                // error.
                contentResolver.delete(uri, null, null)
                throw e
            }
            job.destPath = displayPath(job.platform, job.kind) + "/" + job.savedName
            return uri
        }
        // Older releases write straight into the public Downloads folder, overwriting any file
        // with the same name.
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "Galsanor/" + folderPlatform(job.platform) + "/" + folderKind(job.kind)).apply { mkdirs() }
        val dest = File(dir, job.savedName)
        media.copyTo(dest, overwrite = true)
        job.destPath = displayPath(job.platform, job.kind) + "/" + job.savedName
        return Uri.fromFile(dest)
    }

    /** Registro para que MainActivity ofrezca traer el vídeo con el navegador de la app. */
    private fun rememberRescue(job: Job, error: String) {
        // Only network jobs with a page URL on the listed platforms are kept; every rescue key is
        // overwritten, so only the latest failure remains, and commit writes synchronously on the
        // worker.
        if (job.localFile != null || job.page.isNullOrBlank() || job.platform !in RESCUE_PLATFORMS) return
        getSharedPreferences("atomdown", MODE_PRIVATE).edit()
            .putString("rescue_name", job.fileName)
            .putString("rescue_title", job.title)
            .putString("rescue_platform", job.platform)
            .putString("rescue_kind", job.kind)
            .putBoolean("rescue_convert", job.convertToMp3)
            .putString("rescue_page", job.page)
            .putString("rescue_error", error)
            .putLong("rescue_ts", System.currentTimeMillis())
            .commit()
    }

    /** Publica el estado de [job] en DownloadCenter. */
    fun publish(job: Job, status: DownloadCenter.Status, error: String?) {
        // 100 only when DONE, the converter's percent while converting, otherwise byte-based and
        // capped at 99; e.g. 750 of 1000 bytes gives 75.
        val pct = when {
            status == DownloadCenter.Status.DONE -> 100
            job.phase == DownloadCenter.Phase.CONVERTING -> job.convertProgress
            job.total > 0 -> (job.downloaded * 100 / job.total).toInt().coerceIn(0, 99)
            else -> 0
        }
        DownloadCenter.publish(DownloadCenter.State(
            id = job.id, title = job.title, fileName = job.savedName, progress = pct,
            downloaded = job.downloaded, total = job.total, status = status, phase = job.phase,
            speedBps = job.speedBps, etaSec = job.etaSec, destPath = job.destPath, error = error,
            convertToMp3 = job.convertToMp3,
        ))
    }

    /** Notificación en primer plano con el progreso de la descarga en curso. */
    fun refreshForeground(converting: Boolean) {
        // Reads the job the worker set, although this method is called from both the main thread
        // and the worker.
        val job = current
        val title = job?.title ?: "Preparando descarga"
        val pct = when {
            job == null -> 0
            converting -> job.convertProgress
            job.total > 0 -> (job.downloaded * 100 / job.total).toInt()
            else -> 0
        }
        val n = builder()
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(if (converting) "Convirtiendo a MP3 · $pct%" else "Descargando · $pct%")
            .setContentText(title)
            .setProgress(100, pct, job == null || (!converting && job.total <= 0))
            .setOngoing(true)
            .setContentIntent(openDownloads())
            .build()
        // Always NOTIF_ID, so each call replaces the single ongoing notification.
        startForeground(NOTIF_ID, n)
    }

    private fun notifyDone(job: Job) {
        val state = DownloadCenter.state(job.id) ?: return
        val text = when (state.status) {
            DownloadCenter.Status.DONE -> "Guardado en ${displayPath(job.platform, job.kind)}"
            DownloadCenter.Status.CANCELLED -> "Descarga cancelada"
            else -> "No se pudo descargar: ${state.error ?: ""}"
        }
        // Uses NOTIF_ID plus the job id, so the result neither replaces the ongoing notification
        // nor other jobs' results.
        val n = builder()
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(job.title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openDownloads())
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID + job.id, n)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent
     * that opens DownloadsActivity.
     */
    private fun openDownloads(): PendingIntent = PendingIntent.getActivity(this, 0,
        Intent(this, DownloadsActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun builder(): Notification.Builder {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION") return Notification.Builder(this)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once at low importance, and later calls find and reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Descargas", NotificationManager.IMPORTANCE_LOW))
        }
        return Notification.Builder(this, CHANNEL)
    }

    companion object {
        private const val EXTRA_ID = "job_id"
        private const val ACTION_CANCEL = "com.galsanor.app.download.CANCEL"
        private const val CHANNEL = "descargas"
        private const val NOTIF_ID = 4100
        private const val SIGNATURE = "[Galsanor]"
        private val RESCUE_PLATFORMS = setOf("facebook", "tiktok")

        /**
         * Ids start at 1 and only increase during the process; they key jobs, saved and
         * DownloadCenter.
         */
        private val ids = AtomicInteger(1)
        /**
         * jobs holds queued and running jobs and the worker removes each when it ends, while saved
         * keeps finished URIs for as long as the process lives.
         */
        private val jobs = ConcurrentHashMap<Int, Job>()
        private val saved = ConcurrentHashMap<Int, Uri>()

        /** Dónde quedó guardada la descarga [id] (null si aún no terminó). */
        fun savedUri(id: Int): Uri? = saved[id]

        /** Encola una descarga de la red. */
        fun start(ctx: Context, url: String, fileName: String, title: String, platform: String, kind: String,
                  cookie: String?, ua: String?, convertToMp3: Boolean, page: String?, fromWeb: Boolean,
                  audioUrl: String?, referer: String?) {
            enqueue(ctx, Job(ids.getAndIncrement(), url, fileName, title, platform, kind, cookie, ua,
                convertToMp3, page, fromWeb, audioUrl, referer))
        }

        /** Guarda un archivo que ya está en el teléfono (el que trajo el navegador en modo rescate). */
        fun startLocal(ctx: Context, file: String, fileName: String, title: String, platform: String,
                       kind: String, convertToMp3: Boolean, audioFile: String?) {
            // The url is only a file URI used as a label; the path goes into localFile so run
            // skips fetch, and audioFile likewise skips the audio fetch.
            enqueue(ctx, Job(ids.getAndIncrement(), Uri.fromFile(File(file)).toString(), fileName, title,
                platform, kind, null, null, convertToMp3, null, true, null, null, file, audioFile))
        }

        /** Cancela la descarga [id]. */
        fun cancel(ctx: Context, id: Int) {
            // Sent as a service intent so onStartCommand sets the flag on the live Job.
            ctx.startService(Intent(ctx, DownloadService::class.java).setAction(ACTION_CANCEL).putExtra(EXTRA_ID, id))
        }

        private fun enqueue(ctx: Context, job: Job) {
            jobs[job.id] = job
            // Published as QUEUED with an unknown total of -1 before the service even starts.
            DownloadCenter.publish(DownloadCenter.State(job.id, job.title, job.fileName, 0, 0L, -1L,
                DownloadCenter.Status.QUEUED, convertToMp3 = job.convertToMp3))
            val intent = Intent(ctx, DownloadService::class.java).putExtra(EXTRA_ID, job.id)
            // From API 26 this requires a foreground start, which onStartCommand answers at once
            // through refreshForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }

        /** "nombre.mp4" → "nombre [Galsanor].mp4" (si aún no lleva la firma). */
        fun ensureSignature(fileName: String): String {
            // Names already containing the tag come back unchanged; e.g. "clip.mp4" gives "clip
            // [Galsanor].mp4", while ".hidden" (dot at index 0) gives ".hidden [Galsanor]".
            if (fileName.contains(SIGNATURE)) return fileName
            val dot = fileName.lastIndexOf('.')
            return if (dot > 0) fileName.substring(0, dot) + " $SIGNATURE" + fileName.substring(dot)
            else "$fileName $SIGNATURE"
        }

        /**
         * Unknown platforms land in Otros, just as any kind other than "musica" lands in Vídeos.
         */
        fun folderPlatform(platform: String): String = when (platform) {
            "youtube" -> "YouTube"
            "facebook" -> "Facebook"
            "tiktok" -> "TikTok"
            else -> "Otros"
        }

        fun folderKind(kind: String): String = if (kind == "musica") "Música" else "Vídeos"

        /** Ruta relativa de MediaStore: Download/Galsanor/<Plataforma>/<Tipo>. */
        fun relativePath(platform: String, kind: String): String =
            Environment.DIRECTORY_DOWNLOADS + "/Galsanor/" + folderPlatform(platform) + "/" + folderKind(kind)

        /** La carpeta como se le muestra al usuario. */
        fun displayPath(platform: String, kind: String): String =
            "Descargas/Galsanor/" + folderPlatform(platform) + "/" + folderKind(kind)
    }
}
