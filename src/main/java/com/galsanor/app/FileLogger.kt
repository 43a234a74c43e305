package com.galsanor.app

import java.io.File

/** Registro de diagnóstico: añade el texto al final de last_error.txt en la carpeta dada. */
object FileLogger {
    fun append(dir: File, text: String) {
        File(dir, "last_error.txt").appendText(text)
    }
}
