/*
 * Applies the device preset at index i and then brings the equalizer screen in line with it. The
 * service call runs first, then refreshEqControls and then renderEqChips, so both UI steps happen
 * after the preset is applied. The class holds no state of its own: every field is a view, value
 * or holder from the caller, passed on as it was given.
 */
package com.galsanor.app

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.ArrayList
import kotlin.jvm.internal.Ref

internal class DevicePresetAction(
    private val i: Int,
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
        MusicService.eqApplyDevicePreset(i)
        // Each Pair is split into its SeekBar (first) and TextView (second), because
        // refreshEqControls takes them as separate arguments.
        AudioPlayerActivity.refreshEqControls(
            bandVals, bandSeeks, minL, modeLabel,
            bassPair.first, bassPair.second,
            virtPair.first, virtPair.second,
            loudPair.first, loudPair.second,
        )
        // rerenderEq is passed as the same Ref object, so a lambda stored in its element is shared
        // with every other action built from that holder.
        AudioPlayerActivity.renderEqChips(
            chipsRow, bassPair, virtPair, loudPair, bandVals, bandSeeks, minL, modeLabel,
            activity, pal, genreRow, rerenderEq,
        )
    }
}
