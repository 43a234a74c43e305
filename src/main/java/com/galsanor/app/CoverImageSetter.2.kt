package com.galsanor.app

import android.graphics.Bitmap
import android.widget.ImageView

internal class CoverImageSetter(
    private val view: ImageView
) : (Bitmap?) -> Unit {
    override fun invoke(p1: Bitmap?) = setCoverBitmap(p1)

    private fun setCoverBitmap(bitmap: Bitmap?) {
        // A null bitmap leaves the current image in place.
        bitmap?.let { view.setImageBitmap(it) }
    }
}
