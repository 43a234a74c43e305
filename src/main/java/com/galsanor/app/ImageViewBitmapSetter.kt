/*
 * Shows the bitmap fit-centered in the image view, or falls back to the square logo resource when
 * the load returned null.
 */
package com.galsanor.app

import android.graphics.Bitmap
import android.widget.ImageView

internal class ImageViewBitmapSetter(
    private val imageView: ImageView
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        if (bitmap != null) imageView.setImageBitmap(bitmap)
        else imageView.setImageResource(R.drawable.at_logo_sq)
    }
}
