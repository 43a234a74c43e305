/*
 * Int callback that passes its value to MusicService.setLoudnessGain.
 */
package com.galsanor.app

internal object PositionCallback : (Int) -> Unit { override fun invoke(m: Int) = MusicService.setLoudnessGain(m) }
