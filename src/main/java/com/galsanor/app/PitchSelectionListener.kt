/*
 * Applies the pitch choice at list position i through MusicService and confirms it with a short
 * toast; positions outside semitones are ignored.
 */
package com.galsanor.app

import android.widget.Toast

internal class PitchSelectionListener(
    private val semitones: List<Int>,
    private val activity: AudioPlayerActivity,
    private val labels: List<String>
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val st = semitones.getOrNull(i) ?: return
        // Converts semitones to an equal-tempered frequency ratio: 12 gives 2.0, -12 gives 0.5,
        // and 0 gives 1.0.
        val pitch = Math.pow(2.0, st / 12.0).toFloat()
        MusicService.setPitch(pitch)
        // labels[i] is read without a bounds check, so labels needs an entry for every valid
        // semitone index; only its text before " —" is shown.
        Toast.makeText(activity,
            if (st == 0) "Tono original"
            else "Tono: ${labels[i].substringBefore(" \u2014")}",
            Toast.LENGTH_SHORT).show()
    }
}
