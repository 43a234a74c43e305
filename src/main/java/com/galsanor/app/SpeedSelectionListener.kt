/*
 * Applies the playback speed at list position i through MusicService and confirms it with a short
 * toast; an index outside speeds is ignored.
 */
package com.galsanor.app

import android.widget.Toast

internal class SpeedSelectionListener(
    private val speeds: List<Float>,
    private val activity: AudioPlayerActivity,
    private val labels: List<String>
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val s = speeds.getOrNull(i) ?: return
        MusicService.setSpeed(s)
        Toast.makeText(activity,
            if (s == 1f) "Velocidad normal"
            else "Velocidad: ${labels[i].substringBefore(" ")}",
            Toast.LENGTH_SHORT).show()
    }
}
