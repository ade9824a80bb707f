/*
 * Wraps a real Iec61850Device around the in-process IED and redundancy manager, so tests can drive
 * both sides. It records each ReportListener callback as one string in a blocking queue.
 * Construction sets the initial values, starts the device and only then subscribes itself. Tests
 * register and unregister by report name. They read what has already arrived with drain, and use
 * next to wait for later callbacks such as those of the retry job.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.Iec61850DeviceConfig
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
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText

const val BRCB = "LD0/LLN0.brcbMeas"
/**
 * URCB is unbuffered and carries two attributes, one of them a BitString; BRCB is the only
 * buffered block.
 */
const val URCB = "LD0/LLN0.urcbStatus"

/**
 * Plays the gateway's and the IED's part around a real device, and records what its
 * ReportManager hands a ReportListener, one line a callback.
 */
internal class Harness(
    val folder: Path,
    useReportTimestamp: Boolean = true,
    level: ActivityLevel = ActivityLevel.Active,
) : ReportManager.ReportListener {
    val totW = DataAttribute("LD0", "MMXU1", "TotW", "mag")
    val pos = DataAttribute("LD0", "XCBR1", "Pos", "stVal")
    val health = DataAttribute("LD0", "LLN0", "Health", "stVal")
    val buffered = IedReportBlock(BRCB, true, listOf(totW))
    val unbuffered = IedReportBlock(URCB, false, listOf(pos, health))
    val ied = Ied(buffered, unbuffered)
    val redundancyManager = RedundancyManager(RedundancyState(level))
    val device = Iec61850Device(
        DeviceContext(GatewayContext(redundancyManager), folder),
        Iec61850DeviceConfig(Iec61850DeviceConfig.Advanced(useReportTimestamp)),
        Client(ied, "driver"),
    )
    val events = LinkedBlockingQueue<String>()

    init {
        ied.setValue(totW, PointValue(ValueType.Float32, 230.5f))
        ied.setValue(pos, PointValue(ValueType.Int32, 2))
        // toVariant has no conversion for BitString. The tests expect this point to be dropped
        // from URCB's reports while Pos is kept.
        ied.setValue(health, PointValue(ValueType.BitString, "01"))
        device.startup()
        // Added after startup, so the listener records only callbacks from the registrations that
        // follow.
        device.reportManager.addReportListener(this)
    }

    fun register(vararg names: String) = device.reportManager.registerInterests(interests(names))

    fun unregister(vararg names: String) = device.reportManager.unregisterInterests(interests(names))

    /**
     * Repeating a name puts it into the multiset that many times, so it is registered or
     * unregistered that many times.
     */
    private fun interests(names: Array<out String>) = HashMultiset.create(names.map { ReportManager.ReportId(it) })

    /**
     * Strips all whitespace, so the file's JSON compares to a compact string however it is
     * formatted.
     */
    fun entryIds(): String = folder.resolve("ReportEntryIds.json").readText().replace(Regex("\\s"), "")

    /**
     * poll returns null once the queue is empty, which ends the sequence; nothing waits.
     */
    fun drain(): List<String> = generateSequence { events.poll() }.toList()

    /** The next callback, waiting up to the given seconds; null when none came. */
    fun next(seconds: Long = 2): String? = events.poll(seconds, TimeUnit.SECONDS)

    override fun onReportEnabled(reportId: ReportManager.ReportId) {
        events.add("enabled ${reportId.reportId}")
    }

    override fun onReportDisabled(reportId: ReportManager.ReportId) {
        events.add("disabled ${reportId.reportId}")
    }

    override fun onReportUnavailable(reportId: ReportManager.ReportId, error: ClientMMSErrorCode) {
        events.add("unavailable ${reportId.reportId} $error")
    }

    override fun onReportReceived(
        reportId: ReportManager.ReportId,
        reportTimestamp: DateTime?,
        pointChanges: List<ReportManager.PointChange>,
    ) {
        val points = pointChanges.joinToString { "${it.address.pointAddress}=${it.value.value}" }
        // Records only whether a time stamp came, since its value is the IED's current time.
        events.add("report ${reportId.reportId} [$points] timestamp=${reportTimestamp != null}")
    }
}
