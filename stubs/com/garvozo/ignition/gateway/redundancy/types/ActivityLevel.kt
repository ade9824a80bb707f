// Stand-in for the gateway's redundancy types.
package com.garvozo.ignition.gateway.redundancy.types

/**
 * Only an Active node talks to devices; the other levels are standby levels.
 */
enum class ActivityLevel { Cold, Warm, Hot, Active }

data class RedundancyState(val activityLevel: ActivityLevel)
