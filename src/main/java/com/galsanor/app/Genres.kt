/*
 * Holds a fixed list of genre definitions, each pairing a display label with a search query and
 * lowercase, accent-free match keys. byLabel finds a definition by its exact label. matches tests
 * whether a song belongs to a definition: it runs artist and title through normalize and looks for
 * any key as a substring. Only the song text is normalized, so keys must already be lowercase and
 * accent-free.
 */
package com.galsanor.app

import java.text.Normalizer

/** Géneros con su búsqueda y las claves para reconocer, por artista y título, a qué género
 *  pertenece una canción. */
object Genres {
    /**
     * byLabel compares label exactly, with case and accents, so "Reguetón" must be passed with its
     * accent.
     */
    data class Def(val label: String, val query: String, val keys: List<String>)

    /**
     * Matching is by substring, so a short key such as "rock" also hits longer words that contain
     * it. A song whose text holds keys from several entries matches each of those entries.
     */
    val ALL: List<Def> = listOf(
        Def("Salsa", "salsa éxitos",
            listOf("salsa", "marc anthony", "hector lavoe", "celia cruz", "ruben blades", "willie colon",
                   "gilberto santa rosa", "victor manuelle", "grupo niche", "oscar de leon", "frankie ruiz",
                   "eddie santiago", "jerry rivera", "la india")),
        Def("Cumbia", "cumbia peruana éxitos",
            listOf("cumbia", "grupo 5", "agua marina", "armonia 10", "los mirlos", "juaneco", "corazon serrano",
                   "la bella luz", "hermanos yaipen", "los destellos", "kaliente", "papillon")),
        Def("Huayno", "huayno peruano",
            listOf("huayno", "dina paucar", "sonia morales", "alicia delgado", "flor pucarina", "pastorita huaracina",
                   "william luna", "antologia", "chinito del ande")),
        Def("Rock", "rock en español éxitos",
            listOf("rock", "soda stereo", "enanitos verdes", "hombres g", "vilma palma", "andres calamaro",
                   "fito paez", "charly garcia", "libido", "mar de copas", "pedro suarez vertiz", "los prisioneros", "caifanes")),
        Def("Pop", "pop latino éxitos",
            listOf("shakira", "ricky martin", "chayanne", "thalia", "paulina rubio", "jesse y joy", "jesse & joy",
                   "reik", "sin bandera", "alejandro sanz", "carlos rivera", "camila")),
        Def("Reguetón", "reguetón éxitos",
            listOf("regueton", "daddy yankee", "bad bunny", "karol g", "feid", "rauw alejandro", "j balvin",
                   "maluma", "anuel", "wisin", "don omar", "farruko", "yandel", "arcangel")),
        Def("Baladas", "baladas románticas inolvidables",
            listOf("balada", "jose jose", "camilo sesto", "roberto carlos", "julio iglesias", "ricardo montaner",
                   "cristian castro", "leo dan", "nino bravo", "raphael", "jose luis perales", "pimpinela", "dyango", "luis miguel")),
        Def("Bachata", "bachata éxitos",
            listOf("bachata", "romeo santos", "aventura", "prince royce", "frank reyes", "raulin rodriguez", "zacarias ferreira")),
        Def("Vallenato", "vallenato éxitos",
            listOf("vallenato", "diomedes diaz", "carlos vives", "binomio de oro", "jorge celedon", "silvestre dangond", "rafael orozco", "los diablitos")),
        Def("Merengue", "merengue éxitos",
            listOf("merengue", "wilfrido vargas", "eddy herrera", "hermanos rosario", "fernando villalona", "olga tanon", "sergio vargas", "juan luis guerra")),
        Def("Cristiana", "alabanzas cristianas",
            listOf("cristiana", "alabanza", "adoracion", "jesus adrian romero", "marcos witt", "lilly goodman", "alex campos", "miel san marcos", "barak", "hillsong")),
        Def("Electrónica", "electro house",
            listOf("electronica", "electro", "electro house", "david guetta", "calvin harris", "martin garrix",
                   "tiesto", "avicii", "marshmello", "alan walker", "skrillex", "kygo", "zedd"))
    )

    /**
     * Returns null when no label is equal; "salsa" finds nothing because the stored label is
     * "Salsa".
     */
    fun byLabel(label: String): Def? = ALL.firstOrNull { it.label == label }

    fun normalize(s: String): String {
        val lower = s.lowercase()
        // NFD splits each accented letter into its base letter and combining marks, and the regex
        // then deletes every nonspacing mark. Lowercasing comes first, so "Canción" becomes
        // "cancion" and "Año" becomes "ano".
        val noAccents = Normalizer.normalize(lower, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        return noAccents
    }

    /** ¿Esta canción (artista+título) pertenece al género? Basta con que alguna clave aparezca como
     *  subcadena del texto normalizado. */
    fun matches(def: Def, artist: String?, title: String): Boolean {
        // A null artist becomes an empty string, leaving a leading space. The space keeps artist
        // and title words apart, yet a key can still span both: artist "Grupo" with title "5"
        // matches "grupo 5".
        val hay = normalize(((artist ?: "") + " " + title))
        // Returns false when keys is empty.
        return def.keys.any { k -> hay.contains(k) }
    }
}
