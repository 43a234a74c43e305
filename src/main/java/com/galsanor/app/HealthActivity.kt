package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Pantalla "Salud" (triple toque en el logo de inicio): cuenta los códigos de error
 * registrados en last_error.txt y resolver_log.txt, los más frecuentes primero, y
 * envía el informe de diagnóstico completo.
 */
class HealthActivity : Activity() {

    /** Un código de error ("[YT]", "[CAP]"…) con las veces que aparece en los registros. */
    class ErrHit(val code: String, var count: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            WindowThemer.applyWindowBackground(this)
        } catch (_: Exception) {
        }
        super.onCreate(savedInstanceState)
        val palette = ThemeHelper.getPalette(this)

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
        title.text = "Salud"
        title.textSize = 20f
        title.setTextColor(palette.textPrimaryColor)
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.setPadding(dpToPx(12), 0, 0, 0)
        header.addView(title)
        root.addView(header)

        val hits = collectHits(cacheDir)
        val summary = TextView(this)
        summary.text = if (hits.isEmpty()) "Sin errores registrados"
            else "${hits.sumOf { it.count }} alertas en ${hits.size} códigos"
        summary.textSize = 13f
        summary.setTextColor(palette.textSecondaryColor)
        summary.setPadding(0, dpToPx(12), 0, dpToPx(4))
        root.addView(summary)

        for (hit in hits) {
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.background = ThemeHelper.createPopupDrawable(this)
            row.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10))
            val rlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            rlp.topMargin = dpToPx(6)
            row.layoutParams = rlp
            val code = TextView(this)
            code.text = "[${hit.code}]"
            code.typeface = Typeface.MONOSPACE
            code.setTextColor(palette.textPrimaryColor)
            code.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            row.addView(code)
            val count = TextView(this)
            count.text = "${hit.count}×"
            count.setTypeface(count.typeface, Typeface.BOLD)
            count.setTextColor(palette.accentColor)
            row.addView(count)
            root.addView(row)
        }

        val send = TextView(this)
        send.text = "Enviar informe"
        send.textSize = 13.5f
        send.gravity = Gravity.CENTER
        send.setTypeface(send.typeface, Typeface.BOLD)
        send.setTextColor(Color.WHITE)
        send.background = ThemeHelper.createPillDrawable(this)
        send.setPadding(0, dpToPx(11), 0, dpToPx(11))
        val slp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        slp.topMargin = dpToPx(16)
        send.layoutParams = slp
        send.setOnClickListener { sendReport() }
        root.addView(send)

        val scroll = ScrollView(this)
        scroll.background = ThemeHelper.createPageGradient(this)
        scroll.addView(root)
        setContentView(scroll)
        WindowThemer.applyBarStyle(this)
    }

    /** Comparte el informe combinado que sirve AtomProvider (último error + registro del navegador). */
    private fun sendReport() {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_SUBJECT, "Diagnóstico Galsanor")
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.galsanor.app.files/diag/diagnostico-completo.txt"))
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(Intent.createChooser(send, "Enviar informe"))
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo enviar el informe", Toast.LENGTH_SHORT).show()
        }
    }

    override fun finish() {
        super.finish()
        ScreenAnim.back(this)
    }

    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    companion object {
        // Etiquetas en mayúsculas entre corchetes: [YT], [TT], [CAP], [PRB], [PRE], [TV], [LOKY]…
        private val codePattern = Regex("""\[([A-Z]+)]""")

        /** Cuenta los códigos de ambos registros; el más frecuente primero y, si empatan, por código. */
        fun collectHits(dir: File): List<ErrHit> {
            val hits = LinkedHashMap<String, ErrHit>()
            for (name in listOf("last_error.txt", "resolver_log.txt")) {
                val file = File(dir, name)
                if (!file.exists()) continue
                for (match in codePattern.findAll(file.readText())) {
                    val code = match.groupValues[1]
                    hits.getOrPut(code) { ErrHit(code, 0) }.count++
                }
            }
            return hits.values.sortedWith(ErrHitThenByCode(ErrHitCountDescending()))
        }
    }
}
