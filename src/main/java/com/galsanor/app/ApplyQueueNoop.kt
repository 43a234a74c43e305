/*
 * Shared do-nothing callback; invoking it has no effect and returns Unit.
 */
package com.galsanor.app

internal object ApplyQueueNoop : () -> Unit { override fun invoke() {} }
