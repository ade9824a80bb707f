// Stand-in for the IEC 61850 client library's report control blocks: the client's copy of a
// block on the stand-in IED.
package com.tmw.iec61850

import ied.IedReportBlock

/**
 * ReadNodeBlocking fills this copy from the IED; the getters read the copy.
 */
open class ReportControl internal constructor(internal val client: Client, internal val block: IedReportBlock) {
    private var enabled = false
    private var owner = ""

    fun IsEnabled(): Boolean = enabled

    fun GetOwnerAsString(): String = owner

    internal open fun read() {
        enabled = block.enabled
        owner = block.owner?.name ?: ""
    }
}

/**
 * The IED refuses writes to a block while it is enabled. An EntryID is 16 hex digits.
 */
class ReportControlBuffered internal constructor(client: Client, block: IedReportBlock) : ReportControl(client, block) {
    private val optFlds = ReportControlOptFlds()
    private var entryId = ""

    override fun read() {
        super.read()
        optFlds.SetIncludeEntryID(block.includeEntryId)
    }

    fun GetOptFlds(optFlds: ReportControlOptFlds) = optFlds.SetIncludeEntryID(this.optFlds.GetIncludeEntryID())

    fun SetOptFlds(optFlds: ReportControlOptFlds) = this.optFlds.SetIncludeEntryID(optFlds.GetIncludeEntryID())

    fun WriteOptFldsToServer(): ClientMMSErrorCode = write { block.includeEntryId = optFlds.GetIncludeEntryID() }

    fun SetEntryIDFromString(entryId: String) {
        this.entryId = entryId
    }

    fun WriteEntryIDToServer(): ClientMMSErrorCode = write { block.entryId = entryId.toLong(16) }

    private fun write(action: () -> Unit): ClientMMSErrorCode = client.call {
        if (block.enabled) {
            ClientMMSErrorCode.AccessDenied
        } else {
            action()
            ClientMMSErrorCode.Success
        }
    }
}

class ReportControlOptFlds {
    private var includeEntryID = false

    fun GetIncludeEntryID(): Boolean = includeEntryID

    fun SetIncludeEntryID(includeEntryID: Boolean) {
        this.includeEntryID = includeEntryID
    }
}
