/*
 * Handles a choice at position i. When stopOption is set, the last label cancels the sleep timer;
 * any other position seeks to indices[i]. activity.notifyRefresh runs in both cases.
 */
package com.galsanor.app

internal class TrackChoiceListener(
    private val stopOption: Boolean,
    private val labels: List<String>,
    private val indices: List<Int>,
    private val activity: AudioPlayerActivity
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        if (stopOption && i == labels.lastIndex) MusicService.cancelSleepTimer()
        else MusicService.seekTo(indices[i])
        activity.notifyRefresh()
    }
}
