package com.valtavia.daybook.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex

/**
 * With the defaults, every write is permitted, the epoch snapshot is fixed at 1, and there is no
 * online generation, assistant snapshot or online submitter.
 */
class LedgerRepository(
    private val db: LedgerDatabase,
    private val epochs: () -> EpochSnapshot = {
        EpochSnapshot(
            1L,
            "00000000-0000-4000-8000-000000000000",
        )
    },
    private val mayWrite: () -> Boolean = { true },
    private val onlineGeneration: () -> SyncGeneration? = { null },
    private val allowUninitializedWrites: () -> Boolean = { true },
    private val assistantCommitSnapshot: () -> AssistantActionCommitSnapshot? = { null },
    private val onlineSubmit: (suspend (List<OutboxEntity>) -> Unit)? = null,
    private val localOnly: Boolean = false,
) {
    val dao: LedgerDao = db.dao()
    internal val localDatabase get() = db
    private val writeMutex = Mutex()
    private var pendingOnline: PreparedWrite? = null

    // Lightweight exception: no suppression and no stack trace are recorded.
    private class PreparedWrite(
        val key: List<Any?>,
        val result: Any?,
        val rows: List<OutboxEntity>,
        val actions: List<AssistantActionExecutionEntity>,
    ) : RuntimeException(null, null, false, false)

    // These flows are built once, when the repository is constructed, and are then shared by all
    // callers.
    val balances: Flow<List<CustomerBalance>> = dao.balances()
    val recent: Flow<List<LedgerActivity>> = dao.recent()
    val allActivities: Flow<List<LedgerActivity>> = dao.allActivities()
    val sales: Flow<List<DocumentEntity>> = dao.sales()
    val expenses: Flow<List<DocumentEntity>> = dao.expenses()
    val customers: Flow<List<CustomerListItem>> = dao.customers()
    val openingAccounts: Flow<List<OpeningAccount>> = dao.openingAccounts()
    val reversibleCollections: Flow<List<CollectionRecord>> = dao.reversibleCollections()
    val pendingCount: Flow<Int> = dao.pendingCount()
    val failedChanges: Flow<List<PendingChangeEntity>> = dao.failedChanges()
    val syncState: Flow<SyncStateEntity?> = dao.syncState()
    val evidenceRecords: Flow<List<DocumentEvidenceEntity>> = dao.evidenceRecords()
    val effectiveEvidenceRecords: Flow<List<EffectiveDocumentEvidence>> = dao.effectiveEvidenceRecords()

    // Inserts every recorded action inside one Room transaction, so either all of them become
    // visible together or none do. An empty list returns before inserting anything.
    private suspend fun rememberConfirmedActions(write: PreparedWrite) =
        db.withTransaction {
            if (write.actions.isEmpty()) return@withTransaction
            write.actions.forEach { dao.insertExecutedAction(it) }
        }

}
