/*
 * Runs a music-taste onboarding flow with a first dialog offering chosen genres or surprise mode,
 * which may lead on to a genre picker of up to five choices. IdleWatcher is suppressed while the
 * dialogs are open, and its earlier value is restored once the flow closes. The `decided` flag
 * hands the closing step to the genre picker, so that path finishes through the picker's close
 * handler instead of the first dialog's.
 */
package com.galsanor.app

import android.app.Activity

object MusicTasteOnboarding {

    /** Cierra el diálogo activo: restaura la supresión, programa la comprobación y ejecuta onDone. */
    private fun finishOnboarding(
        activity: Activity,
        markAsked: Boolean,
        suppressed: Boolean,
        onDone: (() -> Unit)?
    ) {
        IdleWatcher.suppressed = suppressed
        // Each step has its own try, so a failure in one never skips the later steps, including
        // onDone.
        try { IdleWatcher.poke() } catch (_: Exception) { }
        if (markAsked) {
            try { ServerLink.markTasteAsked(activity) } catch (_: Exception) { }
        }
        try { onDone?.invoke() } catch (_: Exception) { }
    }

    /**
     * Pregunta inicial: géneros fijos o sorpresa.
     * @param showSkip true muestra el mensaje explicativo y el botón "Omitir", y marca la pregunta como hecha al terminar.
     * onDone se ejecuta al terminar el diálogo por cualquier vía.
     */
    fun showTasteDialog(activity: Activity, showSkip: Boolean, onDone: (() -> Unit)? = null) {
        // This is read before suppression is forced on, so the caller's own value is what gets
        // restored.
        val wasSuppressed = IdleWatcher.suppressed
        try {
            IdleWatcher.suppressed = true
            var decided = false
            val message = if (showSkip) {
                "Cuéntanos tus gustos para que Galsanor y Loky te propongan mejor. " +
                    "Se guarda solo en tu teléfono y puedes cambiarlo en Configuración."
            } else null
            NeonDialog.showList(
                activity,
                title = "¿Cómo quieres descubrir música?",
                message = message,
                items = listOf(
                    "Elegir mis géneros",
                    "Que Loky me proponga lo más viral y top del momento"
                ),
                cancelLabel = if (showSkip) "Omitir" else null,
                onPick = { which ->
                    if (which == 0) {
                        // After this, the first dialog's onClose skips finishing and the picker's
                        // onClose does it instead.
                        decided = true
                        showGenrePicker(activity, showSkip, wasSuppressed, onDone)
                    } else {
                        // `decided` stays false here, so the first dialog's onClose finishes the
                        // flow.
                        ServerLink.saveSurpriseMode(activity)
                    }
                },
                onClose = {
                    if (!decided) finishOnboarding(activity, showSkip, wasSuppressed, onDone)
                }
            )
        } catch (_: Exception) {
            // If showing fails, suppression is restored, but onDone is not run.
            IdleWatcher.suppressed = wasSuppressed
        }
    }

    private fun showGenrePicker(
        activity: Activity,
        markAsked: Boolean,
        wasSuppressed: Boolean,
        onDone: (() -> Unit)?
    ) {
        val labels = Genres.ALL.map { it.label }
        val previous = ServerLink.tasteGenres(activity)
        // For example, if the saved genres are "Rock", "Unknown" and "Pop", and Rock is at index 2
        // and Pop at index 0, this gives {2, 0}. Unknown labels are dropped, and at most five are
        // kept.
        val checked = previous.mapNotNull { labels.indexOf(it).takeIf { idx -> idx >= 0 } }
            .take(5).toSet()
        NeonDialog.showCheckList(
            activity,
            title = "Tus géneros",
            message = "Elige hasta 5 géneros: son los que Loky tendrá en cuenta " +
                "para recomendarte. No hace falta llenar los 5 — con 1 o 2 basta.",
            items = labels,
            initial = checked,
            confirmLabel = "Guardar",
            onConfirm = { indices ->
                val selected = indices.sorted().map { labels[it] }
                if (selected.isEmpty()) {
                    // An empty selection is saved as surprise mode.
                    ServerLink.saveSurpriseMode(activity)
                } else {
                    // The indices are sorted first, so genres are saved in list order, not in
                    // click order.
                    ServerLink.saveTasteGenres(activity, selected)
                }
            },
            onClose = { finishOnboarding(activity, markAsked, wasSuppressed, onDone) },
            maxSelections = 5
        )
    }
}
