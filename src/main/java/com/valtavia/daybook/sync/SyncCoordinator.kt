/*
 * Exchanges an online ledger's changes with the server and records each outcome in the stored sync
 * state. Queued outbox rows are pushed in batches and server events are pulled page by page. A
 * direct submission is held in pendingOnline until its push and a full pull complete, and syncNow
 * finishes that submission before pushing any new outbox batch. Both public entry points run
 * through SyncSingleFlightGate.run. A device-only ledger never contacts the sync endpoints and
 * only confirms write access through the lease callback.
 */
package com.valtavia.daybook.sync

import android.os.SystemClock
import androidx.room.withTransaction
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.OutboxEntity
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.SyncStatePolicy
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.DeviceTerminalPolicy
import com.valtavia.daybook.network.OperatorAccessPolicy
import com.valtavia.daybook.network.WriteAccessCheckSchedule

class SyncCoordinator(
    private val db: LedgerDatabase,
    private val api: DaybookApi,
    private val renewLease: suspend () -> Unit = {},
    private val beforeSubmit: (List<String>) -> Unit = {},
    private val afterSubmit: () -> Unit = {},
    private val localOnly: Boolean = false,
    private val onlineGeneration: () -> SyncGeneration? = { null },
    private val revokeLocalLease: () -> Unit = {}
) {
    internal val dao = db.dao()
    internal val pullEventApplier = PullEventApplier(db)
    // Rows of a submission whose server result is not yet confirmed, or null when there is none;
    // it is cleared only after push and pull succeed, so an exception leaves it set.
    private var pendingOnline: List<OutboxEntity>? = null
    // Elapsed-realtime stamp of the last active check, or null before the first one.
    private var lastActiveCheck: Long? = null

    suspend fun submitOnline(rows: List<OutboxEntity>) = SyncSingleFlightGate.run {
        check(!localOnly) { "기기 보관 장부는 서버로 전송하지 않습니다." }
        require(rows.isNotEmpty())
        // A retry with an equal list of rows is allowed, but different rows throw while an earlier
        // submission is unresolved.
        check(pendingOnline == null || pendingOnline == rows) {
            "이전 저장의 서버 처리 결과를 먼저 확인하세요."
        }
        // A copy is stored, so later changes to the caller's list do not alter the pending
        // submission.
        pendingOnline = rows.toList()
        beforeSubmit(rows.map { it.mutationId })
        renewLease()
        submitPendingOnline()
    }

    private suspend fun submitPendingOnline() {
        val rows = pendingOnline ?: return
        val result = api.push(rows)
        val returnedIds = result.results.map { it.mutationId }.toSet()
        val requestIds = rows.map { it.mutationId }.toSet()
        // The size check catches what set equality alone misses: for requests a,b and results
        // a,a,b the sets match, but 3 results against 2 rows fails.
        check(returnedIds == requestIds && result.results.size == rows.size) {
            "서버 저장 결과가 요청과 일치하지 않습니다. 다시 확인하세요."
        }
        // The first rejection is thrown only after the pull and the clearing of pendingOnline, so
        // the rest of the batch is still reflected locally and the submission is not retried.
        val rejected = result.results.firstOrNull { it.status !in setOf("APPLIED", "DUPLICATE") }
        pullAll()
        pendingOnline = null
        afterSubmit()
        if (rejected != null) throw onlineWriteRejection(rejected.responseJson)
    }

    suspend fun syncNow() = SyncSingleFlightGate.run {
        if (localOnly) {
            confirmWriteAccess()
            return@run
        }
        val state = dao.currentSyncState()
            ?: error("online session epochs are not initialized")
        // Blocked states throw before the status becomes SYNCING, so the stored blocking error is
        // kept.
        if (state.status in setOf(
                "RECOVERY_REQUIRED",
                "TERMINAL_BLOCKED"
            )
        ) throw SyncPermanentlyBlockedException()
        dao.putSyncState(
            state.copy(
                status = "SYNCING",
                lastError = null
            )
        )
        // Order matters: renew the lease, finish any pending submission, push the outbox, then
        // pull.
        runCatching {
            renewLease()
            submitPendingOnline()
            pushAll()
            pullAll()
        }.onSuccess {
            // State is read again because the pull may have changed it; copying the earlier
            // snapshot could overwrite those changes.
            val synced = dao.currentSyncState() ?: state
            dao.putSyncState(
                synced.copy(
                    status = "IDLE",
                    lastSuccessAt = System.currentTimeMillis(),
                    lastError = null
                )
            )
        }.onFailure { error ->
            val api = error as? ApiException
            // Only an ApiException classified as terminal blocks the device, and every other
            // failure is recorded as a retryable ERROR.
            val terminal = api != null && DeviceTerminalPolicy.isTerminal(api.status, api.code)
            val failed = dao.currentSyncState() ?: state
            dao.putSyncState(
                failed.copy(
                    status = if (terminal) "TERMINAL_BLOCKED" else "ERROR",
                    lastError = if (terminal) {
                        SyncStatePolicy.terminalMessage(api.code)
                    } else {
                        "동기화하지 못했습니다. 연결을 확인한 뒤 다시 시도하세요."
                    }
                )
            )
            // The failure is rethrown after it is recorded, so the caller still sees it.
            throw error
        }
    }

    private suspend fun confirmWriteAccess() {
        try {
            renewLease()
        } catch (error: ApiException) {
            // Only errors where the operator stops writing revoke the local lease and update the
            // state; any other error is rethrown unchanged.
            if (OperatorAccessPolicy.stopsWriting(error.status, error.code)) {
                revokeLocalLease()
                val fixed = SyncStatePolicy.stoppedByOperator(
                    dao.currentSyncState(),
                    onlineGeneration(),
                    error.code
                )
                fixed?.let { dao.putSyncState(it) }
                throw error
            }
            throw error
        }
        // Without an online generation, nothing is recorded.
        val generation = onlineGeneration() ?: return
        dao.putSyncState(
            SyncStatePolicy.confirmedByServer(
                dao.currentSyncState(),
                generation,
                System.currentTimeMillis()
            )
        )
    }

    private suspend fun pushAll() {
        while (true) {
            val pending = dao.pending(50)
            if (pending.isEmpty()) return
            val first = pending.first()
            // Do not mix outbox rows from different original epochs in one batch.
            val rows = pending.filter {
                it.originalWriterEpoch == first.originalWriterEpoch &&
                    it.originalDatasetEpoch == first.originalDatasetEpoch
            }
            // Rows are marked PUSHING and committed before the network call.
            db.withTransaction { pushBatch(rows) }
            val result = api.push(rows)
            // An unknown mutationId makes applyPushResults throw, which rolls back this whole
            // transaction.
            db.withTransaction { applyPushResults(result, rows) }
            // The loop ends when no result in the batch is APPLIED or DUPLICATE; otherwise it
            // fetches the next batch.
            if (result.results.none { it.status in setOf("APPLIED", "DUPLICATE") }) return
        }
    }

    private suspend fun pullAll() {
        while (true) {
            // State is read on each pass, so each request uses whatever cursor is stored at that
            // point.
            val state = dao.currentSyncState() ?: return
            val result = api.pull(state.cursor)
            db.withTransaction { applyPullPage(result, state) }
            // A page shorter than 500 events is treated as the last one, while exactly 500
            // triggers another request.
            if (result.events.length() < 500) return
        }
    }

    /**
     * Runs one sync for the caller's active period (the screen's resumed state) when the
     * write-access schedule says a check is due; a failure reaches the caller.
     */
    suspend fun runWhileActive() {
        val now = SystemClock.elapsedRealtime()
        if (!WriteAccessCheckSchedule.isDue(lastActiveCheck, now)) return
        // The stamp is set before syncing, so a failed sync still waits until the next check is
        // due.
        lastActiveCheck = now
        syncNow()
    }
}
