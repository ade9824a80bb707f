package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.drivers.iec61850.opcua.ReportManager
import com.garvozo.ignition.gateway.DeviceContext
import com.tmw.iec61850.Client
import com.tmw.iec61850.ClientCallbacks
import com.tmw.iec61850.ClientMMSErrorCode
import com.tmw.iec61850.ClientPointChangeInfo
import com.tmw.iec61850.ConnectionStatus
import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle
import org.slf4j.LoggerFactory

import java.util.concurrent.CopyOnWriteArrayList

/**
 * One IEC 61850 device of the driver. The gateway creates it with its context and config and
 * hands it the client that talks to the IED.
 */
class Iec61850Device(
    val context: DeviceContext,
    val config: Iec61850DeviceConfig,
    val client: Client,
) : AbstractLifecycle() {

    private val logger = LoggerFactory.getLogger(javaClass)

    val clientEventBus = ClientEventBus()

    internal val reportManager = ReportManager(this)

    init {
        client.SetCallbacks(clientEventBus)
    }

    /**
     * The ReportManager starts before the client connects, so the first ServerUP it sees is the
     * first connect and not a reconnect.
     */
    override fun onStartup() {
        reportManager.startup()
        val result = client.Connect()
        if (result != ClientMMSErrorCode.Success) {
            logger.warn("Failed to connect, waiting for the server: {}", result)
        }
    }

    override fun onShutdown() {
        reportManager.shutdown()
        client.Disconnect()
    }

    /**
     * Hands every callback of the client to each listener added here.
     */
    class ClientEventBus : ClientCallbacks {
        private val listeners = CopyOnWriteArrayList<ClientEventListener>()

        fun addClientEventListener(listener: ClientEventListener) {
            listeners.add(listener)
        }

        fun removeClientEventListener(listener: ClientEventListener) {
            listeners.remove(listener)
        }

        override fun OnConnectionStatus(status: ConnectionStatus) {
            listeners.forEach { it.onClientConnectionStatus(status) }
        }

        override fun OnStartPointChange(pci: ClientPointChangeInfo) {
            listeners.forEach { it.onStartClientPointChange(pci) }
        }

        override fun OnPointChange(pci: ClientPointChangeInfo) {
            listeners.forEach { it.onClientPointChange(pci) }
        }

        override fun OnEndPointChange(pci: ClientPointChangeInfo) {
            listeners.forEach { it.onEndClientPointChange(pci) }
        }

        /**
         * All methods default to no-ops, so a listener overrides only what it needs.
         */
        interface ClientEventListener {
            fun onClientConnectionStatus(connectionStatus: ConnectionStatus) {}

            fun onStartClientPointChange(pci: ClientPointChangeInfo) {}

            fun onClientPointChange(pci: ClientPointChangeInfo) {}

            fun onEndClientPointChange(pci: ClientPointChangeInfo) {}
        }
    }
}
