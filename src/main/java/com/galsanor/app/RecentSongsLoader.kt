/*
 * Marks the captured shown key in the set when it is non-null, then always applies the set to the
 * activity through applyShown.
 */
package com.galsanor.app

import java.util.HashSet

internal class RecentSongsLoader(
    private val shownKey: String?,
    private val activity: RecommendationsActivity,
    private val set: HashSet<String>
) : () -> Unit {
    override fun invoke() = addSongAndRefresh()

    private fun addSongAndRefresh() {
        shownKey?.let { RecommendationsActivity.markShownStatic(activity, set, it) }
        RecommendationsActivity.applyShown(activity, set)
    }
}
