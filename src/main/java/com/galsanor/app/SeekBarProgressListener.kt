/*
 * Shows baseValue plus the bar's progress, formatted by AudioPlayerActivity.formatTime, in
 * valueView; user-driven changes also push that value to MusicService for channel and refresh
 * placeholderView.
 */
package com.galsanor.app

import android.widget.SeekBar
import android.widget.TextView

class SeekBarProgressListener(
    private val baseValue: Int,
    private val valueView: TextView,
    private val channel: Int,
    private val placeholderView: TextView
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) {
        val value = baseValue + p
        valueView.text = AudioPlayerActivity.formatTime(value)
        // u is false for programmatic changes, so those only update the label.
        if (u) {
            MusicService.setBandLevel(channel, value)
            placeholderView.text = AudioPlayerActivity.getPlaceholderText()
        }
    }

    override fun onStartTrackingTouch(s: SeekBar?) = Unit
    override fun onStopTrackingTouch(s: SeekBar?) = Unit
}
