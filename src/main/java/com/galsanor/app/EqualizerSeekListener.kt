/*
 * Maps a seek bar's progress to an equalizer level for band b by offsetting it with minL. The dB
 * label is refreshed on every change, but the level is applied and the mode label refreshed only
 * on user drags.
 */
package com.galsanor.app

import android.widget.SeekBar
import android.widget.TextView

class EqualizerSeekListener(
    private val minL: Int,
    private val valTv: TextView,
    private val b: Int,
    private val modeLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
                                    override fun onProgressChanged(
                                        sb: SeekBar,
                                        progress: Int,
                                        fromUser: Boolean
                                    ) {
                                        // Progress starts at zero, so adding minL shifts it into
                                        // the band's range. For example, minL -1500 with progress
                                        // 900 gives level -600.
                                        val lvl = minL + progress
                                        valTv.text =
                                            AudioPlayerActivity.showEqualizerDbText(lvl)
                                        // When progress is set from code, only the label changes,
                                        // and nothing is sent to MusicService.
                                        if (fromUser) {
                                            MusicService.eqSetBandLevel(b, lvl)
                                            modeLabel.text =
                                                AudioPlayerActivity.showEqualizerModeText()
                                        }
                                    }
                                    override fun onStartTrackingTouch(sb: SeekBar) {}
                                    override fun onStopTrackingTouch(sb: SeekBar) {}
                                }
