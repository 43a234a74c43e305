package com.galsanor.app

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Panel "Duplicados": busca en la música del celular las canciones repetidas (mismo
 * título y cantante, o mismo tamaño y duración) y borra, vía MediaStore, las copias
 * que el usuario marca. Por defecto quedan marcadas todas menos la primera de cada grupo.
 */
class DuplicatesActivity : Activity() {

    private lateinit var palette: ThemeHelper.ThemeColors
    private lateinit var contentBox: LinearLayout

    // null = escaneando; si no, los grupos de copias encontrados.
    private var groups: List<List<Song>>? = null
    private val picked = LinkedHashSet<Uri>()
    private val deleteRequestCode = 943

    /** Una canción del celular con los datos que delatan una copia. */
    data class Song(
        val uri: Uri,
        val name: String,      // DISPLAY_NAME, con extensión
        val title: String?,    // TITLE de MediaStore
        val artist: String?,   // ARTIST, null si es desconocido
        val size: Long,        // SIZE en bytes, 0 si es desconocido
        val durationMs: Long   // DURATION, 0 si es desconocida
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            WindowThemer.applyWindowBackground(this)
        } catch (_: Exception) {
        }
        super.onCreate(savedInstanceState)
        palette = ThemeHelper.getPalette(this)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        val backButton = ImageButton(this)
        backButton.setImageResource(R.drawable.ic_back)
        backButton.contentDescription = getString(R.string.back)
        backButton.background = ThemeHelper.createCardDrawable(this)
        backButton.setColorFilter(palette.accentColor)
        backButton.layoutParams = LinearLayout.LayoutParams(dpToPx(44), dpToPx(44))
        backButton.setOnClickListener { finish() }
        header.addView(backButton)
        val title = TextView(this)
        title.text = "Duplicados"
        title.textSize = 20f
        title.setTextColor(palette.textPrimaryColor)
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.setPadding(dpToPx(12), 0, 0, 0)
        header.addView(title)
        root.addView(header)

        contentBox = LinearLayout(this)
        contentBox.orientation = LinearLayout.VERTICAL
        root.addView(contentBox)

        val scroll = ScrollView(this)
        scroll.background = ThemeHelper.createPageGradient(this)
        scroll.addView(root)
        setContentView(scroll)
        WindowThemer.applyBarStyle(this)
        startScan()
    }

    override fun finish() {
        super.finish()
        ScreenAnim.back(this)
    }

    // ---------- Escaneo ----------

    private fun startScan() {
        groups = null
        refreshContent()
        Thread {
            // Un fallo del escaneo se muestra como "sin repetidas", igual que la biblioteca.
            val result = try { findDuplicates(scanSongs()) } catch (_: Exception) { emptyList() }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                groups = result
                picked.clear()
                result.forEach { g -> g.drop(1).forEach { picked.add(it.uri) } }
                refreshContent()
            }
        }.start()
    }

    private fun scanSongs(): List<Song> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION
        )
        val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" +
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                " AND " + MediaStore.MediaColumns.IS_TRASHED + " = 0"
             else "")
        val songs = ArrayList<Song>()
        contentResolver.query(collection, projection, selection, null,
            MediaStore.Audio.Media.DISPLAY_NAME + " ASC")?.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(1) ?: continue
                val artist = c.getString(3)?.trim()
                songs.add(Song(
                    ContentUris.withAppendedId(collection, c.getLong(0)), name, c.getString(2)?.trim(),
                    artist?.takeIf { it.isNotBlank() && !it.equals("<unknown>", ignoreCase = true) },
                    c.getLong(4), c.getLong(5)))
            }
        }
        return songs
    }

    // ---------- Vista ----------

    private fun refreshContent() {
        contentBox.removeAllViews()
        val found = groups
        if (found == null) { contentBox.addView(createMessageView("Buscando canciones repetidas…")); return }
        if (found.isEmpty()) { contentBox.addView(createMessageView("No hay canciones repetidas")); return }

        for (group in found) {
            val card = LinearLayout(this)
            card.orientation = LinearLayout.VERTICAL
            card.background = ThemeHelper.createPopupDrawable(this)
            card.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
            val clp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            clp.topMargin = dpToPx(8)
            card.layoutParams = clp

            val first = group.first()
            val name = TextView(this)
            name.text = (first.title ?: first.name) + (first.artist?.let { " — $it" } ?: "")
            name.textSize = 14.5f
            name.setTypeface(name.typeface, Typeface.BOLD)
            name.setTextColor(palette.textPrimaryColor)
            card.addView(name)

            val count = TextView(this)
            count.text = "${group.size} copias"
            count.textSize = 12f
            count.setTextColor(palette.textSecondaryColor)
            card.addView(count)

            for (song in group) {
                val box = CheckBox(this)
                box.text = song.name + " · " + formatSize(song.size) + " · " + formatTrackTime(song.durationMs)
                box.textSize = 12.5f
                box.setTextColor(palette.textPrimaryColor)
                box.isChecked = song.uri in picked
                box.setOnCheckedChangeListener { _, checked ->
                    if (checked) picked.add(song.uri) else picked.remove(song.uri)
                }
                card.addView(box)
            }
            contentBox.addView(card)
        }

        val delete = TextView(this)
        delete.text = "Eliminar copias marcadas"
        delete.textSize = 13.5f
        delete.gravity = Gravity.CENTER
        delete.setTypeface(delete.typeface, Typeface.BOLD)
        delete.setTextColor(Color.WHITE)
        delete.background = ThemeHelper.createPillDrawable(this)
        delete.setPadding(0, dpToPx(11), 0, dpToPx(11))
        val dlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        dlp.topMargin = dpToPx(14)
        delete.layoutParams = dlp
        delete.setOnClickListener { confirmDelete() }
        contentBox.addView(delete)
    }

    // ---------- Borrado (como en la biblioteca) ----------

    /** Con "Confirmar antes de eliminar" activa (por defecto) pregunta antes de borrar. */
    private fun confirmDelete() {
        if (picked.isEmpty()) {
            Toast.makeText(this, "Marca las copias que quieres borrar", Toast.LENGTH_SHORT).show()
            return
        }
        val prefs = getSharedPreferences("atomdown", MODE_PRIVATE)
        if (!prefs.getBoolean("pref_confirm_delete", true)) {
            deletePicked()
            return
        }
        NeonDialog.showConfirm(this, "Eliminar", "¿Eliminar ${picked.size} copias?", "Eliminar", { deletePicked() })
    }

    private fun deletePicked() {
        val refused = ArrayList<Uri>()
        var deleted = 0
        for (uri in picked.toList()) {
            try {
                if (contentResolver.delete(uri, null, null) > 0) deleted++ else refused.add(uri)
            } catch (_: SecurityException) {
                refused.add(uri)
            } catch (_: Exception) {
            }
        }
        // En Android R+ las copias que no se dejaron borrar pasan a un pedido de borrado del
        // sistema; al aprobarlo, el sistema mismo las elimina.
        if (refused.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val request = MediaStore.createDeleteRequest(contentResolver, refused)
                startIntentSenderForResult(request.intentSender, deleteRequestCode, null, 0, 0, 0)
            } catch (_: Exception) {
                Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_LONG).show()
            }
        } else if (refused.isNotEmpty()) Toast.makeText(this, "No se pudo eliminar", Toast.LENGTH_LONG).show()
        if (deleted > 0) onDeleteFinished()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != deleteRequestCode) return
        if (resultCode == RESULT_OK) onDeleteFinished()
        else Toast.makeText(this, "Cancelado", Toast.LENGTH_SHORT).show()
    }

    private fun onDeleteFinished() {
        Toast.makeText(this, "Eliminado", Toast.LENGTH_SHORT).show()
        startScan()
    }

    // ---------- Helpers ----------

    private fun formatSize(bytes: Long): String = String.format("%.1f MB", bytes / 1048576.0)

    private fun formatTrackTime(ms: Long): String {
        val totalSec = ms / 1000L
        return String.format("%d:%02d", totalSec / 60, totalSec % 60)
    }

    private fun createMessageView(text: String): TextView {
        val messageView = TextView(this)
        messageView.text = text
        messageView.textSize = 13f
        messageView.gravity = Gravity.CENTER
        messageView.setTextColor(palette.textSecondaryColor)
        messageView.setPadding(0, dpToPx(28), 0, 0)
        return messageView
    }

    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    companion object {
        /**
         * Agrupa las copias: dos canciones van juntas si comparten título y cantante (sin
         * distinguir mayúsculas) o tamaño y duración. Los grupos se encadenan: si A y B comparten
         * título y B y C tamaño, las tres son un grupo. Devuelve sólo grupos de dos o más.
         */
        fun findDuplicates(songs: List<Song>): List<List<Song>> {
            val parent = IntArray(songs.size) { it }
            fun root(i: Int): Int { var x = i; while (parent[x] != x) x = parent[x]; return x }
            val firstWithKey = HashMap<String, Int>()
            songs.forEachIndexed { i, s ->
                val keys = listOfNotNull(
                    if (!s.title.isNullOrBlank() && s.artist != null)
                        "t:" + s.title.lowercase() + "\u0000" + s.artist.lowercase() else null,
                    if (s.size > 0 && s.durationMs > 0) "s:${s.size}:${s.durationMs}" else null)
                for (key in keys) parent[root(i)] = root(firstWithKey.getOrPut(key) { i })
            }
            return songs.indices.groupBy { root(it) }.values.filter { it.size > 1 }.map { g -> g.map { songs[it] } }
        }
    }
}
