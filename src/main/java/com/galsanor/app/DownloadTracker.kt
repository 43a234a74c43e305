/*
 * Keeps the latest DownloadState per download id in a synchronized map and forwards each update to
 * listeners on the main thread. putState replaces the record for its id and trims ERROR records to
 * MAX_RETAINED_ERRORS. It then posts the state; readers get single records or a copied list.
 */
package com.galsanor.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object DownloadTracker {

    enum class Status { DOWNLOADING, PAUSED, QUEUED, DONE, ERROR, CANCELLED }

    enum class Phase { CONNECTING, DOWNLOADING, CONVERTING, SAVING }

    /**
     * Immutable snapshot; a download is updated by putting a new copy with the same id.
     */
    data class DownloadState(
        val id:           Int,
        val title:        String,
        val fileName:     String,
        val progress:     Int,
        val downloaded:   Long,
        val total:        Long,
        val status:       Status,
        val phase:        Phase  = Phase.CONNECTING,
        val speedBps:     Long   = 0L,  // bytes per second
        val etaSec:       Long   = -1L, // seconds remaining
        val destPath:     String = "",
        val error:        String? = null,
        val convertToMp3: Boolean = false,
    )

    /** Maximum number of ERROR records kept in memory. */
    private const val MAX_RETAINED_ERRORS = 20

    /**
     * mutableMapOf keeps insertion order, which decides which ERROR records count as oldest;
     * replacing an existing id keeps its original position.
     */
    private val states = mutableMapOf<Int, DownloadState>()
    private val listeners = CopyOnWriteArrayList<StateListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun putState(state: DownloadState) {
        synchronized(states) {
            states[state.id] = state
            // Evict oldest ERROR records beyond the cap
            if (state.status == Status.ERROR) {
                val errors = states.values.filter { it.status == Status.ERROR }.map { it.id }
                if (errors.size > MAX_RETAINED_ERRORS) {
                    // Example: with 22 ERROR records, dropLast(20) leaves the first two in
                    // insertion order, and those two are removed.
                    errors.dropLast(MAX_RETAINED_ERRORS).forEach { states.remove(it) }
                }
            }
        }
        // Nothing to post when no listener is registered.
        if (listeners.isEmpty()) return
        // Listeners run later on the main thread and receive this state object even if a newer one
        // was put meanwhile.
        mainHandler.post { notifyListeners(state) }
    }

    /**
     * Removes a download entry from the in-memory state map.
     */
    fun removeState(id: Int) {
        synchronized(states) { states.remove(id) }
    }

    fun getState(id: Int): DownloadState? = synchronized(states) { states[id] }

    fun getStates(): List<DownloadState> = synchronized(states) { states.values.toList() }

    fun addListener(listener: StateListener) {
        // Prevents duplicate registration, so each listener gets an update once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: StateListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners(state: DownloadState) {
        // No clone needed — CopyOnWriteArrayList.iterator() is snapshot-consistent.
        for (l in listeners) l.onStateChanged(state)
    }

    interface StateListener {
        fun onStateChanged(state: DownloadState)
    }
}
