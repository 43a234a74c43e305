/*
 * Completion callback that switches to the UI thread, reloads the selection's content if the
 * activity is neither finishing nor destroyed, then always runs the done action. The location flag
 * is ignored.
 */
package com.galsanor.app

internal class RefreshDoneCallback(
    private val activity: PlaylistsActivity,
    private val onRefreshDone: () -> Unit
) : (Boolean) -> Unit {

    fun invokeDone(locationOk: Boolean) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.refreshContentForSelection()
            }
            onRefreshDone()
        }
    }

    override fun invoke(locationOk: Boolean) = invokeDone(locationOk)
}
