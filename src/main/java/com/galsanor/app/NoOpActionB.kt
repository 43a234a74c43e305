/*
 * Action with an empty body, usable wherever a no-argument callback is required.
 */
package com.galsanor.app

internal object NoOpActionB : () -> Unit {
    override fun invoke() {}
}
