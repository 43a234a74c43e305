/*
 * A count of zero or less does nothing; otherwise upNextSig is cleared first, then refreshUpNext
 * runs.
 */
package com.galsanor.app

/**
 * Called with the number of tracks added. When any were added, the up-next signature
 * is reset so refreshUpNext() rebuilds the row.
 */
internal class UpNextAddedListener(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(added: Int) {
        if (added > 0) { activity.upNextSig = ""; activity.refreshUpNext() }
    }
}
