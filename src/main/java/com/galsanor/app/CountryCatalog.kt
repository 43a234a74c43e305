/*
 * Keeps a fixed code-to-Spanish-name country list and shows it as a list dialog. show() holds
 * IdleWatcher.suppressed true while the dialog is up, saves the picked code through ServerLink,
 * and restores the previous flag in the dismiss callback or when setup throws.
 */
package com.galsanor.app

import android.app.Activity

object CountryCatalog {

    private val COUNTRIES = listOf(
        "PE" to "Perú",
        "AR" to "Argentina",
        "BO" to "Bolivia",
        "BR" to "Brasil",
        "CL" to "Chile",
        "CO" to "Colombia",
        "CR" to "Costa Rica",
        "CU" to "Cuba",
        "DO" to "República Dominicana",
        "EC" to "Ecuador",
        "SV" to "El Salvador",
        "ES" to "España",
        "US" to "Estados Unidos",
        "GT" to "Guatemala",
        "HN" to "Honduras",
        "MX" to "México",
        "NI" to "Nicaragua",
        "PA" to "Panamá",
        "PY" to "Paraguay",
        "PR" to "Puerto Rico",
        "UY" to "Uruguay",
        "VE" to "Venezuela",
        "OT" to "Otro país"
    )

    fun getCountries(): List<Pair<String, String>> = COUNTRIES

    fun getCountryName(code: String): String {
        // Unknown codes give an empty string, e.g. "XX" -> "".
        return COUNTRIES.find { it.first == code }?.second ?: ""
    }

    fun show(activity: Activity, firstTime: Boolean, onCountrySelected: (() -> Unit)? = null, onCountryDismissed: (() -> Unit)? = null) {
        // Saved so the flag returns to its earlier value, not simply to false.
        val wasSuppressed = IdleWatcher.suppressed
        try {
            IdleWatcher.suppressed = true
            val message = if (firstTime) {
                "En Galsanor queremos conocer el alcance de Galsanor para seguir mejorando la aplicación. Elige tu país para continuar: tu respuesta es anónima, no se comparte con terceros y solo se te pedirá esta vez."
            } else {
                null
            }
            val labels = COUNTRIES.map { it.second }
            NeonDialog.showList(activity, "¿Cuál es tu país de residencia?", message, labels, null, { i ->
                ServerLink.saveCountry(activity, COUNTRIES[i].first)
                if (firstTime) {
                    // Only the first-time prompt is marked as asked; failures here are ignored so
                    // the callback still runs.
                    try { ServerLink.markCountryAsked(activity) } catch (_: Exception) {}
                }
                try { onCountrySelected?.invoke() } catch (_: Exception) {}
            }, {
                IdleWatcher.suppressed = wasSuppressed
                try { IdleWatcher.poke() } catch (_: Exception) {}
                try { onCountryDismissed?.invoke() } catch (_: Exception) {}
            }, firstTime)
        } catch (_: Exception) {
            // Reached only if building the dialog throws, so the flag is not left raised.
            IdleWatcher.suppressed = wasSuppressed
        }
    }
}
