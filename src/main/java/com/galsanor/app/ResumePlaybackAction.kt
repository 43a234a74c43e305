/*
 * A no-argument callback that only calls MusicService.releasePlayer when invoked.
 */
package com.galsanor.app

internal object ResumePlaybackAction : () -> Unit {
    override fun invoke() = MusicService.releasePlayer()
}
