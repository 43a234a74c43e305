/*
 * Matches any card whose block key, built from title and artist name, equals the captured card's
 * key; other card fields are ignored.
 */
package com.galsanor.app

internal class CardKeyMatcher(
    private val card: RecommendationsActivity.Card
) : (RecommendationsActivity.Card) -> Boolean {
    override fun invoke(it: RecommendationsActivity.Card): Boolean =
        CardKeyUtils.buildBlockKey(it.getTitleText(), it.getArtistName()) ==
            CardKeyUtils.buildBlockKey(card.getTitleText(), card.getArtistName())
}
