package com.galsanor.app

/** Muestra el bitmap recibido en [imageView] si no es nulo. */
internal class CoverImageSetter(
    private val imageView: android.widget.ImageView
) : (android.graphics.Bitmap?) -> Unit {
    override fun invoke(bitmap: android.graphics.Bitmap?) {
        // A null bitmap leaves the image already shown in place.
        bitmap?.let { imageView.setImageBitmap(it) }
    }
}
