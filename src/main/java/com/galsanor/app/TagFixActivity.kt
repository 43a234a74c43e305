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
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * "Arreglar etiquetas": lista las canciones del celular sin título o sin cantante, o con el
 * título sucio ("(Video Oficial)", el cantante metido en el título), propone título y cantante
 * sacados del nombre del archivo (reglas de CardKeyUtils) y los escribe en el tag ID3 con Id3Tag.
 */
class TagFixActivity : Activity() {

    private lateinit var palette: ThemeHelper.ThemeColors
    private lateinit var contentBox: LinearLayout

    // null = escaneando; si no, las canciones con propuesta pendiente.
    private var songs: MutableList<Song>? = null
    // Canción a la espera de que el usuario conceda escribir el archivo.
    private var pendingSong: Song? = null
    private val writeRequestCode = 944

    /** Una canción con sus tags actuales y la propuesta sacada del nombre del archivo. */
    data class Song(
        val uri: Uri,
        val name: String,       // DISPLAY_NAME, con extensión
        val title: String?,     // TITLE actual
        val artist: String?,    // ARTIST actual, null si es desconocido
        val newTitle: String,
        val newArtist: String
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
        title.text = "Arreglar etiquetas"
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
        refreshContent()
        Thread {
            val result = try { scanSongs() } catch (_: Exception) { mutableListOf() }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                songs = result
                refreshContent()
            }
        }.start()
    }

    private fun scanSongs(): MutableList<Song> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST
        )
        val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" +
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                " AND " + MediaStore.MediaColumns.IS_TRASHED + " = 0"
             else "")
        val found = ArrayList<Song>()
        contentResolver.query(collection, projection, selection, null,
            MediaStore.Audio.Media.DISPLAY_NAME + " ASC")?.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(1) ?: continue
                val title = c.getString(2)
                val artist = c.getString(3)
                val (newTitle, newArtist) = propose(name, title, artist) ?: continue
                found.add(Song(ContentUris.withAppendedId(collection, c.getLong(0)), name, title, artist, newTitle, newArtist))
            }
        }
        return found
    }

    // ---------- Vista ----------

    private fun refreshContent() {
        contentBox.removeAllViews()
        val list = songs
        if (list == null) { contentBox.addView(createMessageView("Revisando tus canciones…")); return }
        if (list.isEmpty()) { contentBox.addView(createMessageView("Todas tus canciones tienen bien sus etiquetas")); return }

        val fixAll = createPill("Arreglar todas (${list.size})")
        fixAll.setOnClickListener {
            // Se detiene si una canción pide permiso; el resto queda en la lista.
            for (song in list.toList()) { if (pendingSong != null) break; writeTags(song) }
        }
        contentBox.addView(fixAll)

        for (song in list) {
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.background = ThemeHelper.createPopupDrawable(this)
            row.setPadding(dpToPx(14), dpToPx(10), dpToPx(10), dpToPx(10))
            val rlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            rlp.topMargin = dpToPx(8)
            row.layoutParams = rlp

            val info = LinearLayout(this)
            info.orientation = LinearLayout.VERTICAL
            info.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            val file = TextView(this)
            file.text = song.name
            file.textSize = 12f
            file.setTextColor(palette.textSecondaryColor)
            info.addView(file)
            val proposal = TextView(this)
            proposal.text = song.newTitle + " — " + song.newArtist
            proposal.textSize = 14f
            proposal.setTypeface(proposal.typeface, Typeface.BOLD)
            proposal.setTextColor(palette.textPrimaryColor)
            info.addView(proposal)
            row.addView(info)

            val apply = TextView(this)
            apply.text = "Aplicar"
            apply.textSize = 13f
            apply.setTextColor(palette.accentColor)
            apply.setPadding(dpToPx(10), dpToPx(8), dpToPx(4), dpToPx(8))
            apply.setOnClickListener { writeTags(song) }
            row.addView(apply)
            contentBox.addView(row)
        }
    }

    // ---------- Escritura ----------

    /**
     * Reescribe el archivo con un tag ID3 nuevo (título y cantante propuestos); el audio se
     * copia tal cual. Si hace falta permiso del usuario se lo pide y al volver se reintenta.
     */
    private fun writeTags(song: Song) {
        try {
            val original = contentResolver.openInputStream(song.uri)!!.use { it.readBytes() }
            val tagged = Id3Tag.rewrite(original, song.newTitle, song.newArtist, null, null, null)
            contentResolver.openOutputStream(song.uri, "wt")!!.use { it.write(tagged) }
            songs?.remove(song)
            Toast.makeText(this, "Etiquetas guardadas", Toast.LENGTH_SHORT).show()
            refreshContent()
        } catch (e: android.app.RecoverableSecurityException) {
            pendingSong = song
            try {
                startIntentSenderForResult(e.userAction.actionIntent.intentSender, writeRequestCode, null, 0, 0, 0)
            } catch (_: Exception) {
                pendingSong = null
                Toast.makeText(this, "No se pudo guardar", Toast.LENGTH_LONG).show()
            }
        } catch (_: SecurityException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pendingSong = song
                try {
                    val request = MediaStore.createWriteRequest(contentResolver, listOf(song.uri))
                    startIntentSenderForResult(request.intentSender, writeRequestCode, null, 0, 0, 0)
                } catch (_: Exception) {
                    pendingSong = null
                    Toast.makeText(this, "No se pudo guardar", Toast.LENGTH_LONG).show()
                }
            } else Toast.makeText(this, "No se pudo guardar", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo guardar", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != writeRequestCode) return
        val song = pendingSong ?: return
        pendingSong = null
        if (resultCode == RESULT_OK) writeTags(song)
        else Toast.makeText(this, "Cancelado", Toast.LENGTH_SHORT).show()
    }

    // ---------- Helpers ----------

    private fun createPill(text: String): TextView {
        val pill = TextView(this)
        pill.text = text
        pill.textSize = 13.5f
        pill.gravity = Gravity.CENTER
        pill.setTypeface(pill.typeface, Typeface.BOLD)
        pill.setTextColor(Color.WHITE)
        pill.background = ThemeHelper.createPillDrawable(this)
        pill.setPadding(0, dpToPx(11), 0, dpToPx(11))
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dpToPx(12)
        pill.layoutParams = lp
        return pill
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
         * Propuesta (título, cantante) para una canción, o null si sus tags están bien o el
         * nombre del archivo no da nada mejor. Tags "bien" = título propio (no el nombre del
         * archivo, que es lo que MediaStore pone cuando falta), sin basura ni cantante dentro,
         * y cantante conocido.
         */
        fun propose(fileName: String, title: String?, artist: String?): Pair<String, String>? {
            val tagTitle = title?.trim()?.takeIf { it.isNotBlank() }
            val tagArtist = artist?.trim()?.takeIf { it.isNotBlank() && !it.equals("<unknown>", ignoreCase = true) }
            // Nombre sin extensión ni las marcas de descarga " [AT]" / " [Galsanor]".
            val base = fileName.substringBeforeLast('.').trim().removeSuffix(" [AT]").removeSuffix(" [Galsanor]").trim()
            if (tagTitle != null && tagArtist != null && tagTitle != base &&
                CardKeyUtils.cleanTitle(tagTitle, tagArtist) == tagTitle) return null
            // "Cantante - Canción (Video Oficial)" → cantante "Cantante", título "Canción".
            val newArtist = CardKeyUtils.resolveArtist(base, null).ifBlank { tagArtist ?: return null }
            val newTitle = CardKeyUtils.cleanTitle(base, newArtist).ifBlank { return null }
            return if (newTitle == tagTitle && newArtist == tagArtist) null else Pair(newTitle, newArtist)
        }
    }
}
