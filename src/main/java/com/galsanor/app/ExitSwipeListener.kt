package com.galsanor.app

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

class ExitSwipeListener(private val activity: AudioPlayerActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // No start event means no distance to measure. Flings that began on the cover or the seek
        // bar are ignored here.
        if (e1 == null || activity.downOnCover || activity.downOnSeek) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // A fast horizontal fling of at least 90dp: right opens the queue, left leaves the player
        if (dx > activity.dp(90) && abs(dy) < abs(dx) * 0.6f && velocityX > 400f) { activity.showQueueDialog(); return true }
        if (dx < -activity.dp(90) && abs(dy) < abs(dx) * 0.6f && velocityX < -400f) { activity.swipeExit = true; activity.finish(); return true }
        return false
    }
}
