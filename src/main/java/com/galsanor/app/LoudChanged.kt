/*
 * Forwards each integer it receives unchanged to MusicService.eqSetLoud.
 */
package com.galsanor.app

internal object LoudChanged : (Int) -> Unit {
    override fun invoke(v: Int) = MusicService.eqSetLoud(v)
}
