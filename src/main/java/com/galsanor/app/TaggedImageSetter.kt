/*
 * Applies a loaded bitmap only while the view's tag still equals the captured tag; null bitmaps
 * and retagged views are left unchanged.
 */
package com.galsanor.app

import android.graphics.Bitmap
import android.widget.ImageView

internal class TaggedImageSetter(
    private val view: ImageView,
    private val tag: String
) : (Bitmap?) -> Unit {
    override fun invoke(p1: Bitmap?) = setBitmapIfTagMatches(p1)

    private fun setBitmapIfTagMatches(bitmap: Bitmap?) {
        if (bitmap != null && view.tag == tag) {
            view.setImageBitmap(bitmap)
        }
    }
}
