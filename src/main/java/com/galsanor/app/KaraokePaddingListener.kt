/*
 * Sets the lyric list's padding once, from the ScrollView's measured height, so the first and last
 * lines can scroll to about mid-height.
 */
package com.galsanor.app

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView

class KaraokePaddingListener(
    private val scroll: ScrollView,
    private val lines: LinearLayout,
    private val activity: AudioPlayerActivity,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A height of zero or less means the view is not yet measured, so the listener stays
        // registered and tries again on the next layout pass.
        if (scroll.height <= 0) return
        val half = scroll.height / 2
        // Example: a height of 800 gives half 400, so the top padding is 400 minus dp(16) and the
        // bottom padding is 400.
        lines.setPadding(activity.dp(26), half - activity.dp(16), activity.dp(26), half)
        // The listener removes itself here, so the padding is applied only once per registration.
        scroll.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
