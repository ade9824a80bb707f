/*
 * Tests the ReportManager through Harness instances that share one temporary folder, so a second
 * harness in a test reads the ReportEntryIds.json the first left behind. Every harness started is
 * kept and shut down after each test. This matters because LicenseManager keeps its listeners in a
 * global object that outlives a test. A test registers report names, then acts on the IED, the
 * license manager or the redundancy manager, and compares the recorded callback strings or the
 * block's state on the IED.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.drivers.iec61850.LicenseManager
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import com.tmw.iec61850.Client
import com.tmw.iec61850.DateTime
import com.tmw.iec61850.PointValue
import com.tmw.iec61850.ValueType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class ReportManagerTest {
    @TempDir
    lateinit var folder: Path

    private val harnesses = mutableListOf<Harness>()

    private fun start(useReportTimestamp: Boolean = true, level: ActivityLevel = ActivityLevel.Active) =
        Harness(folder, useReportTimestamp, level).also { harnesses += it }

    @AfterEach
    fun stop() = harnesses.forEach { it.device.shutdown() }

    /**
     * BRCB's GI report: its one attribute at its initial value. It carries a time stamp because
     * useReportTimestamp defaults to true.
     */
    private val gi = "report $BRCB [LD0/MMXU1.TotW.mag=230.5] timestamp=true"

    @Test
    fun `stopping the device leaves the client's events, the licence manager and the redundancy manager`() {
        val harness = start()
        harness.register(BRCB)
        // Exactly one listener holds only if every earlier test's harnesses were shut down.
        assertEquals(1, LicenseManager.listeners.size)
        harness.drain()

        harness.device.shutdown()
        // After shutdown, neither this value change nor the level change may produce a callback.
        // The block on the IED still stays enabled.
        harness.ied.setValue(harness.totW, PointValue(ValueType.Float32, 1f))
        harness.redundancyManager.setCurrentState(RedundancyState(ActivityLevel.Warm))

        assertEquals(0, LicenseManager.listeners.size)
        assertTrue(harness.events.isEmpty())
        assertTrue(harness.buffered.enabled)
    }

    @Test
    fun `a registered report is enabled on the IED and its GI report reaches a listener`() {
        val harness = start()
        harness.register(BRCB)

        assertTrue(harness.buffered.enabled)
        // The GI report is recorded before the enabled callback.
        assertEquals(listOf(gi, "enabled $BRCB"), harness.drain())
    }

    @Test
    fun `registering throws for an unknown report and disables a block enabled elsewhere before writing IncludeEntryID`() {
        val harness = start()
        val other = Client(harness.ied, "other").apply { Connect() }
        // Another client now owns the enabled block. The IED refuses writes to an enabled buffered
        // block.
        other.EnableReportBlock(other.Model().FindReportControlBlock(BRCB)!!)

        assertThrows<IllegalArgumentException> { harness.register("LD0/LLN0.brcbNone") }
        harness.register(BRCB)

        // The driver owns the block with IncludeEntryID set. The write could only succeed if the
        // block was disabled first.
        assertEquals("driver", harness.buffered.owner?.name)
        assertTrue(harness.buffered.includeEntryId)
    }

    @Test
    fun `a report is disabled only when its last registration is gone`() {
        val harness = start()
        harness.register(BRCB, BRCB)
        harness.drain()
        // A third registration brings only a GI report, not a second enabled callback.
        harness.register(BRCB)
        assertEquals(listOf(gi), harness.drain())

        // Two of three registrations removed leaves the block enabled.
        harness.unregister(BRCB, BRCB)
        assertTrue(harness.buffered.enabled)
        harness.unregister(BRCB)

        assertFalse(harness.buffered.enabled)
        assertEquals(listOf("disabled $BRCB"), harness.drain())
    }

    @Test
    fun `a report reaches each listener past a throwing one, without its unconvertible point or time stamp`() {
        val harness = start(useReportTimestamp = false)
        val reportManager = harness.device.reportManager
        // Re-adding the harness after the throwing listener puts it last, so the report must get
        // past the failure to reach it.
        reportManager.removeReportListener(harness)
        reportManager.addReportListener(object : ReportManager.ReportListener {
            override fun onReportReceived(
                reportId: ReportManager.ReportId,
                reportTimestamp: DateTime?,
                pointChanges: List<ReportManager.PointChange>,
            ) = error("listener fails")
        })
        reportManager.addReportListener(harness)

        harness.register(URCB)

        // Health is a BitString and so is left out. With useReportTimestamp off, the time stamp is
        // null.
        assertEquals("report $URCB [LD0/XCBR1.Pos.stVal=2] timestamp=false", harness.next())
    }

    @Test
    fun `the EntryID is saved and written back to the block when the report is registered after a restart`() {
        val first = start()
        first.register(BRCB)
        // Enabling gave the GI report EntryID 1, and this change gives EntryID 2.
        first.ied.setValue(first.totW, PointValue(ValueType.Float32, 231f))
        assertEquals("{\"$BRCB\":\"0000000000000002\"}", first.entryIds())
        first.device.shutdown()

        // A new IED starts at EntryID 0, so the expected 3 can only come from the 2 saved in the
        // shared folder.
        val second = start()
        second.register(BRCB)

        // EntryID 2 was written before the enable, so the GI report is entry 3.
        assertEquals(3L, second.buffered.entryId)
        assertEquals("{\"$BRCB\":\"0000000000000003\"}", second.entryIds())
    }

    @Test
    fun `an unreadable ReportEntryIds json is treated as empty`() {
        folder.resolve("ReportEntryIds.json").writeText("not json")
        val harness = start()
        harness.register(BRCB)

        assertTrue(harness.buffered.enabled)
        // Treated as empty, nothing is written back, so the GI report is entry 1.
        assertEquals("{\"$BRCB\":\"0000000000000001\"}", harness.entryIds())
    }

    @Test
    fun `a failed enable is reported unavailable and retried by the 15 s job unless it was unregistered`() {
        val harness = start()
        // takeDown disables URCB on the IED and leaves every call answering NotConnected.
        harness.ied.takeDown()
        // An unknown report deferred while not active lands first in retry, and must not stop it.
        harness.redundancyManager.setCurrentState(RedundancyState(ActivityLevel.Warm))
        harness.register("LD0/LLN0.brcbNone")
        harness.redundancyManager.setCurrentState(RedundancyState(ActivityLevel.Active))
        // Both enables fail while the IED is down. Their order is not fixed, so the check below
        // compares sets.
        harness.register(BRCB, URCB)
        harness.unregister(BRCB)
        harness.ied.bringUp()
        assertEquals(setOf("unavailable $BRCB NotConnected", "unavailable $URCB NotConnected"), harness.drain().toSet())

        // Waits up to 20 s for the 15 s retry, which enables URCB; its GI report comes before its
        // enabled callback.
        assertEquals("report $URCB [LD0/XCBR1.Pos.stVal=2] timestamp=true", harness.next(20))
        assertEquals("enabled $URCB", harness.next())
        // BRCB was unregistered while waiting, so the retry left it alone.
        assertFalse(harness.buffered.enabled)
    }

    @Test
    fun `after a reconnect an enabled report gets a GI and one the IED disabled goes to retry`() {
        val harness = start()
        harness.register(BRCB, URCB)
        harness.drain()
        // Only URCB, which is unbuffered, is disabled by the IED; BRCB stays enabled through the
        // drop.
        harness.ied.takeDown()
        harness.ied.bringUp()

        assertEquals(gi, harness.next())
        // Waiting for retry, so registering it again enables it anew instead of raising a count.
        harness.register(URCB)
        // lastOrNull, since a GI report comes before the enabled callback.
        assertEquals("enabled $URCB", harness.drain().lastOrNull())
    }

    @Test
    fun `a trial reset sends a GI for every enabled report`() {
        val harness = start()
        harness.register(BRCB)
        harness.drain()

        LicenseManager.trialReset()

        // BRCB is the only enabled block, so exactly one GI report is expected.
        assertEquals(gi, harness.next())
    }

    @Test
    fun `registrations wait while the node is not active, and going inactive and active again disables and restores them`() {
        val harness = start(level = ActivityLevel.Warm)
        // An unknown report deferred first must not keep the others from being restored.
        harness.register("LD0/LLN0.brcbNone")
        harness.register(BRCB, BRCB)
        // Two registrations minus one leaves one, and nothing is enabled while Warm.
        harness.unregister(BRCB)
        assertFalse(harness.buffered.enabled)

        harness.redundancyManager.setCurrentState(RedundancyState(ActivityLevel.Active))
        assertTrue(harness.buffered.enabled)
        // Hot is a standby level, so leaving Active disables the block as well.
        harness.redundancyManager.setCurrentState(RedundancyState(ActivityLevel.Hot))
        assertFalse(harness.buffered.enabled)
        harness.redundancyManager.setCurrentState(RedundancyState(ActivityLevel.Active))
        assertTrue(harness.buffered.enabled)

        // One registration was left, so one unregister disables the block.
        harness.unregister(BRCB)
        assertFalse(harness.buffered.enabled)
    }

    @Test
    fun `a removed report listener hears nothing more`() {
        val harness = start()
        harness.device.reportManager.removeReportListener(harness)
        harness.register(BRCB)

        assertTrue(harness.events.isEmpty())
    }
}
