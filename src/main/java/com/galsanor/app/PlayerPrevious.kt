/*
 * Calls MusicService.previous when invoked, taking no arguments and returning Unit.
 */
package com.galsanor.app

internal object PlayerPrevious : () -> Unit {
    override fun invoke() = MusicService.previous()
}
