/*
 * Sets a loaded bitmap on a queue row's thumbnail only while the view's tag still equals
 * expectedTag, so a row reused for another item is not overwritten; null bitmaps are ignored.
 */
package com.galsanor.app

import android.graphics.Bitmap
import com.galsanor.app.AudioPlayerActivity.QueueAdapter

internal class ImageBitmapCallback(
    private val holder: QueueAdapter.QHolder,
    private val expectedTag: String
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        if (bitmap != null && holder.thumb.tag == expectedTag) {
            holder.thumb.setImageBitmap(bitmap)
        }
    }
}
