/*
 * Handles the release of a pull: a qualifying release starts one reload, and the bar shows until
 * the reload ends.
 */
package com.galsanor.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PlaylistsPullRelease(
    private val pullRefreshing: Ref.BooleanRef,
    private val pullBar: TextView,
    private val activity: PlaylistsActivity
) : (Boolean) -> Unit {
    override fun invoke(go: Boolean) {
        // The shared flag blocks a second reload until the done callback clears it.
        if (go && !pullRefreshing.element) {
            pullRefreshing.element = true
            pullBar.visibility = View.VISIBLE
            pullBar.text = "Recargando…"
            val done: () -> Unit = {
                pullRefreshing.element = false
                pullBar.visibility = View.GONE
            }
            // With no playlist open, recommendations are also refetched, and the bar hides only
            // after their callback runs on the UI thread.
            if (activity.openId == null) {
                activity.refresh()
                LokyLists.refreshReco(activity, { ok -> activity.runOnUiThread {
                    if (!activity.isFinishing) {
                        activity.refresh()
                        done()
                    }
                } })
            } else {
                activity.refresh()
                // Keeps the indicator visible for 350 ms after the local refresh.
                pullBar.postDelayed({ done() }, 350)
            }
        } else if (!pullRefreshing.element) {
            // A release below the threshold only hides the hint.
            pullBar.visibility = View.GONE
        }
    }
}
