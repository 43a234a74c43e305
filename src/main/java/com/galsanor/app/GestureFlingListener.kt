/*
 * Turns a horizontal fling on the player screen into one of two actions: a rightward fling runs
 * forwardRefreshTime, and a leftward one calls setKeepScreenOn and then finishes the activity.
 */
package com.galsanor.app

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

internal class GestureFlingListener(
    private val activity: AudioPlayerActivity
) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(
        e1: MotionEvent?, e2: MotionEvent,
        velocityX: Float, velocityY: Float
    ): Boolean {
        // Returning false leaves the gesture unconsumed when there is no start event or when
        // tvConnected or lyricsVisible is set.
        if (e1 == null || activity.tvConnected || activity.lyricsVisible) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        val th = dpToPxFor(activity, 90).toFloat()
        return when {
            // A fling counts only if it passes th, its vertical drift stays under 60% of the
            // horizontal distance (dx 200 allows |dy| up to 119), and its velocity exceeds 400 in
            // the same direction.
            dx > th   && abs(dy) < abs(dx) * 0.6f && velocityX >  400f -> { forwardRefreshTime(activity); true }
            dx < -th  && abs(dy) < abs(dx) * 0.6f && velocityX < -400f -> { setKeepScreenOn(activity, true); activity.finish(); true }
            else -> false
        }
    }
}
