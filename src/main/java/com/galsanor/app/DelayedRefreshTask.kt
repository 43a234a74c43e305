/*
 * Zero-argument task that forwards the captured activity, integer i and string set to
 * RecommendationsActivity.runSection when invoked.
 */
package com.galsanor.app

import java.util.HashSet

internal class DelayedRefreshTask(
    private val activity: RecommendationsActivity,
    private val i: Int,
    private val set: HashSet<String>
) : () -> Unit {
    override fun invoke() = runDelayed()

    private fun runDelayed() {
        RecommendationsActivity.runSection(activity, i, set)
    }
}
