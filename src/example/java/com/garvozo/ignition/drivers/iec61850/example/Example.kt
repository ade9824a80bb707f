/*
 * Runs a real Iec61850Device against the in-process IED and prints each ReportListener callback
 * through a fixed sequence: register, change values, drop and restore the connection, trial reset,
 * a redundancy round trip, then unregister and shut down. The IED gets one buffered and one
 * unbuffered block. The listener is added after startup and before the first registration, so it
 * sees every enable and report that registering causes.
 */
package com.garvozo.ignition.drivers.iec61850.example

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceConfig
import com.garvozo.ignition.drivers.iec61850.LicenseManager
import com.garvozo.ignition.drivers.iec61850.opcua.ReportManager
import com.garvozo.ignition.gateway.DeviceContext
import com.garvozo.ignition.gateway.GatewayContext
import com.garvozo.ignition.gateway.redundancy.RedundancyManager
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import com.google.common.collect.HashMultiset
import com.tmw.iec61850.Client
import com.tmw.iec61850.ClientMMSErrorCode
import com.tmw.iec61850.DataAttribute
import com.tmw.iec61850.DateTime
import com.tmw.iec61850.PointValue
import com.tmw.iec61850.ValueType
import ied.Ied
import ied.IedReportBlock
import java.nio.file.Files
import kotlin.io.path.readText

/**
 * Does the gateway's part and that of the driver code that registers report interests, around
 * the stand-ins of stubs/, and prints what the ReportManager hands its listener.
 */
fun main() {
    // These same instances are used later in setValue, and the IED keys its values on them.
    // DataAttribute has no equals of its own, so a new object with the same names would be a
    // different key.
    val totW = DataAttribute("LD0", "MMXU1", "TotW", "mag")
    val hz = DataAttribute("LD0", "MMXU1", "Hz", "mag")
    val opCnt = DataAttribute("LD0", "XCBR1", "OpCnt", "stVal")
    val alarm = DataAttribute("LD0", "GGIO1", "Alm", "stVal")
    // brcbMeas is buffered, so it stays enabled when the IED goes down. The IED disables
    // urcbAlarm, which is unbuffered.
    val ied = Ied(
        IedReportBlock("LD0/LLN0.brcbMeas", true, listOf(totW, hz, opCnt)),
        IedReportBlock("LD0/LLN0.urcbAlarm", false, listOf(alarm)),
    )
    // Every attribute needs a value before any report, because the IED reads values with getValue,
    // which throws on a missing key. No block is enabled yet, so these calls send nothing.
    ied.setValue(totW, PointValue(ValueType.Float32, 230.5f))
    ied.setValue(hz, PointValue(ValueType.Int32, 50))
    // A UInt32 value is held as a Long, and toVariant casts it as one.
    ied.setValue(opCnt, PointValue(ValueType.UInt32, 7L))
    ied.setValue(alarm, PointValue(ValueType.Boolean, false))

    // Starting Active lets registrations act at once; the tests expect them to wait while the node
    // is not Active.
    val redundancyManager = RedundancyManager(RedundancyState(ActivityLevel.Active))
    val folder = Files.createTempDirectory("iec61850-device")
    val device = Iec61850Device(
        DeviceContext(GatewayContext(redundancyManager), folder),
        Iec61850DeviceConfig(Iec61850DeviceConfig.Advanced(useReportTimestamp = true)),
        Client(ied, "example"),
    )
    // startup starts the ReportManager, then connects. The IED is up, so ServerUP arrives during
    // Connect.
    device.startup()
    device.reportManager.addReportListener(object : ReportManager.ReportListener {
        override fun onReportEnabled(reportId: ReportManager.ReportId) = println("  enabled ${reportId.reportId}")

        override fun onReportDisabled(reportId: ReportManager.ReportId) = println("  disabled ${reportId.reportId}")

        override fun onReportUnavailable(reportId: ReportManager.ReportId, error: ClientMMSErrorCode) =
            println("  unavailable ${reportId.reportId}: $error")

        override fun onReportReceived(
            reportId: ReportManager.ReportId,
            reportTimestamp: DateTime?,
            pointChanges: List<ReportManager.PointChange>,
        ) {
            println("  report ${reportId.reportId} at $reportTimestamp")
            pointChanges.forEach { println("    ${it.address.pointAddress} = ${it.value.value}") }
        }
    })
    val measurements = ReportManager.ReportId("LD0/LLN0.brcbMeas")
    val alarms = ReportManager.ReportId("LD0/LLN0.urcbAlarm")
    // A multiset, so measurements counts twice. The tests expect its block to be disabled only
    // when its last registration is gone.
    val interests = HashMultiset.create(listOf(measurements, measurements, alarms))

    println("Registering both reports, the buffered one twice")
    device.reportManager.registerInterests(interests)
    println("Registering a report the IED does not have")
    try {
        // The IED has no block of this name; the tests expect registering it to throw
        // IllegalArgumentException.
        device.reportManager.registerInterests(HashMultiset.create(listOf(ReportManager.ReportId("LD0/LLN0.brcbNone"))))
    } catch (e: IllegalArgumentException) {
        println("  error: ${e.message}")
    }

    println("Changing values on the IED")
    // Both blocks are enabled now, so each change sends a report to the client that owns its
    // block.
    ied.setValue(totW, PointValue(ValueType.Float32, 231.25f))
    ied.setValue(alarm, PointValue(ValueType.Boolean, true))
    println("ReportEntryIds.json:\n${folder.resolve("ReportEntryIds.json").readText()}")

    println("Taking the IED down and bringing it back; waiting 17 s for the retry job")
    // takeDown disables the unbuffered alarm block and sends ServerDOWN, and bringUp sends
    // ServerUP. The tests expect a GI for the buffered block and a retry for the alarm block.
    ied.takeDown()
    ied.bringUp()
    // This allows for the 15 s retry job with 2 s to spare.
    Thread.sleep(17_000)

    println("The gateway tells of a trial reset")
    LicenseManager.trialReset()

    println("Switching the node to Warm, then back to Active")
    redundancyManager.setCurrentState(RedundancyState(ActivityLevel.Warm))
    redundancyManager.setCurrentState(RedundancyState(ActivityLevel.Active))

    println("Unregistering the reports and stopping the device")
    device.reportManager.unregisterInterests(interests)
    device.shutdown()
}
