/*
 * Scans the device's audio through MediaStore on a background thread, groups the songs by parent
 * directory into Folder objects, and shows either a folder list or the songs of one open folder
 * inside a single scrollable container. All screen changes go through refreshContent, which reads
 * selectedFolder, scanning, libraryLoaded, the audio permission and the cached folders to pick
 * what to draw. Tapping a song hands QueueItems to MusicService and opens AudioPlayerActivity.
 * Rename and delete go through ContentResolver; when the system needs user consent, the pending
 * operation is held in fields and finished in onActivityResult. Any successful change clears
 * libraryLoaded and starts a fresh scan.
 */
package com.galsanor.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.HashMap
import java.util.LinkedHashMap

class MusicLibraryActivity : Activity() {

    /**
     * Set in onCreate before any view is built. Every view-building method reads it, so none of
     * them may run before onCreate.
     */
    private lateinit var palette: ThemeHelper.ThemeColors
    /**
     * The one container that refreshContent empties and refills. The permission prompt, the
     * messages, the empty state, the folder list and the song rows are all appended here.
     */
    private lateinit var contentBox: LinearLayout
    /**
     * Kept so refreshContent can swap the header text between the open folder's name and the
     * default title.
     */
    private lateinit var titleView: TextView

    // Estado de la navegación: null = lista de carpetas; si no, una carpeta abierta.
    private var selectedFolder: Folder? = null

    // Caché de la última exploración — así volviendo de la canción no se re-escanea todo.
    private var folders: List<Folder> = emptyList()
    /**
     * Becomes true only when a scan result is delivered on the UI thread. Rename, delete and a
     * permission grant set it back to false to force a rescan, and onResume uses it to decide
     * whether to scan.
     */
    private var libraryLoaded = false
    /**
     * Set by startScan and cleared in the UI-thread callback of scanInBackground. While it is
     * true, startScan returns early and refreshContent shows the scanning message.
     */
    private var scanning = false

    // Miniplayer persistente en el pie.
    private var miniPlayer: MiniPlayer? = null

    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult, so that only this
     * screen's audio-permission result is acted on.
     */
    private val permissionRequestCode = 781
    // Clave de ruta de la carpeta virtual "Todas las canciones".
    private val allSongsKey = "__all__"

    /** Una carpeta del celular con sus canciones dentro. */
    data class Folder(
        private val name: String,
        private val path: String,
        private val songs: List<Song>
    ) {
        /**
         * The constructor properties are private, so other code reads them only through these
         * getters. The path doubles as the identity key used to find the open folder again after a
         * rescan.
         */
        fun getFolderName(): String = name
        fun getFolderPath(): String = path
        fun getSongList(): List<Song> = songs
    }

    /** Una canción adentro de una carpeta. */
    data class Song(
        val uri: Uri,         // content://media/external/audio/media/<id>
        val title: String,    // DISPLAY_NAME (p.ej. "Track.mp3") — de MediaStore, con extensión
        val durationMs: Long, // DURATION, 0 si es desconocida
        val artist: String? = null // ARTIST de MediaStore, null si es desconocido
    ) {
        /**
         * Songs are told apart by content URI. The playing marker, the menu's "Reproducir" lookup
         * and the all-songs dedup all compare this value.
         */
        fun getContentUri(): Uri = uri
        fun getDisplayTitle(): String = title
        fun getDuration(): Long = durationMs
        fun getArtistName(): String? = artist
    }

    /**
     * Builds the whole view tree once: a header and contentBox inside root, root inside a
     * ScrollView, the ScrollView inside page, and page stacked with the bottom bar in a
     * FrameLayout. The first refreshContent runs only after setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // Runs before super.onCreate, and any exception is swallowed so that a theming failure
            // cannot stop the activity from being created.
            WindowThemer.applyWindowBackground(this)
        } catch (_: Exception) {
        }
        super.onCreate(savedInstanceState)
        BottomBarManager.startMiniBar(this)
        palette = ThemeHelper.getPalette(this)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.background = ThemeHelper.createPageGradient(this)
        root.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL

        val backButton = ImageButton(this)
        backButton.setImageResource(R.drawable.ic_back)
        backButton.contentDescription = getString(R.string.back)
        backButton.background = ThemeHelper.createCardDrawable(this)
        backButton.setColorFilter(palette.accentColor)
        backButton.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
        // A fixed 44dp square, so the icon padding of 10dp on each side leaves a 24dp image area.
        backButton.layoutParams = LinearLayout.LayoutParams(dpToPx(44), dpToPx(44))
        backButton.setOnClickListener { handleBack() }
        header.addView(backButton)

        val title = TextView(this)
        title.text = getString(R.string.my_music)
        title.textSize = 20f
        title.setTextColor(palette.textPrimaryColor)
        title.setTypeface(title.typeface, Typeface.BOLD)
        // Zero width with weight 1 makes the title take all the horizontal space left after the
        // back button.
        val tlp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        tlp.marginStart = dpToPx(12)
        title.layoutParams = tlp
        titleView = title
        header.addView(title)
        root.addView(header)

        contentBox = LinearLayout(this)
        contentBox.orientation = LinearLayout.VERTICAL
        val clp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        clp.topMargin = dpToPx(10)
        contentBox.layoutParams = clp
        root.addView(contentBox)

        // Cuerpo scrollable; barra nav + miniplayer fijos abajo.
        val scrollView = ScrollView(this)
        // root goes inside the ScrollView, so the header scrolls together with long folder or song
        // lists.
        scrollView.addView(root)

        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.background = ThemeHelper.createPageGradient(this)
        // Zero height with weight 1 lets the ScrollView fill the page. The bottom bar is not part
        // of page; it is overlaid by the FrameLayout below.
        val scrlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        scrollView.layoutParams = scrlp
        page.addView(scrollView)

        val miniPlayer = MiniPlayer(this)
        this.miniPlayer = miniPlayer
        // Casts the mini player's existing layout params and edits them in place. This assumes
        // MiniPlayer has already given its root LinearLayout.LayoutParams.
        val mpLp = miniPlayer.root.layoutParams as LinearLayout.LayoutParams
        mpLp.setMargins(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(10))
        val navBar = BottomBarManager.createTabBar(this)
        BottomBarManager.bindTabBar(navBar, this, -1) { t -> BottomBarManager.navigateToTab(this, t) }
        // The FrameLayout draws page at full size and pins the mini player plus nav bar at
        // Gravity.BOTTOM over it. That is why the scroll content needs the padding applied next.
        val pinned = android.widget.FrameLayout(this)
        pinned.addView(page, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
        pinned.addView(BottomBarManager.wrapWithNavBar(this, miniPlayer.root, navBar), android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.BOTTOM))
        // Applied once now and again each time the mini player reports a visibility change, so the
        // bottom padding of the scroll content is recomputed whenever the overlay changes.
        BottomBarManager.applyContentPadding(this, scrollView, miniPlayer)
        miniPlayer.setOnVisibilityChanged { BottomBarManager.applyContentPadding(this, scrollView, miniPlayer) }
        setContentView(pinned)
        WindowThemer.applyBarStyle(this)
        // At this point libraryLoaded is false, so the user sees the permission prompt or the
        // scanning message. The scan itself starts from onResume.
        refreshContent()
    }

    /**
     * A scan starts only when nothing is cached, none is running and the permission is held. With
     * a cache, the content is just redrawn so the playing marker reflects MusicService. Without
     * the permission, nothing is scanned and the prompt stays.
     */
    override fun onResume() {
        BottomBarManager.onActivityShown(this)
        super.onResume()
        BottomBarManager.revealMiniBar(this)
        BottomBarManager.applyImmersiveFlags(this)
        // Paired with stopTicker in onPause, so the mini player updates only while this screen is
        // in the foreground.
        miniPlayer?.startTicker()
        // Si ya tenemos caché y no hay escaneo en curso ni permiso pendiente, no re-escaneamos.
        if (!libraryLoaded && !scanning && !needsAudioPermission()) startScan()
        else if (libraryLoaded) refreshContent()
    }

    override fun onPause() {
        miniPlayer?.stopTicker()
        super.onPause()
    }

    /** Botón "atrás": si hay una carpeta abierta, volvemos a la lista; si no, cerramos. */
    private fun handleBack() {
        // Same rule as onBackPressed: an open folder closes back to the list, and only from the
        // list does the activity finish.
        if (selectedFolder != null) {
            selectedFolder = null
            refreshContent()
        } else finish()
    }

    // Transición al cerrar.
    override fun finish() {
        // super.finish runs first, then ScreenAnim.back, so the exit transition is applied to the
        // finishing activity.
        super.finish()
        ScreenAnim.back(this)
    }

    /**
     * The system back gesture follows handleBack's rule, but from the list it falls through to the
     * default behaviour rather than calling finish directly.
     */
    override fun onBackPressed() {
        if (selectedFolder != null) {
            selectedFolder = null
            refreshContent()
            return
        }
        super.onBackPressed()
    }

    /** Redibuja el contenido según el estado actual (lista de carpetas o canciones de una carpeta). */
    private fun refreshContent() {
        // Returns silently if called before onCreate has assigned contentBox.
        if (!::contentBox.isInitialized) return
        contentBox.removeAllViews()
        val folder = selectedFolder
        // Order matters: a missing permission beats everything, and a running scan beats an open
        // folder. Example: with a folder open while a rename rescan runs, the scanning message
        // replaces the songs until the result arrives.
        if (needsAudioPermission()) showPermissionPrompt()
        else if (scanning) contentBox.addView(createMessageView("Escaneando tu música…"))
        else if (folder != null) showFolderSongs(folder)
        else if (!libraryLoaded) contentBox.addView(createMessageView("Escaneando tu música…"))
        else if (folders.isEmpty()) showEmptyState()
        else showFolderList()
        // Runs after whichever branch was drawn, so the title shows the folder name even when the
        // permission prompt or the scanning message is visible.
        titleView.text = folder?.getFolderName() ?: getString(R.string.my_music)
    }

    // ---------- Permisos ----------

    private fun audioPermissionName(): String? = when {
        // API 33+ needs READ_MEDIA_AUDIO, and API 23–32 needs READ_EXTERNAL_STORAGE. Below 23 the
        // null result makes needsAudioPermission false, so the prompt is never shown.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.READ_MEDIA_AUDIO
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> Manifest.permission.READ_EXTERNAL_STORAGE
        else -> null
    }

    /**
     * A null permission name (below API 23) means nothing is needed. Otherwise the answer depends
     * only on whether the platform reports the permission as granted.
     */
    private fun needsAudioPermission(): Boolean {
        val name = audioPermissionName() ?: return false
        return checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED
    }

    /** Pantalla cuando aún no hay permiso: explica por qué + botón para pedirlo. */
    private fun showPermissionPrompt() {
        // Drawn by refreshContent whenever needsAudioPermission is true. Pressing the button leads
        // to onRequestPermissionsResult.
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.background = ThemeHelper.createPopupDrawable(this)
        card.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))

        val title = TextView(this)
        title.text = "Tu música necesita un permiso"
        title.textSize = 15f
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.setTextColor(palette.textPrimaryColor)
        card.addView(title)

        val body = TextView(this)
        body.text = "Para escanear las carpetas de música de tu celular y reproducirlas por carpetas, " +
                "Galsanor necesita permiso para leer tu audio. Nada sale de tu teléfono."
        body.textSize = 12.5f
        body.setTextColor(palette.textSecondaryColor)
        val blp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        blp.topMargin = dpToPx(6)
        body.layoutParams = blp
        card.addView(body)

        val btn = TextView(this)
        btn.text = "Permitir"
        btn.textSize = 13.5f
        btn.gravity = Gravity.CENTER
        btn.setTypeface(btn.typeface, Typeface.BOLD)
        btn.setTextColor(Color.WHITE)
        btn.background = ThemeHelper.createPillDrawable(this)
        btn.setPadding(0, dpToPx(10), 0, dpToPx(10))
        val blp2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        blp2.topMargin = dpToPx(12)
        btn.layoutParams = blp2
        btn.setOnClickListener {
            // The permission name is looked up again when tapped. If it is null, nothing is
            // requested.
            audioPermissionName()?.let { requestPermissions(arrayOf(it), permissionRequestCode) }
        }
        card.addView(btn)

        contentBox.addView(card)
    }

    /**
     * Only results carrying this screen's request code are handled. Any granted entry starts a
     * fresh scan; otherwise the content is redrawn, which shows the prompt again because the
     * permission is still missing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // Only one permission is requested. An empty results array, which the platform can
            // return when the request is interrupted, counts as not granted.
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                // libraryLoaded is cleared before startScan, so the scanning message shows and
                // onResume does not treat the old cache as valid.
                libraryLoaded = false
                startScan()
            } else refreshContent() // sigue denegado → vuelve a mostrar el prompt
        }
    }

    // ---------- Canciones de una carpeta ----------

    /** Botón "Reproducir todo" + filas de canción de una carpeta abierta. */
    private fun showFolderSongs(folder: Folder) {
        // Botón "Reproducir todo" — pill acento.
        val playAll = TextView(this)
        playAll.text = "▶  Reproducir todo"
        playAll.textSize = 13.5f
        playAll.gravity = Gravity.CENTER
        playAll.setTypeface(playAll.typeface, Typeface.BOLD)
        playAll.setTextColor(Color.WHITE)
        playAll.background = ThemeHelper.createPillDrawable(this)
        playAll.setPadding(0, dpToPx(11), 0, dpToPx(11))
        playAll.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Index 0 with contiguous set turns the whole folder, in its listed order, into the
        // MusicService queue.
        playAll.setOnClickListener { playFrom(folder, 0, contiguous = true) }
        contentBox.addView(playAll)

        // Read once per redraw. The ♪ marker and accent colours do not follow track changes until
        // refreshContent runs again, for example from onResume.
        val playingUri = MusicService.getCurrentUri()
        // The index here is the position in the folder's song list. It is both the number shown
        // and the start index handed to playFrom.
        folder.getSongList().forEachIndexed { index, song ->
            val isCurrent = song.getContentUri() == playingUri
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.background = ThemeHelper.createPopupDrawable(this)
            row.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
            val rlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            rlp.topMargin = dpToPx(6)
            row.layoutParams = rlp
            row.setOnClickListener { playFrom(folder, index, contiguous = false) }

            // Número de pista (o una nota musical si es la que está sonando).
            val num = TextView(this)
            // Example: the third song, when not playing, shows "3" (index 2 + 1). The current song
            // shows the note instead.
            num.text = if (isCurrent) "♪" else (index + 1).toString()
            num.textSize = 12.5f
            num.gravity = Gravity.CENTER
            num.setTypeface(num.typeface, Typeface.BOLD)
            num.setTextColor(if (isCurrent) palette.accentColor else palette.textSecondaryColor)
            num.layoutParams = LinearLayout.LayoutParams(dpToPx(30), dpToPx(30))
            row.addView(num)

            val name = TextView(this)
            // The row shows the cleaned name. Song keeps the raw DISPLAY_NAME, which is what
            // MusicService and the rename dialog receive.
            name.text = song.getDisplayTitle().stripExtension()
            name.textSize = 13.5f
            name.maxLines = 1
            name.ellipsize = TextUtils.TruncateAt.END
            name.setTextColor(if (isCurrent) palette.accentColor else palette.textPrimaryColor)
            val nlp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            name.layoutParams = nlp
            row.addView(name)

            // Songs whose MediaStore duration is 0 (unknown) get no time label, so the row keeps
            // its layout without a "0:00".
            if (song.getDuration() > 0) {
                val dur = TextView(this)
                dur.text = formatTrackTime(song.getDuration())
                dur.textSize = 11.5f
                dur.setTextColor(palette.textSecondaryColor)
                dur.setPadding(dpToPx(8), 0, 0, 0)
                row.addView(dur)
            }

            // Menú por canción — reproducir / editar nombre / eliminar.
            val more = ImageButton(this)
            more.setImageResource(R.drawable.ic_social_more)
            more.setColorFilter(palette.textSecondaryColor)
            more.background = null
            more.contentDescription = "Opciones de la canción"
            more.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            more.layoutParams = LinearLayout.LayoutParams(dpToPx(36), dpToPx(36))
            // The menu receives only the song. Its "Reproducir" option finds the index again by
            // URI in whatever folder is open when the menu is built.
            more.setOnClickListener { showSongMenu(song) }
            row.addView(more)

            contentBox.addView(row)
        }
    }

    // ---------- Escaneo ----------

    /** Escaneo en hilo de fondo; mientras tanto se muestra "Escaneando…". */
    private fun startScan() {
        // Prevents two scans from running at once; the flag is only changed on the UI thread.
        if (scanning) return
        scanning = true
        // Redraws before the thread starts, so the scanning message replaces the current content
        // right away.
        refreshContent()
        // A plain thread runs the MediaStore query off the UI thread. Its result is posted back
        // with runOnUiThread, and no shared field is written from the background thread.
        Thread { scanInBackground() }.start()
    }

    private fun scanInBackground() {
        // Any exception during the query yields an empty list. After the callback this shows the
        // empty state, the same as a device with no music.
        val result = try {
            scanFolders()
        } catch (_: Exception) {
            emptyList()
        }
        runOnUiThread {
            // If the activity is finishing or destroyed, the result is discarded without touching
            // views or fields.
            if (isFinishing || isDestroyed) return@runOnUiThread
            scanning = false
            libraryLoaded = true
            folders = result

            // Un rescan puede invalidar la carpeta abierta —
            // la refrescamos contra los datos nuevos si sigue existiendo.
            val sel = selectedFolder
            if (sel != null) {
                // The virtual all-songs folder cannot be looked up by path, so it is rebuilt from
                // the new folders. A real folder is matched by its path key.
                val stillThere = if (sel.getFolderPath() == allSongsKey) buildAllSongsFolder()
                                 else folders.find { it.getFolderPath() == sel.getFolderPath() }
                // A folder that vanished or lost all its songs is closed (set to null), so the
                // redraw falls back to the folder list.
                selectedFolder = stillThere?.takeIf { it.getSongList().isNotEmpty() }
            }
            refreshContent()
        }
    }

    /**
     * Vista de "Todas las canciones": todas las carpetas planas en una lista,
     * deduplicada por URI (un mismo archivo indexado en dos carpetas se cuenta una vez),
     * orden alfabético ignorando mayúsculas.
     */
    private fun buildAllSongsFolder(): Folder {
        // Example: the same URI listed in two folders appears once, keeping the first occurrence
        // in folder order. Sorting then uses the lowercase cleaned title, so "b.mp3" comes after
        // "A [AT].flac".
        val all = folders.flatMap { it.getSongList() }.distinctBy { it.getContentUri().toString() }
            .sortedBy { cleanTitleFor(it.getDisplayTitle()).lowercase(java.util.Locale.ROOT) }
        // The path is set to allSongsKey so scanInBackground can tell this virtual folder apart
        // and rebuild it after a rescan.
        return Folder("Todas las canciones", allSongsKey, all)
    }

    /**
     * Used only as the sort key of the all-songs list, so sorting matches the cleaned names shown
     * in the rows.
     */
    private fun cleanTitleFor(name: String): String = name.stripExtension()

    /**
     * Construye el árbol de carpetas escaneando MediaStore. Devuelve sólo las
     * carpetas que tienen al menos una canción: primero las de Galsanor/ATDown,
     * después por nombre.
     *
     * Cómo deriva la "carpeta": de MediaStore Audio.Media.RELATIVE_PATH (Android 10+)
     * o de DATA (path absoluto, pre-Q) tomamos el directorio padre del archivo.
     */
    private fun scanFolders(): List<Folder> {
        // Runs on the scan thread and only reads MediaStore. Rows come out in DISPLAY_NAME order,
        // and each folder's song list keeps that order.
        val collection: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // En Android 10+ usamos RELATIVE_PATH (ruta sin "/storage/emulated/0/" ni
        // nombre del archivo, ej: "Music/ATDown/"). Pre-Q usamos DATA y de ahí
        // extraemos el directorio padre.
        val pathColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // The chosen column also decides which folder-derivation branch is used further down,
            // so both checks must use the same API level.
            MediaStore.Audio.Media.RELATIVE_PATH else MediaStore.Audio.Media.DATA

        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST,
            pathColumn
        )

        // Insertion order is kept, but the returned list is re-sorted by priority and name, so it
        // does not affect the final order.
        val grouped = LinkedHashMap<String, MutableList<Song>>() // path-del-folder → canciones
        // Written on every row; songs of one folder share the same path, so rewriting the entry
        // does not change its value.
        val folderNames = HashMap<String, String>() // path-del-folder → nombre bonito ("ATDown")

        // Query: solo música, A-Z por DISPLAY_NAME. En Android 11+ (API 30) se excluyen
        // los archivos en la papelera.
        val sortOrder = MediaStore.Audio.Media.DISPLAY_NAME + " ASC"
        // IS_MUSIC != 0 drops ringtones, notifications and other non-music audio. The trash filter
        // is appended only from API 30, where IS_TRASHED exists.
        val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" +
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                " AND " + MediaStore.MediaColumns.IS_TRASHED + " = 0"
             else "")

        // A null cursor skips the block and returns an empty list. use closes the cursor even if a
        // row throws.
        contentResolver.query(collection, projection, selection, null, sortOrder)?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val pathCol = cursor.getColumnIndexOrThrow(pathColumn)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                // Rows without a display name are skipped entirely, because the name is needed for
                // titles, sorting and rename.
                val name = cursor.getString(nameCol) ?: continue
                val duration = cursor.getLong(durCol)
                // A missing path becomes "". That yields the key "" and the fallback name
                // "Almacenamiento" in both branches.
                val path = cursor.getString(pathCol) ?: ""
                // Derivar el nombre y path de la CARPETA según Android version:
                //  - Q+ (RELATIVE_PATH): "Music/ATDown/" → folder "ATDown", key "Music/ATDown"
                //  - pre-Q (DATA): "/sdcard/Music/ATDown/track.mp3" → key "/sdcard/Music/ATDown", name "ATDown"
                val (folderPath, folderName) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Another example: "Download/" becomes key "Download", name "Download"; an
                    // empty RELATIVE_PATH gives key "" and the fallback name.
                    val trimmed = path.trimEnd('/')
                    Pair(trimmed, trimmed.substringAfterLast('/').ifBlank { "Almacenamiento" })
                } else {
                    // A path with no '/' has no parent, so the key is "" and the name falls back
                    // to "Almacenamiento".
                    val parent = path.substringBeforeLast('/', "")
                    Pair(parent, parent.substringAfterLast('/').ifBlank { "Almacenamiento" })
                }
                val artist = cursor.getString(artistCol)?.trim()
                // The URI is built from the audio collection plus the row id, and it identifies
                // the song for playback, update and delete.
                val uri = ContentUris.withAppendedId(collection, id)
                // A blank artist, or MediaStore's "<unknown>" placeholder in any letter case, is
                // stored as null so the UI and queue see no artist.
                val song = Song(uri, name, duration, artist?.takeIf { it.isNotBlank() && !it.equals("<unknown>", ignoreCase = true) })
                // A folder entry is created only when a song is added, so every folder returned
                // has at least one song.
                grouped.getOrPut(folderPath) { mutableListOf() }.add(song)
                folderNames.put(folderPath, folderName)
            }
        }

        // Prioriza las carpetas de trabajo (Galsanor y ATDown) arriba, después orden A-Z.
        return grouped.map { (path, songs) ->
            Folder(folderNames[path] ?: "Carpeta", path, songs.toList())
        }.sortedWith(compareByDescending<Folder> { it.getFolderPath().contains("Galsanor") || it.getFolderPath().contains("ATDown") }
            .thenBy { it.getFolderName().lowercase(java.util.Locale.ROOT) })
    }

    /**
     * Removes only the last extension, then a trailing " [AT]" (5 chars), then a trailing "
     * [Galsanor]" (10 chars), in that order. "Song [AT].mp3" becomes "Song" and "a.b.mp3" becomes
     * "a.b". "X [Galsanor] [AT].mp3" becomes "X", but "X [AT] [Galsanor].mp3" becomes "X [AT]". A
     * leading dot (idx 0), as in ".mp3", is kept.
     */
    private fun String.stripExtension(): String {
        val clean = run {
            val idx = lastIndexOf('.')
            if (idx > 0) substring(0, idx) else this
        }.let { if (it.endsWith(" [AT]")) it.dropLast(5) else it }
            .let { if (it.endsWith(" [Galsanor]")) it.dropLast(10) else it }
        // Trimming comes last, so spaces left before the removed extension or tag disappear.
        // Example: " Song .mp3" becomes "Song".
        return clean.trim()
    }

    /**
     * Muestra un dialog con todas las opciones de una canción: reproducir, editar
     * nombre y eliminar. Se abre desde el botón de opciones al lado de cada canción.
     * Editar nombre usa MediaStore.update(); Eliminar puede pedir permiso al usuario
     * (Android R+) vía MediaStore.createDeleteRequest().
     */
    private fun showSongMenu(song: Song) {
        // Built fresh on each tap. Each option row dismisses the dialog before running its action
        // (see addMenuItem).
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.background = ThemeHelper.createSurfaceDrawable(this)
        container.setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(12))

        val header = TextView(this)
        header.text = song.getDisplayTitle().stripExtension()
        header.textSize = 15f
        header.setTextColor(palette.textPrimaryColor)
        header.setTypeface(header.typeface, Typeface.BOLD)
        header.maxLines = 2
        header.ellipsize = TextUtils.TruncateAt.END
        container.addView(header)

        // Reproduce la canción dentro de la carpeta abierta.
        val folder = selectedFolder
        // Uses the folder open when the menu was built. If no folder is open or the URI is not in
        // it, the option does nothing.
        addMenuItem(container, dialog, R.drawable.ic_play, "Reproducir", danger = false) {
            folder?.let { f ->
                val index = f.getSongList().indexOfFirst { it.getContentUri() == song.getContentUri() }
                if (index >= 0) playFrom(f, index, contiguous = false)
            }
        }
        addMenuItem(container, dialog, R.drawable.ic_edit, "Editar nombre", danger = false) { showRenameDialog(song) }
        addMenuItem(container, dialog, R.drawable.ic_trash, "Eliminar", danger = true) { confirmDelete(song) }

        dialog.setContentView(container)
        // A transparent window background lets the container's own surface drawable define the
        // visible shape.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val w = (resources.displayMetrics.widthPixels * 0.92f).toInt()
        // Width is 92% of the screen, capped at 430dp. Example: 1080px at density 2.75 gives 993px
        // against a cap of 1182px, so 993px is used.
        dialog.window?.setLayout(w.coerceAtMost(dpToPx(430)), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.attributes?.windowAnimations = R.style.AtomDialogAnim
        dialog.show()
    }

    /**
     * Reproduce una canción de la carpeta y abre el AudioPlayer. Con [contiguous] la
     * carpeta entera pasa a ser la cola, empezando en [startIndex]; si no, sólo suena esa canción.
     */
    private fun playFrom(folder: Folder, startIndex: Int, contiguous: Boolean = false) {
        // startIndex must be a valid index. Callers pass 0, a forEachIndexed index, or an
        // indexOfFirst result already checked to be at least 0.
        val songs = folder.getSongList()
        if (songs.isEmpty()) return
        val song = songs[startIndex]
        if (contiguous) {
            // Every song of the folder becomes a QueueItem in list order, with the raw display
            // title and the possibly null artist.
            val queue = songs.map {
                MusicService.QueueItem(uri = it.getContentUri(), title = it.getDisplayTitle(), artist = it.getArtistName())
            }
            MusicService.playQueue(queue, startIndex)
        } else {
            MusicService.playItem(
                MusicService.QueueItem(uri = song.getContentUri(), title = song.getDisplayTitle(), artist = song.getArtistName()),
                false
            )
        }
        // The player is opened with the start song's URI as data and its raw display title as the
        // "title" extra, after MusicService has been told what to play.
        val intent = Intent(this, AudioPlayerActivity::class.java)
        intent.data = song.getContentUri()
        intent.putExtra("title", song.getDisplayTitle())
        startActivity(intent)
        ScreenAnim.forward(this)
        Toast.makeText(this, "Carpeta: " + folder.getFolderName(), Toast.LENGTH_SHORT).show()
    }

    /**
     * Diálogo para renombrar: muestra el nombre sin extensión y al guardar conserva
     * la extensión original antes de llamar a renameSong().
     */
    private fun showRenameDialog(song: Song) {
        // The dialog edits the name without its extension; the confirm handler puts the extension
        // back before calling renameSong.
        val originalTitle = song.getDisplayTitle()
        // Drops only the last ".ext" when text follows the dot. "Track.mp3" shows "Track", while
        // "a." and "noext" stay as they are. Unlike stripExtension, the [AT] and [Galsanor] tags
        // stay editable.
        val current = if (originalTitle.substringAfterLast('.', "").isNotEmpty() && originalTitle.contains('.'))
            originalTitle.substringBeforeLast('.') else originalTitle
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.background = ThemeHelper.createSurfaceDrawable(this)
        container.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(16))

        val title = TextView(this)
        title.text = "Editar nombre"
        title.textSize = 17f
        title.setTextColor(palette.textPrimaryColor)
        title.setTypeface(title.typeface, Typeface.BOLD)
        container.addView(title)

        val input = EditText(this)
        input.setText(current)
        // The cursor goes to the end of the prefilled name.
        input.setSelection(input.text.length)
        input.background = ThemeHelper.createOutlinedDrawable(this)
        input.setTextColor(palette.textPrimaryColor)
        input.setHintTextColor(palette.textSecondaryColor)
        input.textSize = 14f
        input.setMaxLines(1)
        input.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
        val inputLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        inputLp.topMargin = dpToPx(12)
        input.layoutParams = inputLp
        container.addView(input)

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.END
        buttons.setPadding(0, dpToPx(16), 0, 0)

        val cancel = Button(this)
        cancel.text = getString(R.string.cancel)
        cancel.textSize = 13f
        cancel.isAllCaps = true
        cancel.background = ThemeHelper.createCardDrawable(this)
        cancel.setTextColor(palette.accentColor)
        val cancelLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(42))
        cancel.layoutParams = cancelLp
        cancel.setOnClickListener { dialog.dismiss() }
        buttons.addView(cancel)

        val confirm = Button(this)
        confirm.text = "Guardar"
        confirm.textSize = 13f
        confirm.isAllCaps = true
        confirm.background = ThemeHelper.createCardDrawable(this)
        confirm.setTextColor(palette.accentColor)
        val confirmLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(42))
        confirmLp.marginStart = dpToPx(8)
        confirm.layoutParams = confirmLp
        confirm.setOnClickListener {
            // Null or blank text becomes "", which the check below treats as "no change".
            val newBase = input.text?.toString()?.trim().orEmpty()
            // The dialog closes before renameSong runs, so a consent screen or toast from the
            // rename is not drawn behind it.
            dialog.dismiss()
            // Preserva la extensión del nombre original (p.ej. ".mp3", ".flac").
            if (newBase.isNotEmpty() && newBase != current) {
                val originalName = song.getDisplayTitle()
                // Example: "Track.mp3" renamed to "Intro" gives ext "mp3" and "Intro.mp3". For
                // "a." the extension is "", so the new name is used bare.
                val ext = originalName.substringAfterLast('.', "")
                val finalName = if (ext.isNotEmpty() && originalName.contains('.')) "$newBase.$ext" else newBase
                // Compared again with the full name, so typing the same base back, which rebuilds
                // the original name, causes no update.
                if (finalName != originalName) renameSong(song, finalName)
            }
        }
        buttons.addView(confirm)
        container.addView(buttons)

        dialog.setContentView(container)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val w = (resources.displayMetrics.widthPixels * 0.92f).toInt()
        dialog.window?.setLayout(w.coerceAtMost(dpToPx(430)), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.attributes?.windowAnimations = R.style.AtomDialogAnim
        dialog.show()
    }

    // Renombrado/borrado pendiente de que el usuario conceda acceso al archivo.
    private var pendingRenameSong: Song? = null
    /**
     * Set together with pendingRenameSong before a consent screen is launched, and cleared
     * together when the launch fails or onActivityResult runs.
     */
    private var pendingRenameName: String? = null
    /**
     * Holds the song whose deletion is waiting on a consent screen. onActivityResult reads and
     * clears it.
     */
    private var pendingDeleteSong: Song? = null
    /**
     * True when the system's delete request was launched, which removes the file itself once
     * approved. False when only access was granted, so the delete must be run again.
     */
    private var pendingDeleteConfirmed: Boolean = false
    /**
     * One request code for all three consent flows. onActivityResult tells them apart by which
     * pending fields are set.
     */
    private val intentSenderRequestCode = 942

    /**
     * Renombra vía MediaStore.update(). Si hace falta permiso del usuario se lo pide
     * y, cuando vuelve, se reintenta la actualización.
     */
    private fun renameSong(song: Song, newName: String) {
        // Only DISPLAY_NAME is changed; the caller has already added the extension.
        val values = android.content.ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, newName)
        }
        try {
            // update returns the number of rows changed. Zero counts as failure and shows a toast
            // without rescanning.
            val updated = contentResolver.update(song.getContentUri(), values, null, null)
            if (updated > 0) {
                Toast.makeText(this, "Nombre cambiado", Toast.LENGTH_SHORT).show()
                // A successful rename forces a fresh scan so the lists and sort order show the new
                // name.
                libraryLoaded = false
                startScan()
            } else Toast.makeText(this, "No se pudo renombrar", Toast.LENGTH_LONG).show()
        } catch (e: android.app.RecoverableSecurityException) {
            // Android pide permiso recuperable. Guardamos el pending y lanzamos el intent.
            pendingRenameSong = song
            pendingRenameName = newName
            try {
                // The platform's recovery action is launched as an IntentSender. The rename is
                // retried in onActivityResult with the stored name.
                val intentSender = e.userAction.actionIntent.intentSender
                startIntentSenderForResult(intentSender, intentSenderRequestCode, null, 0, 0, 0)
            } catch (_: Exception) {
                pendingRenameSong = null
                pendingRenameName = null
                Toast.makeText(this, "No se pudo renombrar", Toast.LENGTH_LONG).show()
            }
        } catch (_: SecurityException) {
            // On API 30 and up, a plain SecurityException is answered with a system write-access
            // request. The same pending fields carry the rename into onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // En Android R+ se pide acceso de escritura al usuario.
                pendingRenameSong = song
                pendingRenameName = newName
                try {
                    val request = MediaStore.createWriteRequest(contentResolver, listOf(song.getContentUri()))
                    startIntentSenderForResult(request.intentSender, intentSenderRequestCode, null, 0, 0, 0)
                } catch (_: Exception) {
                    pendingRenameSong = null
                    pendingRenameName = null
                    Toast.makeText(this, "No se pudo renombrar", Toast.LENGTH_LONG).show()
                }
            } else {
                // Below API 30 there is no write request to fall back on, so the rename just
                // fails.
                Toast.makeText(this, "No se pudo renombrar", Toast.LENGTH_LONG).show()
            }
        } catch (_: Exception) {
            // Any other failure, for example a provider error, ends with the same failure toast
            // and no pending state.
            Toast.makeText(this, "No se pudo renombrar", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Elimina una canción. Si la preferencia "Confirmar antes de eliminar" está activa
     * (default), muestra un diálogo de confirmación. Si está apagada borra sin
     * preguntar.
     */
    private fun confirmDelete(song: Song) {
        // Confirmation defaults to on (true) when the "pref_confirm_delete" key has never been
        // written.
        val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
        val askConfirm = prefs.getBoolean("pref_confirm_delete", true)
        if (!askConfirm) {
            // With confirmation off, the delete starts right away from the menu tap.
            deleteSong(song)
            return
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.background = ThemeHelper.createSurfaceDrawable(this)
        container.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(16))

        val title = TextView(this)
        title.text = "Eliminar"
        title.textSize = 17f
        title.setTextColor(palette.textPrimaryColor)
        title.setTypeface(title.typeface, Typeface.BOLD)
        container.addView(title)

        val body = TextView(this)
        // The prompt shows the cleaned name, while the delete itself uses the song's URI.
        body.text = "¿Eliminar «${song.getDisplayTitle().stripExtension()}»?"
        body.textSize = 14f
        body.setTextColor(palette.textSecondaryColor)
        body.setPadding(0, dpToPx(8), 0, 0)
        container.addView(body)

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.END
        buttons.setPadding(0, dpToPx(16), 0, 0)

        val cancel = Button(this)
        cancel.text = getString(R.string.cancel)
        cancel.textSize = 13f
        cancel.isAllCaps = true
        cancel.background = ThemeHelper.createCardDrawable(this)
        cancel.setTextColor(palette.accentColor)
        val cancelLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(42))
        cancel.layoutParams = cancelLp
        cancel.setOnClickListener { dialog.dismiss() }
        buttons.addView(cancel)

        val confirm = Button(this)
        confirm.text = "Eliminar"
        confirm.textSize = 13f
        confirm.isAllCaps = true
        confirm.background = ThemeHelper.createCardDrawable(this)
        // The destructive button uses the pink accent, as the menu's "Eliminar" row does.
        confirm.setTextColor(ThemeHelper.getAccentPink())
        val confirmLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(42))
        confirmLp.marginStart = dpToPx(8)
        confirm.layoutParams = confirmLp
        // The dialog is dismissed first, so a consent screen that deleteSong may launch is not
        // drawn over it.
        confirm.setOnClickListener {
            dialog.dismiss()
            deleteSong(song)
        }
        buttons.addView(confirm)
        container.addView(buttons)

        dialog.setContentView(container)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val w = (resources.displayMetrics.widthPixels * 0.92f).toInt()
        dialog.window?.setLayout(w.coerceAtMost(dpToPx(430)), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.attributes?.windowAnimations = R.style.AtomDialogAnim
        dialog.show()
    }

    /**
     * Borrado efectivo sin confirmación. Llamado desde confirmDelete (cuando está apagada)
     * y desde el dialog de confirmación cuando se pulsa 'Eliminar'.
     */
    private fun deleteSong(song: Song) {
        // Tries a direct delete first. How a failure is handled depends on the exception type and
        // the API level.
        try {
            // delete returns the number of rows removed. More than zero means the file is gone and
            // a rescan follows.
            val deleted = contentResolver.delete(song.getContentUri(), null, null)
            if (deleted > 0) onDeleteFinished()
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // On API 30 and up, zero rows removed falls back to the system delete request.
                requestDeleteAccess(song) // pedir permiso al usuario
            else
                Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_LONG).show()
        } catch (e: android.app.RecoverableSecurityException) {
            // Android pide permiso recuperable. Guardamos el song y lanzamos el intent.
            pendingDeleteSong = song
            // False marks this as an access grant. After approval, onActivityResult calls
            // deleteSong again instead of assuming the file is gone.
            pendingDeleteConfirmed = false
            try {
                val intentSender = e.userAction.actionIntent.intentSender
                startIntentSenderForResult(intentSender, intentSenderRequestCode, null, 0, 0, 0)
            } catch (_: Exception) {
                pendingDeleteSong = null
                Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_LONG).show()
            }
        } catch (_: SecurityException) {
            // Same fallback as the zero-row case: on API 30 and up the system delete request is
            // used; older versions only show a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) requestDeleteAccess(song)
            else Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_LONG).show()
        }
    }

    /** Pide al usuario el permiso para borrar el archivo (Android R+). */
    @android.annotation.TargetApi(Build.VERSION_CODES.R)
    private fun requestDeleteAccess(song: Song) {
        // True marks a system delete request. Approving it deletes the file, so onActivityResult
        // only has to report the result and rescan.
        pendingDeleteSong = song
        pendingDeleteConfirmed = true
        try {
            // The request covers just this one URI; the system shows its own confirmation before
            // deleting.
            val request = MediaStore.createDeleteRequest(contentResolver, listOf(song.getContentUri()))
            startIntentSenderForResult(request.intentSender, intentSenderRequestCode, null, 0, 0, 0)
        } catch (_: Exception) {
            pendingDeleteSong = null
            Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Results with other request codes are ignored. The pending fields are read and cleared first,
     * so a rename or delete retried below can set fresh pending state without it being wiped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != intentSenderRequestCode) return
        // Capturamos ambos pendings ahora y los limpiamos para evitar re-ejecutar.
        val song = pendingDeleteSong
        val confirmed = pendingDeleteConfirmed
        val renSong = pendingRenameSong
        val renName = pendingRenameName
        pendingDeleteSong = null
        pendingRenameSong = null
        pendingRenameName = null
        // Any non-OK result counts as a refusal. The "Cancelado" toast appears only if an
        // operation was actually pending.
        if (resultCode != RESULT_OK) {
            if (song != null || renSong != null) Toast.makeText(this, "Cancelado", Toast.LENGTH_SHORT).show()
            return
        }
        // Caso rename recuperable: re-intentar update ahora que tenemos permiso.
        if (renSong != null && renName != null) {
            // Rename is checked first. The retry calls update again, which now runs with the
            // granted access.
            renameSong(renSong, renName)
            return
        }
        // El pedido de borrado del sistema ya eliminó el archivo.
        if (song != null && confirmed) {
            // With a confirmed system delete the file is already removed, so only the toast and
            // the rescan remain. An unconfirmed delete falls through to a retry of deleteSong.
            onDeleteFinished()
            return
        }
        // Permiso concedido tras un borrado fallido → ahora reintentar.
        if (song != null) deleteSong(song)
    }

    /**
     * Shared end of every successful delete, whether direct, retried or done by the system
     * request.
     */
    private fun onDeleteFinished() {
        Toast.makeText(this, "Eliminado", Toast.LENGTH_SHORT).show()
        // La canción pudo salir de la lista actual → forzar reescaneo desde disco
        libraryLoaded = false
        startScan()
    }

    /**
     * Formatea milisegundos como "X min" (o "X h Y min" si supera una hora). Usado por
     * [showFolderList] para mostrar la duración total de una carpeta.
     */
    private fun formatDuration(ms: Long): String {
        // Integer division drops partial minutes. Example: 4,530,000 ms is 75 min, giving "1 h 15
        // min"; 59,999 ms gives "0 min".
        val totalMin = ms / 60000L
        return if (totalMin >= 60) {
            val h = totalMin / 60
            val m = totalMin % 60
            "$h h $m min"
        } else "$totalMin min"
    }

    /**
     * Formatea una duración de canción como "0:28" (minutos:segundos). Distinto de
     * [formatDuration] que suma una carpeta entera.
     */
    private fun formatTrackTime(ms: Long): String {
        // Seconds are truncated and minutes are not capped. Example: 185,000 ms gives "3:05", and
        // 3,725,000 ms gives "62:05".
        val totalSec = ms / 1000L
        return String.format("%d:%02d", totalSec / 60, totalSec % 60)
    }

    /**
     * Used for the scanning message. It is centred and padded 28dp from the top of contentBox.
     */
    private fun createMessageView(text: String): TextView {
        val messageView = TextView(this)
        messageView.text = text
        messageView.textSize = 13f
        messageView.gravity = Gravity.CENTER
        messageView.setTextColor(palette.textSecondaryColor)
        messageView.setPadding(0, dpToPx(28), 0, 0)
        return messageView
    }

    // Estado vacío: el logo + un mensaje de que no hay música.
    private fun showEmptyState() {
        // Shown only when a scan has finished and found no folders, including when the query threw
        // and yielded an empty list.
        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        col.gravity = Gravity.CENTER_HORIZONTAL
        col.setPadding(0, dpToPx(36), 0, 0)

        val logo = android.widget.ImageView(this)
        // The logo resource is chosen by ThemeHelper from the logo view's context.
        logo.setImageResource(com.galsanor.app.ThemeHelper.getLogoResId(logo.context))
        logo.layoutParams = LinearLayout.LayoutParams(dpToPx(84), dpToPx(84))
        col.addView(logo)

        val summary = TextView(this)
        summary.text = "No se encontró música en tu celular"
        summary.setTextColor(palette.textSecondaryColor)
        summary.gravity = Gravity.CENTER
        summary.setPadding(0, dpToPx(10), 0, 0)
        col.addView(summary)

        contentBox.addView(col)
    }

    // ---------- Lista de carpetas ----------

    private fun showFolderList() {
        // Captured so the click lambdas pass this same activity to the open and show helpers.
        val activityRef = this

        // Acceso al panel "Duplicados".
        val dupRow = android.widget.LinearLayout(this)
        dupRow.orientation = android.widget.LinearLayout.HORIZONTAL
        dupRow.gravity = Gravity.CENTER_VERTICAL
        dupRow.background = ThemeHelper.createPopupDrawable(this)
        dupRow.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
        val dupRowLp = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
        dupRowLp.topMargin = dpToPx(8)
        dupRow.layoutParams = dupRowLp
        // Opens DuplicatesActivity as a separate screen; selectedFolder is not changed.
        dupRow.setOnClickListener { openDuplicates(activityRef) }

        val dupIcon = ImageButton(this)
        dupIcon.setImageResource(R.drawable.ic_music)
        dupIcon.setColorFilter(palette.accentColor)
        dupIcon.background = null
        // The icon is not clickable, so taps on it reach the row's click listener.
        dupIcon.isClickable = false
        dupIcon.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
        dupIcon.layoutParams = android.widget.LinearLayout.LayoutParams(dpToPx(40), dpToPx(40))
        dupRow.addView(dupIcon)

        val dupInfo = android.widget.LinearLayout(this)
        dupInfo.orientation = android.widget.LinearLayout.VERTICAL
        dupInfo.layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

        val dupLabel = TextView(this)
        dupLabel.text = "Duplicados"
        dupLabel.textSize = 14.5f
        dupLabel.setTypeface(dupLabel.typeface, Typeface.BOLD)
        dupLabel.setTextColor(palette.textPrimaryColor)
        dupLabel.maxLines = 1
        dupLabel.ellipsize = TextUtils.TruncateAt.END
        dupInfo.addView(dupLabel)

        val dupDescription = TextView(this)
        dupDescription.text = "Busca canciones repetidas y libera espacio"
        dupDescription.textSize = 12f
        dupDescription.setTextColor(palette.textSecondaryColor)
        dupInfo.addView(dupDescription)
        dupRow.addView(dupInfo)

        val dupChevron = TextView(this)
        dupChevron.text = "›"
        dupChevron.textSize = 18f
        dupChevron.setTextColor(palette.accentColor)
        dupRow.addView(dupChevron)

        contentBox.addView(dupRow)

        // Acceso a "Arreglar etiquetas".
        val tagRow = android.widget.LinearLayout(this)
        tagRow.orientation = android.widget.LinearLayout.HORIZONTAL
        tagRow.gravity = Gravity.CENTER_VERTICAL
        tagRow.background = ThemeHelper.createPopupDrawable(this)
        tagRow.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
        val tagRowLp = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
        tagRowLp.topMargin = dpToPx(8)
        tagRow.layoutParams = tagRowLp
        // Opens TagFixActivity. Returning from it goes through onResume, which redraws from the
        // cache without rescanning.
        tagRow.setOnClickListener { openTagFix(activityRef) }

        val tagIcon = ImageButton(this)
        tagIcon.setImageResource(R.drawable.ic_music)
        tagIcon.setColorFilter(palette.accentColor)
        tagIcon.background = null
        tagIcon.isClickable = false
        tagIcon.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
        tagIcon.layoutParams = android.widget.LinearLayout.LayoutParams(dpToPx(40), dpToPx(40))
        tagRow.addView(tagIcon)

        val tagInfo = android.widget.LinearLayout(this)
        tagInfo.orientation = android.widget.LinearLayout.VERTICAL
        tagInfo.layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

        val tagLabel = TextView(this)
        tagLabel.text = "Arreglar etiquetas"
        tagLabel.textSize = 14.5f
        tagLabel.setTypeface(tagLabel.typeface, Typeface.BOLD)
        tagLabel.setTextColor(palette.textPrimaryColor)
        tagLabel.maxLines = 1
        tagLabel.ellipsize = TextUtils.TruncateAt.END
        tagInfo.addView(tagLabel)

        val tagDescription = TextView(this)
        tagDescription.text = "Encuentra el título y el cantante reales de tus canciones"
        tagDescription.textSize = 12f
        tagDescription.setTextColor(palette.textSecondaryColor)
        tagInfo.addView(tagDescription)
        tagRow.addView(tagInfo)

        val tagChev = TextView(this)
        tagChev.text = "›"
        tagChev.textSize = 18f
        tagChev.setTextColor(palette.accentColor)
        tagRow.addView(tagChev)

        contentBox.addView(tagRow)

        // Fila "Todas las canciones" con el label en color de acento. Oculta si la
        // biblioteca está vacía.
        val allSongs = buildAllSongsFolder()
        // The row is hidden when there are no songs. Since every scanned folder holds at least one
        // song, it is shown whenever the folder list is drawn.
        if (allSongs.getSongList().isNotEmpty()) {
            // Songs with unknown duration add 0, so the total covers only songs whose length is
            // known.
            val totalMs = allSongs.getSongList().sumOf { it.getDuration() }
            val allRow = LinearLayout(this)
            allRow.orientation = LinearLayout.HORIZONTAL
            allRow.gravity = Gravity.CENTER_VERTICAL
            allRow.background = ThemeHelper.createPopupDrawable(this)
            allRow.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
            val allRowLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            allRowLp.topMargin = dpToPx(8)
            allRow.layoutParams = allRowLp
            // Builds a new all-songs folder from the cache on each tap and opens it like a regular
            // folder.
            allRow.setOnClickListener { showAllSongsClick(activityRef) }

            val allIcon = ImageButton(this)
            allIcon.setImageResource(R.drawable.ic_music) // nota musical
            allIcon.setColorFilter(palette.accentColor)
            allIcon.background = null
            allIcon.isClickable = false
            allIcon.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            allIcon.layoutParams = LinearLayout.LayoutParams(dpToPx(40), dpToPx(40))
            allRow.addView(allIcon)

            val allInfo = LinearLayout(this)
            allInfo.orientation = LinearLayout.VERTICAL
            allInfo.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

            val allName = TextView(this)
            allName.text = "Todas las canciones"
            allName.textSize = 14.5f
            allName.setTypeface(allName.typeface, Typeface.BOLD)
            allName.setTextColor(palette.accentColor) // enlace
            allName.maxLines = 1
            allName.ellipsize = TextUtils.TruncateAt.END
            allInfo.addView(allName)

            val allCount = TextView(this)
            // Example: 12 songs totalling 4,530,000 ms show "12 canciones · 1 h 15 min". A total
            // of 0 drops the duration part.
            allCount.text = "${allSongs.getSongList().size} canciones" +
                if (totalMs > 0) " · ${formatDuration(totalMs)}" else ""
            allCount.textSize = 12f
            allCount.setTextColor(palette.textSecondaryColor)
            allInfo.addView(allCount)
            allRow.addView(allInfo)

            val allChevron = TextView(this)
            allChevron.text = "›"
            allChevron.textSize = 18f
            allChevron.setTextColor(palette.accentColor)
            allRow.addView(allChevron)

            contentBox.addView(allRow)
        }

        // Folders appear in scanFolders' order: those whose path contains either of the two
        // priority names first, then A–Z by lowercase name.
        for (folder in folders) {
            // Fila por carpeta + chevron. El tap entra a la carpeta.
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.background = ThemeHelper.createPopupDrawable(this)
            row.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
            val rowLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            rowLp.topMargin = dpToPx(8)
            row.layoutParams = rowLp
            // Opening only sets selectedFolder and redraws; no rescan is involved.
            row.setOnClickListener { openFolder(activityRef, folder) }

            // Ícono de carpeta en color de acento.
            val circle = ImageButton(this)
            circle.setImageResource(R.drawable.ic_folder)
            circle.setColorFilter(palette.accentColor)
            circle.background = null
            circle.isClickable = false
            circle.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            circle.layoutParams = LinearLayout.LayoutParams(dpToPx(40), dpToPx(40))
            row.addView(circle)

            val info = LinearLayout(this)
            info.orientation = LinearLayout.VERTICAL
            info.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

            val name = TextView(this)
            name.text = folder.getFolderName()
            name.textSize = 14.5f
            name.setTypeface(name.typeface, Typeface.BOLD)
            name.setTextColor(palette.textPrimaryColor)
            name.maxLines = 1
            name.ellipsize = TextUtils.TruncateAt.END
            info.addView(name)

            // Per-folder total in ms, formatted the same way as the all-songs row.
            val totalMs = folder.getSongList().sumOf { it.getDuration() }
            val count = TextView(this)
            count.text = "${folder.getSongList().size} canciones" +
                if (totalMs > 0) " · ${formatDuration(totalMs)}" else ""
            count.textSize = 12f
            count.setTextColor(palette.textSecondaryColor)
            info.addView(count)
            row.addView(info)

            // Chevron — señal visual de que es un tap de navegación.
            val chevron = TextView(this)
            chevron.text = "›"
            chevron.textSize = 18f
            chevron.setTextColor(palette.accentColor)
            row.addView(chevron)

            contentBox.addView(row)
        }
    }

    /** Tap en "Todas las canciones" → abre el contenido de esa vista virtual. */
    private fun showAllSongsClick(activity: MusicLibraryActivity) {
        // Rebuilt from the cached folders at tap time. After a rescan, scanInBackground rebuilds
        // it again through its path key.
        activity.selectedFolder = activity.buildAllSongsFolder()
        activity.refreshContent()
    }

    /** Tap en "Duplicados" en la lista de carpetas → abre el panel de duplicados. */
    private fun openDuplicates(activity: MusicLibraryActivity) {
        // The activity is started without ScreenAnim, unlike playFrom, which opens the player with
        // a forward transition.
        activity.startActivity(Intent(activity, DuplicatesActivity::class.java))
    }

    /** Tap en "Arreglar etiquetas" en la lista de carpetas. */
    private fun openTagFix(activity: MusicLibraryActivity) {
        activity.startActivity(Intent(activity, TagFixActivity::class.java))
    }
    /**
     * Stores the tapped Folder object from the current cache. A later rescan replaces it with the
     * matching fresh folder by path.
     */
    private fun openFolder(activity: MusicLibraryActivity, folder: Folder) {
        activity.selectedFolder = folder
        activity.refreshContent()
    }

    /** Agrega una opción al menú de una canción; al tocarla cierra el diálogo y ejecuta la acción. */
    private fun addMenuItem(
        container: LinearLayout, dialog: Dialog,
        iconRes: Int, label: String, danger: Boolean,
        action: () -> Unit
    ) {
        // One tappable row of icon and label. danger switches both to the pink accent.
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dpToPx(2), dpToPx(11), dpToPx(2), dpToPx(11))
        // Marked clickable and focusable so the row itself takes the tap and keyboard focus, not
        // its icon or label.
        row.isClickable = true
        row.isFocusable = true

        val icon = ImageView(this)
        icon.setImageResource(iconRes)
        icon.setColorFilter(if (danger) ThemeHelper.getAccentPink() else palette.accentColor)
        icon.layoutParams = LinearLayout.LayoutParams(dpToPx(21), dpToPx(21))
        row.addView(icon)

        val text = TextView(this)
        text.text = label
        text.textSize = 14.5f
        text.setTextColor(if (danger) ThemeHelper.getAccentPink() else palette.textPrimaryColor)
        text.setPadding(dpToPx(13), 0, 0, 0)
        row.addView(text)

        // The dialog is dismissed before the action runs, so actions that open the rename or
        // delete dialog do not stack on top of the menu.
        row.setOnClickListener {
            dialog.dismiss()
            action()
        }
        container.addView(row)
    }

    // ---------- Helpers ----------

    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()
}
