// Stand-in for the IEC 61850 client library's client. It talks in-process to the stand-in IED of
// stubs/ied, with no network and no address.
package com.tmw.iec61850

import ied.Ied

enum class ClientMMSErrorCode { Success, NotConnected, AccessDenied }

enum class ConnectionStatus { Status_ServerUP, Status_ServerDOWN }

/**
 * What the client calls back with: each change of connection status, and each report as a start,
 * one point change per data attribute, and an end.
 */
interface ClientCallbacks {
    fun OnConnectionStatus(status: ConnectionStatus)

    fun OnStartPointChange(pci: ClientPointChangeInfo)

    fun OnPointChange(pci: ClientPointChangeInfo)

    fun OnEndPointChange(pci: ClientPointChangeInfo)
}

/**
 * The client's copy of the IED's report control blocks, by name.
 */
class Model internal constructor(private val reportControls: Map<String, ReportControl>) {
    fun FindReportControlBlock(name: String): ReportControl? = reportControls[name]
}

/**
 * A client of one IED. Its model is taken from the IED's blocks when it is made, so it stands
 * while the IED is down; every call to the IED answers NotConnected then.
 */
class Client(private val ied: Ied, internal val name: String) {

    private val model = Model(
        ied.blocks.associate { block ->
            block.name to if (block.buffered) ReportControlBuffered(this, block) else ReportControl(this, block)
        }
    )

    @Volatile
    private var callbacks: ClientCallbacks? = null

    fun Model(): Model = model

    fun SetCallbacks(callbacks: ClientCallbacks) {
        this.callbacks = callbacks
    }

    /**
     * Opens the session. The connection status follows through the callbacks, now if the IED is
     * up and on every later change.
     */
    fun Connect(): ClientMMSErrorCode = ied.connect(this)

    fun Disconnect() = ied.disconnect(this)

    fun ReadNodeBlocking(reportControl: ReportControl): ClientMMSErrorCode = call {
        reportControl.read()
        ClientMMSErrorCode.Success
    }

    fun EnableReportBlock(reportControl: ReportControl): ClientMMSErrorCode = call { ied.enable(reportControl.block, this) }

    fun DisableReportBlock(reportControl: ReportControl): ClientMMSErrorCode = call { ied.disable(reportControl.block) }

    fun DoGI(reportControl: ReportControl): ClientMMSErrorCode = call { ied.generalInterrogation(reportControl.block) }

    internal fun call(action: () -> ClientMMSErrorCode): ClientMMSErrorCode = synchronized(ied) {
        if (ied.isConnected(this)) action() else ClientMMSErrorCode.NotConnected
    }

    internal fun connectionStatus(status: ConnectionStatus) {
        callbacks?.OnConnectionStatus(status)
    }

    internal fun receiveReport(reportId: String, entryId: String?, timeStamp: DateTime, points: List<Pair<DataAttribute, PointValue>>) {
        val callbacks = callbacks ?: return
        val reportControl = model.FindReportControlBlock(reportId)
        callbacks.OnStartPointChange(ClientPointChangeInfo(reportId, entryId, timeStamp, reportControl, null))
        points.forEach { callbacks.OnPointChange(ClientPointChangeInfo(reportId, entryId, timeStamp, reportControl, it)) }
        callbacks.OnEndPointChange(ClientPointChangeInfo(reportId, entryId, timeStamp, reportControl, null))
    }
}
