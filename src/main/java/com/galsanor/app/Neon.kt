package com.galsanor.app

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import java.util.Date

/**
 * Neon es ThemeHelper con los nombres que usan las pantallas (Main, Share, Welcome, Loky, BottomNav,
 * NeonDialog…): cada miembro llama a su par de ThemeHelper, así ambos grupos de llamadas comparten
 * una sola paleta y unos mismos fondos.
 */
object Neon {
    typealias Palette = ThemeHelper.Palette
    typealias PhraseDeck = ThemeHelper.ShuffleBag

    val NAVY get() = ThemeHelper.getNightBackground()
    val NAVY_SURFACE get() = ThemeHelper.getNightSurface()
    val CYAN get() = ThemeHelper.getAccentCyan()
    val MINT get() = ThemeHelper.getAccentTeal()
    val MINT_LIGHT get() = ThemeHelper.getAccentMint()
    val PINK get() = ThemeHelper.getAccentPink()

    fun palette(ctx: Context) = ThemeHelper.getPalette(ctx)
    fun animationsReduced(ctx: Context) = ThemeHelper.isReducedMotion(ctx)
    fun dp(ctx: Context, v: Int) = ThemeHelper.dpToPx(ctx, v)
    fun withAlpha(color: Int, alpha: Int) = ThemeHelper.withAlpha(color, alpha)
    fun blend(a: Int, b: Int, ratio: Float) = ThemeHelper.blendColors(a, b, ratio)
    fun logoRes(ctx: Context) = ThemeHelper.getLogoResId(ctx)
    fun clockText(ctx: Context, d: Date) = ThemeHelper.formatTime(ctx, d)
    fun lokySpeech(text: String, accent: Int) = ThemeHelper.buildHighlightedText(text, accent)

    fun surface(ctx: Context) = ThemeHelper.getSurfaceColor(ctx)
    fun accentForSurface(ctx: Context) = ThemeHelper.getAdjustedAccent(ctx)
    fun neonButtonInk(ctx: Context) = ThemeHelper.getContrastTextColor(ctx)
    fun playerIconOnAccent(ctx: Context) = ThemeHelper.getAccentTextColor(ctx)
    fun playerIconInk(ctx: Context) = ThemeHelper.getInvertedTextColor(ctx)

    fun screenBackground(ctx: Context) = ThemeHelper.createScreenBackground(ctx)
    fun headerGradient(ctx: Context) = ThemeHelper.createHeaderGradient(ctx)
    fun panelCard(ctx: Context) = ThemeHelper.createSurfaceDrawable(ctx)
    fun glassCard(ctx: Context) = ThemeHelper.createPopupDrawable(ctx)
    fun ghostButton(ctx: Context) = ThemeHelper.createCardDrawable(ctx)
    fun neonButton(ctx: Context) = ThemeHelper.createPillDrawable(ctx)
    fun inputBackground(ctx: Context) = ThemeHelper.createOutlinedDrawable(ctx)
    fun chip(ctx: Context, selected: Boolean) = ThemeHelper.createToggleDrawable(ctx, selected)
    fun cardShadow(ctx: Context) = ThemeHelper.createDotsDrawable(ctx)
    fun cardShadowBaseAlphas(ctx: Context) = ThemeHelper.getAlphaSteps(ctx)
    fun neonGlowCircle(ctx: Context) = ThemeHelper.createRingDrawable(ctx)
    fun playerPlayCircle(ctx: Context) = ThemeHelper.createAccentDot(ctx)
    fun playerSideDisc(ctx: Context) = ThemeHelper.createAccentCircleDrawable(ctx)

    fun fineEdges(v: View) = ThemeHelper.clipToRoundedOutline(v)
    fun themedBreath(ctx: Context, d: Drawable, from: Int = 90, to: Int = 215, durationMs: Long = 1100L) =
        ThemeHelper.createFadeAnimator(ctx, d, from, to, durationMs)
    fun themedStroke(ctx: Context, g: GradientDrawable, color: Int, widthPx: Int) =
        ThemeHelper.createStrokeFadeAnimator(ctx, g, color, widthPx)
    fun headerSweep(ctx: Context, g: GradientDrawable) = ThemeHelper.createGradientAnimator(ctx, g)
}

/** AppDrawables (AppUpdater, ResumenActivity) es ThemeHelper con sus mismos nombres. */
typealias AppDrawables = ThemeHelper
