/*
 * Holds a fixed catalog of music genres and decides whether a track belongs to one. Each genre has
 * a display label, a search query and a keyword list. To test a track, its uploader and title are
 * joined, then lowercased and stripped of accents by normalize2. The result is checked for any of
 * the genre's keys as a plain substring. Labels are looked up by exact string equality, so callers
 * must pass them with the same accents and case.
 */
package com.galsanor.app

object GenreMatcher {
    /**
     * Keys must be written lowercase and unaccented, because only the track text is normalized and
     * the keys are compared as they stand.
     */
    val genres = listOf(
        GenreDef("Salsa", "salsa éxitos", listOf("salsa","marc anthony","hector lavoe","celia cruz","ruben blades","willie colon","gilberto santa rosa","victor manuelle","grupo niche","oscar de leon","frankie ruiz","eddie santiago","jerry rivera","la india")),
        GenreDef("Cumbia", "cumbia peruana éxitos", listOf("cumbia","grupo 5","agua marina","armonia 10","los mirlos","juaneco","corazon serrano","la bella luz","hermanos yaipen","los destellos","kaliente","papillon")),
        GenreDef("Huayno", "huayno peruano", listOf("huayno","dina paucar","sonia morales","alicia delgado","flor pucarina","pastorita huaracina","william luna","antologia","chinito del ande")),
        GenreDef("Rock", "rock en español éxitos", listOf("rock","soda stereo","enanitos verdes","hombres g","vilma palma","andres calamaro","fito paez","charly garcia","libido","mar de copas","pedro suarez vertiz","los prisioneros","caifanes")),
        GenreDef("Pop", "pop latino éxitos", listOf("shakira","ricky martin","chayanne","thalia","paulina rubio","jesse y joy","jesse & joy","reik","sin bandera","alejandro sanz","carlos rivera","camila")),
        GenreDef("Reguetón", "reguetón éxitos", listOf("regueton","daddy yankee","bad bunny","karol g","feid","rauw alejandro","j balvin","maluma","anuel","wisin","don omar","farruko","yandel","arcangel")),
        GenreDef("Baladas", "baladas románticas inolvidables", listOf("balada","jose jose","camilo sesto","roberto carlos","julio iglesias","ricardo montaner","cristian castro","leo dan","nino bravo","raphael","jose luis perales","pimpinela","dyango","luis miguel")),
        GenreDef("Bachata", "bachata éxitos", listOf("bachata","romeo santos","aventura","prince royce","frank reyes","raulin rodriguez","zacarias ferreira")),
        GenreDef("Vallenato", "vallenato éxitos", listOf("vallenato","diomedes diaz","carlos vives","binomio de oro","jorge celedon","silvestre dangond","rafael orozco","los diablitos")),
        GenreDef("Merengue", "merengue éxitos", listOf("merengue","wilfrido vargas","eddy herrera","hermanos rosario","fernando villalona","olga tanon","sergio vargas","juan luis guerra")),
        GenreDef("Cristiana", "alabanzas cristianas", listOf("cristiana","alabanza","adoracion","jesus adrian romero","marcos witt","lilly goodman","alex campos","miel san marcos","barak","hillsong")),
        GenreDef("Electrónica", "electro house", listOf("electronica","electro","electro house","david guetta","calvin harris","martin garrix","tiesto","avicii","marshmello","alan walker","skrillex","kygo","zedd")),
    )

    /**
     * Returns null when no label is exactly equal; for example "Regueton" finds nothing, since the
     * stored label is "Reguetón".
     */
    fun findByLabel(label: String) = genres.find { it.label == label }

    fun matchesTitle(def: GenreDef, uploader: String?, title: String): Boolean {
        // A null uploader becomes an empty string. For example, uploader null and title "Héctor
        // Lavoe - Periódico" yield " hector lavoe - periodico", which contains the Salsa key
        // "hector lavoe".
        val text = normalize2("${uploader ?: ""} $title")
        if (def.keys.isEmpty()) return false
        // Matching is substring-based, so a key such as "rock" also hits any longer word that
        // contains it.
        return def.keys.any { text.contains(it) }
    }

    // Lowercases and strips combining accent marks so keys match regardless of diacritics
    fun normalize2(input: String): String {
        val lower = input.lowercase()
        val nfdNormalized = java.text.Normalizer.normalize(lower, java.text.Normalizer.Form.NFD)
        // After NFD, "ñ" is "n" followed by a combining tilde, and removing the Mn run leaves "n",
        // so "España" becomes "espana".
        val unaccented = "\\p{Mn}+".toRegex().replace(nfdNormalized, "")
        return unaccented
    }

    data class GenreDef(val label: String, val query: String, val keys: List<String>) {
        override fun toString(): String = "Def(label=$label, query=$query, keys=$keys)"
    }
}
