/*
 * Applies the stored user preset with the given name, then refreshes the equalizer controls and
 * renders the chip row again. The flow matches DevicePresetAction, except that the preset is found
 * by name instead of index. All views, minL, the palette and the shared rerenderEq holder are kept
 * from construction and passed on unchanged.
 */
package com.galsanor.app

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.ArrayList
import kotlin.jvm.internal.Ref

internal class UserPresetAction(
    private val name: String,
    private val bassPair: Pair<SeekBar, TextView>,
    private val virtPair: Pair<SeekBar, TextView>,
    private val loudPair: Pair<SeekBar, TextView>,
    private val bandVals: ArrayList<TextView>,
    private val bandSeeks: ArrayList<SeekBar>,
    private val minL: Int,
    private val modeLabel: TextView,
    private val chipsRow: LinearLayout,
    private val activity: AudioPlayerActivity,
    private val pal: Neon.Palette,
    private val genreRow: LinearLayout,
    private val rerenderEq: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The preset is applied before the UI calls, so both refreshEqControls and renderEqChips
        // run after the change.
        MusicService.eqApplyUserPreset(name)
        AudioPlayerActivity.refreshEqControls(
            bandVals, bandSeeks, minL, modeLabel,
            bassPair.first, bassPair.second,
            virtPair.first, virtPair.second,
            loudPair.first, loudPair.second,
        )
        // rerenderEq is passed as the same Ref object, so whatever lambda its element holds stays
        // shared with the other preset actions.
        AudioPlayerActivity.renderEqChips(
            chipsRow, bassPair, virtPair, loudPair, bandVals, bandSeeks, minL, modeLabel,
            activity, pal, genreRow, rerenderEq,
        )
    }
}
