/*
 * Sets the received bitmap on the captured image view and leaves the current image untouched when
 * the bitmap is null.
 */
package com.galsanor.app

import android.graphics.Bitmap
import android.widget.ImageView

internal class ThumbImageSetter(
    private val view: ImageView
) : (Bitmap?) -> Unit {
    override fun invoke(p1: Bitmap?) = setThumbBitmap(p1)

    private fun setThumbBitmap(bitmap: Bitmap?) {
        bitmap?.let { view.setImageBitmap(it) }
    }
}
