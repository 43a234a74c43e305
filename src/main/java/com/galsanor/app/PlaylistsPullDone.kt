package com.galsanor.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Al terminar el pull-to-refresh: oculta el indicador y desbloquea. */
private class PlaylistsPullDone(
    private val pullRefreshing: Ref.BooleanRef,
    private val pullBar: TextView
) : () -> Unit {
    override fun invoke() {
        // Clearing the flag allows a new pull and lets the bar text follow the drag again.
        pullRefreshing.element = false
        pullBar.visibility = View.GONE
    }
}
