/*
 * Receives a preset name, saves the current equalizer settings as a user preset under that name,
 * applies it, refreshes the controls, renders the chips and shows a short toast with the name.
 * PresetSavePrompt builds this object and gives it to the name prompt. The steps therefore run
 * only when that prompt invokes it with a name.
 */
package com.galsanor.app

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import java.util.ArrayList
import kotlin.jvm.internal.Ref

internal class PresetSaveAction(
    private val bassPair: Pair<SeekBar, TextView>,
    private val virtPair: Pair<SeekBar, TextView>,
    private val loudPair: Pair<SeekBar, TextView>,
    private val activity: AudioPlayerActivity,
    private val bandVals: ArrayList<TextView>,
    private val bandSeeks: ArrayList<SeekBar>,
    private val minL: Int,
    private val modeLabel: TextView,
    private val chipsRow: LinearLayout,
    private val pal: Neon.Palette,
    private val genreRow: LinearLayout,
    private val rerenderEq: Ref.ObjectRef<() -> Unit>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        MusicService.eqSaveUserPreset(name)
        // The preset is applied straight after saving, so the active preset is the one just stored
        // before the UI is refreshed.
        MusicService.eqApplyUserPreset(name)
        AudioPlayerActivity.refreshEqControls(
            bandVals, bandSeeks, minL, modeLabel,
            bassPair.first, bassPair.second,
            virtPair.first, virtPair.second,
            loudPair.first, loudPair.second,
        )
        // The chips are rendered after the save, so the new name is already stored when
        // renderEqChips runs. rerenderEq is passed as the same shared holder.
        AudioPlayerActivity.renderEqChips(
            chipsRow, bassPair, virtPair, loudPair, bandVals, bandSeeks, minL, modeLabel,
            activity, pal, genreRow, rerenderEq,
        )
        // The toast uses the activity as its Context and embeds the name given to invoke.
        Toast.makeText(activity, "Sonido «$name» guardado", Toast.LENGTH_SHORT).show()
    }
}
