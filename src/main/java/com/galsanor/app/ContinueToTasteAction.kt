/*
 * Zero-argument callback that only forwards to MainActivity.maybeAskTaste on the activity it
 * holds.
 */
package com.galsanor.app

/**
 * Continue action after the name step of onboarding. Moves on to the taste step.
 */
internal class ContinueToTasteAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.maybeAskTaste() }
}
