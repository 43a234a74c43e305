/*
 * Turns a genre-and-entries pair into label=count text, e.g. "Jazz=0" for none.
 */
package com.galsanor.app

internal object PairSizeLabel : (Pair<GenreMatcher.GenreDef, List<PlaylistStore.Entry>>) -> CharSequence {

    override fun invoke(x: Pair<GenreMatcher.GenreDef, List<PlaylistStore.Entry>>): CharSequence = "${x.first.labelText}=${x.second.size}"
}
