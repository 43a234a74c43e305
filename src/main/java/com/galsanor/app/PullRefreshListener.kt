/*
 * Starts a section refresh when a pull is released and shows a temporary bar, using the
 * isRefreshing flag and the pending request count to block overlapping refreshes.
 */
package com.galsanor.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PullRefreshListener(
    private val isRefreshing: Ref.BooleanRef,
    private val activity: RecommendationsActivity,
    private val pullBar: TextView
) : (Boolean) -> Unit {
    private fun resetPullBar() {
        isRefreshing.element = false
        pullBar.visibility = View.GONE
    }

    override fun invoke(p1: Boolean) = onPullRefresh(p1)

    private fun onPullRefresh(refreshing: Boolean) {
        if (refreshing && !isRefreshing.element && RecommendationsActivity.getPendingRequests(activity) == 0) {
            isRefreshing.element = true
            pullBar.visibility = View.VISIBLE
            pullBar.text = "Recargando…"
            RecommendationsActivity.refreshSectionsStatic(activity)
            // The flag stays set for 400 ms, so repeated refresh callbacks within that window only
            // reach the else branch, which does nothing while the flag is true; afterwards the bar
            // hides.
            pullBar.postDelayed({ resetPullBar() }, 400)
        } else if (!isRefreshing.element) {
            pullBar.visibility = View.GONE
        }
    }
}
