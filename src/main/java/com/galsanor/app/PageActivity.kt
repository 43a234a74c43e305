package com.galsanor.app

import android.app.Activity
import android.content.ContentUris
import android.database.Cursor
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

/**
 * Base de las pantallas sencillas de una sola página (Duplicados, Arreglar etiquetas, Salud):
 * fondo de ventana, cabecera con botón atrás y [pageTitle], y [contentBox] dentro de un
 * ScrollView con el degradado de página. Las subclases llenan [contentBox] tras super.onCreate.
 */
abstract class PageActivity(private val pageTitle: String) : Activity() {

    protected lateinit var palette: ThemeHelper.ThemeColors
    protected lateinit var contentBox: LinearLayout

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
        title.text = pageTitle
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
    }

    override fun finish() {
        super.finish()
        ScreenAnim.back(this)
    }

    /** Botón píldora a lo ancho, con [topMarginDp] de separación arriba. */
    protected fun createPill(text: String, topMarginDp: Int): TextView {
        val pill = TextView(this)
        pill.text = text
        pill.textSize = 13.5f
        pill.gravity = Gravity.CENTER
        pill.setTypeface(pill.typeface, Typeface.BOLD)
        pill.setTextColor(Color.WHITE)
        pill.background = ThemeHelper.createPillDrawable(this)
        pill.setPadding(0, dpToPx(11), 0, dpToPx(11))
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dpToPx(topMarginDp)
        pill.layoutParams = lp
        return pill
    }

    /**
     * Recorre la música del celular (sin la papelera), por nombre de archivo: a [each] le pasa
     * cada fila (_ID, DISPLAY_NAME, TITLE, ARTIST y luego las columnas [extra]) con su Uri.
     */
    protected fun queryMusic(vararg extra: String, each: (Cursor, Uri) -> Unit) {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            *extra
        )
        val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" +
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                " AND " + MediaStore.MediaColumns.IS_TRASHED + " = 0"
             else "")
        contentResolver.query(collection, projection, selection, null,
            MediaStore.Audio.Media.DISPLAY_NAME + " ASC")?.use { c ->
            while (c.moveToNext()) each(c, ContentUris.withAppendedId(collection, c.getLong(0)))
        }
    }

    protected fun createMessageView(text: String): TextView {
        val messageView = TextView(this)
        messageView.text = text
        messageView.textSize = 13f
        messageView.gravity = Gravity.CENTER
        messageView.setTextColor(palette.textSecondaryColor)
        messageView.setPadding(0, dpToPx(28), 0, 0)
        return messageView
    }

    protected fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()
}
