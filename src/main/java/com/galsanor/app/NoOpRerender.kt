/*
 * Does nothing when invoked, giving a () -> Unit with no effect.
 */
package com.galsanor.app

internal object NoOpRerender : () -> Unit {
    override fun invoke() { }
}
