/*
 * Detects when a ScrollView has stopped moving by sampling scrollY every 100 ms. It calls
 * activity.onScrollSettled once a sample equals the previous one.
 */
package com.galsanor.app

import android.widget.ScrollView
import kotlin.jvm.internal.Ref

internal class ScrollSettleTask(
    private val scrollView: ScrollView,
    private val lastY: Ref.IntRef,
    private val activity: AudioPlayerActivity
) : Runnable {
    override fun run() {
        val currentY = scrollView.scrollY
        // lastY persists between runs, so if the very first sample already equals lastY, settling
        // is reported immediately.
        if (currentY != lastY.element) {
            lastY.element = currentY
            scrollView.postDelayed(this, 100)  // still moving, check again in 100 ms
        } else {
            activity.onScrollSettled()
        }
    }
}
