package com.galsanor.app

import android.graphics.Bitmap
import android.widget.ImageView

/** Volcado de la miniatura al ImageView solo si la fila sigue mostrando la misma URL. */
internal class TaggedThumbSetter(private val thumb: ImageView, private val url: String) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        // The tag check drops late bitmaps once the row shows another URL; null changes nothing.
        if (bmp != null && thumb.tag == url) thumb.setImageBitmap(bmp)
    }
}
