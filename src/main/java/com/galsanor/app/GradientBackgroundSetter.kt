/*
 * Bitmap callback that paints the layout with a top-to-bottom gradient, fading from a tint of the
 * bitmap's dominant color to fully transparent.
 */
package com.galsanor.app

import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout

/** Tints the layout with a gradient from the bitmap's dominant color while its tag still matches. */
internal class GradientBackgroundSetter(
    private val layout: LinearLayout,
    private val expectedTag: String,
    private val activity: PlaylistsActivity,
    private val colors: ThemeHelper.Palette
) : (Bitmap?) -> Unit {

    fun applyGradient(bitmap: Bitmap?) {
        // Skips null bitmaps and layouts whose tag has changed, so a late result cannot overwrite
        // the current background.
        if (bitmap == null || layout.tag != expectedTag) return
        val dominant = activity.dominantColorOf(bitmap)
        // The night theme blends with opaque black (-16777216) at 0.5, and the day theme blends
        // with white (-1) at 0.38.
        val startColor = if (colors.isNightTheme) {
            activity.blendColor(dominant, -16777216, 0.5f)
        } else {
            activity.blendColor(dominant, -1, 0.38f)
        }
        layout.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(startColor, 0x00000000)
        )
    }

    override fun invoke(bitmap: Bitmap?) = applyGradient(bitmap)
}
