package com.galsanor.app

/** Trims surrounding whitespace from a string. */
internal object TrimStringMapper : (String) -> CharSequence {
    /**
     * A blank string becomes empty; this fits joinToString's transform parameter.
     */
    override fun invoke(value: String): CharSequence = value.trim()
}
