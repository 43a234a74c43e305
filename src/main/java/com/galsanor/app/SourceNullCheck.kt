package com.galsanor.app

/** True while no list is selected. */
internal class SourceNullCheck(private val activity: PlaylistsActivity) : () -> Boolean {
    /**
     * Reads the selection on every call, so the answer tracks the current state.
     */
    override fun invoke(): Boolean = activity.currentSelectedListId() == null
}
