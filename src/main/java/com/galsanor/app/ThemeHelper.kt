/*
 * Builds the app's theme colors, drawables, animators and a few text and time helpers from a
 * context. Most methods ask WindowThemer which case applies: black theme, dark theme, dark mode or
 * day. getPalette combines that answer with ColorPalette's accent pair into a Palette, which the
 * drawable builders then read. Shapes are GradientDrawables, often stacked in LayerDrawables with
 * insets, and all sizes go through dpToPx so they scale with density. Animators loop colors or
 * alpha on a drawable the caller passes in, unless the stored reduced-motion preference is set, in
 * which case they return an instant animator that changes nothing.
 */
package com.galsanor.app

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ThemeHelper {

    /**
     * Key of the boolean in the "atomdown" preferences that is24HourFormat reads; when it is
     * absent, 12-hour time is used.
     */
    const val PREF_HOUR_24 = "pref_hour_24"

    /**
     * These fixed colors do not depend on the context, so drawables that use them directly, such
     * as createOutlinedDot and createProgressTrack, look the same in every theme state.
     */
    private val accentCyan  = Color.parseColor("#00DDEA")
    private val accentTeal  = Color.parseColor("#03CAAE")
    private val accentMint  = Color.parseColor("#7CF2A8")
    private val accentPink  = Color.parseColor("#FF2E88")

    private val nightBackground = Color.parseColor("#060B38")
    private val nightSurface    = Color.parseColor("#0A123C")
    private val borderLight     = Color.parseColor("#D7E0EC")

    fun isReducedMotion(context: Context): Boolean {
        // Only the exact stored string "reduced" turns reduced motion on. A missing key falls back
        // to "full", so any other value, or none at all, gives false.
        return context.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getString("pref_animations", "full") == "reduced"
    }
    fun getAccentCyan(): Int   = accentCyan
    fun getBorderLight(): Int  = borderLight
    fun getAccentTeal(): Int   = accentTeal
    fun getAccentMint(): Int   = accentMint
    fun getNightBackground(): Int = nightBackground
    fun getNightSurface(): Int = nightSurface

    /**
     * The color set most builders read. night is true in both of getPalette's dark branches, and
     * the getters below return the same values as the constructor properties.
     */
    data class Palette(
        val night: Boolean,
        val textPrimary: Int,
        val textSecondary: Int,
        val accent: Int,
        val accent2: Int,
    ) {
        val isNightTheme get() = night
        val textPrimaryColor get() = textPrimary
        val textSecondaryColor get() = textSecondary
        val accentColor get() = accent
    }
    typealias ThemeColors = Palette

    fun getPalette(context: Context): Palette {
        // The dark-theme check comes first, so when it is true isDarkMode is never consulted. Both
        // dark branches keep the accent pair exactly as ColorPalette returns it.
        if (WindowThemer.isDarkTheme(context)) {
            val (accent, accent2) = ColorPalette.getAccentPair(context)
            return Palette(
                true,
                Color.WHITE,
                Color.parseColor("#9AA7C7"),
                accent,
                accent2
            )
        }
        val isDusk = WindowThemer.isDarkMode(context)
        val (accent, accent2) = ColorPalette.getAccentPair(context)

        return if (isDusk) {
            Palette(
                true,
                Color.WHITE,
                Color.parseColor("#B8C8F2"),
                accent,
                accent2
            )
        } else {
            // The day branch darkens both accents with scaleColor, which multiplies each channel.
            // An accent channel of 220 becomes 121 here, and the same channel in accent2 becomes
            // 132.
            Palette(
                false,
                Color.parseColor("#0E1B2E"),
                Color.parseColor("#5B6B82"),
                scaleColor(accent, 0.55f),
                scaleColor(accent2, 0.60f),
            )
        }
    }

    /**
     * Builds a fresh Palette on each call, so on the day style this is the darkened accent, not
     * the raw one from ColorPalette.
     */
    fun getAccent(context: Context): Int    = getPalette(context).accent

    fun getSurfaceColor(context: Context): Int {
        // Checked from black theme to dark theme to dark mode, and white otherwise; the first
        // match wins.
        if (WindowThemer.isBlackTheme(context)) {
            return Color.parseColor("#0A0A0A")
        }
        if (WindowThemer.isDarkTheme(context)) {
            return Color.parseColor("#131A2E")
        }
        return if (WindowThemer.isDarkMode(context)) nightSurface else Color.WHITE
    }

    fun getAccentTextColor(context: Context): Int {
        // A luma above 0.55 counts as a light accent and gets the fixed text color; a pure white
        // accent has luminance 1.0 and takes that branch.
        return if (getLuminance(getPalette(context).accent) > 0.55f) {
            Color.parseColor("#052631")
        } else {
            Color.WHITE
        }
    }

    fun createCardDrawable(context: Context): Drawable {
        // Night styling here follows WindowThemer.isDarkMode alone, not Palette.night.
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)
        val strokeColor = if (isNight) palette.accent else palette.accent2
        return GradientDrawable().apply {
            cornerRadius = dpToPx(context, 16).toFloat()
            // At night the fill is the stroke color at alpha 26, about 10% opacity; on day it is
            // plain white.
            setColor(if (isNight) withAlpha(strokeColor, 26) else Color.WHITE)
            // The stroke is one pixel thicker than 1dp after truncation: at density 2.75, dpToPx
            // gives 2, so the stroke is 3 px.
            setStroke((dpToPx(context, 1) + 1).coerceAtLeast(1), strokeColor)
        }
    }

    fun createPopupDrawable(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)
        return GradientDrawable().apply {
            cornerRadius = dpToPx(context, 24).toFloat()
            // Fills at alpha 230 and 224 are about 90% and 88% opaque, so content behind the popup
            // shows through slightly.
            setColor(
                if (WindowThemer.isBlackTheme(context)) Color.argb(230, 10, 10, 10)
                else if (WindowThemer.isDarkTheme(context)) Color.argb(230, 19, 26, 46)
                else if (isNight) Color.argb(224, 10, 18, 60)
                else Color.WHITE
            )
            // The stroke has no black-theme case of its own. The dark theme is tested first, then
            // dark mode with the accent at 40%, and borderLight otherwise.
            setStroke(
                dpToPx(context, 1),
                if (WindowThemer.isDarkTheme(context)) Color.parseColor("#263252")
                else if (isNight) withAlpha(palette.accent, 102)
                else borderLight
            )
        }
    }

    fun createSurfaceDrawable(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)
        return GradientDrawable().apply {
            cornerRadius = dpToPx(context, 28).toFloat()
            // Eight-digit strings are parsed with alpha first, then red, green and blue, so these
            // fills are about 95% and 93% opaque.
            setColor(
                if (WindowThemer.isBlackTheme(context)) Color.parseColor("#F20A0A0A")
                else if (WindowThemer.isDarkTheme(context)) Color.parseColor("#F20E1526")
                else if (isNight) Color.parseColor("#ED0A123C")
                else Color.WHITE
            )
            setStroke(
                dpToPx(context, 1),
                if (WindowThemer.isDarkTheme(context)) Color.parseColor("#263252")
                else if (isNight) withAlpha(palette.accent, 128)
                else borderLight
            )
        }
    }

    fun createSheetDrawable(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)
        val isDark = WindowThemer.isDarkTheme(context)
        // The dark theme is tested before dark mode. Each dark case gets a vertical two-color
        // gradient, while day gets a plain white shape.
        val bg = when {
            isDark -> GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#151D33"),
                    Color.parseColor("#0F1729"),
                )
            )
            isNight -> GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#0C153F"),
                    Color.parseColor("#070C29"),
                )
            )
            else -> GradientDrawable().apply { setColor(Color.WHITE) }
        }
        // Corner radius and stroke are set after the when, so all three branches share them.
        return bg.apply {
            cornerRadius = dpToPx(context, 28).toFloat()
            setStroke(
                dpToPx(context, 1),
                when {
                    isDark -> Color.parseColor("#263252")
                    // This is the accent at alpha 46, about 18% opacity.
                    isNight -> withAlpha(palette.accent, 46)
                    else -> borderLight
                }
            )
        }
    }

    fun createHeaderGradient(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        // The gradient runs diagonally from top-left to bottom-right. The day case passes two
        // whites, so it draws a flat fill through the same gradient path.
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            when {
                WindowThemer.isBlackTheme(context) -> intArrayOf(
                    Color.parseColor("#101010"),
                    Color.parseColor("#0A0A0A"),
                )
                WindowThemer.isDarkTheme(context) -> intArrayOf(
                    Color.parseColor("#1B2745"),
                    Color.parseColor("#0D2436"),
                )
                isNight -> intArrayOf(
                    Color.parseColor("#152258"),
                    Color.parseColor("#09303B"),
                )
                else -> intArrayOf(Color.WHITE, Color.WHITE)
            },
        ).apply {
            cornerRadius = dpToPx(context, 16).toFloat()
        }
    }

    fun getInvertedTextColor(context: Context): Int {
        return if (WindowThemer.isDarkMode(context)) Color.WHITE else Color.parseColor("#0B0B0D")
    }

    /**
     * Returns white at both ends of the luminance range and the fixed color only in between.
     * Luminance 0.7 gives the fixed color, while 0.95 and 0.4 both give white.
     */
    fun getContrastTextColor(context: Context): Int {
        val luminance = getLuminance(getPalette(context).accent)
        return if (luminance > 0.88f || luminance <= 0.55f) Color.WHITE else Color.parseColor("#052631")
    }

    fun createSeekBarDrawable(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val trackBg = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 2).toFloat()
            setColor(if (isNight) withAlpha(Color.WHITE, 82) else withAlpha(Color.BLACK, 64))
            // setSize gives the track an intrinsic height of 4dp and no intrinsic width, so it
            // stretches to the bar's width.
            setSize(0, dpToPx(context, 4))
        }
        val trackProgress = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 2).toFloat()
            setColor(if (isNight) Color.WHITE else getAccent(context))
            setSize(0, dpToPx(context, 4))
        }
        // ClipDrawable shows only the left part of the progress layer, in proportion to its level,
        // which runs from 0 to 10000.
        val clipDrawable = android.graphics.drawable.ClipDrawable(
            trackProgress,
            Gravity.LEFT,
            android.graphics.drawable.ClipDrawable.HORIZONTAL
        )
        return LayerDrawable(arrayOf(trackBg, clipDrawable)).apply {
            // ProgressBar and SeekBar look up these layer ids to find the background and to set
            // the level on the progress layer.
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
            // Adds 12dp above and below both layers. The drawn track is therefore the bounds'
            // height minus 24dp, and the LayerDrawable's intrinsic height becomes 28dp.
            val vPad = dpToPx(context, 12)
            setLayerInset(0, 0, vPad, 0, vPad)
            setLayerInset(1, 0, vPad, 0, vPad)
        }
    }

    fun createAccentDot(context: Context): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(getAccent(context))
        }
    }

    fun createAccentCircleDrawable(context: Context): Drawable {
        val palette = getPalette(context)

        // The halo fills the full bounds at about 18% accent. The circle is inset 3dp on every
        // side, so a band of halo shows around its 2dp accent stroke.
        val halo = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(palette.accent, 46))
        }

        val circle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(palette.accent, 26))
            setStroke(dpToPx(context, 2), palette.accent)
        }

        val bg = LayerDrawable(arrayOf(halo, circle))
        val inset = dpToPx(context, 3)
        // Index 1 is the circle, the second array entry; layer 0 keeps the full bounds.
        bg.setLayerInset(1, inset, inset, inset, inset)
        return bg
    }

    fun createRingDrawable(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)

        val outerRing = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(palette.accent, 31))
        }

        val innerRing = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // At night the inner fill is mostly transparent (alpha 89, about 35%); on day it is
            // about 90% white.
            setColor(if (isNight) Color.argb(89, 14, 22, 54) else Color.argb(230, 255, 255, 255))
            setStroke(dpToPx(context, 2), withAlpha(palette.accent, 204))
        }

        val bg = LayerDrawable(arrayOf(outerRing, innerRing))
        val inset = dpToPx(context, 3)
        bg.setLayerInset(1, inset, inset, inset, inset)
        return bg
    }

    fun createDotsDrawable(context: Context): Drawable {
        // alphas, insets and layerInsets are matched by index, so computeAlphaSteps must return at
        // most four values. Each value becomes one layer.
        val alphas = computeAlphaSteps(context)
        val insets = intArrayOf(5, 3, 1, 0)

        val dots = alphas.mapIndexed { index, alpha ->
            GradientDrawable().apply {
                // Corner radii come out as 29, 27, 25 and 24dp, from the outermost layer inward.
                cornerRadius = dpToPx(context, insets[index] + 24).toFloat()
                setColor(Color.argb(alpha, 0, 0, 0))
            }
        }

        val bg = LayerDrawable(dots.toTypedArray())
        // Insets are left, top, right and bottom in dp. Each layer is smaller than the one before,
        // and its bottom inset is 3dp larger than its top, so the stack sits above center. Later
        // layers draw on top, so the translucent black overlaps darken toward the middle.
        val layerInsets = arrayOf(
            intArrayOf(1, 0, 1, 3),
            intArrayOf(3, 2, 3, 5),
            intArrayOf(5, 4, 5, 7),
            intArrayOf(6, 5, 6, 8)
        )
        for (index in dots.indices) {
            val inset = layerInsets[index]
            bg.setLayerInset(
                index,
                dpToPx(context, inset[0]),
                dpToPx(context, inset[1]),
                dpToPx(context, inset[2]),
                dpToPx(context, inset[3])
            )
        }
        return bg
    }

    fun createPillDrawable(context: Context): Drawable {
        val palette = getPalette(context)
        // An accent with luminance above 0.88 is replaced by fixed colors for both fill and glow.
        // Otherwise luminance is at most 0.88, and getAdjustedAccent returns palette.accent.
        val trackFill = if (getLuminance(palette.accent) > 0.88f) Color.parseColor("#26303B") else getAdjustedAccent(context)
        val glowColor = if (getLuminance(palette.accent) > 0.88f) Color.parseColor("#4A5A6A") else palette.accent2

        val shadow = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 19).toFloat()
            setColor(withAlpha(trackFill, 51))
        }

        // The gradient runs left to right from the glow color, through their midpoint, to the fill
        // color; blendColors at ratio 0.5 averages each channel.
        val fill = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                glowColor,
                blendColors(glowColor, trackFill),
                trackFill,
            ),
        ).apply {
            // The fill's 17dp radius is the shadow's 19dp minus the 2dp inset, so both outlines
            // curve together.
            cornerRadius = dpToPx(context, 17).toFloat()
            setStroke(dpToPx(context, 1), withAlpha(Color.WHITE, 179))
        }

        val bg = LayerDrawable(arrayOf(shadow, fill))
        val inset = dpToPx(context, 2)
        bg.setLayerInset(1, inset, inset, inset, inset)
        return bg
    }

    fun createScreenBackground(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        if (WindowThemer.isBlackTheme(context)) {
            // The black theme is checked before the dark theme and returns a plain black color
            // drawable rather than a gradient.
            return ColorDrawable(Color.BLACK)
        }
        if (WindowThemer.isDarkTheme(context)) {
            return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#0A0F22"),
                    Color.parseColor("#060A18"),
                    Color.parseColor("#03050C"),
                )
            )
        }
        return if (isNight) {
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#0C173E"),
                    Color.parseColor("#05081F"),
                    Color.parseColor("#03040F"),
                )
            )
        } else {
            ColorDrawable(Color.WHITE)
        }
    }

    fun createToggleDrawable(context: Context, enabled: Boolean): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)

        // The off state is a single outlined shape with no gradient, using the same stroke width
        // rule as createCardDrawable.
        if (!enabled) {
            return GradientDrawable().apply {
                cornerRadius = dpToPx(context, 16).toFloat()
                setColor(if (isNight) withAlpha(Color.WHITE, 38) else Color.WHITE)
                setStroke(
                    (dpToPx(context, 1) + 1).coerceAtLeast(1),
                    if (isNight) palette.accent else palette.accent2,
                )
            }
        }

        val trackFill = palette.accent2

        val track = GradientDrawable().apply {
            // The track's 18dp radius equals the fill's 16dp plus the 2dp inset, so the fill sits
            // evenly inside the track.
            cornerRadius = dpToPx(context, 18).toFloat()
            setColor(withAlpha(trackFill, 64))
        }

        val fill = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            if (isNight) {
                intArrayOf(
                    accentMint,
                    palette.accent2,
                    Color.parseColor("#00B8C4"),
                )
            } else {
                // On day the mint is scaled to 45% per channel, like the darkened day colors
                // elsewhere.
                intArrayOf(
                    scaleColor(accentMint, 0.45f),
                    palette.accent2,
                    Color.parseColor("#007A86"),
                )
            },
        ).apply {
            cornerRadius = dpToPx(context, 16).toFloat()
            setStroke(dpToPx(context, 1), withAlpha(Color.WHITE, 204))
        }

        val bg = LayerDrawable(arrayOf(track, fill))
        val inset = dpToPx(context, 2)
        bg.setLayerInset(1, inset, inset, inset, inset)
        return bg
    }

    fun createOutlinedDot(context: Context): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.WHITE)
            setStroke(dpToPx(context, 2), accentCyan)
            // setSize fixes the intrinsic size at 13dp square. The stroke uses the fixed
            // accentCyan, so this dot does not follow the palette.
            setSize(dpToPx(context, 13), dpToPx(context, 13))
        }
    }

    fun createCheckDot(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(getAccent(context))
            setStroke(dpToPx(context, 2), if (isNight) Color.parseColor("#070C29") else Color.WHITE)
            setSize(dpToPx(context, 13), dpToPx(context, 13))
        }
    }

    fun createProgressPair(context: Context): Pair<LayerDrawable, GradientDrawable> {
        val palette = getPalette(context)
        val trackBg = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 6).toFloat()
            // At night the track is white at alpha 31; on day it is black at alpha 16, about 12%
            // and 6% opacity.
            setColor(if (palette.night) withAlpha(Color.WHITE, 31) else withAlpha(Color.BLACK, 16))
        }

        // This same object is returned as the second value, so the caller can change its colors
        // later, for example with createGradientAnimator, which writes two colors. Because the
        // ClipDrawable wraps this object, the change shows in the progress layer.
        val trackFill = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                palette.accent2,
                palette.accent,
            ),
        ).apply {
            cornerRadius = dpToPx(context, 6).toFloat()
        }

        val clipDrawable = android.graphics.drawable.ClipDrawable(
            trackFill,
            Gravity.LEFT,
            android.graphics.drawable.ClipDrawable.HORIZONTAL,
        )

        val bg = LayerDrawable(arrayOf(trackBg, clipDrawable)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
        return Pair(bg, trackFill)
    }

    /**
     * Returns the accent color, or a dark slate on the day theme when the accent is too light.
     */
    fun getAdjustedAccent(context: Context): Int {
        // Recomputes the palette, so the day check sees the already darkened day accent.
        val palette = getPalette(context)
        if (!palette.night && getLuminance(palette.accent) > 0.88f) {
            return Color.parseColor("#26303B")
        }
        return palette.accent
    }

    fun createProgressTrack(context: Context): Drawable {
        val trackBg = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 6).toFloat()
            // The track and fill ignore the theme: white at about 21%, and the fixed accentCyan.
            setColor(withAlpha(Color.WHITE, 53))
        }

        val trackFill = GradientDrawable().apply {
            cornerRadius = dpToPx(context, 6).toFloat()
            setColor(accentCyan)
        }

        val clipDrawable = android.graphics.drawable.ClipDrawable(
            trackFill,
            Gravity.LEFT,
            android.graphics.drawable.ClipDrawable.HORIZONTAL,
        )

        return LayerDrawable(arrayOf(trackBg, clipDrawable)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    fun createHeaderCornerDrawable(context: Context): Drawable {
        // Uses the same three colors createShimmerAnimator starts from, so a shimmer on this
        // drawable begins without a jump.
        val colors = getBackgroundColors(context)
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
            // GradientDrawable reads radii as x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so the top corners are rounded 28dp and the bottom stays square.
            cornerRadii = floatArrayOf(
                dpToPx(context, 28).toFloat(),
                dpToPx(context, 28).toFloat(),
                dpToPx(context, 28).toFloat(),
                dpToPx(context, 28).toFloat(),
                0f,
                0f,
                0f,
                0f,
            )
        }
    }

    /**
     * Animates the two fill colors of [gradient] back and forth.
     * Returns an instant animator when reduced motion is on.
     */
    fun createGradientAnimator(context: Context, gradient: GradientDrawable): ValueAnimator {
        // The instant animator has no update listener, so under reduced motion the gradient keeps
        // whatever colors it already has.
        if (isReducedMotion(context)) return createInstantAnimator()

        val palette = getPalette(context)
        val accent = palette.accent
        val accent2 = palette.accent2
        // Each array holds two colors in the drawable's gradient order. The sweep moves the left
        // end from accent2 to accent, and the right end from accent to mint, darkened to 45% on
        // day.
        val startColors = intArrayOf(accent2, accent)
        val endColors = intArrayOf(
            accent,
            if (palette.night) accentMint else scaleColor(accentMint, 0.45f),
        )
        // ArgbEvaluator mixes each of the four channels separately, so alpha is interpolated too.
        val evaluator = ArgbEvaluator()
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // With REVERSE and INFINITE repeat, one pass takes 1500ms at night or 2100ms on day.
            // The colors then run back the same way, with no end until the animator is cancelled.
            duration = if (palette.night) 1500L else 2100L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                // this and it are the same animator here; interpolateFillColors cancels it if
                // writing the colors throws.
                interpolateFillColors(gradient, evaluator, startColors, endColors, this, it)
            }
        }
        return animator
    }

    /**
     * Animates the three background colors of [bgDrawable] back and forth.
     * Returns an instant animator when reduced motion is on.
     */
    fun createShimmerAnimator(
        context: Context,
        bgDrawable: GradientDrawable,
        durationMs: Long = 3000L,
    ): ValueAnimator {
        if (isReducedMotion(context)) return createInstantAnimator()

        val palette = getPalette(context)
        // The base colors must have three entries to match the IntArray(3) that
        // interpolateDrawableColors builds.
        val baseColors = getBackgroundColors(context)

        // On the black theme, base and target are both black, so the animator runs but the colors
        // never change.
        val targetColors = if (WindowThemer.isBlackTheme(context)) {
            intArrayOf(
                Color.BLACK,
                Color.BLACK,
                Color.BLACK,
            )
        } else if (palette.night) {
            intArrayOf(
                nightSurface,
                scaleColor(palette.accent, 0.30f),
                nightBackground,
            )
        } else {
            intArrayOf(
                Color.WHITE,
                Color.parseColor("#F6FBF8"),
                Color.parseColor("#E9F6EF"),
            )
        }

        val evaluator = ArgbEvaluator()
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // Day runs slower: the default 3000ms becomes 4050ms.
            duration = if (palette.night) durationMs else (durationMs * 1.35f).toLong()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                interpolateDrawableColors(bgDrawable, evaluator, baseColors, targetColors, it)
            }
        }
        return animator
    }

    private fun getBackgroundColors(context: Context): IntArray {
        val palette = getPalette(context)
        // Tests the black theme first, then Palette.night, which covers both the dark theme and
        // dark mode.
        return if (WindowThemer.isBlackTheme(context)) {
            intArrayOf(
                Color.BLACK,
                Color.BLACK,
                Color.BLACK,
            )
        } else if (palette.night) {
            intArrayOf(
                nightBackground,
                nightSurface,
                // Darkened accent as the bottom color
                scaleColor(palette.accent, 0.38f),
            )
        } else {
            intArrayOf(
                Color.WHITE,
                Color.parseColor("#F6F8FB"),
                Color.parseColor("#EDF4F1"),
            )
        }
    }

    private fun interpolateFillColors(
        gradient: GradientDrawable,
        evaluator: ArgbEvaluator,
        startColors: IntArray,
        endColors: IntArray,
        animator: ValueAnimator,
        updateAnim: ValueAnimator
    ) {
        // The cast holds because both gradient animators are built with ofFloat.
        val fraction = updateAnim.animatedValue as Float
        try {
            // Builds a new array on each frame; assigning colors replaces the drawable's whole
            // gradient. Indices 0 and 1 must exist in both arrays.
            gradient.colors = IntArray(2) { index ->
                evaluator.evaluate(fraction, startColors[index], endColors[index]) as Int
            }
        } catch (_: Exception) {
            // Any failure stops the looping animator, so the error does not repeat on every frame.
            animator.cancel()
        }
    }

    private fun interpolateDrawableColors(
        gradient: GradientDrawable,
        evaluator: ArgbEvaluator,
        startColors: IntArray,
        endColors: IntArray,
        animator: ValueAnimator
    ) {
        try {
            // Failures are swallowed and the frame is skipped; unlike interpolateFillColors, this
            // leaves the animator running.
            val fraction = animator.animatedValue as Float
            gradient.colors = IntArray(3) { index ->
                evaluator.evaluate(fraction, startColors[index], endColors[index]) as Int
            }
        } catch (_: Exception) {
            // no-op
        }
    }

    private fun computeAlphaSteps(context: Context): IntArray {
        // Each theme gets four alphas rising from the outermost dots layer to the innermost. The
        // black theme is darkest and day lightest.
        if (WindowThemer.isBlackTheme(context)) return intArrayOf(46, 69, 92, 115)
        return if (WindowThemer.isDarkMode(context)) intArrayOf(38, 59, 80, 100) else intArrayOf(18, 28, 40, 54)
    }

    fun getAlphaSteps(context: Context): IntArray {
        return computeAlphaSteps(context)
    }

    fun createAlphaAnimator(drawable: Drawable, from: Int = 90, to: Int = 215, duration: Long = 1100L): ValueAnimator {
        // Drawable alpha runs from 0 to 255, so the defaults 90 to 215 span about 35% to 84%.
        return ValueAnimator.ofInt(from, to).apply {
            this.duration = duration
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim ->
                try {
                    drawable.alpha = anim.animatedValue as Int
                } catch (_: Exception) {
                    // no-op
                }
            }
        }
    }

    fun createFadeAnimator(
        context: Context,
        drawable: Drawable,
        fromAlpha: Int = 90,
        toAlpha: Int = 215,
        durationMs: Long = 1100L
    ): ValueAnimator {
        if (isReducedMotion(context)) return createInstantAnimator()
        // Dark mode uses the requested range and duration unchanged.
        if (WindowThemer.isDarkMode(context)) return createAlphaAnimator(drawable, fromAlpha, toAlpha, durationMs)
        // Day narrows and raises the range. With defaults, softFrom is 90 + 165/3 = 145. 215 ×
        // 0.62 gives 133, which the floor softFrom + 10 lifts to 155. So day pulses only between
        // 145 and 155, over 1485ms.
        val softFrom = fromAlpha + ((255 - fromAlpha) / 3)
        val softTo = (toAlpha * 0.62f).toInt().coerceAtLeast(softFrom + 10)
        val softDuration = (durationMs * 1.35f).toLong()
        return createAlphaAnimator(drawable, softFrom, softTo, softDuration)
    }

    fun createStrokeAnimator(
        gradient: GradientDrawable,
        strokeColor: Int,
        strokeWidthPx: Int,
        fromAlpha: Int = 56,
        toAlpha: Int = 200,
        durationMs: Long = 1400L
    ): ValueAnimator {
        return ValueAnimator.ofInt(fromAlpha, toAlpha).apply {
            duration = durationMs
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim ->
                try {
                    val alpha = anim.animatedValue as Int
                    // withAlpha drops the stroke color's own alpha in favor of the animated value,
                    // and setStroke resets both width and color on each frame.
                    gradient.setStroke(strokeWidthPx, withAlpha(strokeColor, alpha))
                } catch (_: Exception) {
                    // no-op
                }
            }
        }
    }

    fun createStrokeFadeAnimator(
        context: Context,
        gradient: GradientDrawable,
        strokeColor: Int,
        strokeWidthPx: Int,
        fromAlpha: Int = 56,
        toAlpha: Int = 200,
        durationMs: Long = 1400L
    ): ValueAnimator {
        if (isReducedMotion(context)) return createInstantAnimator()
        if (WindowThemer.isDarkMode(context)) return createStrokeAnimator(gradient, strokeColor, strokeWidthPx, fromAlpha, toAlpha, durationMs)
        // With defaults, softFrom is 56 + 199/4 = 105 by integer division. 200 × 0.55 gives 110,
        // which the floor raises to 113, and the duration becomes 1890ms.
        val softFrom = fromAlpha + ((255 - fromAlpha) / 4)
        val softTo = (toAlpha * 0.55f).toInt().coerceAtLeast(softFrom + 8)
        val softDuration = (durationMs * 1.35f).toLong()
        return createStrokeAnimator(gradient, strokeColor, strokeWidthPx, softFrom, softTo, softDuration)
    }

    /**
     * Creates a no-op animator that immediately reaches the final value.
     * Used when reduced motion is active.
     */
    private fun createInstantAnimator(): ValueAnimator {
        // A single-value ofFloat with zero duration: callers can start it like the others, and it
        // ends at once without touching any drawable.
        return ValueAnimator.ofFloat(0f).apply { duration = 0L }
    }

    fun createTopScrim(): Drawable {
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(179, 0, 0, 0), Color.TRANSPARENT),
        )
    }

    fun createBottomScrim(): Drawable {
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, Color.argb(217, 0, 0, 0)),
        )
    }

    fun createOutlineCard(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)
        return GradientDrawable().apply {
            cornerRadius = dpToPx(context, 24).toFloat()
            setColor(if (isNight) withAlpha(Color.WHITE, 31) else Color.WHITE)
            setStroke(
                dpToPx(context, 1),
                if (isNight) withAlpha(palette.accent, 102) else withAlpha(palette.accent2, 136),
            )
        }
    }

    fun createOutlinedDrawable(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)
        return GradientDrawable().apply {
            cornerRadius = dpToPx(context, 14).toFloat()
            setColor(if (isNight) withAlpha(Color.WHITE, 26) else Color.WHITE)
            setStroke(dpToPx(context, 1), if (isNight) palette.accent else palette.accent2)
        }
    }

    fun createCircleOutline(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        val palette = getPalette(context)
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (isNight) withAlpha(Color.WHITE, 31) else Color.WHITE)
            setStroke(
                dpToPx(context, 1),
                if (isNight) withAlpha(palette.accent, 102) else withAlpha(palette.accent2, 136),
            )
        }
    }

    fun getLogoResId(context: Context): Int {
        // Dark mode alone picks the logo; the dark- and black-theme flags are not consulted here.
        return if (WindowThemer.isDarkMode(context)) R.drawable.at_logo_inv else R.drawable.at_logo
    }

    fun getAccentPink(): Int   = accentPink
    fun applyOutlineClip(view: View) = clipToRoundedOutline(view)

    /** Clip a view to match its background drawable's corner radius using a system outline. */
    fun clipToRoundedOutline(view: View) {
        // BACKGROUND takes the outline from the view's background drawable, so a rounded
        // GradientDrawable background gives rounded clipping once clipToOutline is on.
        view.outlineProvider = ViewOutlineProvider.BACKGROUND
        view.clipToOutline = true
    }

    fun dpToPx(context: Context, dp: Int): Int {
        // Truncates toward zero: 1dp at density 2.75 gives 2px, and any dp below 1/density gives
        // 0.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    fun withAlpha(color: Int, alpha: Int): Int {
        // Out-of-range alpha is clamped and the input color's own alpha is discarded, so
        // withAlpha(color, 300) is fully opaque.
        val safeAlpha = alpha.coerceIn(0, 255)
        return Color.argb(
            safeAlpha,
            Color.red(color),
            Color.green(color),
            Color.blue(color),
        )
    }

    fun blendColors(base: Int, target: Int, ratio: Float = 0.5f): Int {
        // A linear per-channel mix with alpha dropped, so the result is opaque. Ratio 0 gives base
        // and 1 gives target; 0.5 turns reds of 0 and 200 into 100.
        return Color.rgb(
            (Color.red(base) + (Color.red(target) - Color.red(base)) * ratio).toInt(),
            (Color.green(base) + (Color.green(target) - Color.green(base)) * ratio).toInt(),
            (Color.blue(base) + (Color.blue(target) - Color.blue(base)) * ratio).toInt(),
        )
    }

    fun getLuminance(color: Int): Float {
        // Uses the common 0.299/0.587/0.114 weights, scaled to the range 0 to 1. Alpha is ignored,
        // so a transparent white still counts as 1.0.
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f
    }

    fun scaleColor(color: Int, factor: Float): Int {
        // Multiplies each channel by the factor, truncates and clamps it, and makes the result
        // opaque. 200 × 0.55 = 110, and a factor above 1 saturates at 255.
        return Color.rgb(
            (Color.red(color) * factor).toInt().coerceIn(0, 255),
            (Color.green(color) * factor).toInt().coerceIn(0, 255),
            (Color.blue(color) * factor).toInt().coerceIn(0, 255),
        )
    }

    /**
     * Top-to-bottom page background gradient for the current theme.
     */
    fun createPageGradient(context: Context): Drawable {
        val isNight = WindowThemer.isDarkMode(context)
        if (WindowThemer.isBlackTheme(context)) {
            return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK,
                ),
            )
        }
        if (WindowThemer.isDarkTheme(context)) {
            return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor("#0A0F22"),
                    Color.parseColor("#060A18"),
                    Color.parseColor("#03050C"),
                )
            )
        }
        val colors = if (isNight) {
            intArrayOf(
                nightBackground,
                Color.parseColor("#04082A"),
                Color.parseColor("#02040F"),
            )
        } else {
            intArrayOf(Color.WHITE, Color.parseColor("#F6F8FB"), Color.parseColor("#EDF1F6"))
        }
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
    }

    fun formatSpeed(bytesPerSec: Long): String {
        return when {
            // Uses decimal units: 2,345,678 gives "2.3 MB/s", and format uses the default locale,
            // so the separator can differ. Below a million the value is integer-divided by 1000,
            // so 999 gives "0 KB/s", and negatives are clamped to 0.
            bytesPerSec >= 1_000_000 -> "%.1f MB/s".format(bytesPerSec / 1_000_000.0)
            else -> "${(bytesPerSec / 1_000).coerceAtLeast(0)} KB/s"
        }
    }

    /**
     * Yields indices in 0 until [size] in shuffled rounds, never repeating
     * the last index at the start of a new round.
     */
    class ShuffleBag(private val size: Int) {
        /**
         * order holds the current shuffled round, cursor the next position in it, and lastValue
         * the last result. lastValue starts at -1, so it never matches a real index in the first
         * round.
         */
        private var order: List<Int> = emptyList()
        private var cursor = 0
        private var lastValue = -1

        fun next(): Int {
            // A size of 1, 0 or below always yields 0.
            if (size <= 1) return 0
            // The first call also takes this branch, because order starts empty.
            if (cursor >= order.size) {
                val fresh = (0 until size).shuffled()
                // If a new round would start with the value just returned, that value moves to the
                // end: after ending on 2, [2, 0, 1] becomes [0, 1, 2]. Each round is a
                // permutation, so no index repeats within it.
                order = if (fresh.first() == lastValue) fresh.drop(1) + fresh.first() else fresh
                cursor = 0
            }
            lastValue = order[cursor]
            cursor++
            return lastValue
        }
    }

    fun buildHighlightedText(raw: String, accentColor: Int): CharSequence {
        var splitAt = -1
        var sepLen = 0
        // A newline at a positive index wins over every separator, even one that appears earlier.
        // A newline at index 0 is ignored, and the separators are searched instead.
        val newlineIdx = raw.indexOf('\n')
        if (newlineIdx > 0) { splitAt = newlineIdx; sepLen = 1 }
        else {
            // Among separators the earliest positive index wins; a match at index 0 is skipped.
            for (sep in listOf(": ", " — ", ". ", "? ", "! ")) {
                val idx = raw.indexOf(sep)
                if (idx > 0 && (splitAt < 0 || idx < splitAt)) { splitAt = idx; sepLen = sep.length }
            }
        }
        // The head includes the separator: "Tip: save often" splits at 3 and end is 5, so "Tip: "
        // is highlighted. With no split, the whole string gets the head styling.
        val end = if (splitAt > 0) splitAt + sepLen else raw.length
        return android.text.SpannableString(raw).apply {
            setSpan(
                android.text.style.ForegroundColorSpan(accentColor),
                0,
                end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(
                android.text.style.StyleSpan(android.graphics.Typeface.NORMAL),
                0,
                end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(
                android.text.style.RelativeSizeSpan(1.05f),
                0,
                end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // Tail styling is added only when text follows the head.
            if (end < raw.length) {
                setSpan(
                    android.text.style.ForegroundColorSpan(0xFFF4F8FF.toInt()),
                    end,
                    raw.length,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                setSpan(
                    android.text.style.StyleSpan(android.graphics.Typeface.NORMAL),
                    end,
                    raw.length,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
    }

    // --- Time format preference ---

    fun is24HourFormat(ctx: Context): Boolean {
        // Reads the same "atomdown" file as isReducedMotion and defaults to false when the key is
        // unset.
        return ctx.getSharedPreferences("atomdown", Context.MODE_PRIVATE)
            .getBoolean(PREF_HOUR_24, false)
    }

    fun formatTime(ctx: Context, date: Date): String {
        if (is24HourFormat(ctx)) {
            // Locale.US keeps ASCII digits, and both formatters use the default time zone.
            return SimpleDateFormat("HH:mm", Locale.US).format(date)
        }
        val calendar = Calendar.getInstance()
        calendar.time = date
        // The AM/PM suffix comes from a Calendar in the default time zone, the same zone
        // SimpleDateFormat uses. So 13:05 gives "1:05 PM" and 00:30 gives "12:30 AM".
        return SimpleDateFormat("h:mm", Locale.US).format(date) +
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) " AM" else " PM"
    }
}
