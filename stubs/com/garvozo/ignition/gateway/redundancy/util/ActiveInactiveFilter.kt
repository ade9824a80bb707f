// Stand-in for the gateway's redundancy utility that turns state changes into transitions.
package com.garvozo.ignition.gateway.redundancy.util

import com.garvozo.ignition.gateway.redundancy.RedundancyStateListener
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState

/**
 * Calls transitionToActive when the level becomes Active and transitionToInactive when it
 * leaves Active. A change that stays on one side calls nothing.
 */
abstract class ActiveInactiveFilter(private var activityLevel: ActivityLevel) : RedundancyStateListener {

    @Synchronized
    override fun redundancyStateChanged(redundancyState: RedundancyState) {
        val wasActive = activityLevel == ActivityLevel.Active
        activityLevel = redundancyState.activityLevel
        val isActive = activityLevel == ActivityLevel.Active
        if (isActive && !wasActive) {
            transitionToActive(redundancyState)
        } else if (wasActive && !isActive) {
            transitionToInactive(redundancyState)
        }
    }

    abstract fun transitionToActive(redundancyState: RedundancyState)

    abstract fun transitionToInactive(redundancyState: RedundancyState)
}
