/*
 * Polls the ScrollView's scroll position every 100 ms and calls calibrateLyricDrag once two
 * consecutive readings are equal.
 */
package com.galsanor.app

import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class LyricDragCheck(
    private val sv: ScrollView,
    private val lastY: Ref.IntRef,
    private val activity: AudioPlayerActivity,
) : Runnable {
    override fun run() {
        val y = sv.scrollY
        // lastY is a shared IntRef holding the previous reading. On a mismatch, it stores the new
        // value and reposts this same Runnable.
        if (y == lastY.element) activity.calibrateLyricDrag()
        else { lastY.element = y; sv.postDelayed(this, 100) }
    }
}
