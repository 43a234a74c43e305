/*
 * Ends a refresh by clearing the shared flag, so new pulls can trigger again, and by hiding the
 * hint.
 */
package com.galsanor.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class RefreshHideAction(
    private val refreshing: Ref.BooleanRef,
    private val hintView: TextView
) : () -> Unit {
    override fun invoke() {
        refreshing.element = false
        hintView.visibility = View.GONE
    }
}
