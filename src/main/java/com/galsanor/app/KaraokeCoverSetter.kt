/*
 * Callback that shows a received bitmap in img and keeps the current image when the bitmap is
 * null.
 */
package com.galsanor.app

import android.graphics.Bitmap
import android.widget.ImageView

class KaraokeCoverSetter(
    private val img: ImageView
) : (Bitmap?) -> Unit {
                                                    override fun invoke(bmp: Bitmap?) {
                                                        if (bmp != null) img.setImageBitmap(bmp)
                                                    }
                                                }
