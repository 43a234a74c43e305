/*
 * Plays the app's queue in a started service. The queue, position, modes and sound settings live
 * in the companion object, so screens, widgets and the alarm can read and change them without
 * binding. Companion calls go through withService: with a live instance they run on the main
 * thread; otherwise the service is started, and onCreate plays the recorded pendingIndex.
 * playIndex increments loadGen, releases the old player, then starts a RadioEngine, plays a local,
 * podcast or audiobook uri directly, or resolves an online page on the worker pool and posts the
 * result back. Each async callback drops itself once loadGen has moved on.
 */
package com.galsanor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Servicio de reproducción. La cola y el estado viven en el companion (las pantallas y los
 * widgets los consultan sin enlazarse); la instancia viva tiene el MediaPlayer y los efectos.
 * Las canciones en línea se resuelven con OnlineAudio y suenan desde el caché o el puente local.
 */
class MusicService : Service() {

    /** Una canción de la cola: uri (content:// local o la página web), título, miniatura, artista y portada. */
    open class TrackItem(val uri: Uri, val title: String, val thumbUrl: String?, val artist: String?, val artUrl: String?)

    /** Los mismos datos con los nombres de la otra versión. */
    class QueueItem(uri: Uri, title: String, artist: String? = null, thumbUrl: String? = null, artUrl: String? = null) :
        TrackItem(uri, title, thumbUrl, artist, artUrl) {
        /** Duración en segundos (episodios y capítulos); 0 si no se sabe. */
        var duration = 0
        /**
         * This constructor takes the thumbnail before the artist and passes them to the primary
         * constructor in the other order. It then sets duration.
         */
        constructor(contentUri: Uri, displayTitle: String, thumbnailUrl: String?, artistName: String?, artworkUrl: String?, duration: Int) :
            this(contentUri, displayTitle, artistName, thumbnailUrl, artworkUrl) { this.duration = duration }
        /**
         * These getters return the same stored values under longer names.
         */
        val contentUri: Uri get() = uri
        val displayTitle: String get() = title
        val artistName: String? get() = artist
        val artworkUrl: String? get() = artUrl
        val thumbnailUrl: String? get() = thumbUrl
    }

    /** Sube en cada carga; las tareas de caché programadas para una carga anterior se descartan. */
    @Volatile var loadGen = 0

    /**
     * Null between tracks and after release. The prepared flag tells whether its position and
     * duration can be read.
     */
    private var player: MediaPlayer? = null
    // Emisora en vivo (cola de radio): suena con RadioEngine en vez del MediaPlayer.
    private var radio: RadioEngine? = null
    /**
     * Set only in the prepared listener of the current load and cleared by releasePlayer. Seeks,
     * position and duration reads, and pause checks all depend on it.
     */
    private var prepared = false
    /**
     * Effects bound to the current player's audio session. attachEffects rebuilds them for each
     * track, and any of them stays null if the device rejects it.
     */
    private var eq: Equalizer? = null
    private var bass: BassBoost? = null
    private var virt: Virtualizer? = null
    private var loud: LoudnessEnhancer? = null
    // Ganancia de volumen parejo (dB) de la canción actual, medida por LoudnessAnalyzer.
    private var trackGainDb = 0f

    /**
     * The service is only started, never bound. Callers reach it through the companion object.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * instance is set before the pending index is read, so playIndex can use the companion state
     * at once. The index is reset to -1 first, so it is played only once.
     */
    override fun onCreate() {
        super.onCreate()
        appCtx = applicationContext
        instance = this
        val p = pendingIndex
        pendingIndex = -1
        if (p >= 0) playIndex(p)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent with no action or a foreign action is ignored. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        val action = intent?.action ?: return START_NOT_STICKY
        if (!action.startsWith("com.galsanor.app.music.")) return START_NOT_STICKY
        // Las órdenes de los widgets y la voz sólo valen con la ficha de este teléfono.
        if (intent.getStringExtra("at_token") != getServiceToken(this)) {
            // The expected token comes from getServiceToken. A mismatch is logged, and nothing
            // runs.
            diagAppend("servicio: orden sin ficha válida ($action)")
            return START_NOT_STICKY
        }
        when (action) {
            ACTION_PREV -> previous()
            ACTION_TOGGLE -> toggle()
            ACTION_NEXT -> next()
            // A missing extra reads as -1. Like any index outside the queue, it is dropped.
            ACTION_PLAY_INDEX -> intent.getIntExtra("index", -1).let { if (it in 0 until queueSize()) userPick(it) }
            // Karaoke en la TV: enciende o apaga la sesión de la segunda pantalla.
            ACTION_TV -> if (KaraokeTvSession.isActive()) KaraokeTvSession.disable() else KaraokeTvSession.enable(this)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The progress tick is stopped first so it cannot touch a player that is about to be
        // released.
        main.removeCallbacks(progressTick)
        releasePlayer()
        // Cleared only if it still points to this service, so a newer instance created in the
        // meantime stays reachable.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Agrega las canciones que todavía no están en la cola; devuelve cuántas entraron. */
    fun appendToQueue(items: List<TrackItem>): Int = synchronized(queue) {
        // Deduplicates by uri string. Songs already queued are skipped, and so are repeats inside
        // items; for example, queue [a] with items [a, b, b] adds b once and returns 1.
        val have = queue.mapTo(HashSet()) { it.uri.toString() }
        var added = 0
        for (t in items) if (have.add(t.uri.toString())) { queue.add(t); added++ }
        added
    }

    /**
     * Returns a page URL only for an online entry. A local entry or a position past the end gives
     * null.
     */
    fun peekNextOnlinePage(): String? = onlinePageAt(index + 1)
    fun peekNextNextOnlinePage(): String? = onlinePageAt(index + 2)

    private fun onlinePageAt(i: Int): String? =
        synchronized(queue) { queue.getOrNull(i) }?.takeIf { isOnline(it.uri) }?.uri?.toString()

    // ── Reproducción ──────────────────────────────────────

    private fun playIndex(i: Int) {
        // An index outside the queue changes nothing, not even the current index.
        val item = synchronized(queue) { queue.getOrNull(i) } ?: return
        index = i
        // The new generation is taken before the release, so callbacks from the old player that
        // arrive later see a different loadGen and stop.
        val gen = ++loadGen
        loading = true
        releasePlayer()
        // Radio, podcasts y audiolibros traen la URL del audio mismo; no son canciones.
        if (queueFromRadio) { startRadio(item, gen); return }
        // These uris are played as they are, with no play count, caching or resolution.
        if (queueFromPodcast || queueFromAudiobook) { startPlayer(item.uri.toString(), item, gen); return }
        FavoritesStore.notePlay(this, item, isOnline(item.uri))
        // Local songs skip the worker and start at once.
        if (!isOnline(item.uri)) { startPlayer(item.uri.toString(), item, gen); return }
        // Resolving can block on the network and on the cache head wait, so it runs on the worker.
        // The player is then built on the main thread.
        worker.execute {
            val src = try { sourceFor(item) } catch (e: Exception) {
                diagAppend("reproducir: no se pudo resolver «${item.title}»: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
            main.post {
                if (gen != loadGen) return@post
                // A failed resolution sets loading to false and leaves nothing playing. The error
                // has already been logged.
                if (src == null) { loading = false; return@post }
                startPlayer(src, item, gen)
            }
        }
        // Al llegar a la última canción en línea la cola se alarga con temas relacionados.
        if (i == queueSize() - 1) extendQueue { }
    }

    /** Local (descargada o ya en caché) si se puede; si no, la URL resuelta, por el puente local cuando hay inicio guardado. */
    private fun sourceFor(item: TrackItem): String {
        val page = item.uri.toString()
        DownloadedSongs.fileFor(this, page)?.let { return it.toString() }
        StreamFileCache.fileFor(this, page)?.let { return Uri.fromFile(it).toString() }
        // On a miss the URL is resolved here and stored in the map. A resolve failure throws to
        // the caller, which logs it.
        val url = cachedStreamUrl(page) ?: resolveShared(page).also { storeStreamUrl(page, it) }
        // Focuses the stream cache on this page and asks for the head of the file. It then polls
        // every 100 ms for up to 4000 ms until the head exists.
        StreamFileCache.beginFocus(listOf(page), 60_000L)
        StreamFileCache.ensureHead(this, page, 0L)
        val until = System.currentTimeMillis() + 4000L
        var head = StreamFileCache.headFor(this, page)
        while (head == null && System.currentTimeMillis() < until) { Thread.sleep(100); head = StreamFileCache.headFor(this, page) }
        return if (head != null) StreamProxy.urlFor(this, head.key) else url
    }

    /**
     * The player is stored before preparation, so releasePlayer can reach it even if prepare never
     * finishes.
     */
    private fun startPlayer(src: String, item: TrackItem, gen: Int) {
        val mp = MediaPlayer()
        player = mp
        prepared = false
        try {
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            // Anything starting with "http", including the proxy URL, is passed as a URL string.
            // Anything else is parsed as a uri and opened through this context.
            if (src.startsWith("http")) mp.setDataSource(src) else mp.setDataSource(this, Uri.parse(src))
            mp.setOnPreparedListener {
                // A player whose load has been superseded never starts.
                if (gen != loadGen) return@setOnPreparedListener
                prepared = true
                loading = false
                // Effects are attached here because each new player brings a new audio session.
                attachEffects(mp.audioSessionId)
                // With no stored gain, 0 dB is used, which leaves the volume unchanged.
                trackGainDb = LoudnessAnalyzer.getGain(this, item.uri.toString()) ?: 0f
                applyGain()
                // Episodios y capítulos siguen donde quedaron.
                val resume = if (queueFromPodcast) PodcastProgress.getSavedPosition(this, item.uri.toString())
                    else if (queueFromAudiobook) AudiobooksStore.positionFor(this, item.uri.toString()) else 0
                // Only podcast and audiobook queues resume from a saved position; other tracks
                // start at 0.
                if (resume > 0) mp.seekTo(resume)
                mp.start()
                // Arms the progress tick 5 s from now. Removing it first keeps a track change from
                // leaving two chains running.
                if (queueFromPodcast || queueFromAudiobook) { main.removeCallbacks(progressTick); main.postDelayed(progressTick, 5000L) }
                // Speed and pitch are applied after start(), because applyParams skips a player
                // that is not playing.
                applyParams()
                playing = true
                updateNotification()
                if (isOnline(item.uri)) {
                    val page = item.uri.toString()
                    // Online songs start the caching work and a full download. Once the download
                    // has a file, that file goes to loudness analysis.
                    worker.execute(ScheduleCacheWorkDownload(gen, this, page, this))
                    StreamFileCache.ensureDownload(this, page) {
                        StreamFileCache.fileFor(this, page)?.let { f -> LoudnessAnalyzer.requestAnalysis(this, page, f) }
                    }
                } else if (item.uri.scheme == "file") {
                    item.uri.path?.let { LoudnessAnalyzer.requestAnalysis(this, item.uri.toString(), File(it)) }
                } else if (item.uri.scheme == "content") {
                    // Canción del celular: su archivo, de la columna DATA de MediaStore (como la biblioteca).
                    runCatching { contentResolver.query(item.uri, arrayOf(MediaStore.Audio.Media.DATA), null, null, null)
                        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }.getOrNull()
                        ?.let { LoudnessAnalyzer.requestAnalysis(this, item.uri.toString(), File(it)) }
                }
            }
            // Only the current load reacts. Progress is saved with force before the next track, so
            // the finished position is stored.
            mp.setOnCompletionListener { if (gen == loadGen) { noteProgress(true); onTrackEnd() } }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, and the queue does not advance.
            mp.setOnErrorListener { _, what, extra ->
                diagAppend("reproducir: error del reproductor ($what/$extra) en «${item.title}»")
                loading = false; playing = false
                true
            }
            // Preparation is asynchronous, so nothing plays until the prepared listener above
            // runs.
            mp.prepareAsync()
        } catch (e: Exception) {
            // Setup failures are logged and leave nothing playing.
            diagAppend("reproducir: no se pudo abrir «${item.title}»: ${e.javaClass.simpleName}")
            loading = false; playing = false
        }
    }

    private fun startRadio(item: TrackItem, gen: Int) {
        // Both callbacks post to the main thread and check the generation, so a radio replaced by
        // a later load cannot change the state.
        val r = RadioEngine(this, item.uri.toString(), {
            main.post { if (gen == loadGen) { loading = false; playing = true; updateNotification() } }
        }, { why ->
            diagAppend("radio: «${item.title}» $why")
            main.post { if (gen == loadGen) { loading = false; playing = false } }
        })
        radio = r
        r.start()
    }

    private val progressTick = object : Runnable {
        override fun run() {
            // The chain ends by not reposting once the player is gone or the queue is no longer a
            // podcast or audiobook.
            if (player == null || !(queueFromPodcast || queueFromAudiobook)) return
            if (playing) noteProgress(false)
            main.postDelayed(this, 5000L)
        }
    }

    /** Guarda por dónde va el episodio (PodcastProgress) o el capítulo (AudiobooksStore). */
    private fun noteProgress(force: Boolean) {
        // Nothing is saved without a current item or before preparation, because position and
        // duration read 0 then.
        val item = current() ?: return
        if (!prepared) return
        if (queueFromPodcast) {
            PodcastProgress.saveSession(this, getQueueItems(), index, posNow(), durNow(), force)
        } else if (queueFromAudiobook) {
            // Audiobooks get the duration in seconds (durNow() / 1000) and the position in
            // milliseconds.
            AudiobooksStore.noteProgress(this, item.uri.toString(), item.title, item.artist ?: "", item.thumbUrl,
                durNow() / 1000, posNow(), force)
        }
    }

    private fun onTrackEnd() {
        playing = false
        // The stop-at-song-end timer takes precedence over repeat: the song ends and nothing more
        // plays.
        if (sleepAtEnd) {
            sleepAtEnd = false
            diagAppend("dormir: fin de la canción, se detiene")
            updateNotification()
            return
        }
        // Repeat-one seeks the same player back to 0 instead of reloading it, and the play counts
        // as a full listen.
        if (repeat == 2) {
            current()?.let { FavoritesStore.noteFullListen(this, it, isOnline(it.uri)) }
            player?.let { it.seekTo(0); it.start(); playing = true }
            return
        }
        // Passing false means a natural end never counts as a skip.
        advance(false)
    }

    /** Siguiente canción (aleatoria con shuffle); al final da la vuelta con repetir todo o pide relacionados. */
    private fun advance(user: Boolean) {
        // For example, with 5 songs at index 4 and no shuffle: repeat 1 gives 0, while repeat 0
        // gives -1, so related songs are fetched and index 5 plays if any arrived.
        val size = queueSize()
        if (size == 0) return
        if (user) noteSkipIfEarly()
        val target = when {
            // Shuffle picks any other index at random. With two or more songs, the same song never
            // plays twice in a row, and the queue never runs out.
            shuffle && size > 1 -> (0 until size).filter { it != index }.random()
            index + 1 < size -> index + 1
            repeat == 1 -> 0
            else -> -1
        }
        if (target >= 0) playIndex(target)
        else {
            updateNotification()
            // The callback runs on the main thread after the fetch. Nothing plays if no songs were
            // added.
            extendQueue { added -> if (added > 0 && index + 1 < queueSize()) playIndex(index + 1) }
        }
    }

    private fun back() {
        val size = queueSize()
        if (size == 0) return
        noteSkipIfEarly()
        // For example, with 5 songs, index 3 goes to 2. Index 0 goes to 4 with repeat 1 and
        // otherwise replays 0.
        playIndex(if (index > 0) index - 1 else if (repeat == 1) size - 1 else 0)
    }

    private fun userPick(i: Int) {
        noteSkipIfEarly()
        playIndex(i)
    }

    // Dejar una canción antes de los 30 s cuenta como salto.
    private fun noteSkipIfEarly() {
        val item = current() ?: return
        // A paused song is never counted as skipped, whatever its position.
        if (playing && posNow() < 30_000) FavoritesStore.noteSkip(this, item, isOnline(item.uri))
    }

    private fun togglePlayer() {
        // A radio stream has no MediaPlayer, so a toggle pauses or resumes the engine instead.
        radio?.let { r ->
            if (playing) { r.pause(); playing = false } else { r.resume(); playing = true }
            updateNotification()
            return
        }
        // When the player is missing or unprepared and no load is running, a toggle reloads the
        // current index, for example after an error or a cold start through withService.
        val mp = player
        if (mp != null && prepared) {
            // Pausing saves progress with force. Resuming applies speed and pitch again, which
            // applyParams skipped while paused.
            if (mp.isPlaying) { mp.pause(); playing = false; noteProgress(true) } else { mp.start(); applyParams(); playing = true }
            updateNotification()
        } else if (!loading && index >= 0) playIndex(index)
    }

    private fun pausePlayer() {
        radio?.let { it.pause(); playing = false; return }
        val mp = player ?: return
        // The flag is cleared and progress saved even when the player was not actually playing.
        if (prepared && mp.isPlaying) mp.pause()
        noteProgress(true)
        playing = false
        updateNotification()
    }

    /**
     * Seeks made before preparation are dropped.
     */
    private fun seekPlayer(ms: Int) { if (prepared) player?.seekTo(ms) }

    /**
     * Both read 0 until the player is prepared, so MediaPlayer is never queried before then.
     */
    private fun posNow(): Int = if (prepared) player?.currentPosition ?: 0 else 0
    private fun durNow(): Int = if (prepared) player?.duration ?: 0 else 0

    /**
     * Stops any radio and any player together, and clears the playing and prepared flags.
     */
    private fun releasePlayer() {
        radio?.stop()
        radio = null
        prepared = false
        playing = false
        releaseEffects()
        // Errors from reset or release are ignored, because the player is dropped either way.
        player?.let { try { it.reset(); it.release() } catch (_: Exception) {} }
        player = null
    }

    // ── Efectos ──────────────────────────────────────

    private fun attachEffects(session: Int) {
        releaseEffects()
        // Each effect is created separately with priority 0, so a device that rejects one still
        // gets the others.
        try { eq = Equalizer(0, session).apply { enabled = true } } catch (_: Throwable) {}
        try { bass = BassBoost(0, session).apply { enabled = true } } catch (_: Throwable) {}
        try { virt = Virtualizer(0, session).apply { enabled = true } } catch (_: Throwable) {}
        try { loud = LoudnessEnhancer(session).apply { enabled = true } } catch (_: Throwable) {}
        applyEffects()
    }

    private fun applyEffects() {
        // Bands with no saved level get 0. Saved levels beyond the device's band count are
        // ignored.
        eq?.let { e ->
            try { for (b in 0 until e.numberOfBands) e.setBandLevel(b.toShort(), fx.bands.getOrElse(b) { 0 }.toShort()) } catch (_: Throwable) {}
        }
        try { bass?.setStrength(fx.bass.toShort()) } catch (_: Throwable) {}
        try { virt?.setStrength(fx.virt.toShort()) } catch (_: Throwable) {}
        applyGain()
    }

    // Volumen parejo: lo que sobra se baja con el volumen del reproductor; lo que falta lo suma el realce.
    private fun applyGain() {
        // For example, -6 dB gives a player volume of 10^(-6/20) ≈ 0.50 and no extra enhancer
        // gain. +3 dB keeps the volume at 1.0 and adds 300 mB to the user's loudness setting.
        val down = Math.pow(10.0, minOf(trackGainDb, 0f) / 20.0).toFloat()
        try { player?.setVolume(down, down) } catch (_: Throwable) {}
        try { loud?.setTargetGain(fx.loud + (maxOf(trackGainDb, 0f) * 100).toInt()) } catch (_: Throwable) {}
    }

    private fun applyParams() {
        val mp = player ?: return
        // Sólo sonando: con el reproductor en pausa, fijar la velocidad lo haría arrancar.
        if (!prepared || !mp.isPlaying) return
        // Failures are ignored.
        try { mp.playbackParams = PlaybackParams().setSpeed(speed).setPitch(pitch) } catch (_: Throwable) {}
    }

    private fun releaseEffects() {
        // Release errors are ignored. All four fields are cleared so attachEffects starts fresh.
        for (e in listOf(eq, bass, virt, loud)) try { e?.release() } catch (_: Throwable) {}
        eq = null; bass = null; virt = null; loud = null
    }

    // ── Aviso en la barra ──────────────────────────────────────

    private fun updateNotification() {
        // Los widgets siguen el mismo estado que el aviso.
        OpacityPrefs.updateAllWidgets(this)
        // Widgets are refreshed first, so they update even when the queue is empty. With no
        // current item, no notification is posted.
        val item = current() ?: return
        try {
            val nm = getSystemService(NotificationManager::class.java)
            val b = if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel that already exists has no effect, so this is repeated on
                // every update.
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "Reproducción", NotificationManager.IMPORTANCE_LOW))
                Notification.Builder(this, CHANNEL)
            } else @Suppress("DEPRECATION") Notification.Builder(this)
            val n = b.setSmallIcon(if (playing) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
                .setContentTitle(item.title).setContentText(item.artist ?: "").setOngoing(playing)
                .setContentIntent(packageManager.getLaunchIntentForPackage(packageName)?.let {
                    // Tapping the notification opens the app's launch activity.
                    PendingIntent.getActivity(this, 70, it, PendingIntent.FLAG_IMMUTABLE)
                })
                .addAction(android.R.drawable.ic_media_previous, "Anterior", tokenIntent(ACTION_PREV, 71))
                .addAction(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (playing) "Pausa" else "Reproducir", tokenIntent(ACTION_TOGGLE, 72))
                .addAction(android.R.drawable.ic_media_next, "Siguiente", tokenIntent(ACTION_NEXT, 73))
                .build()
            // While playing, the service runs in the foreground. Otherwise it leaves the
            // foreground but keeps the notification, which is then not ongoing and can be
            // dismissed.
            if (playing) startForeground(NOTE_ID, n) else { stopForeground(STOP_FOREGROUND_DETACH); nm.notify(NOTE_ID, n) }
        } catch (e: Exception) { diagAppend("aviso: ${e.javaClass.simpleName}") }
    }

    /**
     * Each action gets its own request code and carries the token that onStartCommand checks.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
     */
    private fun tokenIntent(action: String, rc: Int): PendingIntent = PendingIntent.getService(this, rc,
        Intent(this, MusicService::class.java).setAction(action).putExtra("at_token", getServiceToken(this)),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Ajustes de sonido: bandas (mB), graves, virtualizador y sonoridad. */
    private class Fx(var bands: MutableList<Int> = ArrayList(), var bass: Int = 0, var virt: Int = 0, var loud: Int = 0) {
        // Stored as JSON in preferences, with the band levels in the device's band order.
        fun toJson(): JSONObject = JSONObject().put("bands", JSONArray(bands)).put("bass", bass).put("virt", virt).put("loud", loud)
        companion object {
            fun of(o: JSONObject?): Fx {
                val arr = o?.optJSONArray("bands")
                // A null object or a missing array gives an empty band list and zeros for the
                // rest.
                return Fx((0 until (arr?.length() ?: 0)).mapTo(ArrayList()) { arr!!.optInt(it) },
                    o?.optInt("bass") ?: 0, o?.optInt("virt") ?: 0, o?.optInt("loud") ?: 0)
            }
        }
    }

    companion object {
        const val ACTION_PREV = "com.galsanor.app.music.PREV"
        const val ACTION_TOGGLE = "com.galsanor.app.music.TOGGLE"
        const val ACTION_NEXT = "com.galsanor.app.music.NEXT"
        const val ACTION_PLAY_INDEX = "com.galsanor.app.music.PLAY_INDEX"
        const val ACTION_TV = "com.galsanor.app.music.TV"
        private const val CHANNEL = "atplay_music"
        private const val NOTE_ID = 7720

        /**
         * Set in onCreate and cleared in onDestroy. Null means a companion call has to start the
         * service first.
         */
        @Volatile private var instance: MusicService? = null
        // El contexto de la app: el último que llegó, o la app misma (así suena aunque nadie haya pasado uno).
        @Volatile private var appCtx: Context? = null
            get() = field ?: try { AtomApp.instance } catch (_: Exception) { null }
        /**
         * The index to play once the service is created. -1 means none.
         */
        @Volatile private var pendingIndex = -1
        private val main = Handler(Looper.getMainLooper())
        /**
         * A cached pool of daemon threads named atplay-music. Resolution, related-song fetches and
         * prefetches run here.
         */
        private val worker = Executors.newCachedThreadPool { r -> Thread(r, "atplay-music").apply { isDaemon = true } }

        /**
         * All access goes through synchronized(queue). The index and the flags below are volatile
         * and are read and written without that lock.
         */
        private val queue = ArrayList<TrackItem>()
        @Volatile private var index = -1
        @Volatile private var playing = false
        @Volatile private var loading = false
        @Volatile private var building = false
        @Volatile private var buildingKey: String? = null
        /**
         * 0 means off, 1 repeats the whole queue and 2 repeats the current song. cycleRepeatMode
         * steps through them.
         */
        @Volatile private var repeat = 0
        @Volatile private var shuffle = false
        @Volatile private var sleepAtEnd = false
        @Volatile private var speed = 1f
        @Volatile private var pitch = 1f

        // URL de audio por página, con la hora en que se guardó (vale 5 h).
        private val streamUrls = HashMap<String, Pair<String, Long>>()

        /**
         * Anything other than http or https, such as content or file, counts as local.
         */
        private fun isOnline(uri: Uri): Boolean = uri.scheme == "http" || uri.scheme == "https"
        private fun queueSize(): Int = synchronized(queue) { queue.size }
        /**
         * getOrNull turns index -1, or an index past the end, into null.
         */
        private fun current(): TrackItem? = synchronized(queue) { queue.getOrNull(index) }

        /** Corre [block] en el hilo principal (ya, si se está en él). */
        private fun onMain(block: () -> Unit) {
            // On the main thread the block runs inline, so the caller sees its effect at once.
            if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
        }

        /** Con el servicio vivo actúa sobre él; si no, lo arranca y [index] suena al crearse. */
        private fun withService(playAt: Int = -1, block: (MusicService) -> Unit) {
            val svc = instance
            // With a live service the block runs. Otherwise the block is dropped and only playAt
            // is kept, so for example next() on a stopped service just starts it.
            if (svc != null) { onMain { block(svc) }; return }
            if (playAt >= 0) pendingIndex = playAt
            // Without any context, the call does nothing.
            val ctx = appCtx ?: return
            try { ctx.startService(Intent(ctx, MusicService::class.java)) } catch (e: Exception) {
                diagAppend("servicio: no arrancó: ${e.javaClass.simpleName}")
            }
        }

        // ── Diagnóstico ──
        fun diagAppend(msg: String) {
            try {
                val ctx = appCtx ?: return
                // Each line is stamped with the time of day only and appended to last_error.txt in
                // the cache dir. Any failure is swallowed, so logging never throws.
                val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                File(ctx.cacheDir, "last_error.txt").appendText("$ts $msg\n")
            } catch (_: Exception) { }
        }

        /** Ficha que acompaña a las órdenes PREV/TOGGLE/NEXT/PLAY_INDEX/TV; se genera una vez por instalación. */
        fun getServiceToken(ctx: Context): String {
            // Also records the app context, so later companion calls have one.
            appCtx = ctx.applicationContext
            val prefs = ctx.getSharedPreferences("music_service", Context.MODE_PRIVATE)
            prefs.getString("at_token", null)?.let { return it }
            // 16 random bytes at two hex digits each give a 32-character token. It is saved once
            // and reused.
            val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val t = bytes.joinToString("") { "%02x".format(it) }
            prefs.edit().putString("at_token", t).apply()
            return t
        }

        // ── Estado ──
        @get:JvmName("isPlayingValue") val isPlaying: Boolean get() = playing
        /**
         * These accessors read the volatile fields and the queue directly, so they work without a
         * live service.
         */
        fun isPlaying(): Boolean = playing
        fun isServiceActive(): Boolean = playing
        fun hasTrack(): Boolean = current() != null
        fun hasCurrentUri(): Boolean = current() != null
        fun tapLoadActive(): Boolean = loading

        @get:JvmName("currentUriValue") val currentUri: Uri? get() = current()?.uri
        fun currentUri(): Uri? = current()?.uri
        fun getCurrentUri(): Uri? = current()?.uri
        fun currentTitle(): String = current()?.title ?: ""
        @get:JvmName("displayNameValue") val displayName: String get() = currentTitle()
        fun getDisplayName(): String = currentTitle()
        /** Título de la que sigue (la línea "Siguiente ·" del widget). */
        fun nextTitle(): String? = synchronized(queue) { queue.getOrNull(index + 1)?.title }
        fun currentArtist(): String? = current()?.artist
        val currentArtist: String? get() = current()?.artist
        fun currentArtUrl(): String? = current()?.artUrl
        fun currentThumbUrl(): String? = current()?.thumbUrl
        val currentArtwork: String? get() = current()?.let { it.artUrl ?: it.thumbUrl }
        val isCurrentOnline: Boolean get() = current()?.let { isOnline(it.uri) } ?: false
        /**
         * Both give 0 without a live instance or before preparation.
         */
        fun durationMs(): Int = instance?.durNow() ?: 0
        fun positionMs(): Int = instance?.posNow() ?: 0
        val duration: Int get() = durationMs()
        val currentPosition: Int get() = positionMs()
        /**
         * For example, at index 0 there is no previous song unless repeat is 1. With a single
         * song, neither shuffle nor repeat gives a next one.
         */
        fun hasPrev(): Boolean = index > 0 || (repeat == 1 && queueSize() > 1)
        fun hasNext(): Boolean = index + 1 < queueSize() || (repeat == 1 && queueSize() > 1) || (shuffle && queueSize() > 1)
        /** 0 sin repetir, 1 repetir la cola, 2 repetir la canción. */
        val repeatMode: Int get() = repeat
        val isShuffle: Boolean get() = shuffle
        /**
         * True when the display service lists at least one presentation display. Any error reads
         * as false.
         */
        val isTvModeAvailable: Boolean get() = try {
            (appCtx?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
                ?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.isNotEmpty() == true
        } catch (_: Exception) { false }

        // ── Origen de la cola ──
        @Volatile var queueFromRadio = false
        @Volatile var queueFromPodcast = false
        @Volatile var queueFromAudiobook = false
        @Volatile var queueFromKaraoke = false
        /**
         * A music queue is one with none of the four source flags set.
         */
        @get:JvmName("isMusicQueueValue") val isMusicQueue: Boolean
            get() = !queueFromRadio && !queueFromPodcast && !queueFromAudiobook && !queueFromKaraoke
        fun isMusicQueue(): Boolean = isMusicQueue
        @Volatile private var playlistId: String? = null
        val queuePlaylistId: String? get() = playlistId
        fun setQueuePlaylistId(id: String) { playlistId = id }

        // ── Cola ──
        fun queueSnapshot(): List<TrackItem> = synchronized(queue) { ArrayList(queue) }
        /**
         * Plain TrackItems are wrapped as QueueItems with duration 0. Existing QueueItems pass
         * through unchanged.
         */
        fun getQueueItems(): List<QueueItem> =
            queueSnapshot().map { it as? QueueItem ?: QueueItem(it.uri, it.title, it.artist, it.thumbUrl, it.artUrl) }
        /**
         * Returns -1 when the stored index is outside the current queue.
         */
        fun queueIndexNow(): Int = if (index in 0 until queueSize()) index else -1
        val currentIndex: Int get() = queueIndexNow()
        fun isBuildingQueue(): Boolean = building

        /** Pone la cola (sin tocar lo que suena); [openTrack] o [pickFromQueue] la hacen sonar. */
        fun setQueue(items: List<TrackItem>, start: Int) { replaceQueue(items, start) }
        // En línea o no lo dice la uri de cada canción (http/https).
        fun setOnlineQueue(items: List<TrackItem>, start: Int) { replaceQueue(items, start) }

        private fun replaceQueue(items: List<TrackItem>, start: Int) {
            synchronized(queue) { queue.clear(); queue.addAll(items) }
            index = start
            playlistId = null
            // Clears the playlist id and every source flag, so a radio, podcast, audiobook or
            // karaoke flag has to be set after this call.
            queueFromRadio = false; queueFromPodcast = false; queueFromAudiobook = false; queueFromKaraoke = false
        }

        fun playQueue(items: List<QueueItem>, start: Int) {
            replaceQueue(items, start)
            // The start index is also the pending index when the service has to be started first.
            withService(start) { it.playIndex(start) }
        }

        fun playItem(item: QueueItem, online: Boolean) {
            replaceQueue(listOf(item), 0)
            withService(0) { it.playIndex(0) }
        }

        /** Hace sonar [uri]: su fila si ya está en la cola; si no, queda como cola de una sola canción. */
        fun openTrack(ctx: Context, uri: Uri, title: String) {
            appCtx = ctx.applicationContext
            // Looks up the uri by Uri equality in the current queue. A miss replaces the whole
            // queue with this one song and clears the source flags.
            var i = synchronized(queue) { queue.indexOfFirst { it.uri == uri } }
            if (i < 0) { replaceQueue(listOf(TrackItem(uri, title, null, null, null)), 0); i = 0 }
            val at = i
            withService(at) { it.playIndex(at) }
        }

        fun pickFromQueue(ctx: Context, index: Int) {
            appCtx = ctx.applicationContext
            // Out-of-range indices are ignored. userPick also records an early skip of the song
            // being left.
            if (index !in 0 until queueSize()) return
            withService(index) { it.userPick(index) }
        }
        fun startPlayIndex(ctx: Context, index: Int) = pickFromQueue(ctx, index)

        /** Alarga la cola en línea con temas relacionados a la última; [onAdded] recibe cuántos entraron (en el hilo principal). */
        fun extendQueue(onAdded: (Int) -> Unit) {
            // Needs a live service. The seed is the last queued song and must be online, and the
            // building flag keeps a second fetch from starting while one is running.
            val svc = instance ?: return
            val seed = synchronized(queue) { queue.lastOrNull() } ?: return
            if (!isOnline(seed.uri) || building) return
            building = true
            buildingKey = seed.title
            worker.execute {
                val before = queueSize()
                try {
                    // The related list goes to KickRelatedFetchFreshCallback. added is the queue
                    // growth measured around that call, and it is reported on the main thread even
                    // after a failure.
                    KickRelatedFetchFreshCallback(svc, seed).invoke(fetchRelated(seed.uri.toString()))
                } catch (e: Exception) {
                    diagAppend("cola: relacionados de «${seed.title}» fallaron: ${e.javaClass.simpleName}")
                }
                building = false
                buildingKey = null
                val added = queueSize() - before
                main.post { onAdded(added) }
            }
        }

        private fun fetchRelated(page: String): List<TrackItem> {
            OnlineAudio.ensureNewPipe()
            // NewPipe service 0 does the lookup. This call goes to the network, so it runs only on
            // the worker.
            val info = StreamInfo.getInfo(NewPipe.getService(0), page)
            // Los más vistos primero; las mezclas largas (más de 10 min) no entran.
            return info.relatedItems.filterIsInstance<StreamInfoItem>()
                .filter { !it.url.isNullOrBlank() && it.duration <= 600 }
                .map { Triple(it, it.viewCount, 0) }
                .sortedWith(RelatedTracksDescComparator1<StreamInfoItem>())
                .map { (s, _, _) ->
                    val thumb = s.thumbnails.maxByOrNull { it.width }?.url
                    // The widest thumbnail serves as both thumbnail and artwork. A missing name
                    // becomes an empty title.
                    TrackItem(Uri.parse(s.url), s.name ?: "", thumb, s.uploaderName, thumb)
                }
        }

        // ── Transporte ──
        fun toggle() = withService(index) { it.togglePlayer() }
        fun togglePlayPause() = toggle()
        fun next() = withService { it.advance(true) }
        fun skipToNext() = next()
        fun previous() = withService { it.back() }
        fun prev() = previous()
        fun skipToPrevious() = previous()
        fun seekTo(ms: Int) = withService { it.seekPlayer(ms) }
        /**
         * Cycles 0 → 1 → 2 → 0.
         */
        fun cycleRepeatMode() { repeat = (repeat + 1) % 3 }
        /** Cambia el modo aleatorio (lo llama la voz: "aleatorio"). */
        fun toggleShuffle() { shuffle = !shuffle }

        // ── Temporizador para dormir ──
        private val sleepRunnable = Runnable {
            // Clears the deadline and pauses the live service, if there is one.
            diagAppend("dormir: se acabó el tiempo, se detiene")
            sleepAtMs = 0L
            instance?.pausePlayer()
        }

        /** Detiene la música en [minutes] minutos; -1 la detiene al terminar la canción actual. */
        fun setSleepTimer(minutes: Int) {
            // Any earlier timer is cancelled first. For example, 15 posts the pause 900000 ms
            // ahead; 0 or any negative value other than -1 only cancels.
            cancelSleepTimer()
            if (minutes == -1) sleepAtEnd = true
            else if (minutes > 0) { sleepAtMs = System.currentTimeMillis() + minutes * 60_000L; main.postDelayed(sleepRunnable, minutes * 60_000L) }
        }
        fun cancelSleepTimer() { main.removeCallbacks(sleepRunnable); sleepAtEnd = false; sleepAtMs = 0L }
        @Volatile private var sleepAtMs = 0L
        /**
         * True while the stop-at-song-end flag is set or while the deadline is still in the
         * future.
         */
        fun sleepTimerActive(): Boolean = sleepAtEnd || sleepAtMs > System.currentTimeMillis()

        /**
         * The value is stored first, so a later start picks it up. With a live service it is
         * applied on the main thread, but it takes effect only while playing.
         */
        fun setPitch(ratio: Float) { pitch = ratio; instance?.let { s -> onMain { s.applyParams() } } }
        fun setSpeed(speed: Float) { this.speed = speed; instance?.let { s -> onMain { s.applyParams() } } }
        fun speedNow(): Float = speed
        fun pitchNow(): Float = pitch

        // ── Ecualizador ──
        private var fxState: Fx? = null
        /**
         * Loaded from the "eq_current" preference on first use and then kept in memory. With no
         * context or no saved value, it starts with empty bands and zeros.
         */
        private val fx: Fx
            get() = fxState ?: Fx.of(appCtx?.let { c ->
                c.getSharedPreferences("atomdown", Context.MODE_PRIVATE).getString("eq_current", null)?.let { JSONObject(it) }
            }).also { fxState = it }

        private fun fxChanged() {
            // Each change is saved at once and applied to the live player's effects on the main
            // thread.
            appCtx?.getSharedPreferences("atomdown", Context.MODE_PRIVATE)?.edit()
                ?.putString("eq_current", fx.toJson().toString())?.apply()
            instance?.let { s -> onMain { s.applyEffects() } }
        }

        fun eqBandLevel(band: Int): Int = fx.bands.getOrElse(band) { 0 }
        fun eqBass(): Int = fx.bass
        fun eqVirt(): Int = fx.virt
        fun eqLoud(): Int = fx.loud

        fun eqSetBandLevel(band: Int, level: Int) {
            val b = fx.bands
            // Missing bands are padded with 0. For example, setting band 6 on a 5-band list adds
            // two zeros first.
            while (b.size <= band) b.add(0)
            b[band] = level
            fxChanged()
        }
        fun eqSetBass(v: Int) { fx.bass = v; fxChanged() }
        fun eqSetVirt(v: Int) { fx.virt = v; fxChanged() }
        fun eqSetLoud(v: Int) { fx.loud = v; fxChanged() }

        /** Preset del equipo por índice: sus niveles de banda pasan a ser los actuales. */
        fun eqApplyDevicePreset(index: Int) {
            // Uses the playing equalizer when there is one; otherwise a temporary one on session
            // 0, released after reading. The settings are saved even if the preset failed.
            val live = instance?.eq
            try {
                val e = live ?: Equalizer(0, 0)
                e.usePreset(index.toShort())
                fx.bands = (0 until e.numberOfBands).mapTo(ArrayList()) { e.getBandLevel(it.toShort()).toInt() }
                if (e !== live) e.release()
            } catch (ex: Throwable) { diagAppend("ecualizador: preset $index no disponible: ${ex.javaClass.simpleName}") }
            fxChanged()
        }

        private fun userPresets(c: Context): JSONObject = try {
            JSONObject(c.getSharedPreferences("atomdown", Context.MODE_PRIVATE).getString("eq_user_presets", "{}") ?: "{}")
        } catch (_: Exception) { JSONObject() }

        /** Guarda los ajustes actuales con el nombre [name]. */
        fun eqSaveUserPreset(name: String) {
            val c = appCtx ?: return
            // A preset with the same name is overwritten.
            val all = userPresets(c).put(name, fx.toJson())
            c.getSharedPreferences("atomdown", Context.MODE_PRIVATE).edit().putString("eq_user_presets", all.toString()).apply()
        }

        fun eqApplyUserPreset(name: String) {
            val c = appCtx ?: return
            val p = userPresets(c).optJSONObject(name) ?: return
            // The preset replaces all current settings: the bands and the three strengths.
            fxState = Fx.of(p)
            fxChanged()
        }

        // ── Lo que muestra el ecualizador del reproductor ──
        /** Lee el ecualizador del equipo sobre una sesión de audio propia: no toca lo que suena. */
        private fun <T> deviceEq(fallback: T, read: (Equalizer) -> T): T = try {
            // A fresh session id keeps reading away from the playing session. Any failure returns
            // the fallback, and the equalizer is released in every case.
            val e = Equalizer(0, appCtx?.getSystemService(AudioManager::class.java)?.generateAudioSessionId() ?: 0)
            try { read(e) } finally { e.release() }
        } catch (_: Throwable) { fallback }

        fun eqBandCount(): Int = deviceEq(5) { it.numberOfBands.toInt() }
        /** Márgenes de nivel de las bandas (mB); un equipo que no los da usa ±15 dB. */
        fun eqLevelRange(): Pair<Int, Int> = deviceEq(-1500 to 1500) { it.bandLevelRange.let { r -> if (r[1] > r[0]) r[0].toInt() to r[1].toInt() else -1500 to 1500 } }
        /**
         * getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
         */
        fun eqBandFreq(band: Int): Int = deviceEq(0) { it.getCenterFreq(band.toShort()) / 1000 }
        fun eqDevicePresets(): List<String> = deviceEq(emptyList()) { e -> (0 until e.numberOfPresets).map { e.getPresetName(it.toShort()) } }
        fun eqUserPresets(): List<String> = appCtx?.let { userPresets(it).keys().asSequence().toList() } ?: emptyList()

        /** El sonido propio, o el del equipo, cuyos niveles son los actuales; si ninguno, "Personalizado". */
        fun eqModeName(): String {
            val now = fx.toJson().toString()
            // A user preset matches only when its stored JSON text equals the current settings'
            // JSON text exactly.
            appCtx?.let { c -> userPresets(c).let { all -> all.keys().asSequence().firstOrNull { all.optJSONObject(it)?.toString() == now } } }
                ?.let { return it }
            val bands = fx.bands
            // Device presets are tried one by one on a temporary equalizer. A preset matches when
            // every device band equals the saved level, with missing saved levels counting as 0.
            return deviceEq<String?>(null) { e ->
                (0 until e.numberOfPresets).firstOrNull { p ->
                    e.usePreset(p.toShort())
                    (0 until e.numberOfBands).all { b -> e.getBandLevel(b.toShort()).toInt() == bands.getOrElse(b) { 0 } }
                }?.let { e.getPresetName(it.toShort()) }
            } ?: "Personalizado"
        }

        // ── URL de audio de las páginas ──
        fun cachedStreamUrl(page: String): String? = synchronized(streamUrls) {
            // On every lookup, entries that the stale filter rejects for the current time are
            // removed before reading.
            streamUrls.entries.removeAll(StoreStreamUrlStaleFilter(System.currentTimeMillis()))
            streamUrls[page]?.first
        }

        fun storeStreamUrl(page: String, url: String) {
            synchronized(streamUrls) { streamUrls[page] = url to System.currentTimeMillis() }
        }

        /** Resuelve la URL de audio de [page] (bloquea; lanza si falla). */
        fun resolveShared(page: String): String {
            // The fast-quality preference defaults to true when it is unset or no context is
            // known.
            val fast = appCtx?.getSharedPreferences("atomdown", Context.MODE_PRIVATE)?.getBoolean("pref_quality_fast", true) ?: true
            return OnlineAudio.resolveAudioUrl(page, fast, ResolveSharedReasonLog)
        }

        /** Resuelve de antemano las URL de estas páginas, para que arranquen sin esperar. */
        fun prefetchPriority(pages: List<String>) {
            worker.execute {
                for (p in pages) {
                    // Pages already cached are skipped. Resolution failures are ignored, so those
                    // pages resolve again on a later request.
                    if (cachedStreamUrl(p) != null) continue
                    try { storeStreamUrl(p, resolveShared(p)) } catch (_: Exception) { }
                }
            }
        }
    }
}
