package com.galsanor.app

import android.util.Base64

/**
 * Ofuscación ligera de cadenas incrustadas en la app: se guardan en Base64 y
 * XOR con [KEY]. Esto no las protege de verdad, solo evita que aparezcan en claro.
 */
object Secrets {
    private val KEY: ByteArray = "XOR_KEY_PLACEHOLDER".toByteArray()

    /** Decodifica Base64 y deshace el XOR con la clave. */
    fun d(encoded: String): String {
        val raw = Base64.decode(encoded, Base64.DEFAULT)
        val out = ByteArray(raw.size)
        for (i in raw.indices) {
            // The key repeats cyclically: byte i pairs with key byte i mod key length.
            out[i] = (raw[i].toInt() xor KEY[i % KEY.size].toInt()).toByte()
        }
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return String(out)
    }
}
