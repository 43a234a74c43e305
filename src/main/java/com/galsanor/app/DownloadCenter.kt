/*
 * Keeps the latest State for each download id and fans every published update out to listeners on
 * the main thread. The map is only read or written while synchronized on it. Listeners sit in a
 * copy-on-write list, so they can be added or removed while an update is being dispatched.
 */
package com.galsanor.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Global download state, shared by the UI and the background DownloadService.
 * Everything lives in memory for the lifetime of the process.
 */
object DownloadCenter {

    enum class Status { DOWNLOADING, PAUSED, QUEUED, DONE, ERROR, CANCELLED }

    enum class Phase { CONNECTING, DOWNLOADING, CONVERTING, SAVING }

    data class State(
        val id: Int,
        val title: String,
        val fileName: String,
        val progress: Int,
        val downloaded: Long,        // bytes written
        val total: Long,             // bytes total
        val status: Status,
        val phase: Phase = Phase.CONNECTING,
        val speedBps: Long = 0L,
        val etaSec: Long = -1L,
        val destPath: String = "",
        val error: String? = null,
        val convertToMp3: Boolean = false,
    )

    private val main = Handler(Looper.getMainLooper())
    private val states = LinkedHashMap<Int, State>()
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun interface Listener { fun onUpdate(state: State) }

    /**
     * The state is stored before the post, so a listener calling state(id) sees this update or a
     * newer one. Listeners run later on the main looper, not on the caller's thread.
     */
    fun publish(state: State) {
        synchronized(states) { states[state.id] = state }
        main.post { listeners.forEach { it.onUpdate(state) } }
    }

    /**
     * Adding the same listener again is ignored, so it is not called twice for one update.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) { listeners.remove(listener) }

    fun state(id: Int): State? = synchronized(states) { states[id] }

    /**
     * Returns a copy in first-published order; republishing an id keeps its original position.
     */
    fun all(): List<State> = synchronized(states) { states.values.toList() }
}
