/*
 * Single shared instance for any () -> Unit slot needing no work.
 */
package com.galsanor.app

/**
 * Action that does nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
