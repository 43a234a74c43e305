/*
 * Callback run with a chosen name: it asks MusicService to save and then apply a user preset under
 * that name, rebuilds the three sliders with the given views, runs the bottom-bar transition and
 * confirms with a short toast.
 */
package com.galsanor.app

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import com.galsanor.app.ThemeHelper.Palette

// ========== Callbacks ==========
internal class SoundNameSaver(
    private val firstSlider: Pair<SeekBar, TextView>,
    private val secondSlider: Pair<SeekBar, TextView>,
    private val thirdSlider: Pair<SeekBar, TextView>,
    private val activity: AudioPlayerActivity,
    private val textViews: ArrayList<TextView>,
    private val seekBars: ArrayList<SeekBar>,
    private val index: Int,
    private val titleView: TextView,
    private val bottomBar: LinearLayout,
    private val palette: Palette,
    private val lyricsList: LinearLayout,
    private val onDone: Ref.ObjectRef<() -> Unit>
) : (String) -> Unit {
    override fun invoke(name: String) {
        MusicService.saveUserPreset(name)
        MusicService.applyUserPreset(name)
        AudioPlayerActivity.setupSliders(textViews, seekBars, index, titleView,
            firstSlider.first, firstSlider.second,
            secondSlider.first, secondSlider.second,
            thirdSlider.first, thirdSlider.second)
        // onDone is passed as a Ref.ObjectRef, a mutable holder, so runTransition can read or
        // replace the callback the caller holds.
        AudioPlayerActivity.runTransition(bottomBar, firstSlider, secondSlider, thirdSlider,
            textViews, seekBars, index, titleView,
            activity, palette, lyricsList, onDone)
        // The toast uses the activity as context and quotes the name exactly as received, even
        // when it is empty.
        Toast.makeText(activity, "Sonido «$name» guardado", Toast.LENGTH_SHORT).show()
    }
}
