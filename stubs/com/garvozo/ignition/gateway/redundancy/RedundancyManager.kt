// Stand-in for the gateway's redundancy manager: holds this node's redundancy state and tells
// its listeners when the host changes it.
package com.garvozo.ignition.gateway.redundancy

import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import java.util.concurrent.CopyOnWriteArrayList

fun interface RedundancyStateListener {
    fun redundancyStateChanged(redundancyState: RedundancyState)
}

class RedundancyManager(currentState: RedundancyState) {

    @Volatile
    var currentState: RedundancyState = currentState
        private set

    private val listeners = CopyOnWriteArrayList<RedundancyStateListener>()

    fun addRedundancyStateListener(listener: RedundancyStateListener) {
        listeners.add(listener)
    }

    fun removeRedundancyStateListener(listener: RedundancyStateListener) {
        listeners.remove(listener)
    }

    /**
     * The host's side: sets the new state and tells every listener.
     */
    fun setCurrentState(redundancyState: RedundancyState) {
        currentState = redundancyState
        listeners.forEach { it.redundancyStateChanged(redundancyState) }
    }
}
