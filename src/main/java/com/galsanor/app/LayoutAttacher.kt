/*
 * Callback that passes each LinearLayout it receives to RecommendationsActivity.setContainerRow
 * along with the activity captured at construction.
 */
package com.galsanor.app

import android.widget.LinearLayout

internal class LayoutAttacher(
    private val activity: RecommendationsActivity
) : (LinearLayout) -> Unit {
    override fun invoke(p1: LinearLayout) = attachLayout(p1)

    private fun attachLayout(layout: LinearLayout) {
        RecommendationsActivity.setContainerRow(activity, layout)
    }
}
