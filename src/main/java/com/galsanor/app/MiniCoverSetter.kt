/*
 * Bitmap-load callback for the mini cover; it compares MusicService.currentUri() with its uri when
 * the bitmap arrives, so a load finishing after the track changed is ignored.
 */
package com.galsanor.app

import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView

/**
 * Shows a loaded cover bitmap in the mini cover view, but only while [uri] is still
 * the current track of MusicService.
 */
internal class MiniCoverSetter(private val uri: Uri, private val imageView: ImageView) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        if (bmp != null && MusicService.currentUri() == uri) {
            // Tint and padding are cleared so the cover fills the view under center-crop.
            imageView.clearColorFilter(); imageView.setPadding(0, 0, 0, 0)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.setImageBitmap(bmp)
        }
    }
}
