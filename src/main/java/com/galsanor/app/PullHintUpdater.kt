/*
 * For each pull distance, shows the hint with the release prompt once the distance reaches the
 * scroll view's threshold, and the pull prompt before that. Nothing changes while a refresh is
 * running.
 */
package com.galsanor.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PullHintUpdater(
    private val refreshing: Ref.BooleanRef,
    private val hintView: TextView,
    private val scroll: PullRefreshScrollView
) : (Int) -> Unit {
    override fun invoke(pull: Int) {
        if (!refreshing.element) {
            hintView.visibility = View.VISIBLE
            hintView.text =
                if (pull >= scroll.pullThresholdPx) "Suelta para recargar" else "Desliza para recargar"
        }
    }
}
