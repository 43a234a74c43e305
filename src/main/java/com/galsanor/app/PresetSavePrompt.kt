/*
 * Opens the activity's preset-name prompt and hands it a PresetSaveAction built from this object's
 * views, values and shared rerenderEq holder. Invoking this saves nothing by itself. Saving
 * happens only if the prompt later calls the action with a name.
 */
package com.galsanor.app

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.ArrayList
import kotlin.jvm.internal.Ref

internal class PresetSavePrompt(
    private val activity: AudioPlayerActivity,
    private val bassPair: Pair<SeekBar, TextView>,
    private val virtPair: Pair<SeekBar, TextView>,
    private val loudPair: Pair<SeekBar, TextView>,
    private val bandVals: ArrayList<TextView>,
    private val bandSeeks: ArrayList<SeekBar>,
    private val minL: Int,
    private val modeLabel: TextView,
    private val chipsRow: LinearLayout,
    private val pal: Neon.Palette,
    private val genreRow: LinearLayout,
    private val rerenderEq: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The fields are reordered to fit PresetSaveAction's constructor, where activity comes
        // fourth rather than first. The same view objects and holder are passed, not copies.
        activity.promptEqPresetName(
            PresetSaveAction(
                bassPair, virtPair, loudPair, activity,
                bandVals, bandSeeks, minL, modeLabel, chipsRow, pal, genreRow, rerenderEq,
            )
        )
    }
}
