/*
 * Formats a genre-and-entries pair as label=size, e.g. "Rock=3" for three entries.
 */
package com.galsanor.app

internal object PairCountLabel : (Pair<GenreMatcher.GenreDef, List<PlaylistStore.Entry>>) -> CharSequence {

    override fun invoke(x: Pair<GenreMatcher.GenreDef, List<PlaylistStore.Entry>>): CharSequence = "${x.first.labelText}=${x.second.size}"
}
