/*
 * Calls MusicService.next when invoked, taking no arguments and returning Unit.
 */
package com.galsanor.app

internal object PlayerNext : () -> Unit {
    override fun invoke() = MusicService.next()
}
