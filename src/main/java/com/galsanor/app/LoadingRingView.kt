package com.galsanor.app

import android.content.Context

/** Aro de carga sin texto (Loky, barra inferior): un [NeonRingView] del color dado que gira. */
class LoadingRingView(context: Context, color: Int, reduced: Boolean, strokeDp: Float = 4f) : NeonRingView(context) {

    init {
        this.reduced = reduced
        setShowCenterText(false)
        setRingColor(color)
        setStroke(strokeDp)
    }

    fun setSpinning(on: Boolean) = if (on) setProgress(-1) else reset()

    fun setAnimating(on: Boolean) = setSpinning(on)
}
