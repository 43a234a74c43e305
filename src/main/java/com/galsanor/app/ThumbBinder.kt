/*
 * Puts a loaded Bitmap into a queue row's thumbnail only while that row still shows the URL the
 * load was started for.
 */
package com.galsanor.app

import android.graphics.Bitmap

internal class ThumbBinder(
    private val holder: AudioPlayerActivity.QueueAdapter.QHolder,
    private val thumbUrl: String?,
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        // Comparing the view's tag with thumbUrl stops a late result from replacing the image of a
        // holder since tagged with another URL. A null bitmap leaves the view unchanged.
        if (bmp != null && holder.thumb.tag == thumbUrl) holder.thumb.setImageBitmap(bmp)
    }
}
