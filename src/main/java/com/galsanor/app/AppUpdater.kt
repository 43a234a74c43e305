/*
 * Shows the in-app update dialog and runs the whole update flow: it downloads the published APK on
 * a background thread, checks origin host, size, SHA-256, package name, versionCode and signing
 * certificate, keeps a verified copy under filesDir, and hands a cache copy to the system
 * installer. showUpdateDialog builds the views and bundles them in an UpdateDialogRefs, which is
 * the state shared by the UI thread, the download thread and the stall watchdog. Its volatile
 * flags (running, cancelled, timedOut) and the live connection are how Cancel, dismissal and the
 * watchdog stop a download. A fresh download goes startUpdate or Retry →
 * applyDialogState(DOWNLOADING) → startDownload → downloadApk → onDownloadFinished →
 * launchInstaller. A previously kept APK goes findKeptApk → installExisting → verifyPackage →
 * launchInstaller instead.
 */
package com.galsanor.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no mutable state of its own: every flag, handler and connection of an update belongs to
 * the UpdateDialogRefs created per dialog, and file state lives under filesDir/update-keep and
 * cacheDir/updates.
 */
object AppUpdater {
    /**
     * reason is the short text shown after "No se pudo descargar: " and compared by startDownload
     * (for example "Corte"); cause carries the technical detail that only reaches the log.
     */
    private class UpdateException(val reason: String, cause: Exception? = null) : Exception(reason, cause)

    /**
     * checkOfficialUrl requires both the announced URL's host and the opened connection's host to
     * be in this set, over https; any other host stops the attempt with "Origen no oficial".
     */
    private val officialHosts = setOf(
        Secrets.d(""),
        Secrets.d(""),
        Secrets.d(""),
        Secrets.d("")
    )

    /**
     * Builds the whole dialog in code and returns without showing anything if the activity is
     * finishing or destroyed. The dialog starts in the INITIAL layout: progress and error boxes
     * hidden, Cancel and Retry hidden, Update visible, and "Después" only when the update is
     * optional.
     */
    fun showUpdateDialog(activity: Activity, info: UpdateChecker.UpdateInfo) {
        if (activity.isFinishing || activity.isDestroyed) return
        val palette = AppDrawables.getPalette(activity)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        val cardBg = AppDrawables.createSurfaceDrawable(activity)
        root.background = cardBg
        /**
         * Clips the children to the outline of the surface drawable so they do not paint past its
         * shape.
         */
        root.clipToOutline = true

        root.setPadding(dpToPx(activity, 24), dpToPx(activity, 22), dpToPx(activity, 24), dpToPx(activity, 20))

        // Encabezado: logo + versión en un solo bloque
        val headerLayout = LinearLayout(activity)
        headerLayout.orientation = LinearLayout.HORIZONTAL
        headerLayout.gravity = Gravity.CENTER_VERTICAL

        val logoView = ImageView(activity).apply {
            setImageResource(R.drawable.atomtech_logo)
            layoutParams = LinearLayout.LayoutParams(dpToPx(activity, 36), dpToPx(activity, 36))
        }
        headerLayout.addView(logoView)

        val title = TextView(activity)
        title.text = "Nueva versión ${info.versionName}"
        title.textSize = 18f
        title.setTextColor(palette.textPrimaryColor)
        title.setTypeface(title.typeface, Typeface.BOLD)
        val titleLp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        titleLp.marginStart = dpToPx(activity, 12)
        title.layoutParams = titleLp
        headerLayout.addView(title)

        root.addView(headerLayout)

        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            isIndeterminate = true
            progressDrawable = activity.getDrawable(R.drawable.bg_progress)
        }

        val statusText = TextView(activity).apply {
            text = "Descargando…"
            textSize = 14f
            setTextColor(palette.textPrimaryColor)
            setPadding(0, dpToPx(activity, 8), 0, 0)
        }

        val detailText = TextView(activity).apply {
            text = ""
            textSize = 12.5f
            setTextColor(palette.textSecondaryColor)
            setPadding(0, dpToPx(activity, 2), 0, 0)
        }

        val progressBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(activity, 16) }
        }
        // Spinner de carga con el logo al centro, sobre la barra de progreso
        val spinnerView = AtomLoadingView(activity).apply {
            setLogoResource(R.drawable.atomtech_logo)
            layoutParams = LinearLayout.LayoutParams(dpToPx(activity, 92), dpToPx(activity, 92)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(activity, 10)
            }
        }
        progressBox.addView(spinnerView)
        progressBox.addView(progressBar)
        progressBox.addView(statusText)
        progressBox.addView(detailText)
        root.addView(progressBox)

        val errorText = TextView(activity).apply {
            textSize = 13.5f
            setTextColor(AppDrawables.getAccentPink())
        }
        val errorBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(activity, 14) }
        }
        errorBox.addView(errorText)
        root.addView(errorBox)

        val buttonLayout = LinearLayout(activity)
        buttonLayout.orientation = LinearLayout.HORIZONTAL
        buttonLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dpToPx(activity, 20) }

        // La actualización OBLIGATORIA no ofrece posponer
        val actionText: Button? = if (!info.mandatory) {
            // Only built for optional updates; its end margin separates it from the Update button
            // that follows in the same row.
            createButton(activity, palette, "Después", false).apply {
                (layoutParams as LinearLayout.LayoutParams).marginEnd = dpToPx(activity, 10)
                setOnClickListener {
                    try {
                        // Saves the offered versionCode under update_postponed before closing; a
                        // failed write is swallowed so the button still dismisses the dialog.
                        prefs(activity).edit().putInt("update_postponed", info.versionCode).apply()
                    } catch (_: Exception) {}
                    dialog.dismiss()
                }
            }
        } else null
        /**
         * Its click listener is replaced further down when a verified copy of this version is
         * already kept, so the same button installs instead of downloading.
         */
        val installBtn = createButton(activity, palette, "Actualizar", true)
        val cancelBtn = createButton(activity, palette, "Cancelar", false).apply {
            visibility = View.GONE
        }
        /**
         * Hidden until applyDialogState(ERROR); its start margin matters because "Después" sits to
         * its left in that state.
         */
        val retryBtn = createButton(activity, palette, "Reintentar", true).apply {
            visibility = View.GONE
            (layoutParams as LinearLayout.LayoutParams).marginStart = dpToPx(activity, 10)
        }

        /**
         * One refs object per dialog; every later step (watchdog, download thread, state changes)
         * reads and writes through it, so it must be created before any listener is set.
         */
        val refs = UpdateDialogRefs(
            root = root,
            progressBox = progressBox,
            bar = progressBar,
            statusText = statusText,
            detailText = detailText,
            errorBox = errorBox,
            errorText = errorText,
            actionText = actionText,
            updateButton = installBtn,
            cancelButton = cancelBtn,
            retryButton = retryBtn
        )

        actionText?.let { buttonLayout.addView(it) }
        buttonLayout.addView(installBtn)
        buttonLayout.addView(cancelBtn)
        buttonLayout.addView(retryBtn)
        root.addView(buttonLayout)

        installBtn.setOnClickListener {
            startUpdate(activity, dialog, info, refs)
        }
        /**
         * Unlike the Update button this skips the install-permission check in startUpdate and goes
         * straight to the DOWNLOADING state.
         */
        retryBtn.setOnClickListener {
            appendLog(activity, "Reintentar pulsado (v${info.versionName})", null)
            applyDialogState(activity, dialog, info, refs, DialogState.DOWNLOADING)
            startDownload(activity, dialog, info, refs)
        }
        // Candado: una descarga en curso NO puede quedar huérfana. Durante la
        // descarga el diálogo no se cierra tocando afuera ni con Atrás; solo el
        // botón Cancelar (que aborta la descarga de verdad) permite salir.
        cancelBtn.setOnClickListener {
            appendLog(activity, "Descarga de actualización cancelada por el usuario", null)
            // Flags are set before disconnecting so that when the blocked read fails on the
            // download thread, its catch sees cancelled and ends quietly instead of showing an
            // error or trying the fallback.
            refs.cancelled = true
            refs.running = false
            stopWatchdog(refs)
            try { refs.connection?.disconnect() } catch (_: Exception) {}
            // Returns to INITIAL rather than ERROR, which also restores cancelability for optional
            // updates.
            applyDialogState(activity, dialog, info, refs, DialogState.INITIAL)
        }
        /**
         * Also runs after launchInstaller dismisses the dialog and after "Después"; by then
         * running is already false, so the flags only make sure no thread or watchdog goes on.
         */
        dialog.setOnDismissListener {
            // Al cerrar el diálogo la descarga se aborta de verdad: nada queda
            // bajando en segundo plano.
            refs.cancelled = true
            refs.running = false
            stopWatchdog(refs)
            try { refs.connection?.disconnect() } catch (_: Exception) {}
        }

        dialog.setContentView(root)
        /**
         * A mandatory update can be left neither with Back nor by touching outside; the only exits
         * are installing or the cancel and error paths.
         */
        dialog.setCancelable(!info.mandatory)
        dialog.setCanceledOnTouchOutside(!info.mandatory)
        try {
            // show can throw when the activity window is no longer valid, which is why it is
            // wrapped and everything after it is skipped on failure.
            dialog.show()
        } catch (e: Exception) {
            // Sin ventana no se avanza ni se reporta "diálogo mostrado".
            appendLog(activity, "La ventana de actualización fue rechazada: ${e.javaClass.simpleName}", null)
            return
        }
        /**
         * Must come after show because fitDialogSize does nothing while the dialog is not showing.
         */
        fitDialogSize(activity, dialog, refs)
        appendLog(activity, "Diálogo de actualización mostrado (v${info.versionName})", null)

        // Si esta misma versión ya fue descargada y verificada en un intento
        // anterior, se ofrece instalarla directo (sin volver a bajarla).
        findKeptApk(activity, info)?.let { file ->
            installBtn.text = "Instalar"
            // Replaces the download listener, so this button no longer downloads for the rest of
            // this dialog.
            installBtn.setOnClickListener { installExisting(activity, dialog, info, refs, file) }
            appendLog(activity, "Actualización ya descargada y verificada: directo a instalar", null)
        }
    }

    /**
     * INITIAL is the offer, DOWNLOADING locks the dialog and shows progress, ERROR shows the
     * message and Retry; only applyDialogState switches between them after the dialog is built.
     */
    private enum class DialogState { INITIAL, DOWNLOADING, ERROR }

    /**
     * The views that change state, plus the cross-thread control state for one dialog. Fields
     * marked volatile are written on one thread and read on another (download thread versus UI
     * thread and watchdog).
     */
    private class UpdateDialogRefs(
        val root: LinearLayout,
        val progressBox: LinearLayout,
        val bar: ProgressBar,
        val statusText: TextView,
        val detailText: TextView,
        val errorBox: LinearLayout,
        val errorText: TextView,
        val actionText: Button?,     // "Después" — null si la actualización es obligatoria
        val updateButton: Button,
        val cancelButton: Button,
        val retryButton: Button
    ) {
        /**
         * Bound to the main looper, so the watchdog runs on the UI thread and can change views
         * directly.
         */
        val handler = Handler(Looper.getMainLooper())
        var watchdog: Runnable? = null
        /**
         * Time of the last received chunk in the current attempt; 0 means no byte yet, since
         * downloadApk resets it at the start of each attempt.
         */
        @Volatile var lastProgressTime: Long = 0L
        /**
         * Set only by the watchdog so the download thread knows the error is already on screen.
         */
        @Volatile var timedOut = false
        @Volatile var cancelled = false
        /**
         * Guards startDownload against a second concurrent thread; cleared by finishRun, Cancel
         * and dismissal.
         */
        @Volatile var running = false
        /**
         * The open connection of the current attempt, so Cancel, dismissal and the watchdog can
         * disconnect it to unblock a read.
         */
        @Volatile var connection: HttpURLConnection? = null
    }

    // ====== Lógica de update ==========================================

    // Ventana sin datos nuevos = corte dudoso (20 s). Chequea cada 2 s; a los
    // 20 s sin progreso desconecta y deja Reintentar.
    private class StallWatchdog(
        private val dialog: Dialog,
        private val refs: UpdateDialogRefs,
        private val activity: Activity,
        private val info: UpdateChecker.UpdateInfo
    ) : Runnable {
        /**
         * Ends itself without reposting once the dialog is hidden, the download stopped or was
         * cancelled. It fires only after at least one byte arrived: with the last chunk at t=10
         * 000 ms and checks every 2 s, the first check past t=30 000 finds more than 20 000 ms and
         * fires; before the first byte it just keeps rescheduling.
         */
        override fun run() {
            if (!dialog.isShowing || !refs.running || refs.cancelled) return
            val last = refs.lastProgressTime
            if (last > 0L && System.currentTimeMillis() - last > 20_000L) {
                appendLog(activity, "Vigilia: 20 s sin bytes, desconectando", null)
                // timedOut is set before disconnecting so the read that fails on the download
                // thread finds it and does not stack a second error.
                refs.timedOut = true
                try { refs.connection?.disconnect() } catch (_: Exception) {}
                stopWatchdog(refs)
                if (dialog.isShowing) {
                    // Se pasa al estado de error, que ofrece "Reintentar".
                    refs.errorText.text = "No se pudo descargar: sin datos en 20 s"
                    applyDialogState(activity, dialog, info, refs, DialogState.ERROR)
                }
            } else {
                refs.handler.postDelayed(this, 2_000)
            }
        }
    }

    /**
     * Stops any earlier runnable first so only one watchdog is posted per refs; the first check
     * runs 2 s after the start.
     */
    private fun startWatchdog(activity: Activity, dialog: Dialog, info: UpdateChecker.UpdateInfo, refs: UpdateDialogRefs) {
        stopWatchdog(refs)
        val r = StallWatchdog(dialog, refs, activity, info)
        refs.watchdog = r
        refs.handler.postDelayed(r, 2_000)
    }

    private fun stopWatchdog(refs: UpdateDialogRefs) {
        refs.watchdog?.let { refs.handler.removeCallbacks(it) }
        refs.watchdog = null
    }

    // Actualización ya descargada y verificada para esta versión, lista para
    // instalar sin volver a bajarla.
    private fun getKeepDir(activity: Activity): File =
        File(activity.filesDir, "update-keep").apply { mkdirs() }

    /**
     * A single fixed slot: keeping a new version overwrites the previous one.
     */
    private fun getKeptApkFile(activity: Activity): File =
        File(getKeepDir(activity), "ATOMDown-update.apk")

    /**
     * Two lines written by keepDownloadedUpdate: the versionCode, then the published SHA-256.
     */
    private fun getRecordFile(activity: Activity): File =
        File(getKeepDir(activity), "record.txt")

    /**
     * Returns the kept APK only when the recorded versionCode equals the offered one, the recorded
     * hash equals the published one and the file's real hash matches too. Any mismatch or read
     * error deletes both files and returns null; for example a record of 120 against an offer of
     * 121 removes the old copy.
     */
    private fun findKeptApk(activity: Activity, info: UpdateChecker.UpdateInfo): File? {
        val apk = getKeptApkFile(activity)
        val record = getRecordFile(activity)
        if (!apk.exists() || !record.exists()) return null
        return try {
            val lines = record.readText().trim().lines()
            // A missing or non-numeric first line gives null, which never equals versionCode, so
            // the pair is deleted.
            val code = lines.getOrNull(0)?.trim()?.toIntOrNull()
            val sha = lines.getOrNull(1)?.trim().orEmpty()
            if (code != info.versionCode ||
                !sha.equals(info.sha256, ignoreCase = true) ||
                !computeSha256(apk).equals(info.sha256, ignoreCase = true)) {
                deleteSavedFiles(activity)
                null
            } else apk
        } catch (_: Exception) {
            deleteSavedFiles(activity)
            null
        }
    }

    /**
     * Separate try blocks so a failure on the APK does not stop the record from being removed.
     */
    private fun deleteSavedFiles(activity: Activity) {
        try { getKeptApkFile(activity).delete() } catch (_: Exception) {}
        try { getRecordFile(activity).delete() } catch (_: Exception) {}
    }

    /**
     * Called on the download thread only after hash and provenance passed. The file is copied, not
     * moved, so the cache copy stays for the installer; the record is written after the copy, so a
     * failed copy writes no new record.
     */
    private fun keepDownloadedUpdate(activity: Activity, info: UpdateChecker.UpdateInfo, apk: File) {
        try {
            val keep = getKeptApkFile(activity)
            apk.copyTo(keep, overwrite = true)
            getRecordFile(activity).writeText("${info.versionCode}\n${info.sha256}")
            appendLog(activity, "Actualización guardada sin re-descarga (code ${info.versionCode})", null)
        } catch (e: Exception) {
            appendLog(activity, "No se pudo guardar la actualización", e)
        }
    }

    /**
     * Deletes the kept update once the installed versionCode has reached the recorded one:
     * recorded 120 with installed 120 clears it, installed 119 keeps it for the "Instalar"
     * shortcut. A missing record or unreadable code returns early, and any error is ignored.
     */
    fun clearFinishedUpdate(activity: Activity) {
        try {
            val record = getRecordFile(activity)
            if (!record.exists()) return
            val code = record.readText().trim().lines().getOrNull(0)?.trim()?.toIntOrNull() ?: return
            // Ya instalada la versión guardada → limpiar; si no, se conserva para
            // el botón "Instalar"
            val installed = getInstalledVersionCode(activity)
            if (installed >= code) {
                deleteSavedFiles(activity)
                appendLog(activity, "Guardado de actualización limpiado (instalada: $installed)", null)
            }
        } catch (_: Exception) {}
    }

    /**
     * Returns -1 when the package info cannot be read, so clearFinishedUpdate then keeps the saved
     * files for any recorded code of 0 or more.
     */
    private fun getInstalledVersionCode(activity: Activity): Long {
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * Chooses the flag under which PackageInfo carries certificate data: signing certificates from
     * Android P on, legacy signatures before.
     */
    private fun getPackageFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * Throws UpdateException with reason "Procedencia no válida" unless, in this order, the
     * archive parses, its package name equals this app's, its versionCode equals the offered one
     * and the first signer certificate hashes the same as the installed app's. The user sees the
     * same reason for each; the cause tells the log which check failed.
     */
    private fun verifyPackage(activity: Activity, apk: File, info: UpdateChecker.UpdateInfo) {
        val archive = try {
            activity.packageManager.getPackageArchiveInfo(apk.absolutePath, getPackageFlags())
        } catch (e: Exception) { null }
            ?: throw UpdateException("Procedencia no válida", Exception("El archivo no es un APK legible"))
        if (archive.packageName != activity.packageName)
            throw UpdateException("Procedencia no válida", Exception("Paquete distinto: ${archive.packageName}"))
        val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode
            else @Suppress("DEPRECATION") archive.versionCode.toLong()
        if (archiveCode != info.versionCode.toLong())
            throw UpdateException("Procedencia no válida", Exception("versionCode $archiveCode ≠ pizarra ${info.versionCode}"))
        val installed = try {
            activity.packageManager.getPackageInfo(activity.packageName, getPackageFlags())
        } catch (e: Exception) { null }
        val installedHash = installed?.let(::certificateSha256)
        val apkHash = certificateSha256(archive)
        // If either certificate hash cannot be computed, the file is rejected rather than
        // accepted.
        if (installedHash == null || apkHash == null ||
            !installedHash.equals(apkHash, ignoreCase = true))
            throw UpdateException("Procedencia no válida", Exception("El certificado de firma no es el de Atom Technology"))
        appendLog(activity, "Procedencia verificada: paquete, versión y firma de la casa", null)
    }

    /**
     * Hashes the encoded bytes of the first signer only and returns 64 lowercase hex characters,
     * two per byte; returns null when no signer is present or anything throws.
     */
    private fun certificateSha256(packageInfo: PackageInfo): String? {
        return try {
            val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures?.firstOrNull()?.toByteArray()
            } ?: return null
            MessageDigest.getInstance("SHA-256")
                .digest(signature)
                .joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            null
        }
    }

    // Guardado: solo se instala si pasa la verificación de procedencia
    // (paquete, versionCode y firma)
    private fun installExisting(
        activity: Activity,
        dialog: Dialog,
        info: UpdateChecker.UpdateInfo,
        refs: UpdateDialogRefs,
        apk: File
    ) {
        // Without permission to install packages it opens this app's settings page for that
        // permission and closes the dialog, so the user must come back and press the button again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "Permite instalar actualizaciones", Toast.LENGTH_LONG).show()
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            } catch (_: Exception) {}
            dialog.dismiss()
            return
        }
        appendLog(activity, "Instalar pulsado sobre el guardado (v${info.versionName})", null)
        try {
            // Runs the provenance check again even though findKeptApk matched the hash, because
            // the hash alone does not prove package, version and signer.
            verifyPackage(activity, apk, info)
        } catch (e: UpdateException) {
            // El APK guardado no pasó la procedencia: borrarlo para que no
            // quede como atajo engañoso.
            appendLog(activity, "Guardado rechazado por procedencia", e)
            deleteSavedFiles(activity)
            refs.errorText.text = "La actualización guardada no es oficial"
            applyDialogState(activity, dialog, info, refs, DialogState.ERROR)
            return
        }
        try {
            // Copiar el guardado al cache de descargas e instalar esa copia
            val cacheDir = File(activity.cacheDir, "updates").apply { mkdirs() }
            val apkCache = File(cacheDir, "ATOMDown-update.apk")
            apk.copyTo(apkCache, overwrite = true)
            launchInstaller(activity, dialog, info, refs, apkCache)
        } catch (e: Exception) {
            appendLog(activity, "ERROR al preparar el guardado", e)
            refs.errorText.text = "No se pudo abrir el instalador"
            applyDialogState(activity, dialog, info, refs, DialogState.ERROR)
        }
    }

    /**
     * Same permission gate as installExisting; only when it passes does the dialog switch to
     * DOWNLOADING and the background download start.
     */
    private fun startUpdate(activity: Activity, dialog: Dialog, info: UpdateChecker.UpdateInfo, refs: UpdateDialogRefs) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "Permite instalar actualizaciones", Toast.LENGTH_LONG).show()
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            } catch (_: Exception) {}
            dialog.dismiss()
            return
        }
        appendLog(activity, "Actualizar pulsado (v${info.versionName})", null)
        applyDialogState(activity, dialog, info, refs, DialogState.DOWNLOADING)
        startDownload(activity, dialog, info, refs)
    }

    /**
     * Sets which boxes and buttons are visible and whether Back or an outside touch can close the
     * dialog. Only DOWNLOADING forces the dialog non-cancelable; INITIAL and ERROR restore the
     * mandatory-based setting. It ends by resizing because visibility changes alter the content
     * height.
     */
    private fun applyDialogState(activity: Activity, dialog: Dialog, info: UpdateChecker.UpdateInfo, refs: UpdateDialogRefs, state: DialogState) {
        when (state) {
            DialogState.INITIAL -> {
                refs.progressBox.visibility = View.GONE
                refs.errorBox.visibility = View.GONE
                refs.actionText?.visibility = View.VISIBLE
                refs.updateButton.visibility = View.VISIBLE
                refs.cancelButton.visibility = View.GONE
                refs.retryButton.visibility = View.GONE
                dialog.setCancelable(!info.mandatory)
                dialog.setCanceledOnTouchOutside(!info.mandatory)
            }
            DialogState.DOWNLOADING -> {
                refs.errorBox.visibility = View.GONE
                refs.progressBox.visibility = View.VISIBLE
                refs.bar.isIndeterminate = true  // hasta saber el tamaño, animación continua
                refs.bar.progress = 0
                refs.statusText.text = "Descargando…"
                refs.detailText.text = ""
                refs.actionText?.visibility = View.GONE
                refs.updateButton.visibility = View.GONE
                refs.retryButton.visibility = View.GONE
                refs.cancelButton.visibility = View.VISIBLE
                // Candado mientras baja: no se cierra por afuera ni con Atrás
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
            }
            DialogState.ERROR -> {
                refs.progressBox.visibility = View.GONE
                refs.errorBox.visibility = View.VISIBLE
                refs.cancelButton.visibility = View.GONE
                refs.updateButton.visibility = View.GONE
                refs.retryButton.visibility = View.VISIBLE
                // "Después" comes back in the error state, so an optional update can still be
                // postponed; for mandatory updates it is null and nothing happens.
                refs.actionText?.visibility = View.VISIBLE
                // Sin descarga viva no hay nada que proteger
                dialog.setCancelable(!info.mandatory)
                dialog.setCanceledOnTouchOutside(!info.mandatory)
            }
        }
        fitDialogSize(activity, dialog, refs)
    }

    /**
     * Width is the smallest of 92 % of the screen, 430 dp and the screen minus 24 dp; at 1080 px
     * and density 2.75 that is min(993, 1182, 1014) = 993 px. The content is measured within that
     * width and the height is capped at 85 % of the screen, so 2040 px on a 2400 px screen.
     */
    private fun fitDialogSize(activity: Activity, dialog: Dialog, refs: UpdateDialogRefs) {
        if (!dialog.isShowing) return
        val dm = activity.resources.displayMetrics
        val targetW = (dm.widthPixels * 0.92).toInt().coerceAtMost(dpToPx(activity, 430)).coerceAtMost(dm.widthPixels - dpToPx(activity, 24))
        val targetH = (dm.heightPixels * 0.85).toInt()
        refs.root.measure(
            View.MeasureSpec.makeMeasureSpec(targetW, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(targetH, View.MeasureSpec.AT_MOST)
        )
        dialog.window?.setLayout(targetW, refs.root.measuredHeight.coerceAtMost(targetH))
    }

    /**
     * Returns at once while another download thread is running, which absorbs double taps. Flags
     * are reset and the watchdog started before the thread so the watchdog sees running = true.
     * The thread tries the primary source, may switch once to the fallback, and may retry once
     * after a mid-download cut.
     */
    private fun startDownload(activity: Activity, dialog: Dialog, info: UpdateChecker.UpdateInfo, refs: UpdateDialogRefs) {
        if (refs.running) return
        refs.running = true
        refs.cancelled = false
        refs.timedOut = false
        startWatchdog(activity, dialog, info, refs)
        Thread {
            // Idempotent: clears running and removes the watchdog, so calling it on several paths
            // does no harm.
            fun finishRun() {
                refs.running = false
                stopWatchdog(refs)
            }
            var apk: File? = null
            var usedFallback = false
            var source = info.apkUrl
            var attempt = 0
            try {
                while (true) {
                try {
                    attempt++
                    apk = downloadApk(activity, dialog, info, refs, attempt, source)
                    break
                } catch (e: UpdateException) {
                    // Checked first because Cancel and dismissal disconnect the connection, and
                    // the read failure that follows reaches here as a network reason.
                    if (refs.cancelled) {
                        appendLog(activity, "Descarga abortada (cancelada)", null)
                        finishRun()
                        return@Thread
                    }
                    if (refs.timedOut) {
                        // La vigilia ya disparó el error en la UI; no encimar otro
                        finishRun()
                        return@Thread
                    }
                    // Any UpdateException, including a hash, origin or provenance failure, leads
                    // to one switch to the fallback, provided it is non-empty and differs from the
                    // source just used.
                    val fb = info.apkUrlFallback
                    if (!usedFallback && fb.isNotEmpty() && fb != source) {
                        usedFallback = true
                        source = fb
                        appendLog(activity, "Fuente principal caída (${e.reason}): reintento desde el respaldo", null)
                        activity.runOnUiThread { showRetryingFromDrive(dialog, refs) }
                        // The short pause lets the "Reintentando" text be seen; an interrupt ends
                        // the run, and a cancel during the pause is honored before reconnecting.
                        try { Thread.sleep(900) } catch (_: InterruptedException) { finishRun(); return@Thread }
                        if (refs.cancelled) { finishRun(); return@Thread }
                        continue
                    }
                    // attempt == 1 means this retry happens only on the primary source; after a
                    // fallback switch attempt is already 2. "Corte" together with lastProgressTime
                    // > 0 means bytes did arrive in this attempt. For example: no fallback, a cut
                    // at 40 % on attempt 1 gives attempt 2; a second cut shows the error.
                    if (attempt == 1 && refs.lastProgressTime > 0 && e.reason == "Corte") {
                        // Un corte a mitad de descarga se reintenta una vez, sin
                        // mostrar error.
                        appendLog(activity, "Corte a mitad de descarga: reintento automático", null)
                        activity.runOnUiThread { showRetrying(dialog, refs) }
                        try { Thread.sleep(1200) } catch (_: InterruptedException) { finishRun(); return@Thread }
                        if (refs.cancelled) { finishRun(); return@Thread }
                        continue
                    }
                    // Logs the underlying cause when it is an Exception, otherwise the
                    // UpdateException itself, then shows the error only after finishRun so Retry
                    // can start a new thread.
                    appendLog(activity, "ERROR de actualización: ${e.reason}", e.cause as? Exception ?: e)
                    finishRun()
                    activity.runOnUiThread { showDownloadError(dialog, refs, e, activity, info) }
                    return@Thread
                }
                }
            } finally {
                // Red de seguridad: nada puede dejar running pegado ni el watchdog vivo
                finishRun()
            }
            finishRun()
            // A cancel that lands after the last byte still prevents the installer from opening.
            if (refs.cancelled) return@Thread  // el usuario canceló: no abrir el instalador

            // Descarga terminó OK: guardar y abrir el instalador nativo
            if (apk == null) {
                return@Thread
            }
            val file = apk
            appendLog(activity, "APK descargado y verificado: ${file.length()} bytes", null)
            // Kept before the installer opens, so if the user backs out of the installer the next
            // dialog can offer "Instalar" without downloading again.
            keepDownloadedUpdate(activity, info, file)

            activity.runOnUiThread {
                onDownloadFinished(refs, dialog, activity, info, file)
            }
        }.start()
    }

    /**
     * Does nothing if the dialog was closed while the background thread was failing.
     */
    private fun showDownloadError(
        dialog: Dialog,
        refs: UpdateDialogRefs,
        e: UpdateException,
        activity: Activity,
        info: UpdateChecker.UpdateInfo
    ) {
        if (!dialog.isShowing) return
        refs.errorText.text = "No se pudo descargar: ${e.reason}"
        applyDialogState(activity, dialog, info, refs, DialogState.ERROR)
    }

    /**
     * Only changes the status text; the dialog stays in DOWNLOADING, with Cancel available.
     */
    private fun showRetryingFromDrive(dialog: Dialog, refs: UpdateDialogRefs) {
        if (dialog.isShowing) {
            refs.statusText.text = "Reintentando desde Drive…"
            refs.detailText.text = ""
        }
    }

    /**
     * Checked again on the UI thread because Cancel or dismissal can happen between the thread's
     * own check and this posted call.
     */
    private fun onDownloadFinished(
        refs: UpdateDialogRefs,
        dialog: Dialog,
        activity: Activity,
        info: UpdateChecker.UpdateInfo,
        apk: File
    ) {
        if (refs.cancelled || !dialog.isShowing) {
            return
        }
        launchInstaller(activity, dialog, info, refs, apk)
    }

    /**
     * Opens the installer through a content URI from AtomProvider with a read grant and the APK
     * MIME type. The dialog is dismissed only after startActivity succeeds; if it throws, the
     * dialog stays up in ERROR with Retry.
     */
    private fun launchInstaller(
        activity: Activity,
        dialog: Dialog,
        info: UpdateChecker.UpdateInfo,
        refs: UpdateDialogRefs,
        apk: File
    ) {
        try {
            val uri = AtomProvider.updateUri(activity, apk)
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(install)
            dialog.dismiss()
        } catch (e: Exception) {
            appendLog(activity, "ERROR al abrir el instalador", e)
            refs.errorText.text = "No se pudo abrir el instalador"
            applyDialogState(activity, dialog, info, refs, DialogState.ERROR)
        }
    }

    /**
     * Decides the reason for transport failures: "Corte" if at least one byte arrived in the
     * current attempt, otherwise "Sin conexión"; startDownload's automatic retry depends on this
     * text.
     */
    private fun networkFailure(refs: UpdateDialogRefs): String =
        if (refs.lastProgressTime > 0) "Corte" else "Sin conexión"

    /**
     * A URL that does not parse also ends as "Origen no oficial"; a protocol that cannot be read
     * becomes an empty string and fails the https test.
     */
    private fun checkOfficialUrl(url: String, label: String) {
        val host = try { URL(url).host } catch (e: Exception) {
            throw UpdateException("Origen no oficial", e)
        }
        val proto = try { URL(url).protocol } catch (_: Exception) { "" }
        if (proto != "https" || host !in officialHosts) {
            throw UpdateException(
                "Origen no oficial",
                Exception("$label fuera de los hosts oficiales: $host")
            )
        }
    }

    /**
     * Returns the downloaded file only after the host, HTTP status, size limit, completeness,
     * published SHA-256 and provenance checks all pass. Every failure leaves as UpdateException,
     * and the finally block always disconnects and clears refs.connection so a later Cancel cannot
     * touch a finished connection.
     */
    private fun downloadApk(
        activity: Activity,
        dialog: Dialog,
        info: UpdateChecker.UpdateInfo,
        refs: UpdateDialogRefs,
        attempt: Int,
        source: String
    ): File {
        val cacheDir = File(activity.cacheDir, "updates").apply { mkdirs() }
        val apk = File(cacheDir, "ATOMDown-update.apk")
        // Removes any earlier file first so a partial or old APK can never be mistaken for this
        // download.
        if (apk.exists()) apk.delete()

        var connection: HttpURLConnection? = null
        // Reset per attempt so the watchdog and networkFailure judge only this attempt's bytes.
        refs.lastProgressTime = 0L
        appendLog(activity, "Inicio de descarga (intento $attempt): $source", null)
        return try {
            // Un hito en el log cada 25 %; guarda el último porcentaje registrado
            var lastLoggedPct = -1
            val conn = try {
                // The announced URL is checked before connecting, and the connection's own URL is
                // checked as well, so a change of host on the way is rejected.
                checkOfficialUrl(source, "URL de la pizarra")
                NetUtils.openFollowingRedirects(source).also {
                    connection = it
                    refs.connection = it
                    checkOfficialUrl(it.url.toString(), "Destino final")
                    // Reading responseCode sends the request; refs.connection is set first so
                    // Cancel can already abort it. Any status other than 200 fails, for example
                    // "HTTP 404".
                    val status = it.responseCode
                    if (status != 200) throw UpdateException("HTTP $status")
                }
            } catch (e: UpdateException) { throw e } catch (e: Exception) {
                throw UpdateException(networkFailure(refs), e)
            }
            // -1 when the server sends no length; then pct stays -1 and the bar stays
            // indeterminate.
            val total = conn.contentLengthLong
            var read = 0L
            conn.getInputStream().use { input ->
                FileOutputStream(apk).use { out ->
                    val buffer = ByteArray(65536)
                    var lastReadTime = System.currentTimeMillis()
                    var lastSpeedBytes = 0L
                    var lastUiUpdateBytes = 0L
                    var lastUiUpdateTime = 0L
                    var smoothedSpeed = 0L
                    while (true) {
                        if (refs.cancelled) throw UpdateException("Cancelada")
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        read += n
                        // Hard cap of 150 000 000 bytes counted as they arrive, independent of the
                        // announced length.
                        if (read > 150_000_000L) throw UpdateException("Descarga demasiado grande")
                        val now = System.currentTimeMillis()
                        refs.lastProgressTime = now
                        // Refresco cada 256 KB, cada 800 ms o al cambiar el porcentaje
                        val pct = if (total > 0) ((read * 100) / total).toInt() else -1
                        // A UI update is posted after 256 KiB, after 800 ms, or when the percent
                        // differs from the one at the last update. lastUiUpdateTime starts at 0,
                        // so the first chunk always posts.
                        if (read - lastUiUpdateBytes >= 256 * 1024 || now - lastUiUpdateTime >= 800 ||
                            (pct >= 0 && pct != (lastUiUpdateBytes * 100 / maxOf(1L, total)).toInt())) {
                            // Velocidad medida en ventanas de al menos 500 ms,
                            // suavizada con promedio móvil.
                            val window = now - lastReadTime
                            if (window >= 500) {
                                // Example: 1 500 000 bytes over a 750 ms window gives 2 000 000
                                // B/s; with a previous smoothed value of 1 000 000 the new one is
                                // 650 000 + 700 000 = 1 350 000. The first measurement is taken as
                                // is.
                                val instant = (read - lastSpeedBytes) * 1000 / window
                                smoothedSpeed = if (smoothedSpeed <= 0) instant
                                    else (smoothedSpeed * 0.65 + instant * 0.35).toLong()
                                lastSpeedBytes = read
                                lastReadTime = now
                            }
                            lastUiUpdateBytes = read
                            lastUiUpdateTime = now
                            val speedBytes = smoothedSpeed
                            activity.runOnUiThread {
                                showProgress(dialog, total, refs, pct, read, speedBytes)
                            }
                        }
                        // Logs when the quarter bucket changes. lastLoggedPct starts at -1 and -1
                        // / 25 is 0 in integer division, so 0 % is not logged; the entries come at
                        // 25, 50, 75 and 100 %.
                        if (pct >= 0 && pct / 25 != lastLoggedPct / 25) {
                            lastLoggedPct = pct
                            appendLog(activity, "Descarga de actualización: $pct%", null)
                        }
                    }
                }
            }
            // A cancel that lands exactly as the stream ends is still reported as a cancel.
            if (refs.cancelled) throw UpdateException("Cancelada")
            // Si llegaron menos bytes de los anunciados, es un corte.
            if (total > 0 && read < total) {
                // For example 18 000 000 bytes of an announced 20 000 000 is reported as "Corte",
                // which makes it eligible for the automatic retry.
                throw UpdateException("Corte", Exception("Llegaron $read de $total bytes"))
            }
            activity.runOnUiThread { showVerifying(dialog, refs) }
            // El APK no se acepta sin verificar su SHA-256 contra el publicado
            // en la pizarra.
            val digest = computeSha256(apk)
            // A missing published hash also rejects the file, and the file is deleted so nothing
            // unverified stays in the cache.
            if (info.sha256.isEmpty() || !digest.equals(info.sha256, ignoreCase = true)) {
                apk.delete()
                throw UpdateException("SHA distinto", Exception("SHA-256 no coincide"))
            }
            try {
                verifyPackage(activity, apk, info)
            } catch (e: UpdateException) {
                apk.delete()
                throw e
            }
            appendLog(activity, "Descarga completa: ${read} bytes, SHA verificado", null)
            apk
        } catch (e: UpdateException) {
            throw e
        } catch (e: Exception) {
            // Covers failures while streaming, such as the exception a disconnect causes during a
            // read.
            throw UpdateException(networkFailure(refs), e)
        } finally {
            try { connection?.disconnect() } catch (_: Exception) {}
            refs.connection = null
        }
    }

    private fun showVerifying(dialog: Dialog, refs: UpdateDialogRefs) {
        if (dialog.isShowing) {
            refs.statusText.text = "Verificando…"
            refs.detailText.text = ""
        }
    }

    private fun showRetrying(dialog: Dialog, refs: UpdateDialogRefs) {
        if (dialog.isShowing) {
            refs.statusText.text = "Reintentando…"
            refs.detailText.text = ""
        }
    }

    /**
     * Streams the file in 8 KiB blocks and returns 64 lowercase hex characters; read errors
     * propagate to the caller.
     */
    private fun computeSha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { inp ->
            val buf = ByteArray(8192)
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Refleja el progreso (0..100) calculado por el hilo de descarga. */
    private fun showProgress(dialog: Dialog, total: Long, refs: UpdateDialogRefs, pct: Int, read: Long, speedBytesPerSec: Long) {
        if (!dialog.isShowing) return
        if (total > 0) {
            refs.bar.isIndeterminate = false
            refs.bar.progress = pct
            refs.statusText.text = "Descargando… $pct%"
            val mbDone = formatMegabytes(read)
            val mbTotal = formatMegabytes(total)
            refs.detailText.text = "$mbDone / $mbTotal MB" +
                if (speedBytesPerSec > 0) " · ${formatMegabytes(speedBytesPerSec)} MB/s" else ""
        } else {
            refs.bar.isIndeterminate = true
            refs.statusText.text = "Descargando…"
            val mbDone = formatMegabytes(read)
            refs.detailText.text = "$mbDone MB" +
                if (speedBytesPerSec > 0) " · ${formatMegabytes(speedBytesPerSec)} MB/s" else ""
        }
    }

    /**
     * Decimal megabytes with one digit, formatted in the default locale, so the separator may be a
     * comma: 5 242 880 bytes gives "5.2".
     */
    private fun formatMegabytes(bytes: Long): String = String.format("%.1f", bytes / 1_000_000.0)

    /**
     * Zero width with weight 1 makes the visible buttons share the row equally at 50 dp height.
     * Callers cast layoutParams to LinearLayout.LayoutParams, which holds because it is set here.
     */
    private fun createButton(activity: Activity, palette: ThemeHelper.Palette, text: String, isPrimary: Boolean): Button {
        val btn = Button(activity)
        btn.text = text
        btn.textSize = if (isPrimary) 15f else 14f
        btn.maxLines = 1
        if (isPrimary) {
            btn.setTypeface(btn.typeface, Typeface.BOLD)
            btn.background = AppDrawables.createPillDrawable(activity)
            btn.setTextColor(AppDrawables.getContrastTextColor(activity))
        } else {
            btn.background = AppDrawables.createCardDrawable(activity)
            btn.setTextColor(palette.textPrimaryColor)
        }
        val lp = LinearLayout.LayoutParams(0, dpToPx(activity, 50), 1f)
        btn.layoutParams = lp
        return btn
    }

    private fun dpToPx(activity: Activity, dp: Int): Int {
        // Truncates rather than rounds: 24 dp at density 2.75 gives 66 px.
        return (dp * activity.resources.displayMetrics.density).toInt()
    }

    private fun prefs(activity: Activity) =
        activity.getSharedPreferences("atomdown", Context.MODE_PRIVATE)

    /**
     * Writes one entry with timestamp and the [ACT] tag, plus exception class, message and stack
     * trace when given. The whole text goes through NetUtils.stripUrlQueries before
     * FileLogger.append, so logged URLs lose their query part.
     */
    internal fun appendLog(activity: Activity, message: String, e: Exception?) {
        try {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(Date())
            val sb = StringBuilder()
            sb.append("[$ts] [ACT] $message\n")
            if (e != null) {
                sb.append("${e.javaClass.simpleName}: ${e.message}\n")
                sb.append(e.stackTraceToString())
            }
            FileLogger.append(activity.cacheDir, NetUtils.stripUrlQueries(sb.toString()))
        } catch (_: Exception) {
            // El log es best-effort
        }
    }
}
