/*
 * Handles the end of a pull. A triggered pull starts a refresh unless one is already running; any
 * other case hides the hint when idle. This class sets the shared flag, and the hide action clears
 * it: after 350 ms when a list is selected, otherwise when recommendations finish or a timeout
 * fires.
 */
package com.galsanor.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class RefreshTriggerListener(
    private val refreshing: Ref.BooleanRef,
    private val hintView: TextView,
    private val activity: PlaylistsActivity
) : (Boolean) -> Unit {

    override fun invoke(triggered: Boolean) {
        if (!triggered) {
            invokeNotTriggered()
            return
        }
        // A second trigger while the flag is set is ignored.
        if (refreshing.element) {
            invokeNotTriggered()
            return
        }
        refreshing.element = true
        hintView.visibility = View.VISIBLE
        hintView.text = "Recargando…"

        val refreshComplete: () -> Unit = RefreshHideAction(refreshing, hintView)
        when {
            activity.currentSelectedListId() != null -> {
                activity.refreshContentForSelection()
                hintView.postDelayed({ refreshComplete() }, 350L)
            }
            else -> {
                activity.refreshContentForSelection()
                // Fallback that hides the hint after 60 seconds (60000 ms) even if the
                // recommendation refresh never reports back.
                activity.mainHandler.postDelayed({ refreshComplete() }, 60000L)
                val refreshDone = RefreshDoneCallback(activity, refreshComplete)
                RecommendationEngine.refreshReco(activity, refreshDone)
            }
        }
    }

    private fun invokeNotTriggered() {
        if (!refreshing.element) {
            hintView.visibility = View.GONE
        }
    }
}
