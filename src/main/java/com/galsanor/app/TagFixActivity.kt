package com.galsanor.app

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * "Arreglar etiquetas": lista las canciones del celular sin título o sin cantante, o con el
 * título sucio ("(Video Oficial)", el cantante metido en el título), propone título y cantante
 * sacados del nombre del archivo (reglas de CardKeyUtils) y los escribe en el tag ID3 con Id3Tag.
 */
class TagFixActivity : PageActivity("Arreglar etiquetas") {

    // null = escaneando; si no, las canciones con propuesta pendiente.
    private var songs: MutableList<Song>? = null
    // Canción a la espera de que el usuario conceda escribir el archivo.
    private var pendingSong: Song? = null
    private val writeRequestCode = 944
    // Un archivo en escritura: otro toque mientras tanto no lo pisa.
    private var writing = false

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
        super.onCreate(savedInstanceState)
        startScan()
    }

    // ---------- Escaneo ----------

    private fun startScan() {
        refreshContent()
        Thread {
            val result = try { scanSongs() } catch (_: Exception) { null }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (result == null) {
                    contentBox.removeAllViews()
                    contentBox.addView(createMessageView("No se pudieron revisar tus canciones"))
                    return@runOnUiThread
                }
                songs = result
                refreshContent()
            }
        }.start()
    }

    private fun scanSongs(): MutableList<Song> {
        val found = ArrayList<Song>()
        queryMusic { c, uri ->
            val name = c.getString(1) ?: return@queryMusic
            val title = c.getString(2)
            val artist = c.getString(3)
            val (newTitle, newArtist) = propose(name, title, artist) ?: return@queryMusic
            found.add(Song(uri, name, title, artist, newTitle, newArtist))
        }
        return found
    }

    // ---------- Vista ----------

    private fun refreshContent() {
        contentBox.removeAllViews()
        val list = songs
        if (list == null) { contentBox.addView(createMessageView("Revisando tus canciones…")); return }
        if (list.isEmpty()) { contentBox.addView(createMessageView("Todas tus canciones tienen bien sus etiquetas")); return }

        val fixAll = createPill("Arreglar todas (${list.size})", 12)
        fixAll.setOnClickListener {
            // Una tras otra; se detiene si una canción pide permiso y el resto queda en la lista.
            writeTags(list.first(), list.drop(1))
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
    private fun writeTags(song: Song, rest: List<Song> = emptyList()) {
        if (writing) return
        writing = true
        // El archivo se lee y escribe fuera del hilo de la pantalla; el resultado vuelve a él.
        Thread {
            val failure = try {
                val original = contentResolver.openInputStream(song.uri)!!.use { it.readBytes() }
                val tagged = Id3Tag.rewrite(original, song.newTitle, song.newArtist, null, null, null)
                contentResolver.openOutputStream(song.uri, "wt")!!.use { it.write(tagged) }
                null
            } catch (e: Exception) { e }
            runOnUiThread {
                writing = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                try {
                    if (failure != null) throw failure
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
                if (pendingSong == null && rest.isNotEmpty()) writeTags(rest.first(), rest.drop(1))
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != writeRequestCode) return
        val song = pendingSong ?: return
        pendingSong = null
        if (resultCode == RESULT_OK) writeTags(song)
        else Toast.makeText(this, "Cancelado", Toast.LENGTH_SHORT).show()
    }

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
