package com.galsanor.app

import android.app.Activity

/**
 * Diálogo para pedir el nombre del usuario. Al editar, el campo se pre-rellena con el nombre
 * actual; si es obligatorio, se parte vacío. Si el usuario confirma, se guarda con saveUserName.
 */
object NameDialogHelper {

    /**
     * @param required indica si el nombre es obligatorio. Si es true, un nombre vacío no cierra el
     *   diálogo y al guardar se marca el nombre como pedido. Si es false, la bandera de "pedido"
     *   NO se toca.
     * @param onDone opcional. Se llama cuando el diálogo se cierra, DESPUÉS de restaurar el estado
     *   de supresión y reprogramar la comprobación de diálogos.
     */
    fun showNameDialog(activity: Activity, required: Boolean, onDone: (() -> Unit)? = null) {
        // The prior state is captured before forcing suppression on, so dismissing restores it
        // rather than turning it off.
        val wasSuppressed = IdleWatcher.suppressed
        try {
            IdleWatcher.suppressed = true
            NeonDialog.showInput(
                activity,
                title = "¿Cómo quieres que te llamemos?",
                hint = "Tu nombre",
                confirmLabel = "Guardar",
                onConfirm = { name ->
                    if (name.isNotBlank()) {
                        // Names longer than 30 characters are truncated.
                        ServerLink.saveUserName(activity, name.take(30))
                        if (required) {
                            // A failure here is ignored, since the name has already been saved.
                            try { ServerLink.markNameAsked(activity) } catch (_: Exception) {}
                        }
                        true // cerrar al guardar
                    } else {
                        // The return value decides whether the dialog closes.
                        !required // nombre vacío: el requerido rechaza el envío; el opcional (editar) cierra
                    }
                },
                onClose = {
                    IdleWatcher.suppressed = wasSuppressed
                    try { IdleWatcher.poke() } catch (_: Exception) {}
                    try { onDone?.invoke() } catch (_: Exception) {}
                },
                message = if (required) "En Galsanor queremos que Galsanor te trate por tu nombre. Es obligatorio y se guarda solo en tu teléfono: no se comparte con nadie. Puedes cambiarlo cuando quieras en Configuración." else null,
                initial = if (required) "" else ServerLink.userName(activity),
                required = required,
            )
        } catch (e: Exception) {
            // If showing the dialog throws, onDismiss never runs. Suppression is restored here,
            // but onDone is not called and no check is scheduled.
            IdleWatcher.suppressed = wasSuppressed
        }
    }
}
