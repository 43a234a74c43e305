package com.galsanor.app

/** Invokes the action at the given index, if there is one. */
internal class IndexedActionInvoker(
    private val actions: ArrayList<() -> Unit>
) : (Int) -> Unit {

    /**
     * A negative or out-of-range index is ignored instead of throwing.
     */
    fun invokeAt(boundIndex: Int) {
        actions.getOrNull(boundIndex)?.invoke()
    }

    override fun invoke(boundIndex: Int) = invokeAt(boundIndex)
}
