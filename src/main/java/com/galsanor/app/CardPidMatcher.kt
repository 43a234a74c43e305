/*
 * Predicate that matches any card whose URI value equals the captured card's URI value.
 */
package com.galsanor.app

internal class CardPidMatcher(
    private val card: RecommendationsActivity.Card
) : (RecommendationsActivity.Card) -> Boolean {
    override fun invoke(it: RecommendationsActivity.Card): Boolean = it.getUriValue() == card.getUriValue()
}
