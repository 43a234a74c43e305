/*
 * Zero-argument callback that only forwards to MainActivity.maybeAskName on the activity it holds.
 */
package com.galsanor.app

/**
 * Continue action after the country step of onboarding. Moves on to the name step.
 */
internal class ContinueToNameAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.maybeAskName() }
}
