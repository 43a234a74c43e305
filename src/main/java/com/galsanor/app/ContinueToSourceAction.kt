/*
 * Zero-argument callback that only forwards to MainActivity.maybeAskSource on the activity it
 * holds.
 */
package com.galsanor.app

/**
 * Continue action after the taste step of onboarding. Moves on to the source step.
 */
internal class ContinueToSourceAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.maybeAskSource() }
}
