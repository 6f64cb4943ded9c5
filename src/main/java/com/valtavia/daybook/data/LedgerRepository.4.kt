package com.valtavia.daybook.data

import android.os.SystemClock
import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

class LedgerRepository private constructor(
    private val dao: LedgerDao,
    private val mutationEngine: LedgerMutationEngine,
    private val localIdentity: LocalIdentityService,
    private val localOnly: Boolean = false,
    private val onlineGeneration: () -> SyncGeneration = {
        SyncGeneration(syncConfigurationId = "", datasetId = "", datasetEpoch = 1, writerEpoch = 1)
    },
    private val mayWrite: () -> Boolean,
    private val onDatasetReset: () -> Unit = {},
    private val allowUninitializedWrites: () -> Boolean = { !localOnly },
) {
    constructor(
        database: DaybookDatabase,
        writeAuthorization: LocalWriteAuthorization,
    ) : this(
        dao = database.ledgerDao(),
        mutationEngine = LedgerMutationEngine(database),
        localIdentity = LocalIdentityService(
            instanceDao = database.appInstanceDao(),
            monotonicClock = { SystemClock.elapsedRealtime() },
            wallClock = { System.currentTimeMillis() },
        ),
        mayWrite = writeAuthorization::canWriteNow,
    )

    val balances: Flow<List<CustomerBalance>> = dao.effectiveBalances()
    val recent: Flow<List<LedgerActivity>> = dao.recentActivities()
    val allActivities: Flow<List<LedgerActivity>> = dao.activities()
    val sales: Flow<List<DocumentEntity>> = dao.sales()
    val expenses: Flow<List<DocumentEntity>> = dao.expenses()
    val customers: Flow<List<CustomerListItem>> = dao.effectiveCustomers()
    val openingAccounts: Flow<List<OpeningAccount>> = dao.effectiveOpeningAccounts()
    val reversibleCollections: Flow<List<CollectionRecord>> = dao.reversibleCollections()
    val pendingCount: Flow<Int> = dao.pendingCount()
    val failedChanges: Flow<List<PendingChangeEntity>> = dao.failurePile()
    val syncState: Flow<SyncStateEntity?> = dao.state()
    val evidenceRecords: Flow<List<DocumentEvidenceEntity>> = dao.evidenceRecords()
    val effectiveEvidenceRecords: Flow<List<EffectiveDocumentEvidence>> = dao.effectiveEvidenceRecords()
    private var currentGlobalLockHandle: GlobalMutationLockHandle? = null

    fun summaryFor(day: LocalDate): Flow<LedgerSummary> = dao.summary(
        day.toString(),
        day.withDayOfMonth(1).toString(),
    )

    fun customerActivities(customerId: String): Flow<List<LedgerActivity>> =
        dao.customerActivities(customerId)

    suspend fun evidenceForDocument(documentId: String): DocumentEvidenceEntity? =
        dao.evidenceForDocument(documentId)

    suspend fun paymentsForDocument(documentId: String): List<PaymentEntity> =
        dao.paymentsForDocument(documentId)

    suspend fun receivableForDocument(documentId: String): EffectiveReceivable? =
        dao.effectiveReceivableByDocument(documentId)

    suspend fun assistantActionExecution(actionId: String): AssistantActionExecutionEntity? =
        dao.assistantActionExecution(actionId)

    // Whole won from 1 to 999,999,999,999 inclusive; zero and negative amounts are rejected.
    private fun valid(v: Long) = require(v in 1..999_999_999_999L) { "금액은 1원 이상 999,999,999,999원 이하 정수로 입력하세요." }
    // Throws on anything that is not an ISO date and returns the date in canonical form.
    private fun day(v: String) = LocalDate.parse(v).toString()
    // Trimmed before checking, so whitespace-only text is rejected and the 500-character limit
    // applies to the trimmed text.
    private fun reason(v: String) = v.trim().also { require(it.isNotEmpty() && it.length <= 500) { "사유는 1~500자로 입력하세요." } }
    // Null or blank input yields null. The reserved word is checked after trimming, so padded
    // forms are rejected too.
    private fun normalizeItemLabel(v: String?) = v?.trim()?.takeIf { it.isNotEmpty() }?.also {
        require(it != "합계") { "‘합계’ 대신 품목 이름을 입력하세요." }
        require(it.length <= 240) { "품목·내용은 240자 이하로 입력하세요." }
    }
    // Order matters: write permission is checked before anything else, and local-only mode then
    // skips all sync-generation checks. A missing sync state passes only when uninitialized writes
    // are allowed; otherwise the policy decides with a null state.
    private suspend fun writeAllowed() {
        check(mayWrite()) { "기기 승인과 유효한 사용권이 있어야 새 기록을 입력할 수 있습니다." }
        if (localOnly) return
        val state = dao.currentSyncState()
        // Without any sync state yet, writes pass only when uninitialized writes are allowed.
        if (state == null && allowUninitializedWrites()) return
        check(SyncStatePolicy.allowsNewWrites(state, onlineGeneration())) {
            "동기화 세대가 변경되어 복구 확인 전에는 새 기록을 입력할 수 없습니다."
        }
    }

    // Checks the permission and sync generation captured in the snapshot, not the live providers,
    // so a commit is judged against the state it was prepared under. Only the sync state row is
    // read fresh.
    private suspend fun writeAllowed(snapshot: AssistantActionCommitSnapshot) {
        check(snapshot.canWrite) { "기기 승인과 유효한 사용권이 있어야 새 기록을 입력할 수 있습니다." }
        if (localOnly) return
        val state = dao.currentSyncState()
        if (state == null && allowUninitializedWrites()) return
        check(SyncStatePolicy.allowsNewWrites(state, snapshot.syncGeneration)) {
            "동기화 세대가 변경되어 복구 확인 전에는 새 기록을 입력할 수 없습니다."
        }
    }
    private fun outbox(e: MutationEnvelope) = OutboxEntity(
        mutationId = e.mutationId,
        operation = e.operation,
        payloadJson = e.payloadJson,
        expectedVersionsJson = e.expectedVersionsJson,
        dependsOn = e.dependsOn,
        writerEpoch = e.writerEpoch,
        datasetEpoch = e.datasetEpoch,
    )

    // The outbox row and the pending change share one mutationId. Target ids become a JSON array,
    // for example ["a","b"], and an empty list gives "[]".
    private suspend fun enqueue(e: MutationEnvelope, ids: List<String>) {
        dao.insertOutbox(outbox(e))
        dao.insertPendingChange(
            PendingChangeEntity(
                mutationId = e.mutationId,
                operation = e.operation,
                targetEntityIdsJson = ids.joinToString(prefix = "[", postfix = "]") { CanonicalJson.value(it) },
            ),
        )
    }

}
