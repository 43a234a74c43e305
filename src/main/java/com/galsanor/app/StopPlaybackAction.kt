/*
 * No-argument callback that, when invoked, only calls MusicService.releasePlayer2.
 */
package com.galsanor.app

internal object StopPlaybackAction : () -> Unit {
    override fun invoke() = MusicService.releasePlayer2()
}
