/*
 * Invoked with the result of a bitmap load; only a non-null bitmap replaces whatever image the
 * thumb view already shows.
 */
package com.galsanor.app

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Puts a loaded thumbnail on the up-next row's image view. A missing bitmap leaves
 * the view as it is.
 */
internal class ThumbBitmapSetter(private val thumb: ImageView) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) { if (bmp != null) thumb.setImageBitmap(bmp) }
}
