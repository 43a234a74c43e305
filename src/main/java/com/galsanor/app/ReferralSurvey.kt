/*
 * Shows a fixed list of referral sources as a dialog and stores the chosen code through
 * AccountManager2. While the dialog is open DialogUtils.isSuppressed is forced true; the dismiss
 * callback restores the earlier value, reschedules the check and, for the optional variant,
 * records that the question was asked.
 */
package com.galsanor.app

import android.app.Activity

object ReferralSurvey {

    private val OPTIONS = listOf(
        "web" to "La página oficial",
        "amigo" to "Un amigo me lo pasó",
        "whatsapp" to "Por WhatsApp",
        "otro" to "Otro medio"
    )

    fun getOptions(): List<Pair<String, String>> = OPTIONS

    fun getOptionLabel(code: String): String {
        return OPTIONS.find { it.first == code }?.second ?: ""
    }

    fun show(activity: Activity, optional: Boolean, onAnswered: (() -> Unit)? = null) {
        val wasSuppressed = DialogUtils.isSuppressed
        try {
            DialogUtils.isSuppressed = true
            val message = if (optional) {
                "Esta información nos permite conocer cómo llega Galsanor a nuevos usuarios y mejorar su difusión. Tu respuesta es opcional y anónima: no se comparte con terceros y solo se te pedirá esta vez."
            } else {
                null
            }
            val labels = OPTIONS.map { it.second }
            // The "Omitir" button appears only when optional; labels follow OPTIONS order, so
            // index i maps to its code.
            DialogHelper.showListDialog(activity, "¿Cómo conseguiste Galsanor?", message, labels, if (optional) "Omitir" else null, { i ->
                AccountManager2.saveSource(activity, OPTIONS[i].first)
                try { onAnswered?.invoke() } catch (_: Exception) {}
            }, {
                DialogUtils.isSuppressed = wasSuppressed
                try { DialogUtils.scheduleCheck() } catch (_: Exception) {}
                // Marking happens in the dismiss path, and only for optional prompts.
                if (optional) {
                    try { AccountManager2.markSourceAsked(activity) } catch (_: Exception) {}
                }
            })
        } catch (_: Exception) {
            DialogUtils.isSuppressed = wasSuppressed
        }
    }
}
