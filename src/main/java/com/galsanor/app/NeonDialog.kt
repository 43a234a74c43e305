package com.galsanor.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Diálogos de UI dibujados en la estética neón, todo construido en código.
 * No se usa AlertDialog.Builder: `Dialog` + `requestWindowFeature(FEATURE_NO_TITLE)`
 * + vistas construidas con `Neon.*`.
 *  - El contenido se presenta con [present] → `Dialog.show()` SOLO si la Activity sigue viva.
 *    Cualquier excepción al mostrar se traga.
 *  - Botones por código con setOnClickListener.
 */
object NeonDialog {

    /**
     * The result is truncated. At density 2.75, 20 dp gives 55 px.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()

    private fun baseDialog(a: Activity): Dialog {
        val d = Dialog(a)
        // FEATURE_NO_TITLE antes de setContentView: el diálogo no lleva barra de título.
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        // Fondo transparente: el panel dibuja su propia tarjeta.
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This makes outside taps cancel by default. Callers with `required` switch it off again
        // after this call.
        d.setCanceledOnTouchOutside(true)
        return d
    }

    private fun panel(a: Activity): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        background = Neon.glassCard(a)
        setPadding(dp(a, 20), dp(a, 18), dp(a, 20), dp(a, 12))
    }

    /** Presenta el contenido SOLO si la Activity sigue utilizable. Falla silencioso. */
    private fun present(a: Activity, d: Dialog, panel: View) {
        // A finishing or destroyed Activity cannot host a window. The caller still gets the Dialog
        // back, but it is never shown.
        if (a.isFinishing || a.isDestroyed) return
        d.setContentView(panel)
        // If show() throws, the width below is not applied and the dialog stays unshown. onClose
        // is not called because nothing was dismissed.
        try { d.show() } catch (e: Exception) { return }
        // The width is applied only after a successful show(). It is 88% of the screen width, so a
        // 1080 px screen gives 950 px (950.4 truncated).
        val w = (a.resources.displayMetrics.widthPixels * 0.88f).toInt()
        d.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun titleView(a: Activity, text: String): TextView {
        val pal = Neon.palette(a)
        return TextView(a).apply {
            this.text = text; textSize = 18f; setTextColor(pal.textPrimary)
            setTypeface(typeface, Typeface.BOLD)
        }
    }

    private fun messageView(a: Activity, text: String): TextView {
        val pal = Neon.palette(a)
        return TextView(a).apply {
            this.text = text; textSize = 13.5f; setTextColor(pal.textSecondary)
            setLineSpacing(0f, 1.15f)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(a, 8)
            }
        }
    }

    /** Fila de botones: cancelar (texto) + acción de color. */
    private fun actionsRow(
        a: Activity, cancelLabel: String?, confirmLabel: String?,
        onCancel: () -> Unit, onConfirm: () -> Unit
    ): LinearLayout {
        val pal = Neon.palette(a)
        return LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(a, 10) }
            // A null label leaves out that button entirely. showList passes a null confirm label,
            // so only the cancel action appears.
            if (cancelLabel != null) addView(TextView(a).apply {
                text = cancelLabel; textSize = 14.5f; setTextColor(pal.textSecondary)
                setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10)); isClickable = true; isFocusable = true
                setOnClickListener { onCancel() }
            })
            if (confirmLabel != null) addView(TextView(a).apply {
                text = confirmLabel; textSize = 14.5f; setTextColor(pal.accent)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(a, 12), dp(a, 10), dp(a, 4), dp(a, 10)); isClickable = true; isFocusable = true
                setOnClickListener { onConfirm() }
            })
        }
    }

    /**
     * Lista de opciones. Tocar una fila → onPick(idx) y cierra (excepción tragada). Si [cancelLabel]
     * no es null hay un botón que cierra el diálogo; al cerrarse se llama a onClose.
     * [required] = paso obligatorio: sin descartes externos.
     */
    fun showList(
        activity: Activity, title: String, message: String?, items: List<String>,
        cancelLabel: String?, onPick: (Int) -> Unit, onClose: () -> Unit, required: Boolean = false
    ): Dialog {
        val a = activity
        val pal = Neon.palette(a)
        val d = baseDialog(a)
        // Blocks both the back key and outside taps, so the dialog closes only through a row tap
        // or the cancel button.
        if (required) { d.setCancelable(false); d.setCanceledOnTouchOutside(false) }
        val root = panel(a)
        root.addView(titleView(a, title))
        message?.let { root.addView(messageView(a, it)) }

        val listBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { i, label ->
            if (i > 0) listBox.addView(View(a).apply {
                setBackgroundColor(Neon.surface(a))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            })
            listBox.addView(TextView(a).apply {
                text = label; textSize = 16f; setTextColor(pal.textPrimary)
                setPadding(dp(a, 2), dp(a, 13), dp(a, 2), dp(a, 13))
                isClickable = true; isFocusable = true
                setOnClickListener {
                    // A throwing onPick still closes the dialog. The dismiss then fires onClose,
                    // so onClose always runs after onPick.
                    try { onPick(i) } catch (e: Exception) { }
                    d.dismiss()
                }
            })
        }
        // No ocupar siempre toda la pantalla: máx ~380dp; más allá, scroll por la lista.
        val maxH = dp(a, 380)
        // Each row is estimated at 49 dp. Ten items want 490 dp, which is capped at 380 dp with
        // the rest scrollable. An empty list gives a zero-height box.
        val wantH = items.size * dp(a, 49)
        val scroll = ScrollView(a).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minOf(wantH, maxH)).apply { topMargin = dp(a, 6) }
            addView(listBox)
        }
        root.addView(scroll)
        if (cancelLabel != null) root.addView(actionsRow(a, cancelLabel, null, { d.dismiss() }, { }))
        // Runs on every dismissal path: pick, cancel, back key or outside tap.
        d.setOnDismissListener { try { onClose() } catch (e: Exception) { } }
        present(a, d, root)
        return d
    }

    /**
     * Entrada de texto. Toque en el botón de confirmar → onConfirm(texto recortado);
     * devolver false mantiene el diálogo abierto para reintentar.
     */
    fun showInput(
        activity: Activity, title: String, hint: String, confirmLabel: String,
        onConfirm: (String) -> Boolean, onClose: () -> Unit = {}, message: String? = null,
        initial: String = "", password: Boolean = false, maxLength: Int = 0, required: Boolean = false
    ): Dialog {
        val a = activity
        val pal = Neon.palette(a)
        val d = baseDialog(a)
        // required: sin cancelar/descartar y sin botón Cancelar.
        // Al confirmar, el diálogo NO se cierra si onConfirm devuelve false.
        if (required) { d.setCancelable(false); d.setCanceledOnTouchOutside(false) }
        val root = panel(a)
        root.addView(titleView(a, title))
        message?.let { root.addView(messageView(a, it)) }
        val input = EditText(a).apply {
            this.hint = hint; setSingleLine(true)
            // Contraseña: entrada enmascarada.
            if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // With maxLength 0 or negative, no filter is added and length is unlimited.
            if (maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(maxLength))
            // Prellenado con el valor inicial, cursor al final.
            if (initial.isNotEmpty()) { setText(initial); setSelection(text.length) }
            textSize = 15f; setTextColor(pal.textPrimary)
            setHintTextColor(pal.textSecondary)
            background = Neon.inputBackground(a)
            setPadding(dp(a, 12), dp(a, 12), dp(a, 12), dp(a, 12))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(a, 14) }
        }
        root.addView(input)
        root.addView(actionsRow(
            a, if (required) null else "Cancelar", confirmLabel, { d.dismiss() },
            {
                var ok = false
                // ok stays false if onConfirm throws, so a failure keeps the dialog open just like
                // returning false. The text is trimmed, so "  ab " arrives as "ab".
                try { ok = onConfirm(input.text.toString().trim()) } catch (e: Exception) { }
                if (ok) d.dismiss()
            }
        ))
        d.setOnDismissListener { try { onClose() } catch (e: Exception) { } }
        present(a, d, root)
        return d
    }

    /**
     * Checklist (elegir VARIOS elementos). Marcas como ítems simples (✓ + texto), sin CheckBox.
     * Tocar la fila marca/desmarca (✓ visible/oculto). [maxSelections] > 0 = tope: al alcanzarlo
     * no se pueden marcar más y avisa al tocarlos; quitar uno permite marcar otro.
     * Botón de confirmar → onConfirm(seleccionados).
     */
    fun showCheckList(
        activity: Activity, title: String, message: String?, items: List<String>,
        initial: Set<Int>, confirmLabel: String, onConfirm: (Set<Int>) -> Unit,
        onClose: () -> Unit = {}, maxSelections: Int = 0
    ): Dialog {
        val a = activity
        val pal = Neon.palette(a)
        val d = baseDialog(a)
        val root = panel(a)
        root.addView(titleView(a, title))
        message?.let { root.addView(messageView(a, it)) }

        // This is a working copy; the caller's set is not modified. Indices in `initial` that are
        // outside `items` are kept, count toward maxSelections and are passed back to onConfirm.
        val selected = initial.toMutableSet()
        val listBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { i, label ->
            if (i > 0) listBox.addView(View(a).apply {
                setBackgroundColor(Neon.surface(a))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            })
            val check = TextView(a).apply {
                text = "✓"; textSize = 16f; setTextColor(pal.accent)
                setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(dp(a, 30), ViewGroup.LayoutParams.WRAP_CONTENT)
                // INVISIBLE instead of GONE keeps the 30 dp column, so labels stay aligned whether
                // marked or not.
                visibility = if (i in selected) View.VISIBLE else View.INVISIBLE
            }
            listBox.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(a, 2), dp(a, 12), dp(a, 2), dp(a, 12))
                isClickable = true; isFocusable = true
                setOnClickListener {
                    // Unmarking is always allowed, even when `initial` already holds more than
                    // maxSelections. New marks are refused until the count drops below the cap.
                    if (i in selected) { selected.remove(i); check.visibility = View.INVISIBLE }
                    else if (maxSelections > 0 && selected.size >= maxSelections)
                        Toast.makeText(a, "Máximo $maxSelections: quita uno para cambiar", Toast.LENGTH_SHORT).show()
                    else { selected.add(i); check.visibility = View.VISIBLE }
                }
                addView(check)
                addView(TextView(a).apply { text = label; textSize = 16f; setTextColor(pal.textPrimary) })
            })
        }
        val maxH = dp(a, 380)
        // Rows are estimated at 47 dp here, against 49 dp in showList. Past 380 dp the list
        // scrolls.
        val wantH = items.size * dp(a, 47)
        root.addView(ScrollView(a).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minOf(wantH, maxH)).apply { topMargin = dp(a, 6) }
            addView(listBox)
        })
        root.addView(actionsRow(
            a, "Cancelar", confirmLabel, { d.dismiss() },
            {
                // toSet() hands over a snapshot, so later taps cannot change what onConfirm
                // received. A throwing onConfirm still closes the dialog.
                try { onConfirm(selected.toSet()) } catch (e: Exception) { }
                d.dismiss()
            }
        ))
        d.setOnDismissListener { try { onClose() } catch (e: Exception) { } }
        present(a, d, root)
        return d
    }

    /** Confirmación sí/no: al confirmar llama a onConfirm (excepción tragada) y cierra. */
    fun showConfirm(
        activity: Activity, title: String, message: String, confirmLabel: String,
        onConfirm: () -> Unit, onClose: () -> Unit = {}
    ): Dialog {
        val a = activity
        val d = baseDialog(a)
        val root = panel(a)
        root.addView(titleView(a, title))
        root.addView(messageView(a, message))
        root.addView(actionsRow(
            a, "Cancelar", confirmLabel,
            { d.dismiss() },
            {
                // The dialog closes even if onConfirm throws. onClose then runs after onConfirm,
                // and it also runs on cancel.
                try { onConfirm() } catch (e: Exception) { }
                d.dismiss()
            }
        ))
        d.setOnDismissListener { try { onClose() } catch (e: Exception) { } }
        present(a, d, root)
        return d
    }

}
