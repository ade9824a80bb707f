package com.garvozo.ignition.drivers.iec61850

/**
 * The device's settings, as the gateway hands them over.
 */
data class Iec61850DeviceConfig(val advanced: Advanced) {
    /**
     * With useReportTimestamp on, report listeners get each report's own time stamp.
     */
    data class Advanced(val useReportTimestamp: Boolean)
}
