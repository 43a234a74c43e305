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
        val wasSuppressed = DialogUtils.isSuppressed()
        try {
            DialogUtils.setSuppressed(true)
            DialogHelper.showInputDialog(
                activity,
                title = "¿Cómo quieres que te llamemos?",
                hint = "Tu nombre",
                positiveText = "Guardar",
                onSubmit = { name ->
                    if (name.isNotBlank()) {
                        // Names longer than 30 characters are truncated.
                        AccountManager.saveUserName(activity, name.take(30))
                        if (required) {
                            // A failure here is ignored, since the name has already been saved.
                            try { AccountManager.markNameAsked(activity) } catch (_: Exception) {}
                        }
                        true // cerrar al guardar
                    } else {
                        // The return value decides whether the dialog closes.
                        !required // nombre vacío: el requerido rechaza el envío; el opcional (editar) cierra
                    }
                },
                onDismiss = {
                    DialogUtils.setSuppressed(wasSuppressed)
                    try { DialogUtils.scheduleCheck() } catch (_: Exception) {}
                    try { onDone?.invoke() } catch (_: Exception) {}
                },
                preset = if (required) "En Galsanor queremos que Galsanor te trate por tu nombre. Es obligatorio y se guarda solo en tu teléfono: no se comparte con nadie. Puedes cambiarlo cuando quieras en Configuración." else null,
                currentValue = if (required) "" else AccountManager.getUserName(activity),
                required = required,
            )
        } catch (e: Exception) {
            // If showing the dialog throws, onDismiss never runs. Suppression is restored here,
            // but onDone is not called and no check is scheduled.
            DialogUtils.setSuppressed(wasSuppressed)
        }
    }
}
