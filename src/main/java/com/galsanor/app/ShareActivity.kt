/*
 * Shows a dialog-style panel for one shared link and takes it from analysis to a queued download.
 * The link comes from the share intent or, when the floating bubble opened the panel, from the
 * clipboard. A shared playlist code is imported instead. Platform links are first resolved
 * directly on a worker thread with a 60 s watchdog. When that fails, the panel falls back to a
 * hidden WebView capture (Facebook) or to WebResolverActivity, whose result arrives in
 * onActivityResult and is turned into the same option map. All results and timers are posted to
 * one main-looper handler, so the shared fields are only touched on the UI thread. The chosen
 * option then passes through duplicate checks and permissions to DownloadService, while a step
 * list shows progress.
 */
package com.galsanor.app

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.galsanor.app.R
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Panel de descarga de un enlace compartido.
 * Resuelve el enlace de forma directa (ExtractorResolver) y, si no se puede,
 * recurre a una captura invisible o al navegador interno (WebResolverActivity).
 * La descarga la hace DownloadService.
 */
class ShareActivity : Activity() {

    /**
     * The link being processed. It starts empty and can be replaced later by the clipboard read or
     * by a page URL returned from the in-app browser, so every platform check reads it at the
     * moment it runs.
     */
    private var sharedUrl = ""
    /**
     * Stays null until a direct or web resolution succeeds. startDownload picks its option from
     * this map by label, and select only relabels the "found" step once it is set.
     */
    private var resolved: ExtractorResolver.Resolved? = null
    /**
     * Passed to DownloadService.start, so the service knows whether the option's URL came from a
     * browser capture.
     */
    private var resolvedFromWeb = false      // el enlace directo salió del respaldo web
    /**
     * Key looked up in resolved.options. The chip labels must match these keys exactly, and
     * canonicalSteps adds its MP3 step only for the literal "MP3 alta calidad".
     */
    private var selectedLabel = "1080p"
    private lateinit var note: TextView
    private lateinit var errorText: TextView
    private lateinit var downloadBtn: LinearLayout
    /**
     * Ordered 1080, 720, 360, music. setMusicIconTint and select rely on the music chip being the
     * last element.
     */
    private var chips: List<Button>? = null
    /**
     * A deferred beginDownload call, stored while the storage permission is being requested and
     * consumed at most once in onRequestPermissionsResult.
     */
    private var pendingStart: (() -> Unit)? = null
    private lateinit var root: LinearLayout
    /**
     * panelBreathing is cancelled and nulled in onPause and rebuilt in onResume. chipPulse and
     * stepPulse are only paused and resumed, so they keep their target views.
     */
    private var panelBreathing: ValueAnimator? = null
    private var stepPulse: ObjectAnimator? = null
    private var chipPulse: ValueAnimator? = null
    /**
     * Filled in buildPanel. setStep, select and deselectChips return early while it is null, so
     * styling calls before buildPanel have no effect.
     */
    private var palette: Neon.Palette? = null

    // Progreso de la descarga
    private lateinit var progressBox: LinearLayout
    private lateinit var progressText: TextView
    private lateinit var statsText: TextView
    private lateinit var stepsBox: LinearLayout
    /**
     * The ring is only started and immediately marked done in launchDownload, because the real
     * progress is shown by DownloadService after the panel closes.
     */
    private lateinit var ring: NeonRingView
    private lateinit var loadingView: AtomLoadingView
    private lateinit var dlIcon: ImageView
    private lateinit var webFallbackButton: Button

    // Antirrebote: evita un segundo arranque mientras el primero está en curso.
    private var startInFlight = false
    /**
     * Set by whichever finishes first: the worker's result or the 60 s watchdog. The error path
     * checks it so that a late failure does not run the fallback a second time.
     */
    private var directSettled = false        // la resolución directa ya cerró
    /**
     * The direct attempt's error text is held back here instead of shown, so that onWebResult can
     * prepend it to the browser's report if the fallback also fails. Any success clears it.
     */
    private var pendingDirectError: String? = null

    // Panel abierto desde la burbuja sin enlace: se lee del portapapeles.
    private var bubbleTapPending = false

    /**
     * Worker threads and JavaScript bridge calls post through this handler, and the timeout and
     * poll runnables are scheduled on it. This keeps all panel state changes on the main thread
     * and lets onDestroy cancel them by reference.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Caja de pasos de progreso
    private enum class StepState { PENDING, CURRENT, DONE, ERROR }

    /**
     * Each pair's index matches the label list last given to buildSteps, and setStep ignores
     * indices outside it.
     */
    private var stepRows: List<Pair<TextView, TextView>> = emptyList() // (marcador, etiqueta)

    /**
     * If the integrity guard blocks, the method returns before buildPanel, so none of the panel's
     * views or listeners are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Any failure of the theme helper is swallowed so the panel still opens with the default
        // theme.
        try { ThemeUtil.applyDialogTheme(this) } catch (_: Exception) {}
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        if (IntegrityGuard.blockIfUnofficial(this)) return   // bloqueo antes de mostrar nada
        buildPanel()
    }

    // Lo que sigue a la guardia de integridad en onCreate.
    internal fun buildPanel() {
        // Cached in the palette field so later styling and step updates reuse the same colours
        // without recomputing them.
        val pal = Neon.palette(this).also { palette = it }

        root = findViewById(R.id.panelRoot)
        root.background = Neon.panelCard(this)
        // Recorta el contenido a las esquinas redondeadas del panel.
        root.clipToOutline = true
        // A fully transparent window background, so only the rounded panel card is visible over
        // the dimmed screen.
        window.setBackgroundDrawable(ColorDrawable(0x00000000))
        // Fondo del encabezado según el tema activo + textos legibles
        findViewById<LinearLayout>(R.id.headerBox).background = Neon.headerGradient(this)
        findViewById<ImageView>(R.id.headerLogo).setImageResource(Neon.logoRes(this))
        findViewById<TextView>(R.id.shareTitle).setTextColor(pal.textPrimary)
        findViewById<TextView>(R.id.shareUrl).setTextColor(pal.textSecondary)

        // Animación de entrada del panel
        root.alpha = 0f
        // Starting values for the entrance: invisible and at 93 % scale, animated to full size and
        // opacity over 260 ms.
        root.scaleX = 0.93f; root.scaleY = 0.93f
        root.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(260).setInterpolator(DecelerateInterpolator()).start()

        note = findViewById(R.id.shareNote)
        errorText = findViewById(R.id.errorText)
        downloadBtn = findViewById(R.id.downloadButton)
        webFallbackButton = findViewById(R.id.webFallbackButton)
        ring = findViewById(R.id.neonRing)
        loadingView = findViewById(R.id.loadingView)
        dlIcon = findViewById(R.id.dlIcon)
        progressBox = findViewById(R.id.progressBox)
        progressText = findViewById(R.id.progressText)
        statsText = findViewById(R.id.statsText)
        stepsBox = findViewById(R.id.stepsBox)

        findViewById<TextView>(R.id.labelVideo).setTextColor(pal.textPrimary)
        findViewById<TextView>(R.id.labelMusic).setTextColor(pal.textPrimary)
        note.setTextColor(pal.textSecondary)
        progressText.setTextColor(pal.textPrimary)
        statsText.setTextColor(pal.textSecondary)
        ring.setTextColor(pal.textPrimary)
        // The ring track is translucent white on the night palette and translucent dark blue on
        // the day palette, so it stays visible against either card.
        ring.setTrackColor(
            if (pal.night) Color.argb(0x33, 0xFF, 0xFF, 0xFF)
            else Color.argb(0x22, 0x0A, 0x11, 0x45))

        // El botón de descarga se tiñe del color principal
        dlIcon.setColorFilter(pal.accent)
        // onResume treats layer 0 of this background as the breathing halo when the drawable is a
        // LayerDrawable.
        downloadBtn.background = Neon.playerSideDisc(this)
        findViewById<ImageView>(R.id.downloadIcon).setColorFilter(pal.accent)

        webFallbackButton.background = Neon.ghostButton(this)
        webFallbackButton.setTextColor(pal.accent)
        // One button with three meanings, chosen by the flags that showWebFallback sets: retry the
        // direct resolution (YouTube), open the Facebook connection screen, or open the in-app
        // browser.
        webFallbackButton.setOnClickListener {
            if (webButtonRetryMode) {
                // YouTube: reintentar la resolución en lugar de abrir el navegador.
                webButtonRetryMode = false
                webFallbackButton.visibility = View.GONE
                startResolve()
            } else if (webButtonConnectMode) openFacebookConnect() else openWebResolver()
        }

        // Read only to detect a playlist code. The link itself is extracted again further down
        // from the same extra.
        val rawShared = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()

        // Si lo que llega es una LISTA compartida (código GALSANOR-LISTA), se
        // importa como lista nueva y se abre la biblioteca.
        if (rawShared.contains("GALSANOR-LISTA:")) {
            // When decoding gives null, the text is not treated as a list and falls through to
            // ordinary link handling below.
            val listFile = SharedListCodec.decode(rawShared)
            if (listFile != null) {
                val created = SharedListCodec.toPlaylist(this, listFile)
                Toast.makeText(this,
                    "Lista «${created.name}» importada: ${listFile.entries.size} canciones",
                    Toast.LENGTH_LONG).show()
                // After an import the panel opens the playlist library and finishes, so no
                // resolution or download state is built.
                startActivity(Intent(this, PlaylistsActivity::class.java))
                ScreenAnim.enterFromLeft(this)
                finish()
                return
            }
        }

        // extractUrl keeps the first http(s) token. Text without one is kept as it is, which then
        // shows "Enlace no válido" below and is rejected again in startDownload.
        sharedUrl = extractUrl(intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty())
        // Burbuja flotante sin enlace: el panel lo toma del portapapeles.
        bubbleTapPending = sharedUrl.isEmpty() && intent.getBooleanExtra("bubble_tap", false)
        if (bubbleTapPending) {
            bubbleDiag("panel abierto desde la burbuja")
            note.text = "Leyendo el enlace copiado…"
        }
        findViewById<TextView>(R.id.shareUrl).text = sharedUrl
        // The header shows the platform name only for hosts that isPlatformLink recognises.
        // Anything else shows the app name until a title is resolved.
        findViewById<TextView>(R.id.shareTitle).text =
            if (isPlatformLink(sharedUrl)) platformName(sharedUrl) else "Galsanor"
        // The invalid-link note is skipped while a clipboard read is pending, so the bubble's
        // "reading" message stays visible.
        if (!bubbleTapPending && !sharedUrl.startsWith("http://") && !sharedUrl.startsWith("https://")) {
            note.text = "Enlace no válido"
        }

        val qb1080 = findViewById<Button>(R.id.q1080)
        val qb720 = findViewById<Button>(R.id.q720)
        val qb360 = findViewById<Button>(R.id.q360)
        val qMusic = findViewById<Button>(R.id.qMusic)
        chips = listOf(qb1080, qb720, qb360, qMusic)
        // The labels given here are the option keys that startDownload and applyWebCapture look
        // up, so they must match the resolver's keys and the "MP3 alta calidad" label used
        // elsewhere.
        qb1080.setOnClickListener { select(qb1080, "1080p") }
        qb720.setOnClickListener { select(qb720, "720p") }
        qb360.setOnClickListener { select(qb360, "360p") }
        qMusic.setOnClickListener { select(qMusic, "MP3 alta calidad") }
        // Calidad por defecto: 1080p
        select(qb1080, "1080p")

        downloadBtn.setOnClickListener { startDownload() }
        // Only recognised platform hosts resolve automatically. Other links wait for the download
        // tap, where only direct media file URLs are accepted.
        if (isPlatformLink(sharedUrl)) startResolve()
    }

    override fun onStart() {
        super.onStart()
        // The window size is recomputed on every start so that a panel returning from another
        // activity still fits the current screen.
        applyWindowSize()
    }

    // Al recuperar el foco se vuelve a intentar leer el portapapeles.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // On recent Android versions only the focused foreground app can read the clipboard, so
        // the read is retried once the window gains focus, after a short delay.
        if (hasFocus && bubbleTapPending) root.postDelayed({ tryBubbleClipboard() }, 150)
    }

    /** Diagnóstico de burbuja: rastro escueto en el archivo interno de diagnóstico. */
    private fun bubbleDiag(line: String) {
        // runCatching drops any file error, so diagnostics can never interrupt the bubble flow.
        // Entries go to resolver_log.txt in the app cache.
        runCatching {
            val at = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            File(cacheDir, "resolver_log.txt").appendText("[$at] [BURBUJA] $line\n")
        }
    }

    /**
     * Time of the last clipboard attempt, used to throttle reads that onResume and the focus
     * callback schedule close together.
     */
    private var bubbleLastTry = 0L

    /** Lee el enlace del portapapeles (como mucho un intento cada 600 ms). */
    private fun tryBubbleClipboard() {
        if (!bubbleTapPending) return
        val now = System.currentTimeMillis()
        // Example: onResume at t = 0 posts a read for t = 250, and focus at t = 10 posts one for t
        // = 160. The read at 160 runs, and the one at 250 sees a gap of 90 ms, which is under 600,
        // so it returns without reading.
        if (now - bubbleLastTry < 600) return
        bubbleLastTry = now
        val clip = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip
        // Only the first clip item is read and coerced to text. No clip or an empty clip gives an
        // empty string, which fails the scheme check below.
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
        val url = extractUrl(text.trim())
        // On failure bubbleTapPending stays true, so the next focus gain or resume tries again
        // after the user copies a link.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            bubbleDiag("sin enlace (portapapeles: ${text.length} caracteres)")
            note.text = "Copia el enlace del vídeo (Compartir → Copiar enlace) y vuelve: lo leo solo"
            return
        }
        // Cleared before resolving so that later focus events do not read the clipboard again and
        // replace the link.
        bubbleTapPending = false
        // Only the host of the link is written to the log, not the full URL.
        bubbleDiag("enlace leído: ${Uri.parse(url).host}")
        sharedUrl = url
        findViewById<TextView>(R.id.shareUrl).text = sharedUrl
        findViewById<TextView>(R.id.shareTitle).text =
            if (isPlatformLink(sharedUrl)) platformName(sharedUrl) else "Galsanor"
        note.text = ""
        // Like the intent path, only recognised platforms start resolving automatically.
        if (isPlatformLink(sharedUrl)) startResolve()
    }

    // Al cambiar la configuración (rotación, plegable), recalcular el tamaño.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation or a foldable change alters the display metrics, so width and height cap are
        // recalculated.
        applyWindowSize()
    }

    // Panel centrado: ~92% del ancho (máx. 430dp, mín. 260dp), fondo atenuado y
    // altura al contenido con tope del 88% de la pantalla.
    private fun applyWindowSize() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = window.attributes.apply { dimAmount = 0.60f }
        val dm = resources.displayMetrics
        // Example on a 1080 px wide screen at density 2.625: 0.92 × 1080 = 993, capped by dp(430)
        // = 1128 and 1080 − dp(24) = 1017, stays 993, and is above the floor dp(260) = 682.
        // Because the floor is applied last, it wins over the margin on very narrow screens.
        val w = (dm.widthPixels * 0.92).toInt().coerceAtMost(dp(430)).coerceAtMost(dm.widthPixels - dp(24))
            .coerceAtLeast(dp(260))
        window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Tope de altura: si el contenido sobrepasa el 88% de la pantalla, acotar.
        root.post {
            // Measured inside post so root.height reflects the laid-out content. The cap is 88 %
            // of the current display height.
            val cap = (dm.heightPixels * 0.88).toInt()
            val lp = root.layoutParams
            if (root.height > cap) {
                lp.height = cap
                root.layoutParams = lp
                window.setLayout(w, cap)
            } else if (lp.height == cap) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                root.layoutParams = lp
                window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    /**
     * Stops the animators and, if a hidden capture is still open, records a [PRB] line with the
     * user as the closing cause.
     */
    override fun onDestroy() {
        stepPulse?.cancel()
        panelBreathing?.cancel()
        haloPulse?.cancel()
        // Si la captura invisible sigue abierta, se registra su cierre por el usuario.
        if (invisibleTried && !invisibleSettled) appendPrbInvisible("usuario")
        // Marking the capture settled makes any late bridge message or already-posted runnable end
        // immediately in finishInvisibleCapture and pollInvisible.
        invisibleSettled = true
        handler.removeCallbacks(invisibleTimeout)
        handler.removeCallbacks(invisiblePoll)
        // Removes and destroys the hidden WebView so it stops loading once the panel is gone.
        destroyHiddenWebView()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the back transition replaces the default one for every way
        // the panel closes.
        ScreenAnim.back(this)
    }

    override fun onResume() {
        super.onResume()
        // A longer delay than the focus path. The 600 ms throttle in tryBubbleClipboard turns
        // whichever of the two reads comes second into a no-op.
        if (bubbleTapPending) root.postDelayed({ tryBubbleClipboard() }, 250)
        // Falls back to a fresh palette when buildPanel has not stored one.
        val pal = palette ?: Neon.palette(this)
        (root.background as? GradientDrawable)?.let { bg ->
            if (panelBreathing == null) {
                // Borde con el acento en noche y el acento secundario en día
                val glowColor = if (pal.night) pal.accent else pal.accent2
                // Only created when missing, because onPause cancels it and sets it to null. Each
                // resume therefore starts exactly one stroke animation.
                panelBreathing = Neon.themedStroke(this, bg, glowColor, dp(1)).also { it.start() }
            }
        }
        // Halo del botón: respira solo si el botón está habilitado.
        val halo = (downloadBtn.background as? LayerDrawable)?.let {
            // A LayerDrawable without layer 0 would throw, so that case counts as "no halo".
            try { it.getDrawable(0) } catch (_: Exception) { null }
        }
        if (halo != null && haloPulse == null) {
            // The halo starts breathing only if the button is enabled at resume time. Enabling it
            // later does not start the breath until the next resume.
            if (downloadBtn.isEnabled) haloPulse = Neon.themedBreath(this, halo).also { it.start() }
        }
        // Barrido de luz del encabezado
        if (headerSweep == null) {
            (findViewById<LinearLayout>(R.id.headerBox).background as? GradientDrawable)
                ?.let { headerSweep = Neon.headerSweep(this, it).also { a -> a.start() } }
        }
        // These two are paused rather than cancelled in onPause, so they continue from where they
        // stopped.
        chipPulse?.resume(); stepPulse?.resume()
    }

    private var haloPulse: ValueAnimator? = null
    private var headerSweep: ValueAnimator? = null

    /**
     * The panel, halo and header animators are cancelled and released, while the chip and step
     * pulses are only paused.
     */
    override fun onPause() {
        panelBreathing?.cancel(); panelBreathing = null
        haloPulse?.cancel(); haloPulse = null
        headerSweep?.cancel(); headerSweep = null
        chipPulse?.pause()
        stepPulse?.pause()
        super.onPause()
    }

    /**
     * Respiración suave en la capa interior del fondo del chip seleccionado.
     */
    private fun startChipPulse(btn: Button) {
        // Only one chip pulses at a time: the previous pulse is cancelled before the new chip is
        // considered, even if the new chip has no layered background.
        chipPulse?.cancel(); chipPulse = null
        // Layer-list del chip: capa 0 = anillo interior pulsante
        val halo = (btn.background as? LayerDrawable)?.let {
            // Layer 0 of the chip's background is the ring that breathes. Without a LayerDrawable
            // the method returns and no chip pulses.
            try { it.getDrawable(0) } catch (_: Exception) { null }
        } ?: return
        chipPulse = Neon.themedBreath(this, halo, 110, 225, 1250)
            .also { it.start() }
    }

    // ───────── Caja de pasos de progreso ─────────

    /** Construye la lista vertical de pasos con marcador a la izquierda. */
    private fun buildSteps(labels: List<String>) {
        // Clears the old rows and their pulse before building, so the new list starts with every
        // step pending.
        stepsBox.removeAllViews()
        stepPulse?.cancel()
        val pal = palette ?: Neon.palette(this)
        val rows = mutableListOf<Pair<TextView, TextView>>()
        for (lbl in labels) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(2), 0, dp(2))
            }
            val marker = TextView(this).apply {
                text = "○"
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(pal.textSecondary)
                // A fixed 26 dp column for the marker keeps labels aligned even though the glyphs
                // ○, ●, ✔ and ✕ differ in width.
                layoutParams = LinearLayout.LayoutParams(dp(26), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val label = TextView(this).apply {
                text = lbl
                textSize = 13f
                setTextColor(pal.textSecondary)
            }
            row.addView(marker)
            row.addView(label)
            stepsBox.addView(row)
            rows.add(marker to label)
        }
        // Replaces the list as a whole, so indices used by later setStep calls always refer to
        // this list.
        stepRows = rows
        stepsBox.visibility = View.VISIBLE
    }

    /**
     * Marca el estado de un paso. El paso actual lleva un pulso con el color
     * de acento del tema activo.
     */
    private fun setStep(index: Int, state: StepState, newLabel: String? = null) {
        // Indices outside the current list are ignored, and nothing happens before the palette
        // exists.
        if (index < 0 || index >= stepRows.size) return
        val pal = palette ?: return
        val (marker, label) = stepRows[index]
        if (newLabel != null) label.text = newLabel
        // There is a single pulse animator shared by all rows. Any non-current state cancels it,
        // even when another row is the one pulsing, so callers set the current row last.
        if (state != StepState.CURRENT) {
            stepPulse?.cancel()
            marker.alpha = 1f; marker.scaleX = 1f; marker.scaleY = 1f
        }
        when (state) {
            StepState.PENDING -> {
                marker.text = "○"
                marker.setTextColor(pal.textSecondary)
                label.setTextColor(pal.textSecondary)
            }
            StepState.CURRENT -> {
                marker.text = "●"
                marker.setTextColor(pal.accent)
                label.setTextColor(pal.textPrimary)
                stepPulse?.cancel()
                // The current marker grows to 145 % and fades to 55 % opacity and back, every 620
                // ms, until a later setStep cancels it.
                stepPulse = ObjectAnimator.ofPropertyValuesHolder(
                    marker,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.45f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.45f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.55f)
                ).apply {
                    duration = 620
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                    start()
                }
            }
            StepState.DONE -> {
                marker.text = "✔"
                marker.setTextColor(Neon.MINT)
                label.setTextColor(pal.textPrimary)
            }
            StepState.ERROR -> {
                marker.text = "✕"
                marker.setTextColor(Neon.PINK)
                label.setTextColor(Neon.PINK)
            }
        }
    }

    /**
     * Lista canónica de pasos: «Analizando enlace / Vídeo encontrado · <calidad> /
     * Conectando / Descargando / [Convirtiendo a MP3] / Guardando / Listo».
     */
    private fun canonicalSteps(foundLabel: String): List<String> {
        // The list has six entries, or seven for MP3, and index 2 is always "Conectando".
        // launchDownload uses that index to detect whether another list is shown, and select
        // requires at least six rows.
        val steps = mutableListOf(
            "Analizando enlace",
            "Vídeo encontrado · $foundLabel",
            "Conectando",
            "Descargando"
        )
        // Only the exact MP3 label adds the conversion step. A TikTok "Vídeo sin marca" or a
        // height label does not.
        if (foundLabel == "MP3 alta calidad") steps.add("Convirtiendo a MP3")
        steps.add("Guardando")
        steps.add("Listo")
        return steps
    }

    // ───────── Resolución y descarga ─────────

    private fun startResolve() {
        // Records the TikTok entry route once per panel, before any network check can return.
        logTtEntryRoute()
        // Sin internet no se intenta nada.
        if (!NetState.online(this)) {
            // Offline, nothing is built or scheduled, so tapping Retry later calls startResolve
            // again from scratch.
            note.text = "Sin conexión — revisa tu señal e inténtalo de nuevo"
            return
        }

        // Facebook: requiere sesión; primero captura invisible, luego respaldo.
        if (platformName(sharedUrl) == "Facebook") {
            // The Facebook path never calls ExtractorResolver. It builds the steps, keeps the
            // download disabled, and picks between connecting, a hidden capture and the browser
            // fallback.
            buildSteps(canonicalSteps(selectedLabel))
            downloadBtn.isEnabled = false
            if (!FacebookConnectActivity.hasSessionCookie()) {
                note.text = "Para descargar de Facebook, vincula tu cuenta primero"
                showWebFallback()
                return
            }
            // The hidden capture runs once per cycle. A successful Facebook connection resets
            // invisibleTried in onActivityResult so the whole sequence can run again.
            if (!invisibleTried) {
                showLoading()
                startInvisibleCapture()
                return
            }
            showWebFallback()
            return
        }

        buildSteps(canonicalSteps(selectedLabel))
        showLoading()
        setStep(0, StepState.CURRENT)
        note.text = getString(R.string.analyzing)
        downloadBtn.isEnabled = false
        // Reset before the worker starts, so a result or timeout left over from an earlier attempt
        // does not count as settled.
        directSettled = false

        // Watchdog de 60 s: si la resolución directa no contesta, se pasa al respaldo.
        val directWatchdog = Runnable {
            // The watchdog gives up only if nothing has settled and the activity is still alive.
            // It marks the attempt settled and stores a timeout message for the later report.
            if (!directSettled && !isFinishing && !isDestroyed) {
                directSettled = true
                pendingDirectError = "El análisis directo no respondió a tiempo"
                showWebFallback()
            }
        }
        // Example: if the worker is still blocked 60 s after this call, the watchdog shows the
        // fallback button. A failure arriving after that is ignored because directSettled is
        // already true.
        handler.postDelayed(directWatchdog, 60_000)

        // ExtractorResolver.resolve runs on a plain background thread, and every UI change from it
        // goes through handler.post.
        Thread {
            try {
                val result = ExtractorResolver.resolve(sharedUrl)
                // Unlike the error branch, this one does not check directSettled, so a success
                // arriving after the watchdog still fills resolved and enables the download.
                handler.post {
                    directSettled = true
                    handler.removeCallbacks(directWatchdog)
                    hideLoading()
                    resolved = result
                    resolvedFromWeb = false
                    pendingDirectError = null
                    // TikTok successes are written to the diagnostic log as stage 3, together with
                    // the option labels that were found.
                    if (platformOf(sharedUrl) == "tiktok") {
                        appendTtOk("directo: ${result.options.keys.joinToString(", ")}")
                        appendTtVerdict(3, true, "directo: vídeo encontrado")
                    }
                    findViewById<TextView>(R.id.shareTitle).text =
                        result.title.ifBlank { "Sin título disponible" }
                    errorText.text = ""
                    errorText.visibility = View.GONE
                    note.text = ""
                    // Aviso si este enlace ya se descargó antes
                    historyNameFor(sharedUrl)?.let { prev ->
                        note.text = "Ya descargaste esto: «$prev»"
                    }
                    downloadBtn.isEnabled = true
                    // El análisis y la resolución ya concluyeron; "Conectando"
                    // entra al pulsar descargar.
                    setStep(0, StepState.DONE)
                    // The found step shows the currently selected label, not necessarily a key
                    // that exists in the result. startDownload picks a substitute if the label is
                    // missing.
                    setStep(1, StepState.DONE, "Vídeo encontrado · $selectedLabel")
                }
            } catch (e: Exception) {
                // Errors are also posted to the main thread, where the watchdog's state decides
                // whether they still matter.
                handler.post {
                    if (directSettled) return@post // ganó el watchdog
                    directSettled = true
                    handler.removeCallbacks(directWatchdog)
                    pendingDirectError = shortError(e)
                    if (platformOf(sharedUrl) == "tiktok") {
                        appendTtDiag("directo: ${shortError(e)}")
                        appendTtVerdict(ttStageOfDirectError(e.message), false, "directo: ${shortError(e)}")
                    }
                    // El error se guarda en pendingDirectError; no se muestra aún.
                    errorText.text = ""
                    errorText.visibility = View.GONE
                    // Step 0 goes back to "current" instead of "error", because a fallback is
                    // about to be offered.
                    setStep(0, StepState.CURRENT)
                    // For Facebook the choice depends on the connection state and on whether the
                    // hidden capture was already tried. autoWebTried records that the visible
                    // fallback has been offered.
                    if (platformName(sharedUrl) == "Facebook" && !autoWebTried) {
                        // Sin sesión se va directo al respaldo.
                        if (!FacebookConnectActivity.isConnected(this)) {
                            autoWebTried = true
                            note.text = "Para Facebook hace falta tu cuenta conectada"
                            showWebFallback()
                        } else if (!invisibleTried) {
                            startInvisibleCapture()
                        } else {
                            autoWebTried = true
                            showWebFallback()
                        }
                    } else {
                        showWebFallback()
                    }
                }
            }
        }.start()
    }

    /**
     * Muestra el botón de respaldo en uno de tres modos: conexión de Facebook,
     * navegador interno o reintento (YouTube, sin navegador).
     */
    private fun showWebFallback() {
        // Every fallback path stops the loader first, which also makes the quality chips and
        // download button visible again.
        hideLoading()
        // YouTube never gets the in-app browser. The same button becomes "Reintentar", and a tap
        // calls startResolve again.
        if (platformName(sharedUrl) == "YouTube") {
            webButtonConnectMode = false
            webButtonRetryMode = true
            note.text = "YouTube no respondió esta vez"
            webFallbackButton.text = "Reintentar"
            try {
                val retryIcon = getDrawable(R.drawable.ic_retry)?.mutate()
                retryIcon?.setTint((palette ?: Neon.palette(this)).accent)
                webFallbackButton.setCompoundDrawablesWithIntrinsicBounds(retryIcon, null, null, null)
                webFallbackButton.compoundDrawablePadding = dp(8)
            } catch (_: Exception) {}
            webFallbackButton.visibility = View.VISIBLE
            return
        }
        webButtonRetryMode = false
        // The connect mode is chosen when a dropped session forced it, or when the link is from
        // Facebook and no account is connected. Otherwise the button opens the in-app browser.
        val connect = forceConnectButton ||
            (platformName(sharedUrl) == "Facebook" && !FacebookConnectActivity.isConnected(this))
        webButtonConnectMode = connect
        webFallbackButton.text =
            if (connect) "Conectar Facebook" else "Abrir en el navegador de la app"
        val iconRes = if (connect) R.drawable.ic_facebook else R.drawable.ic_globe
        // The icon is tinted with the accent colour. Any failure while loading it is ignored and
        // leaves a text-only button.
        try {
            val icon = getDrawable(iconRes)?.mutate()
            icon?.setTint((palette ?: Neon.palette(this)).accent)
            webFallbackButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            webFallbackButton.compoundDrawablePadding = dp(8)
        } catch (_: Exception) {}
        webFallbackButton.visibility = View.VISIBLE
    }

    private fun openFacebookConnect() {
        try {
            // The result arrives in onActivityResult under REQ_FB_CONNECT, which checks the
            // connection again instead of reading the result code.
            startActivityForResult(
                Intent(this, FacebookConnectActivity::class.java),
                REQ_FB_CONNECT)
        } catch (e: Exception) {
            logError(e); showError(shortError(e))
        }
    }

    private fun openWebResolver() {
        try {
            // A seven-step list for the browser path. Its index 2 is "Vídeo detectado", not
            // "Conectando", so launchDownload rebuilds the canonical list before starting.
            buildSteps(listOf("Analizando enlace", "Abriendo en el navegador de la app",
                "Vídeo detectado", "Conectando", "Descargando", "Guardando", "Listo"))
            setStep(0, StepState.DONE)
            setStep(1, StepState.CURRENT)
            webFallbackButton.visibility = View.GONE
            // The browser receives the page URL and the lower-case platform key from platformOf.
            // Its answer is handled under REQ_WEB.
            startActivityForResult(Intent(this, WebResolverActivity::class.java).apply {
                putExtra("pageUrl", sharedUrl)
                putExtra("platform", platformOf(sharedUrl))
            }, REQ_WEB)
        } catch (e: Exception) { logError(e); setStep(0, StepState.ERROR); showWebFallback(); showError(shortError(e)) }
    }

    // ───────── Captura invisible ─────────
    // WebView oculto (1×1, invisible) que carga la página y, mediante la sonda
    // de WebResolverActivity, informa las URL de vídeo encontradas.

    /** Solo se aceptan mensajes mientras la página sigue en la familia de host del enlace. */
    private fun invisibleHostAllowed(): Boolean {
        // A missing WebView or an unparsable URL gives false, so bridge messages that arrive after
        // the WebView is destroyed are dropped.
        val h = try { URL(hiddenWebView?.url ?: "").host } catch (_: Exception) { null }
            ?: return false
        val exp = try { URL(sharedUrl).host } catch (_: Exception) { null } ?: return false
        // Both hosts are compared by WebResolverActivity.hostFamily, so a redirect within the same
        // family still passes while a foreign page does not.
        return WebResolverActivity.hostFamily(h) == WebResolverActivity.hostFamily(exp)
    }

    inner class InvisibleBridge {
        // URL progresiva: en Facebook se guarda como reserva; en otros cierra la captura.
        @JavascriptInterface fun onUrl(found: String?) {
            // The URL is cleaned before posting. Values that do not become an http(s) URL are
            // discarded on the bridge thread.
            val v = cleanCapturedUrl(found) ?: return
            handler.post {
                if (!invisibleHostAllowed()) return@post
                if (platformName(sharedUrl) == "Facebook") {
                    // For Facebook only the first progressive URL is kept, as a reserve that the
                    // timeout uses if no DASH pair arrives. On other hosts it ends the capture at
                    // once.
                    if (invisiblePendingProgressive == null) invisiblePendingProgressive = v
                } else {
                    finishInvisibleCapture(v, null, null, reason = "progresivo")
                }
            }
        }
        // Par DASH vídeo + audio: cierra la captura.
        @JavascriptInterface fun onDashPair(video: String?, audio: String?) {
            val v = cleanCapturedUrl(video) ?: return
            val a = cleanCapturedUrl(audio) ?: return
            // The pair is only accepted when both URLs clean up to http(s) and the page is still
            // on the expected host family.
            handler.post { if (invisibleHostAllowed()) finishInvisibleCapture(v, a, reason = "par encontrado") }
        }
        @JavascriptInterface fun onProbe(result: String?) {}
        @JavascriptInterface fun onError(message: String?) {}

        // Datos forenses del intento invisible para la línea [PRB].
        @JavascriptInterface fun onForensic(json: String?) {
            // Merges forensic counters from repeated probes into the [PRB] fields, keeping the
            // most informative value seen so far.
            if (json.isNullOrBlank()) return
            handler.post {
                try {
                    val j = JSONObject(json)
                    // Numeric values only grow: a missing key gives −1, which never replaces a
                    // larger stored value. For example, 12000 bytes followed by 8000 keeps 12000.
                    j.optLong("fb", -1L).takeIf { it > prbFetchBytes }?.let { prbFetchBytes = it }
                    // A DASH flag becomes true once 1 is seen and stays true. A later 0 only sets
                    // false when the flag was still unknown.
                    when (j.optInt("fd", -1)) {
                        1 -> prbFetchDash = true
                        0 -> if (prbFetchDash != true) prbFetchDash = false
                    }
                    when (j.optInt("dd", -1)) {
                        1 -> prbDomDash = true
                        0 -> if (prbDomDash != true) prbDomDash = false
                    }
                    j.optInt("fc", -1).takeIf { it > prbCandidates }?.let { prbCandidates = it }
                    j.optLong("dl", -1L).takeIf { it > prbDashLen }?.let { prbDashLen = it }
                    j.optString("ip", "").takeIf { it.isNotEmpty() }?.let {
                        // "ok" pesa más que un error, y un error más que cualquier otro estado.
                        fun rankOf(s: String?) = when {
                            // Example ranks: "ok" is 3, "error:…" is 2, any other text is 1, and
                            // null is 0. An equal rank replaces the stored state, so the latest of
                            // equal standing wins.
                            s == "ok" -> 3; s?.startsWith("error:") == true -> 2; s != null -> 1; else -> 0
                        }
                        if (rankOf(it) >= rankOf(prbInPage)) prbInPage = it
                    }
                } catch (_: Exception) {}
            }
        }
        // Título y autor capturados en oculto.
        @JavascriptInterface fun onTitle(raw: String?) {
            if (raw.isNullOrBlank()) return
            handler.post {
                if (!invisibleHostAllowed()) return@post
                // The first title wins. Facebook titles go through the strict cleaner, and other
                // hosts through the normal one.
                if (invisibleTitle == null) invisibleTitle = if (platformName(sharedUrl) == "Facebook")
                    WebResolverActivity.cleanPageTitleStrict(raw) else WebResolverActivity.cleanPageTitle(raw)
            }
        }
        @JavascriptInterface fun onAuthor(raw: String?) {
            if (raw.isNullOrBlank()) return
            handler.post {
                if (!invisibleHostAllowed()) return@post
                // Like the title, only the first author name from the probe is kept.
                if (invisibleAuthor == null) invisibleAuthor = WebResolverActivity.cleanAuthorName(raw)
            }
        }

        // Opciones DASH por altura más la pista de audio: cierra la captura con
        // la mejor calidad.
        @JavascriptInterface fun onDashOptions(json: String?) {
            // Needs at least one usable height and an http(s) audio URL. Otherwise the message is
            // ignored and the capture keeps waiting.
            val opts = parseDashOptions(json) ?: return
            val audio = try { JSONObject(json ?: "").optString("a") } catch (_: Exception) { "" }
            if (!audio.startsWith("http://") && !audio.startsWith("https://")) return
            // The list from parseDashOptions is sorted by height, tallest first, so first() is the
            // highest quality.
            val best = opts.first()
            handler.post {
                if (!invisibleHostAllowed()) return@post
                invisibleDashOptions = opts
                finishInvisibleCapture(best.second, audio, opts, reason = "par encontrado")
            }
        }
    }

    /**
     * invisibleTried limits the hidden capture to one try per cycle. invisibleSettled starts true,
     * so finishInvisibleCapture and pollInvisible do nothing until a capture begins.
     */
    private var invisibleTried = false
    private var invisibleSettled = true
    /**
     * Probe count since the last page finished. pollInvisible stops rescheduling at
     * INVISIBLE_MAX_POLLS.
     */
    private var invisiblePolls = 0
    /**
     * The reserve progressive URL for Facebook, used when the timeout fires without a DASH pair.
     */
    private var invisiblePendingProgressive: String? = null
    private var invisibleTitle: String? = null
    private var invisibleAuthor: String? = null
    /**
     * DASH heights kept for the [CAP] line when finishInvisibleCapture gets no list of its own.
     */
    private var invisibleDashOptions: List<Pair<Int, String>>? = null
    // Estado forense por intento; se vuelca una línea [PRB] al cerrar.
    private var invisibleStartMs = 0L
    /**
     * Ensures one [PRB] line per attempt, even when the timeout, onDestroy and a bridge message
     * all try to close it.
     */
    private var prbLogged = false
    /**
     * The −1 and null values mean "not reported" and are printed as −1 or "-" in the log line.
     */
    private var prbFetchBytes = -1L
    private var prbFetchDash: Boolean? = null
    private var prbDomDash: Boolean? = null
    private var prbCandidates = -1
    private var prbDashLen = -1L
    private var hiddenWebView: WebView? = null
    /**
     * When the window runs out, the capture finishes with the stored progressive URL, or with
     * null, which leads to the in-app browser.
     */
    private val invisibleTimeout = Runnable {
        finishInvisibleCapture(invisiblePendingProgressive, null, reason = "ventana agotada")
    }
    private val invisiblePoll = Runnable { pollInvisible() }

    /**
     * Expects {"opts":[{"h":height,"u":url},…]}. Entries with a height of zero or less or a URL
     * not starting with "http" are skipped, and the rest are sorted tallest first. An empty result
     * or broken JSON gives null.
     */
    private fun parseDashOptions(json: String?): List<Pair<Int, String>>? {
        if (json.isNullOrBlank()) return null
        return try {
            val arr = JSONObject(json).optJSONArray("opts") ?: return null
            val list = mutableListOf<Pair<Int, String>>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val h = o.optInt("h", 0)
                val u = o.optString("u")
                if (h > 0 && u.startsWith("http")) list.add(h to u)
            }
            list.sortByDescending { it.first }
            if (list.isEmpty()) null else list
        } catch (_: Exception) { null }
    }

    /** Una opción por calidad objetivo (1080p/720p/360p): dentro de cada tope toma
     *  la mayor altura disponible. */
    private fun dashQualityOptions(repsDesc: List<Pair<Int, String>>): List<Pair<String, String>> {
        // A LinkedHashMap keeps the insertion order of targets 1080, 720 and 360, so the resulting
        // options run from highest to lowest.
        val byHeight = LinkedHashMap<Int, String>()
        for (target in listOf(1080, 720, 360)) {
            // Example: heights [1440, 1080, 720, 480] give 1080p, 720p and then 480p for the 360
            // target? No: 480 is above 360, so the 360 target finds nothing and the result is
            // 1080p and 720p. With [1440, 540], 1080 takes 540, 720 finds only the already used
            // 540, and 360 finds nothing, so the result is just 540p. Heights above 1080 are never
            // offered.
            repsDesc.firstOrNull { it.first <= target && !byHeight.containsKey(it.first) }
                ?.let { byHeight[it.first] = it.second }
        }
        return byHeight.entries.map { (h, u) -> "${h}p" to u }
    }

    private fun cleanCapturedUrl(found: String?): String? {
        if (found.isNullOrBlank()) return null
        var v = found.trim()
        if (v.contains("\\/") || v.contains("\\u")) {
            v = v.replace("\\/", "/").replace("\\u0026", "&")
                .replace("\\u003D", "=").replace("\\u0025", "%")
            // URL-decoding is tried only when the unescaped value still lacks a scheme, such as a
            // fully percent-encoded URL.
            if (!v.startsWith("http://") && !v.startsWith("https://")) try { v = URLDecoder.decode(v, "UTF-8") } catch (_: Exception) {}
        }
        return if (v.startsWith("http://") || v.startsWith("https://")) v else null
    }

    private fun startInvisibleCapture() {
        // All per-attempt state is reset before the WebView exists. invisibleSettled becomes false
        // first, so finishInvisibleCapture and the poll accept this attempt.
        invisibleTried = true
        invisibleSettled = false
        invisiblePolls = 0
        invisibleTitle = null
        invisibleAuthor = null
        invisibleDashOptions = null
        invisiblePendingProgressive = null
        invisibleStartMs = System.currentTimeMillis()
        prbLogged = false
        prbFetchBytes = -1L; prbFetchDash = null; prbDomDash = null; prbCandidates = -1; prbDashLen = -1L; prbInPage = null
        setStep(0, StepState.CURRENT)
        note.text = "Buscando el vídeo sin abrir Facebook…"
        try {
            destroyHiddenWebView()
            // Any WebView left from an earlier attempt was destroyed just before, so only one
            // hidden page is loaded at a time.
            val wv = WebView(this)
            hiddenWebView = wv
            // Invisible and sized 1×1 but attached to the content view, so the page still loads
            // and runs scripts without being seen.
            wv.visibility = View.INVISIBLE
            (findViewById<ViewGroup>(android.R.id.content)).addView(wv, ViewGroup.LayoutParams(1, 1))

            val s = wv.settings
            s.javaScriptEnabled = true
            s.savePassword = false; s.saveFormData = false
            s.domStorageEnabled = true
            s.mediaPlaybackRequiresUserGesture = true
            // A fixed mobile browser user agent. finishInvisibleCapture reads it back and stores
            // it in the download options along with the cookies.
            s.userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
            s.cacheMode = WebSettings.LOAD_DEFAULT
            s.allowFileAccess = false
            s.allowContentAccess = false
            s.allowFileAccessFromFileURLs = false
            s.allowUniversalAccessFromFileURLs = false
            s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            s.safeBrowsingEnabled = true

            // Cookies, including third-party ones, are accepted for this WebView so the Facebook
            // session is sent with the page load.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
            // Registered under the name "AtomBridge". destroyHiddenWebView removes the same name
            // before destroying the view.
            wv.addJavascriptInterface(InvisibleBridge(), "AtomBridge")
            wv.webViewClient = object : WebViewClient() {
                // Ningún esquema que no sea http/https se abre desde el WebView oculto.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning true blocks the navigation, so only http and https pages load. Any
                    // other scheme, or a missing request, is refused.
                    val scheme = request?.url?.scheme?.lowercase() ?: ""
                    return scheme != "http" && scheme != "https"
                }
                // A redirect to a login URL ends the attempt as login_required. Any other finished
                // page restarts polling from zero, so each new page gets the full probe budget.
                override fun onPageFinished(view: WebView?, url: String?) {
                    val u = url ?: ""
                    if (u.contains("facebook.com/login") || u.contains("login.php")) {
                        finishInvisibleCapture(null, null, reason = "login_required")
                        return
                    }
                    // Página cargada: reinicia el sondeo.
                    handler.removeCallbacks(invisiblePoll); invisiblePolls = 0; handler.post(invisiblePoll)
                }
            }
            // The overall timeout is scheduled before loading, so a page that never finishes still
            // settles after INVISIBLE_TIMEOUT_MS.
            handler.postDelayed(invisibleTimeout, INVISIBLE_TIMEOUT_MS)
            wv.loadUrl(sharedUrl)
        } catch (e: Exception) {
            // Failing to build the WebView ends the attempt with reason "error", which opens the
            // in-app browser.
            logError(e)
            finishInvisibleCapture(null, null, reason = "error")
        }
    }

    private fun pollInvisible() {
        // Stops once the WebView is gone or the attempt has settled.
        val wv = hiddenWebView ?: return
        if (invisibleSettled) return
        // Injects the probe script from WebResolverActivity. Its findings come back through the
        // InvisibleBridge callbacks.
        try { wv.evaluateJavascript(WebResolverActivity.PROBE_JS, null) } catch (_: Exception) {}
        // With a 0 ms first poll and 800 ms spacing, the twelfth and last probe runs 8.8 s after
        // the page finished, inside the 10 s timeout if the page loads quickly.
        invisiblePolls++
        if (invisiblePolls < INVISIBLE_MAX_POLLS) handler.postDelayed(invisiblePoll, INVISIBLE_POLL_MS)
    }

    /** `dashOptions` = calidades reales, solo cuando la captura trajo opciones DASH. */
    private fun finishInvisibleCapture(videoUrl: String?, audioUrl: String?,
                                       dashOptions: List<Pair<Int, String>>? = null,
                                       reason: String) {
        // Idempotent: the first close wins. The timeout, a bridge message and onPageFinished may
        // all try to close the same attempt.
        if (invisibleSettled) return
        invisibleSettled = true
        handler.removeCallbacks(invisibleTimeout)
        handler.removeCallbacks(invisiblePoll)
        val wv = hiddenWebView
        // The cookie header, user agent and page title are read before destroyHiddenWebView,
        // because they depend on the WebView that is about to go.
        val cookie = if (videoUrl != null) FbNet.cookieHeader(videoUrl, sharedUrl) else null
        val ua = wv?.let { try { it.settings.userAgentString } catch (_: Exception) { null } }
        val rawTitle = wv?.let { try { it.title } catch (_: Exception) { null } }
        val title = invisibleTitle ?: if (platformName(sharedUrl) == "Facebook")
            WebResolverActivity.cleanPageTitleStrict(rawTitle)
        else WebResolverActivity.cleanPageTitle(rawTitle)
        // Both diagnostic lines are written before the WebView is destroyed and before the
        // finishing check, so an attempt cut short by closing the panel is still logged.
        appendCapInvisible(videoUrl, audioUrl, dashOptions, title)
        appendPrbInvisible(reason)
        destroyHiddenWebView()
        // If the panel is closing, the cleanup above is enough and no UI is touched.
        if (isFinishing) return
        if (videoUrl == null) {
            // A login redirect forces the connect mode, so showWebFallback labels the button
            // "Conectar Facebook" even if a session cookie still looks present.
            if (reason == "login_required") {
                // Sesión caída: el botón pasa a ser «Conectar Facebook».
                forceConnectButton = true
                note.text = "Facebook cerró tu sesión. Vuelve a vincular tu cuenta para descargar."
                showWebFallback()
                return
            }
            // Sin captura (tiempo agotado o error): navegador interno, una sola vez.
            autoWebTried = true
            openWebResolver()
            note.text = "Necesito abrir la página un momento"
            return
        }
        // Without a probed author, the author is derived from the raw page title.
        val author = invisibleAuthor ?: WebResolverActivity.fbAuthorOf(rawTitle)
        applyWebCapture(videoUrl, audioUrl, cookie, ua, title, viaInvisible = true,
            dashOptions = dashOptions, author = author)
    }

    /** Destruye el WebView oculto y libera sus recursos. */
    private fun destroyHiddenWebView() {
        // The field is cleared first, so invisibleHostAllowed returns false for any bridge message
        // still in flight. Teardown errors are ignored.
        val wv = hiddenWebView ?: return
        hiddenWebView = null
        try {
            wv.removeJavascriptInterface("AtomBridge")
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.stopLoading()
            wv.destroy()
        } catch (_: Exception) {}
    }

    /** Línea [CAP] de diagnóstico con el resultado de la captura invisible (solo Facebook). */
    private fun appendCapInvisible(videoUrl: String?, audioUrl: String?,
                                   dashOptions: List<Pair<Int, String>>?, pageTitle: String?) {
        try {
            // Only Facebook attempts are logged. Query strings are stripped from the line before
            // it is appended to last_error.txt.
            if (platformName(sharedUrl) != "Facebook") return
            // The explicit DASH list is preferred, then the list stored by onDashOptions, printed
            // as comma-separated heights, tallest first.
            val alturas = (dashOptions ?: invisibleDashOptions)
                ?.map { it.first }?.sortedDescending()?.joinToString(",") ?: ""
            // The session column only reports whether a c_user cookie is present for facebook.com.
            val sesion = try {
                (CookieManager.getInstance().getCookie("https://www.facebook.com") ?: "")
                    .contains("c_user=")
            } catch (_: Exception) { false }
            // Title source: "sonda" when the probe reported it, "vista" when only the WebView
            // title was available.
            val fuente = when {
                invisibleTitle != null -> "sonda"
                pageTitle != null -> "vista"
                else -> "sin título"
            }
            val pagina = try { URL(sharedUrl).host } catch (_: Exception) { "-" }
            val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US).format(Date())
            File(cacheDir, "last_error.txt").appendText(NetUtils.stripUrlQueries(
                "[$at] [CAP] vía=invisible resultado=${if (videoUrl != null) "captured" else "sin-captura"} " +
                    "progresivo=${if (videoUrl != null && audioUrl == null) "sí" else "no"} " +
                    "pareja=${if (audioUrl != null) "sí" else "no"} " +
                    "alturas=${alturas.ifEmpty { "-" }} título=$fuente sesión=${if (sesion) "sí" else "no"} " +
                    "página=$pagina\n"))
        } catch (_: Exception) {}
    }

    /**
     * Línea [PRB] de diagnóstico del intento invisible (solo Facebook, una por intento):
     *   fetchBytes — bytes obtenidos por la sonda
     *   fetchDash  — la respuesta de la sonda trae DASH
     *   domDash    — el DOM trae DASH
     *   dashLen    — mayor longitud de DASH vista
     *   inPage     — estado declarado por la página
     *   candidatos — máximo de candidatos vistos
     *   cierre     — causa del cierre
     *   duraciónMs — lo que duró el intento
     */
    private fun appendPrbInvisible(cierre: String) {
        try {
            if (platformName(sharedUrl) != "Facebook") return
            // One line per attempt. startInvisibleCapture resets prbLogged, and onDestroy and
            // finishInvisibleCapture can both reach this method.
            if (prbLogged) return
            prbLogged = true
            // Duration is measured from the start of the capture. −1 means no capture was started.
            val dur = if (invisibleStartMs > 0) System.currentTimeMillis() - invisibleStartMs else -1L
            val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(Date())
            File(cacheDir, "last_error.txt").appendText(NetUtils.stripUrlQueries(
                "[$at] [PRB] vía=invisible fetchBytes=$prbFetchBytes fetchDash=${fmtBool(prbFetchDash)} " +
                    "domDash=${fmtBool(prbDomDash)} dashLen=$prbDashLen inPage=${prbInPage ?: "-"} " +
                    "candidatos=$prbCandidates cierre=$cierre duraciónMs=$dur\n"))
        } catch (_: Exception) {}
    }
    /**
     * Strongest in-page state from onForensic. Reset to null at the start of each capture.
     */
    private var prbInPage: String? = null
    private fun fmtBool(b: Boolean?) = when (b) { true -> "sí"; false -> "no"; else -> "-" }

    /**
     * Together these decide the fallback button's mode. onActivityResult clears them after a
     * successful Facebook connection.
     */
    private var autoWebTried = false     // respaldo visible ya intentado
    private var forceConnectButton = false // sesión caída → botón de conexión forzado
    // Modos del botón de respaldo.
    private var webButtonConnectMode = false
    private var webButtonRetryMode = false

    /**
     * Keeps the TikTok entry line to one per panel, even when startResolve runs again after a
     * retry or a page URL.
     */
    private var ttEntryLogged = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Vuelta de la conexión de Facebook.
        if (requestCode == REQ_FB_CONNECT) {
            // After connecting, every fallback flag is reset, so startResolve runs the full
            // Facebook sequence again, including the hidden capture.
            if (FacebookConnectActivity.isConnected(this)) {
                forceConnectButton = false
                webButtonConnectMode = false
                webFallbackButton.visibility = View.GONE
                note.text = "Facebook conectado: buscando el vídeo…"
                autoWebTried = false
                invisibleTried = false
                startResolve()
            } else {
                // The connect screen closed without a session, so the fallback is shown again,
                // still in connect mode.
                note.text = "Sin sesión de Facebook todavía"
                showWebFallback()
            }
            return
        }
        // Other request codes, such as permission or notification ones, end here.
        if (requestCode != REQ_WEB) return
        // El navegador devolvió la URL de la página: se resuelve como si se hubiera pegado.
        if (resultCode == Activity.RESULT_OK &&
            data?.getStringExtra("reason") == "page_url") {
            // With reason "page_url", the videoUrl extra holds a page address, not a media URL. It
            // replaces sharedUrl and is resolved like a newly shared link.
            val pageUrl = data.getStringExtra("videoUrl") ?: return
            if (pageUrl.isNotBlank()) { sharedUrl = pageUrl; startResolve() }
            return
        }
        // Failures while applying the browser result are logged and shown as a copyable error,
        // with the fallback button available again.
        try { onWebResult(resultCode, data) } catch (e: Exception) {
            logError(e); showWebFallback(); showError(shortError(e))
        }
    }

    /**
     * Turns the browser's result into options, or into a failure message with a copyable report.
     */
    private fun onWebResult(resultCode: Int, data: Intent?) {
        // TikTok: la captura del navegador entra con su Referer y se registra el veredicto.
        if (platformOf(sharedUrl) == "tiktok") {
            // TikTok captures take their own path, which keeps the watermark flag, the music URL
            // and the referer. On success it returns right away.
            val hasVideo = resultCode == Activity.RESULT_OK && data?.getStringExtra("videoUrl")?.isNotEmpty() == true
            if (hasVideo && data != null) { applyTikTokWebCapture(data); appendTtOk("web: captura del navegador (${if (data.getStringExtra("tiktokMarked") == "1") "con marca" else "sin marca"})"); appendTtVerdict(3, true, "web: vídeo encontrado"); return }
            appendTtDiag("web: ${data?.getStringExtra("reason") ?: "sin resultado"}")
            // Veredicto por etapa: el cierre por el usuario no cuenta como fallo.
            val reason0 = data?.getStringExtra("reason")
            val summary0 = data?.getStringExtra("summary") ?: ""
            // Closing the browser by hand is not logged as a verdict. Other failures are staged:
            // "sin datos" counts as stage 2, no capture as stage 3, and anything else as 0
            // (unknown).
            if (reason0 != "user_closed") {
                when {
                    summary0.contains("sin datos", ignoreCase = true) ->
                        appendTtVerdict(2, false, "web: $summary0")
                    reason0 == "no_capture" ->
                        appendTtVerdict(3, false, "web: página vista, sin vídeo")
                    else ->
                        appendTtVerdict(0, false, "web: ${reason0 ?: "sin resultado"}")
                }
            }
        }
        // Failed TikTok results fall through to here. Without RESULT_OK and a video URL, they
        // reach the generic failure handling below.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val videoUrl = data.getStringExtra("videoUrl").orEmpty()
            if (videoUrl.isEmpty()) return
            val cookie = data.getStringExtra("cookie")
            val ua = data.getStringExtra("ua")
            val title = data.getStringExtra("title")
            val author = data.getStringExtra("author")
            // Audio separado y opciones DASH de la captura web, si las hay.
            val audioUrl = data.getStringExtra("audioUrl")?.takeIf { it.isNotBlank() }
            // The dashOptions extra uses the same JSON shape as the hidden probe, so
            // parseDashOptions serves both paths.
            val dashOpts = parseDashOptions(data.getStringExtra("dashOptions"))
            applyWebCapture(videoUrl, audioUrl, cookie, ua, title, viaInvisible = false,
                dashOptions = dashOpts, author = author)
            return
        }
        // El navegador se cerró sin captura.
        val reason = data?.getStringExtra("reason")
        // Blank summary or error strings count as absent and are left out of the report.
        val wvSummary = data?.getStringExtra("summary")?.takeIf { it.isNotBlank() }
        val wvError = data?.getStringExtra("error")?.takeIf { it.isNotBlank() }
        // Forcing the connect mode has to happen before showWebFallback, which reads the flag.
        if (reason == "login_required") forceConnectButton = true
        showWebFallback()
        // The note is set after showWebFallback, replacing the message that showWebFallback itself
        // wrote.
        note.text = when (reason) {
            "render_gone" -> "El motor web se cerró: inténtalo de nuevo"
            "login_required" -> "Tu sesión de Facebook caducó: vuelve a conectar"
            "no_capture" -> "El navegador terminó sin detectar el vídeo"
            "error" -> "El navegador falló al abrir la página"
            else -> "El navegador se cerró sin detectar el vídeo"
        }
        // Detalle copiable: error directo previo, error y resumen del navegador.
        val fail = pendingDirectError.orEmpty().takeIf { it.isNotBlank() }
        // Example: a direct timeout, no browser error and a summary "sin vídeo" produce two lines,
        // "El análisis directo no respondió a tiempo" and "sin vídeo". The held error is cleared
        // either way.
        val report = listOfNotNull(fail, wvError, wvSummary).joinToString("\n")
        pendingDirectError = null
        if (report.isNotBlank()) showCopyableError(report)
        // The step list is reset with step 0 marked as error only when no earlier resolution
        // exists. A panel that already has options keeps its steps.
        if (resolved == null) {
            buildSteps(canonicalSteps(selectedLabel))
            setStep(0, StepState.ERROR)
        }
    }

    /**
     * Builds the option map from a web or hidden capture and makes the panel ready to download,
     * like a direct success.
     */
    private fun applyWebCapture(videoUrl: String, audioUrl: String?, cookie: String?, ua: String?,
                                pageTitle: String?, viaInvisible: Boolean,
                                dashOptions: List<Pair<Int, String>>? = null,
                                author: String? = null) {
        hideLoading()
        // Títulos estrictos solo en Facebook.
        val isFb = platformName(sharedUrl) == "Facebook"
        // Facebook titles are cleaned strictly and combined with the author for display. Other
        // pages use the normal cleaner.
        val realTitle = if (isFb) WebResolverActivity.cleanPageTitleStrict(pageTitle)
            else WebResolverActivity.cleanPageTitle(pageTitle)
        val displayTitle = if (isFb) WebResolverActivity.fbDisplayTitle(
            realTitle, author ?: WebResolverActivity.fbAuthorOf(pageTitle)) else realTitle
        val title = displayTitle ?: ""
        // Insertion order matters: preferredLabel falls back to the first key, and startDownload
        // falls back to the first non-MP3 key.
        val opts = linkedMapOf<String, ExtractorResolver.Option>()
        // Con opciones DASH y audio separado, una opción por calidad real.
        if (!dashOptions.isNullOrEmpty() && audioUrl != null) {
            // Example: DASH heights 1080 and 720 with an audio URL produce the keys "1080p",
            // "720p" and "MP3 alta calidad". Each video option carries the same audio URL.
            for ((qLabel, qUrl) in dashQualityOptions(dashOptions)) {
                opts[qLabel] = ExtractorResolver.Option(qUrl, "mp4", cookie, ua, audioUrl = audioUrl)
            }
        }
        // Sin opciones DASH utilizables: un único MP4.
        if (opts.isEmpty()) {
            // Without usable DASH options or separate audio, one "Vídeo" entry holds the captured
            // URL.
            opts["Vídeo"] = ExtractorResolver.Option(videoUrl, "mp4", cookie, ua, audioUrl = audioUrl)
        }
        // The MP3 option converts the video URL and passes the separate audio URL along when there
        // is one.
        opts["MP3 alta calidad"] = ExtractorResolver.Option(videoUrl, "mp3", cookie, ua, convertToMp3 = true, audioUrl = audioUrl)
        resolved = ExtractorResolver.Resolved(title, opts)
        resolvedFromWeb = true
        pendingDirectError = null
        // Se conserva la calidad elegida si existe; si no, la preferida.
        val previousChoice = selectedLabel
        // The chosen chip survives when its label exists. For example, with a "Vídeo" and MP3 map,
        // "1080p" is replaced by preferredLabel's choice.
        if (selectedLabel !in opts) selectedLabel = preferredLabel(opts)
        findViewById<TextView>(R.id.shareTitle).text =
            displayTitle ?: "Sin título disponible"
        // Captures that came with separate audio get a waiting message. Otherwise the note says
        // which route found the video.
        note.text = when {
            audioUrl != null -> "Espere un momento…"
            viaInvisible -> "Vídeo detectado sin abrir Facebook"
            else -> "Vídeo detectado desde el navegador"
        }
        errorText.text = ""
        errorText.visibility = View.GONE
        downloadBtn.isEnabled = true
        // Marks indices 0 to 2 as done. In the browser list, index 2 is "Vídeo detectado", and in
        // the canonical list it is "Conectando".
        setStep(0, StepState.DONE)
        setStep(1, StepState.DONE)
        setStep(2, StepState.DONE)
        // When the label changed, no chip matches the new key, so all chips return to their base
        // style.
        if (previousChoice != selectedLabel) deselectChips()
        // Three grow-and-shrink pulses draw attention to the now enabled button.
        pulseDownloadButton(3)
    }

    /**
     * Same role as applyWebCapture for TikTok browser captures. It builds a two-entry map and
     * keeps the referer for both options.
     */
    private fun applyTikTokWebCapture(data: Intent) {
        hideLoading()
        val videoUrl = data.getStringExtra("videoUrl").orEmpty(); if (videoUrl.isEmpty()) return
        val cookie = data.getStringExtra("cookie"); val ua = data.getStringExtra("ua")
        val title = WebResolverActivity.cleanPageTitle(data.getStringExtra("title"))
        val marked = data.getStringExtra("tiktokMarked") == "1"
        val musicUrl = data.getStringExtra("tiktokMusic")?.takeIf { it.isNotBlank() }
        // The referer comes from the browser, or is the shared link when none was reported.
        val referer = data.getStringExtra("referer")?.takeIf { it.isNotBlank() } ?: sharedUrl
        val opts = linkedMapOf<String, ExtractorResolver.Option>()
        // The video key depends on the watermark flag, so neither key matches a quality chip, and
        // preferredLabel or the first key decides.
        opts[if (marked) "Vídeo con marca" else "Vídeo sin marca"] =
            ExtractorResolver.Option(videoUrl, "mp4", cookie, ua, referer = referer)
        // El audio usa la música original capturada; si no la hay, el mismo vídeo convertido.
        opts["MP3 alta calidad"] =
            ExtractorResolver.Option(musicUrl ?: videoUrl, "mp3", cookie, ua, convertToMp3 = true, referer = referer)
        // Both options are in place, so the title and flags can be set the same way as for other
        // captures.
        resolved = ExtractorResolver.Resolved(title ?: "", opts); resolvedFromWeb = true
        pendingDirectError = null
        // Se conserva la calidad elegida si existe; si no, la preferida.
        val previousChoice = selectedLabel
        if (selectedLabel !in opts) selectedLabel = preferredLabel(opts)
        findViewById<TextView>(R.id.shareTitle).text =
            title ?: "Sin título disponible"
        note.text = "Vídeo detectado desde el navegador"
        errorText.text = ""; errorText.visibility = View.GONE; downloadBtn.isEnabled = true
        setStep(0, StepState.DONE)
        setStep(1, StepState.DONE)
        setStep(2, StepState.DONE)
        if (previousChoice != selectedLabel) deselectChips()
        pulseDownloadButton(3)
    }

    /** Diagnóstico TikTok de extracción fallida. */
    private fun appendTtDiag(detail: String) {
        appendTtLine("extracción fallida: $detail")
    }

    /** Diagnóstico TikTok de extracción correcta. */
    private fun appendTtOk(detail: String) = appendTtLine("extracción OK: $detail")

    /**
     * Writes one [TT] line with a timestamp and the page host. Query strings are stripped and file
     * errors ignored.
     */
    private fun appendTtLine(text: String) {
        try {
            val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US).format(Date())
            val pagina = try { URL(sharedUrl).host } catch (_: Exception) { "-" }
            val f = File(cacheDir, "last_error.txt")
            f.appendText(NetUtils.stripUrlQueries(
                "[$at] [TT] $text página=$pagina\n"))
        } catch (_: Exception) {}
    }

    /** Nombre de cada etapa del diagnóstico TikTok. */
    private fun ttStageName(stage: Int): String = when (stage) {
        // Stage names for the four-step TikTok verdict. Any other number gets the unknown name.
        1 -> "enlace recibido"
        2 -> "página resuelta"
        3 -> "vídeo encontrado"
        4 -> "archivo reproducible"
        else -> "etapa desconocida"
    }

    /** Veredicto TikTok: en qué etapa acertó o falló y por qué. */
    private fun appendTtVerdict(stage: Int, ok: Boolean, detail: String) {
        // Stages outside 1 to 4, such as 0 from ttStageOfDirectError, are printed as an unknown
        // stage. The link is logged as host plus path, without the query.
        try {
            val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US).format(Date())
            val link = try { val u = URL(sharedUrl); "${u.host}${u.path}" } catch (_: Exception) { "-" }
            val stageLabel = if (stage in 1..4) "etapa $stage/4 «${ttStageName(stage)}»" else "etapa desconocida"
            val f = File(cacheDir, "last_error.txt")
            f.appendText(NetUtils.stripUrlQueries(
                "[$at] [TT] veredicto: ${if (ok) "OK" else "FALLO"} en $stageLabel — $detail" +
                    " · enlace=$link\n"))
        } catch (_: Exception) {}
    }

    /** Registra una vez la vía de entrada de un enlace de TikTok (etapa 1). */
    private fun logTtEntryRoute() {
        // Runs once per panel and only for TikTok links.
        if (ttEntryLogged) return
        if (platformOf(sharedUrl) != "tiktok") return
        ttEntryLogged = true
        // A referrer host equal to this app's package means the link came from the app's own main
        // screen, not from another app's share sheet.
        val referrerHost: String? = try { referrer?.host } catch (_: Exception) { null }
        val internal = referrerHost == packageName
        val route = when { internal -> "pegado (desde la principal)"
            intent?.action == Intent.ACTION_SEND && referrerHost != null -> "compartir (desde $referrerHost)"
            intent?.action == Intent.ACTION_SEND -> "compartir"
            else -> "otra" }
        appendTtLine("entrada: vía=$route remitente=${referrerHost ?: "-"} longUrl=${sharedUrl.length}")
        appendTtVerdict(1, true, "vía=$route") // el panel recibió el enlace
    }

    /** Etapa de un fallo directo según su mensaje: 3 = sin vídeo, 2 = sin datos de página. */
    private fun ttStageOfDirectError(msg: String?): Int {
        // Example: "Sin vídeo en los datos" maps to 3, "web(403)" to 2, and a plain timeout to 0.
        // Messages are compared in lower case, and the stage-3 phrases are checked first.
        val m = msg?.lowercase() ?: ""
        return when {
            m.contains("sin direcciones") || m.contains("sin vídeo en los datos")
                || m.contains("sin video en los datos") -> 3
            m.contains("sin datos") || m.contains("web(") || m.contains("móvil(") || m.contains("movil(") -> 2
            else -> 0
        }
    }

    /** Indicador de carga: oculta las opciones mientras se muestra. */
    private fun showLoading() {
        // Guarded because the method can run before buildPanel has assigned the views.
        if (::loadingView.isInitialized) loadingView.visibility = View.VISIBLE
        setChoicesVisible(false)
    }

    /**
     * Hides the loader and shows the choices again. Every resolution path calls it before the user
     * can act.
     */
    private fun hideLoading() {
        if (::loadingView.isInitialized) loadingView.visibility = View.GONE
        setChoicesVisible(true)
    }

    /** Opciones visibles solo mientras no hay indicador de carga. */
    private fun setChoicesVisible(show: Boolean) {
        // The loader and the choices are never visible together. The step box appears only when it
        // has rows and the choices are shown.
        val v = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.labelVideo).visibility = v
        findViewById<View>(R.id.labelMusic).visibility = v
        chips?.forEach { it.visibility = v }
        if (::downloadBtn.isInitialized) downloadBtn.visibility = v
        if (::stepsBox.isInitialized) stepsBox.visibility = if (show && stepRows.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Each pulse takes 400 ms and calls the next from its end action. It stops when the count
     * reaches zero or the panel is finishing.
     */
    private fun pulseDownloadButton(times: Int) {
        if (times <= 0 || isFinishing) return
        downloadBtn.animate().scaleX(1.08f).scaleY(1.08f).setDuration(200).withEndAction {
            downloadBtn.animate().scaleX(1f).scaleY(1f).setDuration(200).withEndAction { pulseDownloadButton(times - 1) }.start()
        }.start()
    }

    /** Devuelve los chips a su estado base y para el latido. */
    private fun deselectChips() {
        // Stops the chip pulse and restores every chip, including the music icon tint, to the
        // unselected style.
        val pal = palette ?: return
        chipPulse?.cancel(); chipPulse = null
        for (c in chips!!) { c.background = Neon.chip(this, false); c.setTextColor(pal.textPrimary) }
        setMusicIconTint(pal.textPrimary)
    }

    /**
     * The label is stored before the palette check, so a selection made before styling is possible
     * still counts for the download.
     */
    private fun select(btn: Button, label: String) {
        selectedLabel = label
        val pal = palette ?: return
        for (c in chips!!) {
            val sel = (c === btn)
            c.background = Neon.chip(this, sel)
            c.setTextColor(if (sel) 0xFFFFFFFF.toInt() else pal.textPrimary)
        }
        // The music chip is recognised by being the last element of chips. Its icon turns white
        // only when it is the selected chip.
        setMusicIconTint(if (btn === chips!!.last()) 0xFFFFFFFF.toInt() else pal.textPrimary)
        btn.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).withEndAction {
            btn.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
        }.start()
        // Si el análisis ya terminó, reflejar la selección en el paso vigente.
        if (resolved != null && stepRows.size >= 6) setStep(1, StepState.DONE, "Vídeo encontrado · $label")
        startChipPulse(btn)
    }

    /** Colorea el ícono de música con setTint. */
    private fun setMusicIconTint(color: Int) {
        // Reloads and tints a mutated copy of the icon, so other users of the same drawable keep
        // their colour.
        val qMusic = chips!!.lastOrNull() ?: return // último chip = música
        val icon = getDrawable(R.drawable.ic_music)?.mutate()
        icon?.setTint(color)
        qMusic.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        qMusic.compoundDrawablePadding = dp(10)
    }

    /** Nombre genérico (tipo, plataforma y fecha) para cuando no hay título. */
    private fun honestGenericBase(platform: String, kind: String): String {
        // Hyphens separate the hour and minute because startDownload replaces colons in titles
        // with spaces.
        val sdf = SimpleDateFormat("dd-MM-yyyy HH-mm", Locale.US)
        val isMp3 = kind == "musica"
        val prefix = if (isMp3) "Audio" else "Vídeo"
        return when (platform) {
            "youtube" -> if (isMp3) "Audio de YouTube · ${sdf.format(Date())}" else "Vídeo de YouTube · ${sdf.format(Date())}"
            "tiktok" -> "$prefix de TikTok · ${sdf.format(Date())}"
            "facebook" -> "$prefix de Facebook · ${sdf.format(Date())}"
            else -> "$prefix · ${sdf.format(Date())}"
        }
    }
    private fun platformOf(url: String): String {
        val s = url.lowercase()
        return when {
            s.contains("youtube.com") || s.contains("youtu.be") -> "youtube"
            s.contains("facebook.com") || s.contains("fb.watch") -> "facebook"
            s.contains("tiktok.com") -> "tiktok"
            else -> "otros"
        }
    }

    /**
     * A download counts as music either by its label or by its extension. For example, an "opus"
     * extension counts as music even under a video label.
     */
    private fun kindOf(label: String, ext: String): String {
        val audioExt = listOf("m4a", "mp3", "aac", "ogg", "opus")
        return if (label == "MP3 alta calidad" || ext.lowercase() in audioExt) "musica" else "video"
    }

    // Etiqueta inicial según la preferencia de calidad guardada
    // ("ask" = la primera, "highest" = la mayor, "saver" = la mayor hasta 400p).
    private fun preferredLabel(options: Map<String, ExtractorResolver.Option>): String {
        // Precondition: options is not empty, because first() would throw. Both capture builders
        // always add an MP3 entry.
        val fallback = options.keys.first()
        val pref = getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getString("pref_quality", "ask") ?: "ask"
        // "ask" keeps the first key. Labels without a three- or four-digit "p" height also keep
        // it.
        if (pref == "ask") return fallback
        val heights = options.keys.mapNotNull { l ->
            Regex("(\\d{3,4})p").find(l)?.groupValues?.get(1)?.toIntOrNull()?.let { l to it }
        }
        if (heights.isEmpty()) return fallback
        // Example with keys 1080p, 720p and 360p: "highest" picks 1080p, and "saver" picks 360p.
        // With only 1080p and 720p, "saver" falls back to the smallest, 720p.
        return when (pref) {
            "highest" -> heights.maxByOrNull { it.second }!!.first
            // ahorro: la mayor altura hasta 400p; si ninguna cabe, la menor.
            "saver" -> heights.filter { it.second <= 400 }.maxByOrNull { it.second }?.first
                ?: heights.minByOrNull { it.second }!!.first
            else -> fallback
        }
    }

    /** ¿Conexión por WiFi? (red activa; ante la duda, sí). */
    private fun onWifi(): Boolean = try {
        // When the network state cannot be read, the method answers true, so the Wi-Fi-only
        // preference does not block the download.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: true
    } catch (_: Exception) { true }

    /**
     * Turns the selected option into a file name and starts the download. Without a resolution,
     * only a direct media file link can be downloaded.
     */
    private fun startDownload() {
        // Antirrebote: un segundo toque no arranca una segunda descarga.
        if (startInFlight) return
        // A panel still waiting for a clipboard link has nothing to download, so the user is told
        // to copy one.
        if (bubbleTapPending) {
            showError("Copia el enlace del vídeo (Compartir → Copiar enlace) y vuelve a este panel")
            return
        }
        // Any loader still shown is removed so the error or dialog that follows is visible with
        // the choices.
        hideLoading()
        if (!sharedUrl.startsWith("http://") && !sharedUrl.startsWith("https://")) {
            showError("Enlace no válido"); return
        }
        // Preferencia «solo WiFi».
        if (getSharedPreferences("atomdown", Context.MODE_PRIVATE).getBoolean("pref_wifi_only", false)
            && !onWifi()) {
            showError("Solo WiFi está activado: conéctate a una red WiFi para descargar")
            return
        }
        val res = resolved
        // Fallback example: the selected "720p" is missing from a "Vídeo" and MP3 map, so "Vídeo"
        // is used. A map holding only the MP3 entry uses that entry.
        if (res != null) {
            // Si la calidad elegida no existe, la primera opción que no sea MP3;
            // si tampoco, la primera.
            val (label, opt) = res.options[selectedLabel]?.let { selectedLabel to it }
                ?: res.options.entries.firstOrNull { it.key != "MP3 alta calidad" }?.toPair()
                ?: res.options.entries.firstOrNull()?.toPair()
                ?: run { showError(getString(R.string.resolve_error)); return }
            // Remembered so that launchDownload labels the steps with the option actually used,
            // not the chip that was tapped.
            effectiveLabelForSteps = label

            val platform = platformOf(sharedUrl)
            val kind = kindOf(label, opt.ext)
            // Nombre a partir del título real; sin título, nombre genérico.
            val cleanTitle = res.title.replace(Regex("[\\\\/:*?\"<>|]"), " ")
                .replace(Regex("\\s+"), " ").trim().take(60)
                .ifEmpty { honestGenericBase(platform, kind) }
            // Example: the title "A/B: C?" becomes the file base "A B C", and with label "720p"
            // and ext "mp4" the file is "A B C [Galsanor] 720p.mp4". Labels without a height, such
            // as "Vídeo", add no suffix. The display title keeps the raw, untruncated text.
            val displayTitle = res.title.trim().ifEmpty { cleanTitle }
            // La firma «[Galsanor]» va en el nombre; las alturas (p. ej. 720p) también.
            val fileName: String = if (label.matches(Regex("\\d{3,4}p"))) {
                "$cleanTitle [Galsanor] $label.${opt.ext}"
            } else {
                "$cleanTitle [Galsanor].${opt.ext}"
            }

            // Aviso si este enlace ya se descargó con otro nombre.
            val prevName = historyNameFor(sharedUrl)
            // The dialog appears only when the stored name differs. An equal name falls through to
            // the existing-file check in beginDownload.
            if (prevName != null && prevName != fileName) {
                showHistoryDuplicateDialog(prevName, kind) { proceed ->
                    if (proceed) beginDownload(opt, fileName, displayTitle, platform, kind)
                }
                return
            }
            beginDownload(opt, fileName, displayTitle, platform, kind)
            return
        }

        // Without a resolution, non-file links only show the "analyzing" toast, since a resolution
        // may still be running.
        if (!isDirectFile(sharedUrl)) {
            Toast.makeText(this, getString(R.string.analyzing), Toast.LENGTH_SHORT).show()
            return
        }
        // The name is the last path segment with any separators removed. An empty segment, "." or
        // ".." gives "archivo.mp4".
        val name = Uri.parse(sharedUrl).lastPathSegment
            ?.substringAfterLast('/')?.substringAfterLast('\\')
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "archivo.mp4"
        // The extension falls back to mp4 when the name has no dot. For example "clip.webm" gives
        // webm and "video" gives mp4.
        val opt = ExtractorResolver.Option(sharedUrl, name.substringAfterLast('.', "mp4"))
        val ext = name.substringAfterLast('.', "mp4")
        beginDownload(opt, name, name, platformOf(sharedUrl), kindOf("", ext))
    }

    /**
     * Inicia la descarga. Si el archivo ya existe en su carpeta, pregunta si se
     * reemplaza o se guarda una copia. En Android 9 o menor pide antes el permiso
     * de escritura; en Android 13+ pide el de notificaciones.
     */
    private fun beginDownload(opt: ExtractorResolver.Option, fileName: String,
                              title: String, platform: String, kind: String) {
        // Reentry guard. The cancel and permission paths clear it again, and launchDownload leaves
        // it set because the panel finishes soon after.
        if (startInFlight) return
        startInFlight = true
        downloadBtn.isEnabled = false

        // Las notificaciones son opcionales: la descarga sigue igual.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The notification request is not awaited. The download continues whatever the answer,
            // and onRequestPermissionsResult ignores REQ_NOTIF.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
        }

        // Android 9 o menor: permiso runtime para escribir en la carpeta pública.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The whole call is stored and retried after the grant. The guard and the button are
            // released so the retry is not rejected by startInFlight.
            pendingStart = { beginDownload(opt, fileName, title, platform, kind) }
            startInFlight = false
            downloadBtn.isEnabled = true
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE)
            Toast.makeText(this, getString(R.string.perm_storage_needed), Toast.LENGTH_SHORT).show()
            return
        }

        // The signed name is what both the duplicate lookup and the download use, so they agree on
        // the file.
        val finalName = DownloadService.ensureSignature(fileName)

        val existing = findExistingDownload(finalName, platform, kind)
        if (existing != null) {
            // A null choice means cancel and frees the button. Any name, original or a numbered
            // copy, is downloaded.
            showDuplicateDialog(existing, finalName, platform, kind) { chosenName ->
                if (chosenName == null) {           // cancelar
                    startInFlight = false; downloadBtn.isEnabled = true
                } else {
                    launchDownload(opt, chosenName, title, platform, kind)
                }
            }
            return
        }
        launchDownload(opt, finalName, title, platform, kind)
    }

    // Etiqueta efectiva para la caja de pasos (se guarda al iniciar)
    private var effectiveLabelForSteps = ""

    /** Un archivo ya descargado que coincide con el nombre a guardar. */
    private sealed class ExistingDownload {
        /**
         * Before Android 10 a duplicate is a plain file. From Android 10 on it is a MediaStore row
         * addressed by its content URI.
         */
        class Local(val file: File) : ExistingDownload()      // Android 9-
        class Media(val uri: Uri) : ExistingDownload()        // Android 10+
    }

    /** Arranca la descarga real, muestra el progreso y cierra el panel. */
    private fun launchDownload(opt: ExtractorResolver.Option, fileName: String,
                               title: String, platform: String, kind: String) {
        // Before startDownload has stored an effective label, the selected chip's label is used.
        val label = if (effectiveLabelForSteps.isEmpty()) selectedLabel else effectiveLabelForSteps
        // Si la lista actual no es la canónica de esta calidad, se rehace.
        val wanted = canonicalSteps(label)
        // The list is rebuilt when its size or its index-2 label differs. For example, the
        // browser's seven-row list has "Vídeo detectado" there, and an MP3 list has seven rows
        // while a video list has six.
        if (stepRows.size != wanted.size || stepRows.getOrNull(2)?.second?.text?.toString() != wanted[2]) {
            buildSteps(wanted)
        }
        setStep(0, StepState.DONE)
        setStep(1, StepState.DONE, "Vídeo encontrado · $label")
        // The second-to-last row is "Guardando" in every canonical list. Its label now names the
        // destination folder.
        setStep(stepRows.size - 2, StepState.PENDING, "Guardando en ${DownloadService.displayPath(platform, kind)}")
        // Set last because any non-current setStep cancels the shared pulse. Setting "Conectando"
        // earlier would let the "Guardando" update stop its pulse.
        setStep(2, StepState.CURRENT)

        // The service receives the URL, name and metadata, plus the cookie, user agent, audio URL
        // and referer from the capture, and the page link.
        DownloadService.start(this, opt.url, fileName, title, platform, kind, opt.cookie, opt.ua,
            opt.convertToMp3, sharedUrl, resolvedFromWeb, opt.audioUrl, opt.referer)

        // Marca el enlace como ya descargado.
        historyRecord(sharedUrl, fileName)

        // The panel stays briefly with a finished ring and a "downloading in the background"
        // message, then closes after 950 ms unless it is already finishing.
        progressBox.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        webFallbackButton.visibility = View.GONE
        downloadBtn.isEnabled = false
        ring.begin(); ring.setDone(); dlIcon.visibility = View.GONE
        progressText.text = "Descargando en segundo plano…"; statsText.text = ""
        handler.postDelayed({ if (!isFinishing) finish() }, 950)
    }

    // ───────── Historial de descargas por plataforma + ID ─────────

    private fun historyKey(url: String): String? {
        val p = platformOf(url)
        val id = when (p) {
            "youtube" -> Regex("(?:v=|youtu\\.be/|shorts/)([\\w-]{6,})").find(url)?.groupValues?.get(1)
            "tiktok" -> Regex("/video/(\\d+)").find(url)?.groupValues?.get(1)
                ?: Regex("tiktok\\.com/(\\w{6,})").find(url)?.groupValues?.get(1)
            "facebook" -> Regex("/share/[vr]/(\\w+)").find(url)?.groupValues?.get(1)
                ?: Regex("/(?:reel|watch|videos)/(\\d+)").find(url)?.groupValues?.get(1)
                ?: Regex("[?&]v=(\\d+)").find(url)?.groupValues?.get(1)
            else -> null
        }
        return if (id != null) "$p:$id" else null
    }

    private fun historyNameFor(url: String): String? {
        val key = historyKey(url) ?: return null
        // The value is the last file name saved for that key in the "dl_history" preferences.
        return getSharedPreferences("dl_history", Context.MODE_PRIVATE).getString(key, null)
    }

    private fun historyRecord(url: String, fileName: String) {
        val key = historyKey(url) ?: return
        // apply() writes asynchronously. The panel finishes right after, and the stored value is
        // only read on a later share.
        getSharedPreferences("dl_history", Context.MODE_PRIVATE).edit().putString(key, fileName).apply()
    }

    private fun showHistoryDuplicateDialog(prevName: String, kind: String,
                                           onDone: (proceed: Boolean) -> Unit) {
        // Cancelling, or dismissing with back, reports false, so the download goes ahead only from
        // the positive button.
        val what = if (kind == "musica") "esta música" else "este vídeo"
        val dialog = AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_download)
            .setTitle("Ya lo descargaste")
            .setMessage("Ya tienes $what: «$prevName»")
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> onDone(false) }
            .setPositiveButton("Descargar igual") { _, _ -> onDone(true) }
            .setOnCancelListener { onDone(false) }
            .show()
        dialog.window?.setBackgroundDrawable(Neon.panelCard(this))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Neon.PINK)
        palette?.let { dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(it.accent) }
        adaptDialogWidth(dialog)
    }

    /** Busca si ya existe un archivo con exactamente este nombre en la carpeta destino. */
    private fun findExistingDownload(
        fileName: String, platform: String, kind: String
    ): ExistingDownload? {
        // From Android 10 on, the MediaStore Downloads collection is queried, not the file system.
        // The query runs on the calling (main) thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // Stored relative paths may or may not end in "/", so both forms are matched. Rows
            // still marked pending are excluded.
            val rel = DownloadService.relativePath(platform, kind)
            // La ruta relativa puede guardarse con o sin «/» final.
            val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?" +
                " AND (${MediaStore.Downloads.RELATIVE_PATH} = ?" +
                " OR ${MediaStore.Downloads.RELATIVE_PATH} = ?)" +
                " AND ${MediaStore.Downloads.IS_PENDING} = 0"
            val selArgs = arrayOf(fileName, rel, "$rel/")
            return try {
                // Any query failure is treated as "no duplicate".
                contentResolver.query(collection, arrayOf("_id"), selection, selArgs, null)
                    ?.use { c ->
                        if (c.moveToFirst()) ExistingDownload.Media(
                            ContentUris.withAppendedId(collection, c.getLong(0))
                        ) else null
                    }
            } catch (_: Exception) { null }
        } else {
            // Before Android 10, the file is looked for in the public Downloads folder under
            // Galsanor/<platform>/<kind>.
            val dir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS),
                "Galsanor/" + DownloadService.folderPlatform(platform) + "/" + DownloadService.folderKind(kind))
            val f = File(dir, fileName)
            return if (f.exists()) ExistingDownload.Local(f) else null
        }
    }

    /** Borra el archivo existente. Devuelve true si se eliminó. */
    private fun deleteExisting(existing: ExistingDownload): Boolean = when (existing) {
        is ExistingDownload.Local -> try { existing.file.delete() } catch (_: Exception) { false }
        is ExistingDownload.Media -> try { contentResolver.delete(existing.uri, null, null) > 0 } catch (_: Exception) { false }
    }

    /** "nombre.mp4" → "nombre (2).mp4", "nombre (3).mp4"… el primero libre. */
    private fun nextCopyName(fileName: String, platform: String, kind: String): String {
        // For example, "a [Galsanor] 720p.mp4" becomes "a [Galsanor] 720p (2).mp4", then (3), and so
        // on. With no dot, or only a leading dot, the whole name is the base. Each candidate runs
        // one lookup on the main thread.
        val dot = fileName.lastIndexOf('.')
        // A dot at index 0 counts as no extension, so ".mp4" gives ".mp4 (2)".
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        var i = 2
        while (true) {
            val candidate = "$base ($i)$ext"
            if (findExistingDownload(candidate, platform, kind) == null) return candidate
            i++
        }
    }

    /** Diálogo con el estilo del resto de la app: Cancelar / Guardar copia / Reemplazar. */
    private fun showDuplicateDialog(
        existing: ExistingDownload, fileName: String, platform: String, kind: String,
        onDone: (chosenName: String?) -> Unit
    ) {
        // The callback gets null for cancel or dismissal, a new numbered name for "Guardar copia",
        // and the same name for "Reemplazar".
        val dialog = android.app.AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_download)
            .setMessage("Ya tienes «$fileName»")
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> onDone(null) }
            .setNeutralButton("Guardar copia") { _, _ ->
                onDone(nextCopyName(fileName, platform, kind))
            }
            .setPositiveButton("Reemplazar") { _, _ ->
                deleteExisting(existing)
                // The existing file is deleted first, and the same name is then passed on. The
                // deletion's result is not checked here.
                onDone(fileName)
            }
            .setOnCancelListener { onDone(null) }
            .show()
        dialog.window?.setBackgroundDrawable(Neon.panelCard(this))
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.setTextColor(Neon.PINK)
        palette?.let { dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL)?.setTextColor(it.accent) }
        adaptDialogWidth(dialog)
    }

    /** Ajusta el ancho del diálogo al del panel. */
    private fun adaptDialogWidth(dialog: android.app.AlertDialog) {
        // Uses the same width rule as the panel but without the 260 dp floor.
        val dm = resources.displayMetrics
        val targetW = (dm.widthPixels * 0.92).toInt().coerceAtMost(dp(430))
            .coerceAtMost(dm.widthPixels - dp(24))
        dialog.window?.setLayout(targetW, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Respuesta al permiso de almacenamiento (Android 9-): si se concede, se
     * retoma la descarga pendiente; si no, se informa y se rehabilita el botón.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_STORAGE) {
            // An interrupted request delivers empty results, which count as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            val start = pendingStart
            pendingStart = null
            // A grant with nothing pending does nothing. A denial re-enables the button and shows
            // the permission message.
            if (granted && start != null) start.invoke()
            else if (!granted) {
                showError(getString(R.string.perm_storage_needed))
                startInFlight = false
                downloadBtn.isEnabled = true
            }
        }
    }

    // Texto completo del último error, para copiarlo.
    private var fullErrorText = ""

    /** Nota genérica de fallo + detalle copiable. */
    private fun showError(text: String) {
        // The note always shows the generic failure text, while the specific detail goes to the
        // copyable error line.
        note.text = getString(R.string.could_not_download)
        showCopyableError(text)
    }

    /**
     * Muestra el detalle del error (la vista se trunca a 600 caracteres); al
     * tocarlo se copia al portapapeles el texto completo.
     */
    private fun showCopyableError(text: String) {
        fullErrorText = text
        // Example: a 900-character report shows its first 600 characters, and tapping it copies
        // all 900.
        errorText.text = if (text.length > 600) text.substring(0, 600) else text
        errorText.visibility = View.VISIBLE
        errorText.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Galsanor", fullErrorText))
            Toast.makeText(this, getString(R.string.error_copied), Toast.LENGTH_SHORT).show()
        }
    }

    /** Excepción → "TipoDeExcepcion: detalle" (nunca vacío). */
    private fun shortError(e: Exception): String {
        val m = e.message?.trim().orEmpty()
        // Example: IOException("timeout") gives "IOException: timeout", and a blank message gives
        // just "IOException".
        return if (m.isEmpty()) e.javaClass.simpleName else "${e.javaClass.simpleName}: $m"
    }

    /**
     * Appends the exception type, message and stack trace to last_error.txt with query strings
     * stripped. File errors are ignored.
     */
    private fun logError(e: Exception) {
        try {
            File(cacheDir, "last_error.txt").appendText(NetUtils.stripUrlQueries(
                "\n----- error del panel -----\n${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}"
            ))
        } catch (_: Exception) {}
    }

    private fun platformName(url: String): String {
        val lower = url.lowercase()
        return when {
            lower.contains("facebook") || lower.contains("fb.watch") -> "Facebook"
            lower.contains("youtu") -> "YouTube"
            lower.contains("tiktok") -> "TikTok"
            else -> "Galsanor"
        }
    }

    private fun isPlatformLink(url: String): Boolean {
        // Unlike platformName, the check uses the parsed host. A parse failure or a missing host
        // gives false.
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull() ?: return false
        return host.matchesDomain("youtube.com") || host.matchesDomain("youtu.be") ||
            host.matchesDomain("facebook.com") || host.matchesDomain("fb.watch") ||
            host.matchesDomain("tiktok.com")
    }

    private fun String.matchesDomain(domain: String): Boolean {
        // Matches the domain itself or any subdomain. "m.youtube.com" matches youtube.com, while
        // "notyoutube.com" does not.
        return this == domain || endsWith(".$domain")
    }

    private fun isDirectFile(url: String): Boolean {
        val clean = url.lowercase().substringBefore("?")
        return clean.endsWith(".mp4") || clean.endsWith(".mp3") ||
            clean.endsWith(".m4a") || clean.endsWith(".webm")
    }

    private fun extractUrl(text: String): String =
        Regex("https?://\\S+").find(text)?.value ?: text.trim()

    /**
     * Converts dp to pixels with the display density, truncating toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Request codes are distinct, so onActivityResult and onRequestPermissionsResult can tell
        // the flows apart.
        private const val REQ_STORAGE = 42
        private const val REQ_NOTIF = 41
        private const val REQ_WEB = 777
        private const val REQ_FB_CONNECT = 776
        // Captura invisible: sondeo cada 800 ms (máx. 12) y cierre a los 10 s.
        private const val INVISIBLE_POLL_MS = 800L
        private const val INVISIBLE_MAX_POLLS = 12
        // The hidden capture gets 10 s in total. Twelve polls 800 ms apart span 8.8 s after the
        // page finishes, so slow pages may end by timeout before all polls run.
        private const val INVISIBLE_TIMEOUT_MS = 10_000L
    }
}
