package com.galsanor.app

/** Action that does nothing. */
internal object NoOpAction3 : () -> Unit {
    /**
     * Has no effect, so it can stand in wherever a () -> Unit is required.
     */
    fun run() {}

    override fun invoke() = run()
}
