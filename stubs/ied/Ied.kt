// Stand-in for the IED (the device) that the client library talks to, in-process: it holds named
// report control blocks, the values of their data sets, and sends reports to the client that
// enabled a block.
package ied

import com.tmw.iec61850.Client
import com.tmw.iec61850.ClientMMSErrorCode
import com.tmw.iec61850.ConnectionStatus
import com.tmw.iec61850.DataAttribute
import com.tmw.iec61850.DateTime
import com.tmw.iec61850.PointValue
import java.time.Instant

/**
 * A buffered block whose OptFlds include the EntryID numbers its reports from the last EntryID
 * written or sent.
 */
class IedReportBlock(val name: String, val buffered: Boolean, val dataSet: List<DataAttribute>) {
    var enabled = false
    var owner: Client? = null
    var includeEntryId = false
    var entryId = 0L
}

/**
 * Every method runs under this instance's monitor, and so do the client's calls.
 */
class Ied(vararg blocks: IedReportBlock) {
    val blocks = blocks.toList()

    @Volatile
    var up = true
        private set

    private val values = HashMap<DataAttribute, PointValue>()
    private val clients = mutableListOf<Client>()

    /**
     * Each enabled block whose data set holds the attribute reports the new value.
     */
    @Synchronized
    fun setValue(attribute: DataAttribute, value: PointValue) {
        values[attribute] = value
        if (up) {
            blocks.filter { it.enabled && attribute in it.dataSet }.forEach { report(it, listOf(attribute)) }
        }
    }

    /**
     * The connections drop: unbuffered blocks are disabled, buffered ones stay enabled.
     */
    @Synchronized
    fun takeDown() {
        up = false
        blocks.filterNot { it.buffered }.forEach { disable(it) }
        clients.forEach { it.connectionStatus(ConnectionStatus.Status_ServerDOWN) }
    }

    @Synchronized
    fun bringUp() {
        up = true
        clients.forEach { it.connectionStatus(ConnectionStatus.Status_ServerUP) }
    }

    @Synchronized
    internal fun connect(client: Client): ClientMMSErrorCode {
        clients.add(client)
        if (!up) {
            return ClientMMSErrorCode.NotConnected
        }
        client.connectionStatus(ConnectionStatus.Status_ServerUP)
        return ClientMMSErrorCode.Success
    }

    @Synchronized
    internal fun disconnect(client: Client) {
        clients.remove(client)
    }

    internal fun isConnected(client: Client) = up && client in clients

    internal fun enable(block: IedReportBlock, client: Client): ClientMMSErrorCode {
        block.enabled = true
        block.owner = client
        return ClientMMSErrorCode.Success
    }

    internal fun disable(block: IedReportBlock): ClientMMSErrorCode {
        block.enabled = false
        block.owner = null
        return ClientMMSErrorCode.Success
    }

    internal fun generalInterrogation(block: IedReportBlock): ClientMMSErrorCode {
        if (!block.enabled) {
            return ClientMMSErrorCode.AccessDenied
        }
        report(block, block.dataSet)
        return ClientMMSErrorCode.Success
    }

    private fun report(block: IedReportBlock, attributes: List<DataAttribute>) {
        val entryId = if (block.buffered && block.includeEntryId) "%016X".format(++block.entryId) else null
        block.owner?.receiveReport(block.name, entryId, DateTime(Instant.now()), attributes.map { it to values.getValue(it) })
    }
}
