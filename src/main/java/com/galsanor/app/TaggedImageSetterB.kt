package com.galsanor.app

import android.graphics.Bitmap
import android.widget.ImageView

/** Sets bitmap only when ImageView tag still matches the expected key. */
internal class TaggedImageSetterB(
    private val imageView: ImageView,
    private val expectedTag: String
) : (Bitmap?) -> Unit {

    /**
     * Drops the bitmap if it is null or the view's tag has changed, since the view may now show
     * another key.
     */
    fun applyBitmap(bitmap: Bitmap?) {
        if (bitmap == null || imageView.tag != expectedTag) return
        imageView.setImageBitmap(bitmap)
    }

    override fun invoke(bitmap: Bitmap?) = applyBitmap(bitmap)
}
