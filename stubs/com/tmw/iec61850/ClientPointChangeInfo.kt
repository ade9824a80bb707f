// Stand-in for the IEC 61850 client library's point change info, data attributes and values.
package com.tmw.iec61850

import java.time.Instant

/**
 * One callback of a report. The start and end callbacks carry no point. This stand-in delivers
 * report point changes only.
 */
class ClientPointChangeInfo internal constructor(
    private val reportId: String,
    private val entryId: String?,
    private val timeStamp: DateTime,
    private val reportControl: ReportControl?,
    private val point: Pair<DataAttribute, PointValue>?,
) {
    fun IsReport(): Boolean = true

    fun GetReportID(): String = reportId

    fun GetReportEntryIDAsString(): String? = entryId

    fun GetReportTimeStamp(): DateTime = timeStamp

    fun GetReportControl(): ReportControl? = reportControl

    fun GetPointMetaData(): DataAttribute = checkNotNull(point) { "No point in this callback" }.first

    fun GetPointValue(): PointValue = checkNotNull(point) { "No point in this callback" }.second

    /** No member of it is called. */
    enum class PointChangeReason
}

class DataAttribute(
    private val logicalDevice: String,
    private val logicalNode: String,
    private val dataObject: String,
    private val name: String,
) {
    fun GetLogicalDeviceName(): String = logicalDevice

    fun GetLogicalNodeName(): String = logicalNode

    fun GetDataObjectName(): String = dataObject

    fun GetName(): String = name
}

enum class ValueType { Boolean, Int32, UInt32, Float32, BitString }

/**
 * UInt32 values are held as Long, BitString values as a String of 0 and 1.
 */
class PointValue(private val type: ValueType, private val value: Any) {
    fun GetType(): ValueType = type

    fun GetValue(): Any = value

    fun GetValueAsString(): String = value.toString()
}

class DateTime(private val instant: Instant) {
    override fun toString(): String = instant.toString()
}
