package com.galsanor.app

/** Recorta los espacios de cada parte del subtítulo. */
internal object RadioActivityStationTileSub : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence = s.trim()
}
