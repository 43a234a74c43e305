/*
 * Adapts a card-click callback into a call to RecommendationsActivity.openCardStatic for the
 * activity captured at construction.
 */
package com.galsanor.app

internal class CardClickHandler(
    private val activity: RecommendationsActivity
) : (RecommendationsActivity.Card) -> Unit {
    override fun invoke(p1: RecommendationsActivity.Card) = onCardClicked(p1)

    private fun onCardClicked(card: RecommendationsActivity.Card) {
        RecommendationsActivity.openCardStatic(activity, card)
    }
}
