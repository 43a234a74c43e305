package com.galsanor.app

/**
 * Name heuristic for children's songs. Phrases are matched as substrings
 * over the normalized (accent-free, lowercase) title+artist, and "kids"
 * as a whole word of the artist.
 *
 * Reuses [Genres.normalize] for accent/case folding so no string is
 * re-accented here.
 */
object KidsFilter {

    private val PHRASES = listOf(
        "infantil", "para ninos", "para los ninos", "for kids",
        "kids song", "nursery", "baby shark", "cocomelon",
        "peppa", "paw patrol", "plim plim", "granja de zenon",
        "cantajuego", "super simple", "little baby bum",
        "vaca lola", "club de lila", "pinkfong", "chuchu tv"
    )

    fun isKids(title: String?, artist: String?): Boolean {
        val t = Genres.normalize(title ?: "")
        val a = Genres.normalize(artist ?: "")
        // Null and blank inputs never count as kids content.
        if (t.isEmpty() && a.isEmpty()) return false
        // Joined with a space, so a phrase can span both fields: title "canciones para" with
        // artist "ninos" gives "canciones para ninos", which matches "para ninos".
        val hay = "$t $a"
        for (p in PHRASES) if (hay.contains(p)) return true
        // Whole-word "kids" in the artist: only when it's a standalone token.
        if (a.split(' ').contains("kids")) return true
        return false
    }
}
