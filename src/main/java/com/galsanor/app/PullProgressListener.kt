/*
 * Updates the pull hint label from the reported pull progress, but only while isRefreshing is
 * false and the activity has zero pending requests.
 */
package com.galsanor.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PullProgressListener(
    private val isRefreshing: Ref.BooleanRef,
    private val activity: RecommendationsActivity,
    private val pullText: TextView,
    private val scroll: PullRefreshScrollView
) : (Int) -> Unit {
    override fun invoke(p1: Int) = updatePullText(p1)

    private fun updatePullText(progress: Int) {
        if (!isRefreshing.element && RecommendationsActivity.getPendingRequests(activity) == 0) {
            pullText.visibility = View.VISIBLE
            // At or above pullThresholdPx the release prompt shows; below it the pull prompt
            // shows.
            pullText.text = if (progress >= scroll.pullThresholdPx) "Suelta para recargar" else "Desliza para recargar"
        }
    }
}
