/*
 * Int callback that passes its value to MusicService.setBassStrength.
 */
package com.galsanor.app

internal object SeekCallback : (Int) -> Unit { override fun invoke(v: Int) = MusicService.setBassStrength(v) }
