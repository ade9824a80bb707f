/*
 * Manages IEC 61850 report control blocks for one device. Callers register counted interests in
 * report ids; a block is enabled on the server at the first interest and disabled when the count
 * falls back to zero. Blocks that fail to enable wait in a retry set, which a coroutine
 * re-registers every 15 seconds while this gateway node is active. While the node is inactive
 * under redundancy, interests are parked and then replayed on the switch to active. Incoming
 * report values are buffered from the start callback to the end callback and then handed to
 * ReportListeners. For buffered blocks, the last EntryID is kept in memory and in
 * ReportEntryIds.json, so it can be written back to the block before the block is enabled again.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.google.common.collect.HashMultiset
import com.google.common.collect.Multiset
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.garvozo.ignition.drivers.iec61850.Iec61850Device
import com.garvozo.ignition.drivers.iec61850.LicenseManager
import com.garvozo.ignition.drivers.iec61850.ktx.address
import com.garvozo.ignition.drivers.iec61850.ktx.toVariant
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import com.garvozo.ignition.gateway.redundancy.util.ActiveInactiveFilter
import com.tmw.iec61850.ClientMMSErrorCode
import com.tmw.iec61850.ClientPointChangeInfo
import com.tmw.iec61850.ConnectionStatus
import com.tmw.iec61850.DataAttribute
import com.tmw.iec61850.DateTime
import com.tmw.iec61850.ReportControlBuffered
import com.tmw.iec61850.ReportControlOptFlds
import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle
import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.slf4j.LoggerFactory

import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Nothing runs until onStartup starts the inner listeners. Every multiset field is read and
 * changed only while holding this instance's monitor, because HashMultiset is not thread-safe.
 */
internal class ReportManager(
    private val device: Iec61850Device
) : AbstractLifecycle() {

    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * With a SupervisorJob, one failed child coroutine does not cancel its siblings. Cancelling
     * the supervisor at shutdown stops every coroutine launched in coroutineScope, including
     * reconnect GI passes.
     */
    private val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    private val lifecycleManager = LifecycleManager()
    /**
     * Holds the last EntryID known per buffered report. It is updated when a sync write succeeds
     * and on every received buffered report, and the report path compares against it to skip
     * needless file writes.
     */
    private val reportEntryIds = ConcurrentHashMap<ReportId, EntryId>()
    private val reportListeners = CopyOnWriteArrayList<ReportListener>()
    /**
     * Counts how many registrations each enabled report has. Several callers can share one block,
     * and the block is disabled only when the count reaches zero.
     */
    private val reportInterests = HashMultiset.create<ReportId>()
    /**
     * Holds counts for reports whose enable or post-reconnect GI failed; the retry job
     * re-registers these.
     */
    private val retryInterests = HashMultiset.create<ReportId>()
    /**
     * Holds counts registered while the node was not active; transitionToActive replays them.
     */
    private val inactiveInterests = HashMultiset.create<ReportId>()

    /**
     * Seeded from the redundancy manager at construction and changed only under the lock in the
     * redundancy transitions; registerInterests and unregisterInterests branch on it.
     */
    private var currentActivityLevel: ActivityLevel
    private var retryJob: Job? = null

    init {
        lifecycleManager.addLifecycle(ConnectionStatusListener())
        lifecycleManager.addLifecycle(PointChangeEventListener())
        lifecycleManager.addLifecycle(TrialStateListener())

        currentActivityLevel = device.context.gatewayContext.redundancyManager.currentState.activityLevel
        lifecycleManager.addLifecycle(RedundancyStateListener())

        // The retry job is read under the lock, but cancelAndJoin runs after the lock is released.
        // The job's loop calls processRetryInterests, which needs the same lock, so joining while
        // holding it could stall shutdown.
        lifecycleManager.addShutdownTask {
            runBlocking {
                synchronized(this@ReportManager) {
                    retryJob
                }?.cancelAndJoin()
                supervisor.cancelAndJoin()
            }
        }
    }

    override fun onStartup() {
        lifecycleManager.startup()
    }

    override fun onShutdown() {
        lifecycleManager.shutdown()
    }

    fun addReportListener(reportListener: ReportListener) {
        reportListeners.add(reportListener)
    }

    fun removeReportListener(reportListener: ReportListener) {
        reportListeners.remove(reportListener)
    }

    /**
     * Deferred ids keep their counts in inactiveInterests. For an active node, an id that is
     * already enabled only gains count, plus a GI so the new caller gets current values. A new id
     * runs the full path: find, read, disable if enabled, prepare the buffered fields, enable,
     * then GI. A missing control block throws and stops the remaining ids, which is why the
     * internal callers go through registerEachInterest.
     */
    fun registerInterests(interests: Multiset<ReportId>) {
        synchronized(this) {
            if (currentActivityLevel != ActivityLevel.Active) {
                interests.elementSet().forEach { id -> inactiveInterests.add(id, interests.count(id)) }
                logger.debug(
                    "Node is not active (level={}) - deferring registration of {} report(s)",
                    currentActivityLevel,
                    interests.elementSet().size,
                )
                return
            }

            interests.elementSet().forEach { id ->
                val reportId = id.reportId
                // For example, a stored count of 1 plus a requested count of 2 gives 3; the block
                // is not re-enabled, only GI'd.
                if (reportInterests.contains(id)) {
                    reportInterests.add(id, interests.count(id))
                    val reportControl = device.client.Model().FindReportControlBlock(reportId)
                    if (reportControl != null) {
                        device.client.DoGI(reportControl)
                    }
                } else {
                    val reportControl = device.client.Model().FindReportControlBlock(reportId)
                        ?: throw IllegalArgumentException("ReportControl for reportId=$reportId not found!")

                    // The block is read first so IsEnabled reflects the server. An enabled block
                    // is disabled before the option and EntryID writes below, then enabled again
                    // further down.
                    val readResult = device.client.ReadNodeBlocking(reportControl)
                    if (readResult == ClientMMSErrorCode.Success && reportControl.IsEnabled()) {
                        logger.debug("Disabling reportId={}...", reportId)
                        val disableResult = device.client.DisableReportBlock(reportControl)
                        if (disableResult != ClientMMSErrorCode.Success) {
                            logger.debug("Failed to disable reportId={}: {}", reportId, disableResult)
                        }
                    }

                    // Only buffered blocks carry EntryIDs. Forcing IncludeEntryID on makes every
                    // received report carry the ID that onEndClientPointChange stores.
                    when (reportControl) {
                        is ReportControlBuffered -> {
                            val optFlds = ReportControlOptFlds()
                            reportControl.GetOptFlds(optFlds)
                            if (!optFlds.GetIncludeEntryID()) {
                                optFlds.SetIncludeEntryID(true)
                                reportControl.SetOptFlds(optFlds)

                                val optFieldsResult = reportControl.WriteOptFldsToServer()
                                if (optFieldsResult != ClientMMSErrorCode.Success) {
                                    logger.warn("Failed to write OptFlds for reportId={}: {}", ReportId(reportId), optFieldsResult)
                                }
                            }
                            // A saved EntryID is pushed to the block before it is enabled. Any
                            // failure here is only logged, so a bad file or a rejected write never
                            // blocks the enable.
                            try {
                                queryReportEntryId(reportId)?.let { reportEntryId -> syncReportEntryId(reportControl, reportId, reportEntryId) }
                            } catch (t: Throwable) {
                                logger.warn("Failed to sync initial EntryId for reportId={}", ReportId(reportId), t)
                            }
                        }
                    }

                    logger.debug("Enabling reporting for reportId={}...", reportId)
                    val result = device.client.EnableReportBlock(reportControl)
                    // The count is recorded only after a successful enable. On failure, listeners
                    // hear onReportUnavailable and the same count goes to retryInterests for the
                    // next 15-second pass.
                    if (result == ClientMMSErrorCode.Success) {
                        reportInterests.add(id, interests.count(id))
                        val giResult = device.client.DoGI(reportControl)
                        if (giResult != ClientMMSErrorCode.Success) {
                            logger.warn("Failed to do GI after enabling reportId={}: {}", reportId, giResult)
                        }
                        reportListeners.forEach { it.onReportEnabled(id) }
                    } else {
                        logger.warn("Failed to enable reporting for {}: {}", reportId, result)
                        reportListeners.forEach { it.onReportUnavailable(id, result) }
                        // Schedule for retry
                        retryInterests.add(id, interests.count(id))
                    }
                }
            }
        }
    }

    /**
     * Inactive removals only touch the parked counts. Guava's remove(e, n) removes at most the
     * present count, so over-removal just empties the entry. Ids found in neither active set are
     * ignored.
     */
    fun unregisterInterests(interests: Multiset<ReportId>) {
        synchronized(this) {
            if (currentActivityLevel != ActivityLevel.Active) {
                return interests.elementSet().forEach { id -> inactiveInterests.remove(id, interests.count(id)) }
            }

            interests.elementSet().forEach { id ->
                val reportId = id.reportId

                if (reportInterests.contains(id)) {
                    reportInterests.remove(id, interests.count(id))

                    // For example, a count of 3 minus 2 leaves 1, and the block stays enabled.
                    // Removing that last 1 disables it and fires onReportDisabled, but only if the
                    // server accepted the disable.
                    if (reportInterests.count(id) == 0) {
                        val reportControl = device.client.Model().FindReportControlBlock(reportId)
                        if (reportControl != null) {
                            val result = device.client.DisableReportBlock(reportControl)
                            if (result != ClientMMSErrorCode.Success) {
                                logger.warn("Failed to disable reporting for reportId={}: {}", reportId, result)
                            } else {
                                reportListeners.forEach { it.onReportDisabled(id) }
                            }
                        }
                    }
                } else if (retryInterests.contains(id)) {
                    retryInterests.remove(id, interests.count(id))
                }
            }
        }
    }

    /**
     * Runs on the retry coroutine. It snapshots and clears retryInterests before re-registering,
     * so failures re-added during this pass go into an empty set and wait for the next pass. The
     * lock is held for the whole pass, including the blocking client calls.
     */
    private fun processRetryInterests() {
        synchronized(this) {
            val interestsToRetry = HashMultiset.create(retryInterests)
            retryInterests.clear()
            registerEachInterest(interestsToRetry)
        }
    }

    /**
     * Registers each id on its own, so an id that throws neither escapes to the caller nor drops
     * the ids after it. One that throws before it is enabled is kept in retryInterests.
     */
    private fun registerEachInterest(interests: Multiset<ReportId>) {
        interests.elementSet().forEach { id ->
            try {
                // Each id goes in as a one-element multiset with its full count. The callers
                // already hold the monitor, and Kotlin's synchronized is reentrant, so
                // registerInterests can lock again without blocking.
                registerInterests(HashMultiset.create<ReportId>().apply { add(id, interests.count(id)) })
            } catch (t: Throwable) {
                logger.warn("Failed to register {}", id, t)
                if (!reportInterests.contains(id)) {
                    retryInterests.add(id, interests.count(id))
                }
            }
        }
    }

    /**
     * Parses the whole file on every call. It returns null when the file is absent, cannot be
     * parsed, or has no entry for this report.
     */
    private fun queryReportEntryId(reportId: String): String? {
        logger.debug("Querying EntryId for reportId={}", ReportId(reportId))
        val reportEntryFilePath = device.context.deviceFolderPath.resolve("ReportEntryIds.json")
        if (reportEntryFilePath.exists()) {
            try {
                return ReportEntryIds.GSON.fromJson(reportEntryFilePath.readText(), ReportEntryIds::class.java)
                    .entryIds[ReportId(reportId)]?.entryId
            } catch (t: Throwable) {
                logger.warn("Failed to read reportEntryIds from {}", reportEntryFilePath, t)
            }
        }
        return null
    }

    /**
     * Rewrites the whole file on each call. For example, the file {A:1} plus B:2 becomes
     * {A:1,B:2}, and a later A:3 replaces A's entry. If the existing file cannot be read, it is
     * replaced by one holding only the new entry.
     */
    private fun persistReportEntryId(reportId: String, reportEntryId: String) {
        logger.debug("Persisting reportId={} reportEntryId={}", ReportId(reportId), EntryId(reportEntryId))
        val dir = device.context.deviceFolderPath
        if (!dir.exists()) {
            dir.createDirectories()
        }

        val reportEntryIdPath = device.context.deviceFolderPath.resolve("ReportEntryIds.json")
        val reportEntryIds = if (reportEntryIdPath.exists()) {
            try {
                ReportEntryIds.GSON.fromJson(reportEntryIdPath.readText(), ReportEntryIds::class.java)
            } catch (t: Throwable) {
                logger.warn("Failed to read reportEntryIds from {}", reportEntryIdPath, t)
                ReportEntryIds(emptyMap())
            }
        } else {
            ReportEntryIds(emptyMap())
        }

        val updated = reportEntryIds.copy(
            entryIds = reportEntryIds.entryIds + (ReportId(reportId) to EntryId(reportEntryId))
        )
        reportEntryIdPath.writeText(ReportEntryIds.GSON.toJson(updated))
    }

    /**
     * The in-memory map changes only when the server accepts the EntryID write, so it tracks what
     * the block was actually given.
     */
    private fun syncReportEntryId(reportControl: ReportControlBuffered, reportId: String, reportEntryId: String) {
        logger.debug("Syncing reportEntryId={} to reportId={}", EntryId(reportEntryId), ReportId(reportId))
        reportControl.SetEntryIDFromString(reportEntryId)
        val writeResult = reportControl.WriteEntryIDToServer()
        if (writeResult == ClientMMSErrorCode.Success) {
            reportEntryIds[ReportId(reportId)] = EntryId(reportEntryId)
        } else {
            logger.warn(
                "Failed to sync reportEntryId={} to reportId={}: {}",
                EntryId(reportEntryId),
                ReportId(reportId),
                writeResult
            )
        }
    }

    /**
     * The first ServerUP needs no action, because enabling happens in registerInterests. Each
     * later ServerUP is a reconnect, and its checks run on a coroutine so the blocking reads and
     * GIs do not hold up the event bus thread.
     */
    inner class ConnectionStatusListener : Iec61850Device.ClientEventBus.ClientEventListener, Lifecycle {
        private val initialConnect = AtomicBoolean(false)

        override fun startup() {
            device.clientEventBus.addClientEventListener(this)
        }

        override fun shutdown() {
            device.clientEventBus.removeClientEventListener(this)
        }

        override fun onClientConnectionStatus(connectionStatus: ConnectionStatus) {
            when (connectionStatus) {
                ConnectionStatus.Status_ServerUP -> {
                    // The first connection needs no action; later ones are reconnects
                    if (initialConnect.compareAndSet(false, true)) {
                        return
                    } else {
                        coroutineScope.launch {
                            synchronized(this@ReportManager) {
                                // The element set is copied to a list because doGIOrMoveToRetry
                                // removes entries from reportInterests during the loop.
                                reportInterests.elementSet().toList().forEach { id ->
                                    doGIOrMoveToRetry(id.reportId)
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Ignore other connection statuses
                }
            }
        }

        /**
         * A block that is missing, unreadable or no longer enabled after reconnect goes to retry,
         * as does one whose GI fails. The retry pass then re-enables it through registerInterests.
         */
        private fun doGIOrMoveToRetry(reportId: String) {
            device.client.Model().FindReportControlBlock(reportId)?.let { reportControl ->
                val readResult = device.client.ReadNodeBlocking(reportControl)
                if (readResult == ClientMMSErrorCode.Success && reportControl.IsEnabled()) {
                    logger.debug("reportId={} owner={}", reportId, reportControl.GetOwnerAsString())
                    val giResult = device.client.DoGI(reportControl)
                    if (giResult != ClientMMSErrorCode.Success) {
                        moveToRetryInterests(reportId)
                        logger.debug("Post-reconnect GI for reportId={} failed: {}", reportId, giResult)
                    } else {
                        logger.debug("Post-reconnect GI for reportId={} succeeded", reportId)
                    }
                } else {
                    moveToRetryInterests(reportId)
                }
            } ?: run {
                moveToRetryInterests(reportId)
            }
        }

        /**
         * Moves the report's whole count; for example, a count of 2 in reportInterests becomes 2
         * in retryInterests and 0 in reportInterests. The caller must already hold the
         * ReportManager lock.
         */
        private fun moveToRetryInterests(reportId: String) {
            logger.debug("Moving reportId={} to retryInterests", reportId)
            ReportId(reportId).also { id ->
                retryInterests.add(id, reportInterests.count(id))
                reportInterests.remove(id, reportInterests.count(id))
            }
        }
    }

    /**
     * Non-report point changes are ignored. A start callback clears anything left over, each
     * change callback appends one converted value, and the end callback publishes the batch and
     * then clears it.
     */
    private inner class PointChangeEventListener : Iec61850Device.ClientEventBus.ClientEventListener, Lifecycle {

        private val pointChangeBuffer = Collections.synchronizedList(mutableListOf<PointChange>())

        override fun startup() {
            device.clientEventBus.addClientEventListener(this)
        }

        override fun shutdown() {
            device.clientEventBus.removeClientEventListener(this)
        }

        override fun onStartClientPointChange(pci: ClientPointChangeInfo) {
            if (pci.IsReport()) {
                logger.trace("onStartClientPointChange reportId={} entryId={} ", pci.GetReportID(), pci.GetReportEntryIDAsString())
                pointChangeBuffer.clear()
            }
        }

        override fun onClientPointChange(pci: ClientPointChangeInfo) {
            if (pci.IsReport()) {
                logger.trace(
                    "onClientPointChange reportId={} entryId={} address={} value={}",
                    pci.GetReportID(),
                    pci.GetReportEntryIDAsString(),
                    pci.GetPointMetaData()?.address,
                    pci.GetPointValue()?.GetValueAsString(),
                )

                // A value that fails to convert is logged and left out, so the rest of the report
                // is still delivered.
                try {
                    pointChangeBuffer.add(
                        PointChange(
                            value = pci.GetPointValue().toVariant(),
                            metaData = pci.GetPointMetaData(),
                            reason = null
                        )
                    )
                } catch (t: Throwable) {
                    logger.error("Error adding PointChange, address={}",
                        pci.GetPointMetaData()?.address,
                        t
                    )
                }
            }
        }

        override fun onEndClientPointChange(pci: ClientPointChangeInfo) {
            if (pci.IsReport()) {
                logger.trace("onEndClientPointChange reportId={} entryId={}", pci.GetReportID(), pci.GetReportEntryIDAsString())

                // Listeners receive the report's own timestamp only when the device config enables
                // it; otherwise they receive null.
                val reportTimestamp = if (device.config.advanced.useReportTimestamp) {
                    pci.GetReportTimeStamp()
                } else {
                    null
                }

                // The ids held in reportEntryIds and in the file use this wrapped id, so lookups
                // here match the keys written by persistReportEntryId.
                val reportId = ReportId(pci.GetReportID())

                // Copy pointChangeBuffer into new list so we can clear it after loop
                val reportPoints = synchronized(pointChangeBuffer) { ArrayList(pointChangeBuffer) }
                // reportPoints is a copy made under the list's own lock, so listeners keep their
                // data after the clear below. Each listener's exception is caught, so one failing
                // listener stops neither the others nor the EntryID handling.
                reportListeners.forEach {
                    try {
                        it.onReportReceived(reportId, reportTimestamp, reportPoints)
                    } catch (t: Throwable) {
                        logger.error("Error calling ReportListener::onReportReceived, reportId={}", reportId.reportId, t)
                    }
                }

                // For example, with "05" stored, another "05" writes nothing, while "06" updates
                // memory and the file. Memory is updated before the write, so a failed file write
                // still leaves the newer ID in memory.
                when (pci.GetReportControl()) {
                    is ReportControlBuffered -> {
                        val lastReportEntryId = pci.GetReportEntryIDAsString()
                        val currentReportEntryId = reportEntryIds[reportId]?.entryId
                        if (lastReportEntryId != null) {
                            if (currentReportEntryId == null || lastReportEntryId != currentReportEntryId) {
                                reportEntryIds[reportId] = EntryId(lastReportEntryId)
                                try {
                                    persistReportEntryId(reportId.reportId, lastReportEntryId)
                                } catch (t: Throwable) {
                                    logger.warn("Failed to persist entryId={} for reportId={}", EntryId(lastReportEntryId), reportId, t)
                                }
                            }
                        }
                    }
                }

                pointChangeBuffer.clear()
            }
        }
    }

    /**
     * When a trial is reset, a GI is sent to every enabled report to refresh its values. Trial
     * expiry needs no action here.
     */
    private inner class TrialStateListener : LicenseManager.TrialStateListener, Lifecycle {
        override fun startup() {
            LicenseManager.listeners.add(this)
        }

        override fun shutdown() {
            LicenseManager.listeners.remove(this)
        }

        override fun onTrialExpired() {
            // no-op
        }

        override fun onTrialReset() {
            synchronized(this@ReportManager) {
                reportInterests.elementSet().forEach { id ->
                    val reportId = id.reportId
                    val reportControl = device.client.Model().FindReportControlBlock(reportId)
                    if (reportControl != null) {
                        device.client.DoGI(reportControl)
                    }
                }
            }
        }
    }

    /**
     * The filter starts from the activity level seen at construction and forwards only the active
     * and inactive transitions. Startup starts the retry job at once only if the node is already
     * active; otherwise transitionToActive starts it.
     */
    inner class RedundancyStateListener : Lifecycle {
        private val filter = object : ActiveInactiveFilter(
            device.context.gatewayContext.redundancyManager.currentState.activityLevel
        ) {
            override fun transitionToActive(redundancyState: RedundancyState) {
                this@RedundancyStateListener.transitionToActive(redundancyState)
            }

            override fun transitionToInactive(redundancyState: RedundancyState) {
                this@RedundancyStateListener.transitionToInactive(redundancyState)
            }
        }

        override fun startup() {
            device.context.gatewayContext.redundancyManager.addRedundancyStateListener(filter)

            device.context.gatewayContext.redundancyManager.currentState.activityLevel.let { activityLevel ->
                if (activityLevel == ActivityLevel.Active) {
                    synchronized(this@ReportManager) {
                        retryJob = startRetryJob()
                    }
                }
            }
        }

        override fun shutdown() {
            device.context.gatewayContext.redundancyManager.removeRedundancyStateListener(filter)
        }

        /**
         * The loop ends only through cancellation, which takes effect at delay. The first retry
         * pass comes 15 seconds after the job starts.
         */
        private fun startRetryJob(): Job = coroutineScope.launch {
            while (true) {
                delay(15_000L)
                processRetryInterests()
            }
        }

        /**
         * currentActivityLevel is set first, so registerInterests does not defer the replayed ids
         * again. The parked counts are snapshotted and cleared before replay, and ids that fail
         * during the replay land in retryInterests for the job just started.
         */
        fun transitionToActive(redundancyState: RedundancyState) {
            logger.debug("Transitioning to active redundancy state")

            synchronized(this@ReportManager) {
                currentActivityLevel = redundancyState.activityLevel
                val inactiveInterestsToActivate = HashMultiset.create(inactiveInterests)
                inactiveInterests.clear()
                retryJob = startRetryJob()
                registerEachInterest(inactiveInterestsToActivate)
            }
        }

        /**
         * Under the lock, each enabled block is disabled, and the counts from both reportInterests
         * and retryInterests move into inactiveInterests; a failed disable is only logged. For
         * example, {A×2} and {B×1} become inactive {A×2,B×1}. The old job is handed out of the
         * lock and joined afterwards, because its loop needs the same lock.
         */
        fun transitionToInactive(redundancyState: RedundancyState) {
            logger.debug("Transitioning to inactive redundancy state")

            val retryJobToCancel = synchronized(this@ReportManager) {
                currentActivityLevel = redundancyState.activityLevel

                val job = retryJob

                retryJob = null

                reportInterests.elementSet().forEach { id ->
                    val reportId = id.reportId
                    val reportControl = device.client.Model().FindReportControlBlock(reportId)
                    if (reportControl != null) {
                        val result = device.client.DisableReportBlock(reportControl)
                        if (result != ClientMMSErrorCode.Success) {
                            logger.debug("Failed to disable reportId={} during inactive transition: {}", reportId, result)
                        }
                    }
                    inactiveInterests.add(id, reportInterests.count(id))
                }

                // Move retryInterests to inactiveInterests
                retryInterests.elementSet().forEach { id ->
                    inactiveInterests.add(id, retryInterests.count(id))
                }

                reportInterests.clear()
                retryInterests.clear()

                job
            }

            runBlocking {
                retryJobToCancel?.cancelAndJoin()
            }
        }
    }

    /**
     * Every method has an empty default, so implementers override only the events they need.
     * pointChanges is a snapshot owned by the caller of the callback.
     */
    interface ReportListener {
        fun onReportEnabled(reportId: ReportId) {}

        fun onReportDisabled(reportId: ReportId) {}

        fun onReportUnavailable(reportId: ReportId, error: ClientMMSErrorCode) {}

        fun onReportReceived(
            reportId: ReportId,
            reportTimestamp: DateTime?,
            pointChanges: List<PointChange>,
        ) {}
    }

    /**
     * An inline wrapper that keeps report ids, point addresses and EntryIDs from being mixed up.
     * It serves as a map key in memory and as a JSON key on disk.
     */
    @JvmInline
    value class ReportId(val reportId: String)

    @JvmInline
    value class PointAddress(val pointAddress: String)

    data class PointChange(
        val value: Variant,
        val metaData: DataAttribute,
        val reason: ClientPointChangeInfo.PointChangeReason?,
    ) {
        /**
         * The address is computed from metaData on first access and then kept.
         */
        val address: PointAddress by lazy { PointAddress(metaData.address) }
    }

    @JvmInline
    value class EntryId(val entryId: String)

    /**
     * On disk this is a flat JSON object: each key is a report id string and each value is an
     * EntryID string. A root that is not an object, or a value that is not a primitive, makes
     * deserialize throw, and both file readers catch that.
     */
    data class ReportEntryIds(
        val entryIds: Map<ReportId, EntryId>
    ) {
        companion object {
            internal val GSON: Gson = GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(
                    ReportEntryIds::class.java,
                    object : JsonDeserializer<ReportEntryIds>, JsonSerializer<ReportEntryIds> {
                        override fun deserialize(
                            element: JsonElement,
                            type: Type,
                            ctx: JsonDeserializationContext
                        ): ReportEntryIds {
                            val entryIds = mutableMapOf<ReportId, EntryId>()
                            element.asJsonObject.entrySet().forEach { (reportId, entryId) ->
                                entryIds[ReportId(reportId)] = EntryId(entryId.asString)
                            }
                            return ReportEntryIds(entryIds)
                        }

                        override fun serialize(
                            rei: ReportEntryIds,
                            type: Type,
                            ctx: JsonSerializationContext?
                        ): JsonElement {
                            return JsonObject().apply {
                                rei.entryIds.entries.forEach { (reportId, entryId) ->
                                    addProperty(reportId.reportId, entryId.entryId)
                                }
                            }
                        }
                    }
                )
                .create()
        }
    }
}
