package com.galsanor.app

import android.app.Activity

/**
 * DialogHelper (país, origen, nombre) y DialogFactory (gustos) son NeonDialog con los nombres de
 * parámetro que usan sus llamadas.
 */
object DialogHelper {
    fun showListDialog(
        activity: Activity, title: String, message: String?, items: List<String>, cancelLabel: String?,
        onPick: (Int) -> Unit, onClose: () -> Unit, required: Boolean = false
    ) = NeonDialog.showList(activity, title, message, items, cancelLabel, onPick, onClose, required)

    fun showInputDialog(
        activity: Activity, title: String, hint: String, positiveText: String, onSubmit: (String) -> Boolean,
        onDismiss: () -> Unit, preset: String?, currentValue: String, required: Boolean
    ) = NeonDialog.showInput(activity, title, hint, positiveText, onSubmit, onDismiss, preset, currentValue, required = required)
}

object DialogFactory {
    fun showChoiceDialog(
        activity: Activity, title: String, message: String?, options: List<String>, negativeLabel: String?,
        onChoice: (Int) -> Unit, onDismiss: () -> Unit
    ) = NeonDialog.showList(activity, title, message, options, negativeLabel, onChoice, onDismiss)

    fun showMultiChoiceDialog(
        activity: Activity, title: String, message: String?, options: List<String>, checked: Set<Int>,
        positiveLabel: String, onConfirm: (Set<Int>) -> Unit, onDismiss: () -> Unit, maxSelected: Int
    ) = NeonDialog.showCheckList(activity, title, message, options, checked, positiveLabel, onConfirm, onDismiss, maxSelected)
}
