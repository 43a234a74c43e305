package com.galsanor.app

/** Recorta los espacios de cada parte del subtítulo. */
internal object StationSubtitleTrim : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = s.trim()
}
