package com.garvozo.ignition.drivers.iec61850.opcua

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ReportManagerTest {
    @TempDir
    lateinit var folder: Path

    private val harness by lazy { Harness(folder) }

    @AfterEach
    fun stop() = harness.device.shutdown()

    @Test
    fun `a registered report is enabled on the IED and its GI report reaches a listener`() {
        harness.register("LD0/LLN0.brcbMeas")

        assertTrue(harness.buffered.enabled)
        assertEquals("report LD0/LLN0.brcbMeas [LD0/MMXU1.TotW.mag=230.5] timestamp=true", harness.next())
        assertEquals("enabled LD0/LLN0.brcbMeas", harness.next())
    }
}
