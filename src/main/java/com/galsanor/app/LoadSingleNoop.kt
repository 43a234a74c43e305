/*
 * Shared no-argument callback whose invoke does nothing and returns Unit.
 */
package com.galsanor.app

internal object LoadSingleNoop : () -> Unit { override fun invoke() {} }
