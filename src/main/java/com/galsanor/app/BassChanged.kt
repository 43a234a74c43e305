/*
 * Forwards each integer it receives unchanged to MusicService.eqSetBass.
 */
package com.galsanor.app

internal object BassChanged : (Int) -> Unit {
    override fun invoke(v: Int) = MusicService.eqSetBass(v)
}
