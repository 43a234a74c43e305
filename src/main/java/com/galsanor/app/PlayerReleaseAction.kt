/*
 * No-argument callback that forwards to MusicService.releasePlayer2().
 */
package com.galsanor.app

internal object PlayerReleaseAction : () -> Unit { override fun invoke() = MusicService.releasePlayer2() }
