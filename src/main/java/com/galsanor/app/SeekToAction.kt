/*
 * Callback that passes its integer argument unchanged to MusicService.setVirtualizerStrength.
 */
package com.galsanor.app

internal object SeekToAction : (Int) -> Unit {
    override fun invoke(pos: Int) = MusicService.setVirtualizerStrength(pos)
}
