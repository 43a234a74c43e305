/*
 * Wraps one call to AudioPlayerActivity.renderEqChips as a no-argument callback. Unlike the preset
 * actions, it makes no MusicService call and does not call refreshEqControls.
 */
package com.galsanor.app

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.ArrayList
import kotlin.jvm.internal.Ref

internal class EqRerender(
    private val chipsRow: LinearLayout,
    private val bassPair: Pair<SeekBar, TextView>,
    private val virtPair: Pair<SeekBar, TextView>,
    private val loudPair: Pair<SeekBar, TextView>,
    private val bandVals: ArrayList<TextView>,
    private val bandSeeks: ArrayList<SeekBar>,
    private val minL: Int,
    private val modeLabel: TextView,
    private val activity: AudioPlayerActivity,
    private val pal: Neon.Palette,
    private val genreRow: LinearLayout,
    private val rerenderEq: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are the constructor's fields, passed through unchanged. rerenderEq goes in
        // as the same shared holder, so chip rendering always sees the caller's current element.
        AudioPlayerActivity.renderEqChips(
            chipsRow, bassPair, virtPair, loudPair, bandVals, bandSeeks, minL, modeLabel,
            activity, pal, genreRow, rerenderEq,
        )
    }
}
