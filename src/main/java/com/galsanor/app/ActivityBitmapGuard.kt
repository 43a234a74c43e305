package com.galsanor.app

import android.graphics.Bitmap

/** Drops callbacks when the activity is finishing. */
internal class ActivityBitmapGuard(
    private val activity: RadioActivity,
    private val callback: (Bitmap?) -> Unit
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        // Drops late bitmaps once the activity is finishing, so closing views aren't touched.
        if (activity.isFinishing) return
        callback(bitmap)
    }
}
