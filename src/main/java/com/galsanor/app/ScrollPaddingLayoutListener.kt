package com.galsanor.app

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/** Tras el primer layout, ajusta el padding vertical de [sliderLayout] a la mitad de la altura de [scrollView]. */
class ScrollPaddingLayoutListener(
    private val scrollView: android.widget.ScrollView,
    private val sliderLayout: LinearLayout,
    private val activity: AudioPlayerActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Height is 0 until the first measure, so the listener stays registered until a real
        // height arrives.
        if (scrollView.height > 0) {
            val half = scrollView.height / 2
            sliderLayout.setPadding(AudioPlayerActivity.dpToPxFor(activity, 26), half - AudioPlayerActivity.dpToPxFor(activity, 16), AudioPlayerActivity.dpToPxFor(activity, 26), half)
            // Removed after the first non-zero height, so the padding is set only once. For
            // example, a height of 800 px gives a top of 400 px minus 16 dp and a bottom of 400
            // px.
            scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
