/*
 * Callable object with no parameters whose invocation does nothing.
 */
package com.galsanor.app

internal object PlaylistsActivityAskRecoCountry2 : () -> Unit { override fun invoke() = Unit }
