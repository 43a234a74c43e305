package com.galsanor.app

import android.app.Activity

/**
 * Pregunta opcional "¿cómo conseguiste Galsanor?" — un diálogo propio (lista
 * seleccionable, mismo estilo que el resto de avisos de la app).
 */
object SourceAsk {

    /**
     * Order matters: the picked index maps back to this list, and the code is what gets stored.
     */
    val SOURCES = listOf(
        "web" to "La página oficial",
        "amigo" to "Un amigo me lo pasó",
        "whatsapp" to "Por WhatsApp",
        "otro" to "Otro medio"
    )

    /**
     * An unknown code yields an empty string, not null.
     */
    fun nameOf(code: String): String =
        SOURCES.firstOrNull { it.first == code }?.second ?: ""

    /**
     * Muestra el diálogo. [firstTime] explica que la pregunta es solo esta vez,
     * ofrece "Omitir" y, al cerrarse, marca la pregunta como vista.
     *
     * [onPicked] se ejecuta cuando el usuario ELIGE una opción (tras guardar la
     * fuente). Por defecto no hace nada.
     */
    fun showPicker(activity: Activity, firstTime: Boolean, onPicked: (() -> Unit)? = null) {
        // Al cerrar se restaura el suppress a su valor PREVIO, no a false.
        val prevSup = IdleWatcher.suppressed
        // Only synchronous failures while showing are caught here; later ones surface in the
        // callbacks.
        try {
        IdleWatcher.suppressed = true
        val msg = if (firstTime)
            "Esta información nos permite conocer cómo llega Galsanor a nuevos usuarios y mejorar su difusión. Tu respuesta es opcional y anónima: no se comparte con terceros y solo se te pedirá esta vez."
        else null
        NeonDialog.showList(activity, "¿Cómo conseguiste Galsanor?", msg, SOURCES.map { it.second },
            if (firstTime) "Omitir" else null,
            { i ->
                ServerLink.setSource(activity, SOURCES[i].first)
                // Un fallo del callback no debe propagarse.
                try { onPicked?.invoke() } catch (_: Exception) {}
            },
            {
                IdleWatcher.suppressed = prevSup
                // Reanuda el temporizador de inactividad.
                try { IdleWatcher.poke() } catch (_: Exception) {}
                // The question is marked as seen on any close, whether an option was picked or
                // skipped.
                if (firstTime) try { ServerLink.markSourceAsked(activity) } catch (_: Exception) {}
            })
        } catch (_: Exception) {
            // Si no se pudo mostrar el diálogo, vuelve el estado previo.
            IdleWatcher.suppressed = prevSup
        }
    }
}
