package com.garvozo.ignition.drivers.iec61850

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Passes on to its listeners what the gateway tells the driver of its trial.
 */
object LicenseManager {
    val listeners = CopyOnWriteArrayList<TrialStateListener>()

    /**
     * Called by the gateway when the trial period has run out.
     */
    fun trialExpired() {
        listeners.forEach { it.onTrialExpired() }
    }

    /**
     * Called by the gateway when the trial period starts again.
     */
    fun trialReset() {
        listeners.forEach { it.onTrialReset() }
    }

    interface TrialStateListener {
        fun onTrialExpired()

        fun onTrialReset()
    }
}
