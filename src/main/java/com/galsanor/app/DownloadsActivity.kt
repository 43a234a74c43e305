/*
 * Lists every DownloadCenter state as a card, newest first, and rebuilds the whole list on each
 * change. The listener is registered only between onResume and onPause, so changes made while
 * paused are picked up by the render in onResume. Each card offers Cancel while queued or
 * downloading, plus Open and Trim once DONE with a saved URI. Trim copies the file into the cache,
 * lets the user pick a range, and shares a trimmed copy through a chooser.
 */
package com.galsanor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Pantalla de descargas: las de DownloadCenter con su progreso; cancelar la que corre,
 * abrir en el reproductor la terminada, o recortarla y compartir el tramo.
 */
class DownloadsActivity : Activity() {

    private lateinit var list: LinearLayout
    /**
     * Each DownloadCenter notification triggers a full rebuild of the list rather than an update
     * of single rows.
     */
    private val listener = DownloadCenter.Listener { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the window uses it from the start.
        ThemeUtil.applyMainTheme(this)
        super.onCreate(savedInstanceState)
        val pad = Neon.dp(this, 16)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        list.background = Neon.screenBackground(this)
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(list) })
        ThemeUtil.applySystemBars(this)
        render()
    }

    override fun onResume() {
        super.onResume()
        DownloadCenter.addListener(listener)
        render()
    }

    override fun onPause() {
        DownloadCenter.removeListener(listener)
        super.onPause()
    }

    override fun finish() {
        super.finish()
        ScreenAnim.back(this)
    }

    /** Rehace la lista, la más reciente arriba. */
    private fun render() {
        val pal = Neon.palette(this)
        list.removeAllViews()
        list.addView(TextView(this).apply {
            text = "Descargas"; textSize = 22f; setTypeface(typeface, Typeface.BOLD); setTextColor(pal.textPrimary)
        })
        // Reversed so the last entry of all() is shown at the top.
        val states = DownloadCenter.all().reversed()
        if (states.isEmpty()) {
            list.addView(TextView(this).apply {
                text = "Aún no hay descargas. Comparte un enlace con Galsanor para bajarlo."
                setTextColor(pal.textSecondary); setPadding(0, Neon.dp(context, 12), 0, 0)
            })
            return
        }
        for (s in states) list.addView(row(s, pal))
    }

    private fun row(s: DownloadCenter.State, pal: ThemeHelper.Palette): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val p = Neon.dp(context, 12); setPadding(p, p, p, p)
            background = Neon.panelCard(context)
        }
        box.addView(TextView(this).apply {
            text = s.title; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(pal.textPrimary)
        })
        box.addView(TextView(this).apply { text = statusOf(s); textSize = 12f; setTextColor(pal.textSecondary) })
        // QUEUED also counts as running so it can be cancelled, and its bar is indeterminate
        // because no bytes have arrived yet.
        val running = s.status == DownloadCenter.Status.DOWNLOADING || s.status == DownloadCenter.Status.QUEUED
        if (running) {
            box.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100; progress = s.progress; isIndeterminate = s.status == DownloadCenter.Status.QUEUED
            })
        }
        val actions = LinearLayout(this).apply { gravity = Gravity.END }
        // Local helper that appends a right-aligned button with an 8 dp left margin to the action
        // row.
        fun action(label: String, onTap: () -> Unit) = actions.addView(Button(this).apply {
            text = label; isAllCaps = false; setTextColor(pal.accent); background = Neon.ghostButton(context)
            setOnClickListener { onTap() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { leftMargin = Neon.dp(this@DownloadsActivity, 8) })
        if (running) action("Cancelar") { DownloadService.cancel(this, s.id) }
        // The URI lives only in DownloadService's in-memory map, so a DONE entry without one shows
        // neither Open nor Trim.
        val uri = DownloadService.savedUri(s.id)
        if (s.status == DownloadCenter.Status.DONE && uri != null) {
            action("Abrir") { open(s, uri) }
            action("Recortar") { askTrim(s, uri) }
        }
        box.addView(actions)
        // The outer wrapper adds 10 dp of space above each card.
        return LinearLayout(this).apply {
            setPadding(0, Neon.dp(context, 10), 0, 0)
            addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Speed is shown in KiB, e.g. 2,048,000 B/s shows as 2000 KB/s, and the ETA is hidden while it
     * is unknown (-1).
     */
    private fun statusOf(s: DownloadCenter.State): String = when (s.status) {
        DownloadCenter.Status.QUEUED -> "En cola"
        DownloadCenter.Status.PAUSED -> "En pausa · ${s.progress}%"
        DownloadCenter.Status.DOWNLOADING -> when (s.phase) {
            DownloadCenter.Phase.CONNECTING -> "Conectando…"
            DownloadCenter.Phase.CONVERTING -> "Convirtiendo a MP3 · ${s.progress}%"
            DownloadCenter.Phase.SAVING -> "Guardando…"
            DownloadCenter.Phase.DOWNLOADING -> "Descargando · ${s.progress}%" +
                (if (s.speedBps > 0) " · ${s.speedBps / 1024} KB/s" else "") +
                (if (s.etaSec >= 0) " · faltan ${s.etaSec} s" else "")
        }
        DownloadCenter.Status.DONE -> "Guardado en ${s.destPath}"
        DownloadCenter.Status.ERROR -> "No se pudo descargar: ${s.error ?: ""}"
        DownloadCenter.Status.CANCELLED -> "Cancelada"
    }

    /** Abre la descarga en el reproductor. */
    private fun open(s: DownloadCenter.State, uri: Uri) {
        // Playback starts in MusicService first, then the player screen opens with the same URI
        // and title.
        MusicService.openTrack(this, uri, s.title)
        startActivity(Intent(this, AudioPlayerActivity::class.java).setData(uri).putExtra("title", s.title))
        ScreenAnim.forward(this)
    }

    /** Elige un tramo con TrimRangeBar y lo comparte. */
    private fun askTrim(s: DownloadCenter.State, uri: Uri) {
        // The content URI is copied into cacheDir/trim_src under the state's file name so TrimUtil
        // can work on a plain File; a failed copy stops here with a toast.
        val src = File(File(cacheDir, "trim_src").apply { mkdirs() }, s.fileName)
        try {
            contentResolver.openInputStream(uri)!!.use { i -> src.outputStream().use { i.copyTo(it) } }
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo leer el archivo", Toast.LENGTH_SHORT).show(); return
        }
        // durationSec returns seconds, so these millisecond values are whole seconds; zero or less
        // means the duration was unreadable and aborts.
        val durMs = TrimUtil.durationSec(src) * 1000L
        if (durMs <= 0L) { Toast.makeText(this, "No se pudo leer la duración", Toast.LENGTH_SHORT).show(); return }
        val label = TextView(this).apply { setTextColor(Neon.palette(context).textPrimary) }
        val bar = TrimRangeBar(this).apply {
            durationMs = durMs; startMs = 0L; endMs = durMs; accent = Neon.palette(context).accent
            // The label truncates to whole seconds, e.g. 83,500 ms shows as 83 s.
            onRangeChanged = { a, b, _ -> label.text = "${a / 1000} s – ${b / 1000} s" }
        }
        label.text = "0 s – ${durMs / 1000} s"
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val p = Neon.dp(context, 16); setPadding(p, p, p, 0)
            addView(label)
            addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Neon.dp(context, 56)))
        }
        AlertDialog.Builder(this)
            .setTitle("Recortar «${s.title}»")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Compartir recorte") { _, _ -> shareClip(src, bar.startMs / 1000, bar.endMs / 1000) }
            .show()
    }

    private fun shareClip(src: File, startSec: Long, endSec: Long) {
        val dir = File(cacheDir, "share_trim").apply { mkdirs() }
        val ext = src.extension.ifEmpty { "mp4" }
        // e.g. "song.mp3" becomes "song (recorte).mp3", and a source with no extension gets mp4.
        val clip = File(dir, src.nameWithoutExtension + " (recorte).$ext")
        if (!TrimUtil.trim(src, clip, startSec, endSec)) {
            Toast.makeText(this, "No se pudo recortar", Toast.LENGTH_SHORT).show(); return
        }
        val send = Intent(Intent.ACTION_SEND)
            .setType(if (ext == "mp4") "video/mp4" else "audio/*")
            .putExtra(Intent.EXTRA_STREAM, AtomProvider.shareUri(clip))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Compartir recorte"))
    }
}
