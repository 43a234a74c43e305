/*
 * Updates the pull indicator during a drag, switching its prompt once the drag distance reaches
 * the scroll view's threshold.
 */
package com.galsanor.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Texto/estado del indicador según cuánto se ha estirado el pull. */
internal class PlaylistsPullHint(
    private val pullRefreshing: Ref.BooleanRef,
    private val pullBar: TextView,
    private val scroll: PullRefreshScrollView
) : (Int) -> Unit {
    override fun invoke(dy: Int) {
        // Does nothing during a reload, so the reloading text stays shown.
        if (pullRefreshing.element) return
        pullBar.visibility = View.VISIBLE
        // A drag exactly at the threshold already shows the release prompt.
        pullBar.text = if (dy >= scroll.pullThresholdPx) "Suelta para recargar" else "Desliza para recargar"
    }
}
