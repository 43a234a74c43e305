package com.galsanor.app

/** Un podcast del directorio: su id, nombre, autor, género, portada y la dirección de su feed RSS. */
data class Podcast(
    val id: String,
    val title: String,
    val author: String,
    val genre: String,
    val art: String?,
    val feedUrl: String
)
