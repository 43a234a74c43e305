package com.galsanor.app

import android.view.GestureDetector
import android.view.MotionEvent

/** Un fling rápido y horizontal hacia la izquierda, sin playlist abierta, cierra la actividad. */
class PlaylistsActivitySwipeBackListener(private val activity: PlaylistsActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Without a start event, dx and dy are 0, so it never closes.
        val dx = e2.x - (e1?.x ?: e2.x)
        val dy = e2.y - (e1?.y ?: e2.y)
        // Requires over 140dp leftward, faster than 1000 px/s, and horizontal travel over 2.2×
        // vertical.
        if (activity.openId == null && dx < -activity.dp(140) && velocityX < -1000 && Math.abs(dx) > Math.abs(dy) * 2.2f) activity.finish()
        return false
    }
}
