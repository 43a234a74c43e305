/*
 * Captures a row, three seek-bar and label pairs, the label and seek-bar lists, an index, a
 * counter, a palette, a container and the pending ref. When invoked later as a no-argument action,
 * it replays activity.runTransition with exactly those arguments. The lists and the ref are held
 * by reference, so any change made to them before invocation is what runTransition sees.
 */
package com.galsanor.app

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref
import com.galsanor.app.ThemeHelper.ThemeColors

internal class RetryLoadAction(
    private val row: LinearLayout,
    private val first: Pair<SeekBar, TextView>,
    private val second: Pair<SeekBar, TextView>,
    private val third: Pair<SeekBar, TextView>,
    private val labels: ArrayList<TextView>,
    private val seekBars: ArrayList<SeekBar>,
    private val index: Int,
    private val counter: TextView,
    private val activity: AudioPlayerActivity,
    private val palette: ThemeColors,
    private val container: LinearLayout,
    private val pending: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        activity.runTransition(
            row, first, second, third, labels, seekBars, index,
            counter, palette, container, pending)
    }
}
