/*
 * Keeps a shop's ledger in a Room database: sales, expenses, opening receivables, collections,
 * reversals, evidence reviews, customers and the shop profile. Every public write runs inside
 * writeTransaction. Inside it, the write checks that writes are allowed, validates its input,
 * inserts local rows tagged with a mutation id, and calls enqueue to add a MutationEnvelope to the
 * outbox along with a pending-change row. In local-only mode the new outbox rows are committed at
 * once by LocalLedgerCommitter. With an online submitter, the rows are captured, the transaction
 * is rolled back, and the rows are submitted under a mutex, with the prepared write cached so a
 * retry can resubmit it. Assistant commits check a server authorization against the confirmed
 * payload and record an execution row, so a repeated commit returns the earlier mutation.
 */
package com.valtavia.daybook.data

import androidx.room.withTransaction
import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import com.valtavia.daybook.sync.OnlineWriteRejectedException
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The "UNKNOWN" tax category skips the check entirely. Any other category requires the ISO
 * business date to fall in the single supported tax year; otherwise require throws
 * IllegalArgumentException. A malformed date makes LocalDate.parse throw before the year is
 * compared.
 */
fun requireSupportedTaxDate(businessDate: String, taxCategory: String) {
    if (taxCategory == "UNKNOWN") return

    val supportedTaxYear = 2026
    require(LocalDate.parse(businessDate).year == supportedTaxYear) {
        "확정 세금 분해는 현재 ${supportedTaxYear}년 거래만 지원합니다. 다른 연도는 세금 구분을 미확인으로 저장하세요."
    }
}

/**
 * Omitted passes through untouched, meaning leave the stored value alone, and Set(null) stays
 * Set(null), meaning clear it. Set(text) is trimmed and must then be 1..maxLength characters. A
 * blank string therefore fails rather than turning into a clear. Example: Set("  Cafe ") with
 * maxLength 120 becomes Set("Cafe").
 */
fun normalizedOptionalText(
    update: OptionalStringUpdate,
    maxLength: Int,
    label: String,
): OptionalStringUpdate {
    if (update == OptionalStringUpdate.Omitted) return update

    val value = (update as OptionalStringUpdate.Set).value
    return OptionalStringUpdate.Set(
        value?.trim()?.also { normalized ->
            require(normalized.isNotEmpty() && normalized.length <= maxLength) {
                "$label 값은 1~${maxLength}자이거나 비워야 합니다."
            }
        },
    )
}

/**
 * Keeps the same Omitted and Set(null) handling as normalizedOptionalText. Set text is trimmed,
 * hyphens and whitespace are removed, and the result must be exactly ten ASCII digits. Example:
 * "123-45-67890" becomes Set("1234567890"). An empty or blank string filters down to length 0 and
 * is rejected.
 */
fun normalizedBusinessRegistrationNumber(update: OptionalStringUpdate): OptionalStringUpdate {
    if (update == OptionalStringUpdate.Omitted) return update

    val value = (update as OptionalStringUpdate.Set).value
    return OptionalStringUpdate.Set(
        value?.trim()?.filterNot { it == '-' || it.isWhitespace() }?.also { digits ->
            require(digits.length == 10 && digits.all { it in '0'..'9' }) {
                "사업자등록번호는 숫자 10자리로 입력하세요."
            }
        },
    )
}

/**
 * Only a Set update adds its key, so an Omitted field is left out of the payload while Set(null)
 * writes an explicit null. This is how payloads tell "leave unchanged" apart from "clear".
 */
internal fun MutableList<Pair<String, Any?>>.addOptional(key: String, update: OptionalStringUpdate) {
    if (update is OptionalStringUpdate.Set) {
        add(key to update.value)
    }
}

/**
 * Both Omitted and Set(null) map to null here. Callers that must keep the two apart also test `is
 * OptionalStringUpdate.Set`, as the pending customer edit does with its *Set flags.
 */
internal fun OptionalStringUpdate.valueOrNull(): String? {
    val update = this as? OptionalStringUpdate.Set
    return update?.value
}

/**
 * The constructor's function parameters are evaluated on each use, so epochs, write permission,
 * sync generation and the assistant snapshot reflect the state at the time of the call. localOnly
 * is checked before onlineSubmit in writeTransaction, so local-only mode wins when both are given.
 */
class LedgerRepository(
    private val db: LedgerDatabase,
    private val epochs: () -> EpochSnapshot = {
        EpochSnapshot(
            1L,
            "00000000-0000-4000-8000-000000000000",
        )
    },
    internal val mayWrite: () -> Boolean = { true },
    private val onlineGeneration: () -> SyncGeneration? = { null },
    private val allowUninitializedWrites: () -> Boolean = { true },
    internal val assistantCommitSnapshot: () -> AssistantActionCommitSnapshot? = { null },
    private val onlineSubmit: (suspend (List<OutboxEntity>) -> Unit)? = null,
    private val localOnly: Boolean = false,
) {
    val dao: LedgerDao = db.dao()
    internal val localDatabase get() = db
    // Serializes online writes and guards pendingOnline, so only one prepared write is submitted
    // at a time.
    private val writeMutex = Mutex()
    // Holds a prepared write whose submit has not yet succeeded. It is set just before submitting
    // and cleared after success or a rejection. Any other submit failure leaves it in place, and
    // the next write resubmits it first.
    private var pendingOnline: PreparedWrite? = null

    // Lightweight exception: no suppression and no stack trace are recorded.
    private class PreparedWrite(
        val key: List<Any?>,
        val result: Any?,
        val rows: List<OutboxEntity>,
        val actions: List<AssistantActionExecutionEntity>,
    ) : RuntimeException(null, null, false, false)

    // Each flow is created once from the DAO when the repository is built and shared by all
    // readers.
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

    // Runs after the server has accepted a submit. The assistant execution rows were lost when the
    // prepared transaction rolled back, so they are stored again here.
    private suspend fun rememberConfirmedActions(write: PreparedWrite) =
        db.withTransaction {
            if (write.actions.isEmpty()) return@withTransaction
            /**
             * Rows that already exist are skipped, so a resubmitted prepared write does not insert
             * the same action twice.
             */
            write.actions.forEach { if (dao.assistantActionExecution(it.actionId) == null) dao.insertAssistantActionExecution(it) }
        }

    // key names the operation plus all of its arguments. An online retry whose key matches the
    // cached prepared write gets the cached result back without running block again, so no new ids
    // are generated.
    private suspend fun <T> writeTransaction(
        key: List<Any?>,
        block: suspend () -> T,
    ): T {
        // Refuses to start while any outbox row is left over, then runs block and commits every
        // outbox row it created, ordered by createdAt with mutationId breaking ties. The commit
        // runs in the same Room transaction, so if it throws, the block's rows roll back too.
        if (localOnly) return db.withTransaction {
            check(dao.pending(Int.MAX_VALUE).isEmpty()) { "이전 로컬 장부 변경을 먼저 복구해야 합니다." }
            block().also {
                LocalLedgerCommitter(db).commit(
                    dao.pending(Int.MAX_VALUE).sortedWith(
                        compareBy<OutboxEntity> { it.createdAt }
                            .thenBy { it.mutationId }
                    )
                )
            }
        }
        // Without an online submitter the block simply runs in a Room transaction, and its rows
        // stay in the outbox.
        val submit = onlineSubmit ?: return db.withTransaction { block() }
        return writeMutex.withLock {
            // First resubmits a write left over from an earlier failed submit. A rejection
            // discards it and rethrows; any other exception propagates and keeps it cached.
            // Example: postSale fails with a network error, then the same postSale is called again
            // with identical arguments; the resubmit succeeds, the keys match, and the original
            // mutation id is returned.
            pendingOnline?.let { prepared ->
                try {
                    submit(prepared.rows)
                } catch (e: OnlineWriteRejectedException) {
                    pendingOnline = null
                    throw e
                }
                rememberConfirmedActions(prepared)
                pendingOnline = null
                if (prepared.key == key) {
                    @Suppress("UNCHECKED_CAST")
                    return@withLock prepared.result as T
                }
            }
            // Runs block in a transaction, then throws PreparedWrite on purpose. Room rolls back
            // on any exception, so the local rows are discarded and only the captured outbox rows
            // and matching action executions leave the transaction. A validation exception thrown
            // by block is not a PreparedWrite, so it passes straight through the catch.
            val prepared = try {
                db.withTransaction {
                    // The outbox must be empty before block runs. Otherwise older queued rows
                    // would be swept into this write's submit.
                    check(dao.allOutbox().isEmpty()) {
                        "이전 버전의 미전송 장부는 복구 확인 후 전환해야 합니다."
                    }
                    val result = block()
                    val rows = dao.allOutbox().sortedWith(
                        compareBy<OutboxEntity> { it.createdAt }.thenBy { it.mutationId }
                    )
                    // Keeps only the execution rows whose actionId equals a queued mutationId.
                    // Assistant commits use the action id as the mutation id, which makes this
                    // match possible.
                    val actions = dao.assistantActionExecutions()
                        .filter { action -> rows.any { it.mutationId == action.actionId } }
                    throw PreparedWrite(key, result, rows, actions)
                }
            } catch (e: PreparedWrite) {
                e
            }
            // A write that queued nothing, such as an assistant commit that returned an earlier
            // result, skips submitting. pendingOnline is set before submit so that a failure which
            // is not a rejection leaves the write cached for the next call.
            if (prepared.rows.isNotEmpty()) {
                pendingOnline = prepared
                try {
                    submit(prepared.rows)
                } catch (e: OnlineWriteRejectedException) {
                    pendingOnline = null
                    throw e
                }
                rememberConfirmedActions(prepared)
                pendingOnline = null
            }
            @Suppress("UNCHECKED_CAST")
            prepared.result as T
        }
    }

    // The DAO gets two ISO strings: the day itself and the first day of its month. Example: the
    // 17th of a month also passes the 1st of that month, giving a day figure and a month-to-date
    // range.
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

    // The amount must be a whole won amount from 1 to 999,999,999,999 inclusive; zero and negative
    // amounts fail.
    private fun valid(v: Long) = require(v in 1..999_999_999_999L) { "금액은 1원 이상 999,999,999,999원 이하 정수로 입력하세요." }
    // Parses an ISO date and prints it back, so later string comparisons and payloads use the
    // canonical yyyy-MM-dd form. Unparseable text throws DateTimeParseException.
    private fun day(v: String) = LocalDate.parse(v).toString()
    // The reason is trimmed and must then be 1 to 500 characters.
    private fun reason(v: String) = v.trim().also { require(it.isNotEmpty() && it.length <= 500) { "사유는 1~500자로 입력하세요." } }
    // A blank label becomes null. The reserved total label is rejected because null labels are
    // stored under that same placeholder, and itemLabelForDocument hides the placeholder. A
    // user-typed copy would be hidden in the same way.
    private fun normalizeItemLabel(v: String?) = v?.trim()?.takeIf { it.isNotEmpty() }?.also {
        require(it != "합계") { "‘합계’ 대신 품목 이름을 입력하세요." }
        require(it.length <= 240) { "품목·내용은 240자 이하로 입력하세요." }
    }
    // mayWrite is checked first in every mode. Local-only ledgers skip the sync-generation check.
    // Otherwise SyncStatePolicy compares the stored sync state with the live online generation.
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

    // Uses canWrite and syncGeneration from the assistant snapshot rather than the live suppliers,
    // so the permission check matches the snapshot the authorization was validated against.
    private suspend fun writeAllowed(snapshot: AssistantActionCommitSnapshot) {
        check(snapshot.canWrite) { "기기 승인과 유효한 사용권이 있어야 새 기록을 입력할 수 있습니다." }
        if (localOnly) return
        val state = dao.currentSyncState()
        if (state == null && allowUninitializedWrites()) return
        check(SyncStatePolicy.allowsNewWrites(state, snapshot.syncGeneration)) {
            "동기화 세대가 변경되어 복구 확인 전에는 새 기록을 입력할 수 없습니다."
        }
    }
    // The envelope's epochs are stored as the row's original epochs, which keeps a record of the
    // epochs the mutation was created under.
    private fun outbox(e: MutationEnvelope) = OutboxEntity(
        mutationId = e.mutationId,
        operation = e.operation,
        payloadJson = e.payloadJson,
        expectedVersionsJson = e.expectedVersionsJson,
        dependsOn = e.dependsOn,
        originalWriterEpoch = e.writerEpoch,
        originalDatasetEpoch = e.datasetEpoch,
    )

    // Each mutation produces two rows: the outbox row that gets submitted or committed, and a
    // pending-change row listing the affected entity ids. The ids are encoded with
    // CanonicalJson.value and joined inside brackets as a JSON array.
    private suspend fun enqueue(e: MutationEnvelope, ids: List<String>) {
        dao.insertOutbox(outbox(e))
        dao.insertPendingChange(
            PendingChangeEntity(
                mutationId = e.mutationId,
                operation = e.operation,
                entityIdsJson = ids.joinToString(prefix = "[", postfix = "]") { CanonicalJson.value(it) },
            ),
        )
    }

    /**
     * Records a review of a synced expense document's evidence and queues it for sync.
     * Returns the id of the queued mutation.
     */
    suspend fun reviewDocumentEvidence(
        document: DocumentEntity,
        expectedRevision: Long,
        evidenceType: EvidenceType,
        reference: String?,
        attachmentId: String?,
        attachmentSha256: String?,
        reviewMethod: EvidenceReviewMethod,
        deductibility: Deductibility
    ): String = writeTransaction(
        listOf(
            "review-evidence", document.id, expectedRevision, evidenceType, reference,
            attachmentId, attachmentSha256, reviewMethod, deductibility
        )
    ) {
        // Local checks run first. The evidence row and review event below are only written after
        // every check has passed.
        writeAllowed()
        require(document.kind == DocumentKind.EXPENSE && document.originalDocumentId == null) {
            "원 지출 기록의 증빙만 검토할 수 있습니다."
        }
        // Only an expense with a confirmed sequence and no local mutation still outstanding can be
        // reviewed.
        require(document.confirmedSeq != null && document.localMutationId == null) { "지출 기록을 먼저 동기화한 뒤 증빙을 검토하세요." }
        // Optimistic concurrency check. The caller's revision must equal the latest stored review
        // revision. The new event gets that revision plus one, and the envelope sends the caller's
        // value as its precondition. Example: latest revision 2, caller passes 2, the event is
        // stored as revision 3, and the expected versions are {"evidence_review":2}.
        require(expectedRevision >= 0L && dao.latestEvidenceReviewRevision(document.id) == expectedRevision) {
            "증빙 검토 내용이 변경되었습니다. 최신 내용을 다시 확인하세요."
        }
        // A blank reference is stored as null, and a non-blank one is trimmed.
        val normalizedReference = reference?.trim()?.takeIf { it.isNotEmpty() }
        require(normalizedReference == null || normalizedReference.length <= 240) {
            "증빙 번호·메모는 240자 이하입니다."
        }
        // Only ATTACHMENT and MANUAL pass this check.
        require(reviewMethod in setOf(EvidenceReviewMethod.ATTACHMENT, EvidenceReviewMethod.MANUAL))
        when (reviewMethod) {
            EvidenceReviewMethod.ATTACHMENT -> {
                // The attachment id must already be a canonical lowercase UUID string. A null or
                // malformed id makes UUID.fromString throw, which runCatching turns into false.
                require(runCatching { UUID.fromString(attachmentId).toString() == attachmentId }.getOrDefault(false)) { "업로드가 완료된 증빙 파일이 필요합니다." }
                // The reviewed file hash must be exactly 64 lowercase hex characters, the textual
                // form of a SHA-256 digest.
                require(attachmentSha256 != null && attachmentSha256.matches(Regex("[0-9a-f]{64}"))) { "확인한 증빙 파일 해시가 필요합니다." }
            }
            // A manual review must carry neither an attachment id nor a hash.
            EvidenceReviewMethod.MANUAL -> require(attachmentId == null && attachmentSha256 == null) { "직접 확인에는 첨부 식별자나 해시를 저장하지 않습니다." }
            EvidenceReviewMethod.NONE -> error("검토 방법을 선택하세요.")
        }
        // Evidence type NONE can never be judged ELIGIBLE for deduction; every other combination
        // passes.
        require(evidenceType != EvidenceType.NONE || deductibility != Deductibility.ELIGIBLE) { "증빙 없음은 공제 가능으로 판정할 수 없습니다." }
        val epoch = epochs()
        val mutationId = UUID.randomUUID().toString()
        val eventId = UUID.randomUUID().toString()
        val newRevision = expectedRevision + 1L
        // The review event is stored locally with status REVIEWED and the current time, tagged
        // with the mutation id that the envelope below uses.
        dao.insertEvidenceReviewEvent(
            EvidenceReviewEventEntity(
                eventId, document.id, newRevision, evidenceType, normalizedReference,
                attachmentId, EvidenceReviewStatus.REVIEWED, Instant.now().toString(), attachmentSha256,
                reviewMethod, deductibility, localMutationId = mutationId
            )
        )
        val payload = CanonicalJson.obj(
            "review_event_id" to eventId, "document_id" to document.id, "evidence_type" to evidenceType.name,
            "reference" to normalizedReference, "attachment_id" to attachmentId, "reviewed_content_sha256" to attachmentSha256,
            "review_method" to reviewMethod.name, "deductibility" to deductibility.name
        )
        val envelope = MutationEnvelope(
            mutationId, "REVIEW_DOCUMENT_EVIDENCE", epoch.writerEpoch, epoch.datasetEpoch, payload,
            CanonicalJson.obj("evidence_review" to expectedRevision), null
        )
        // The pending change lists both the document and the new review event.
        enqueue(envelope, listOf(document.id, eventId))
        mutationId
    }

    // Returns the customer together with the mutation id the caller should depend on. That id is
    // null once the customer is confirmed.
    private suspend fun ensureCustomer(
        input: String,
        phone: String? = null,
        note: String? = null,
        industryCategory: OptionalStringUpdate = OptionalStringUpdate.Omitted,
        businessRegistrationNumber: OptionalStringUpdate = OptionalStringUpdate.Omitted,
    ): Pair<CustomerEntity, String?> {
        val name = input.trim()
        require(name.length in 1..120) { "고객명은 1~120자입니다." }
        // A customer found by lowercase name is returned unchanged. Its localMutationId is passed
        // on only while confirmedSeq is null, so new documents wait for the unconfirmed customer
        // upsert.
        dao.customerByNormalizedName(name.lowercase())?.let { return it to it.localMutationId.takeIf { _ -> it.confirmedSeq == null } }
        val normalizedIndustry = normalizedOptionalText(industryCategory, 120, "업종")
        // Both optional fields are normalized before anything is inserted, so invalid input throws
        // and no customer row is written.
        val normalizedRegistrationNumber = normalizedBusinessRegistrationNumber(businessRegistrationNumber)
        val epoch = epochs()
        val mutationId = UUID.randomUUID().toString()
        val customer = CustomerEntity(
            name = name,
            normalizedName = name.lowercase(),
            phone = phone,
            note = note,
            localMutationId = mutationId,
            industryCategory = normalizedIndustry.valueOrNull(),
            businessRegistrationNumber = normalizedRegistrationNumber.valueOrNull(),
        )
        dao.insertCustomer(customer)
        // The payload always sends archived false. Optional fields are added only when Set.
        val values = arrayListOf<Pair<String, Any?>>(
            "customer_id" to customer.id,
            "name" to customer.name,
            "phone" to phone,
            "note" to note,
            "archived" to false,
        )
        values.addOptional("industry_category", normalizedIndustry)
        values.addOptional("business_registration_number", normalizedRegistrationNumber)
        // The expected customer version of 0 marks this as a create.
        enqueue(
            MutationEnvelope(
                mutationId,
                "UPSERT_CUSTOMER",
                epoch.writerEpoch,
                epoch.datasetEpoch,
                CanonicalJson.obj(*values.toTypedArray()),
                CanonicalJson.obj("customer" to 0),
                null,
            ),
            listOf(customer.id),
        )
        // The new customer's own mutation id is returned as the dependency for the document that
        // needs it.
        return customer to mutationId
    }

    // Resolves the customer a sale or expense should use. A selected id wins over the typed name.
    // The method returns the same pair as ensureCustomer, and creates a customer only when nothing
    // matches.
    private suspend fun resolveEntryCustomer(name: String, selectedCustomerId: String?): Pair<CustomerEntity, String?> {
        val trimmedName = name.trim()
        require(trimmedName.length in 1..120) { "고객명은 1~120자입니다." }
        // Takes a single snapshot of the current customer list instead of subscribing to the flow.
        val availableCustomers = dao.customers().first()
        // With a selected id, only that id can match. Without one, every list entry whose name
        // equals the typed name, ignoring case, is a candidate.
        val matches = selectedCustomerId?.let { customerId ->
            availableCustomers.filter { it.id == customerId }
        } ?: availableCustomers.filter { it.name.equals(trimmedName, ignoreCase = true) }
        // More than one customer with the same name fails, so the user has to pick a specific
        // entry.
        if (matches.size > 1) {
            throw IllegalArgumentException("이름이 같은 거래처가 있습니다. 목록에서 거래처를 선택해 주세요.")
        }
        matches.singleOrNull()?.let { customer ->
            require(!customer.archived) { "보관된 거래처입니다. 거래처 관리에서 보관을 해제한 뒤 선택해 주세요." }
            // When the user picked from the list, the entry's current name must equal the typed
            // name exactly. This catches a rename after the pick.
            require(selectedCustomerId == null || customer.name == trimmedName) {
                "거래처 이름이 변경되었습니다. 거래처를 다시 선택해 주세요."
            }
            // Loads the full entity but keeps the name from the list entry. The dependency id is
            // passed on only while the customer is unconfirmed.
            val found = requireNotNull(dao.customerById(customer.id))
            return found.copy(name = customer.name) to found.localMutationId.takeIf { found.confirmedSeq == null }
        }
        // A selected id that no longer appears in the list fails instead of quietly creating a new
        // customer.
        if (selectedCustomerId != null) {
            throw IllegalArgumentException("거래처 정보가 변경되었습니다. 거래처를 다시 선택해 주세요.")
        }
        // A row under the normalized name that the list did not return also fails, instead of
        // creating a duplicate.
        dao.customerByNormalizedName(trimmedName.lowercase())?.let {
            throw IllegalArgumentException("거래처 정보가 변경되었습니다. 거래처를 다시 선택해 주세요.")
        }
        return ensureCustomer(trimmedName)
    }

    // The key holds every argument, so only an identical retry can reuse a cached online result.
    suspend fun postSale(
        amount: Long,
        received: Long,
        method: PaymentMethod?,
        customer: String?,
        evidence: EvidenceType,
        businessDate: String,
        memo: String?,
        tax: TaxDetails = TaxDetails(),
        itemLabel: String? = null,
        selectedCustomerId: String? = null,
    ): String = writeTransaction(
        listOf(
            "sale",
            amount,
            received,
            method,
            customer,
            evidence,
            businessDate,
            memo,
            tax,
            itemLabel,
            selectedCustomerId,
        ),
    ) {
        // The permission check runs inside the transaction, right before the sale is recorded.
        writeAllowed()
        postSaleLocked(
            grossAmount = amount,
            initialReceiptAmount = received,
            paymentMethod = method,
            customerName = customer.orEmpty(),
            evidenceType = evidence,
            businessDate = businessDate,
            memo = memo.orEmpty(),
            taxDetails = tax,
            itemText = itemLabel,
            selectedCustomerId = selectedCustomerId,
        )
    }

    // An existing customer is updated by queuing an UPSERT_CUSTOMER mutation and a pending edit.
    // Without an existing customer the call delegates to ensureCustomer. If ensureCustomer finds a
    // customer under the same lowercase name, it returns that one and queues nothing.
    suspend fun upsertCustomer(
        existing: CustomerListItem?,
        name: String,
        phone: String?,
        note: String?,
        archived: Boolean,
        industryCategory: OptionalStringUpdate = OptionalStringUpdate.Omitted,
        businessRegistrationNumber: OptionalStringUpdate = OptionalStringUpdate.Omitted,
    ) {
        writeTransaction(
            listOf(
                "customer",
                existing,
                name,
                phone,
                note,
                archived,
                industryCategory,
                businessRegistrationNumber,
            ),
        ) {
            writeAllowed()
            val cleanName = name.trim()
            val cleanPhone = phone?.trim()?.ifBlank { null }
            val cleanNote = note?.trim()?.ifBlank { null }
            val cleanIndustryCategory = normalizedOptionalText(industryCategory, 120, "업종")
            val cleanBusinessRegistrationNumber =
                normalizedBusinessRegistrationNumber(businessRegistrationNumber)
            // Name is 1 to 120 characters, phone at most 40 and note at most 2000, after trimming.
            // A blank phone or note becomes null.
            require(cleanName.isNotEmpty() && cleanName.length <= 120)
            require(cleanPhone == null || cleanPhone.length <= 40)
            require(cleanNote == null || cleanNote.length <= 2000)
            if (existing == null) {
                ensureCustomer(
                    cleanName,
                    cleanPhone,
                    cleanNote,
                    cleanIndustryCategory,
                    cleanBusinessRegistrationNumber,
                )
                return@writeTransaction
            }
            // Only customers that already have a server version (version above 0) can be edited.
            require(existing.version > 0) { "새 고객을 먼저 동기화한 뒤 수정하세요." }
            // In local-only mode, reject edits made against a stale customer version.
            if (localOnly) {
                val current = dao.customerById(existing.id)
                require(current?.version == existing.version) { "고객 정보가 변경되었습니다. 최신 내용을 다시 확인하세요." }
            }
            // The payload sends the full name, phone, note and archived state. Optional fields are
            // included only when Set, with the existing version as the precondition.
            val snapshot = epochs()
            val mutationId = UUID.randomUUID().toString()
            val payloadFields = mutableListOf<Pair<String, Any?>>(
                "customer_id" to existing.id,
                "name" to cleanName,
                "phone" to cleanPhone,
                "note" to cleanNote,
                "archived" to archived,
            )
            payloadFields.addOptional("industry_category", cleanIndustryCategory)
            payloadFields.addOptional("business_registration_number", cleanBusinessRegistrationNumber)
            val payload = CanonicalJson.obj(*payloadFields.toTypedArray())
            val precondition = CanonicalJson.obj("customer" to existing.version)
            enqueue(
                MutationEnvelope(
                    mutationId = mutationId,
                    operation = "UPSERT_CUSTOMER",
                    writerEpoch = snapshot.writerEpoch,
                    datasetEpoch = snapshot.datasetEpoch,
                    payloadJson = payload,
                    expectedVersionsJson = precondition,
                    null,
                ),
                listOf(existing.id),
            )
            // Stores the edit locally under the mutation id. The *Set flags keep "not changed"
            // (false) apart from "cleared" (true with a null value).
            dao.putPendingCustomerEdit(
                PendingCustomerEditEntity(
                    customerId = existing.id,
                    mutationId = mutationId,
                    name = cleanName,
                    normalizedName = cleanName.lowercase(Locale.ROOT),
                    phone = cleanPhone,
                    note = cleanNote,
                    archived = archived,
                    industryCategory = cleanIndustryCategory.valueOrNull(),
                    businessRegistrationNumber = cleanBusinessRegistrationNumber.valueOrNull(),
                    industryCategorySet = cleanIndustryCategory is OptionalStringUpdate.Set,
                    businessRegistrationNumberSet =
                        cleanBusinessRegistrationNumber is OptionalStringUpdate.Set,
                ),
            )
        }
    }

    // Reads only the first line of the document and returns null when that line carries the total
    // placeholder.
    suspend fun itemLabelForDocument(documentId: String): String? =
        dao.linesForDocument(documentId).firstOrNull()?.label?.takeIf { it != "합계" }

    // 판매 문서, 수납, 외상, 품목, 증빙을 기록한 뒤 POST_SALE 변경을 동기화 큐에 넣는다.
    private suspend fun postSaleLocked(
        grossAmount: Long,
        initialReceiptAmount: Long,
        paymentMethod: PaymentMethod?,
        customerName: String,
        evidenceType: EvidenceType,
        businessDate: String,
        memo: String,
        taxDetails: TaxDetails,
        assistantProof: AssistantMutationProof? = null,
        epochOverride: EpochSnapshot? = null,
        itemText: String? = null,
        selectedCustomerId: String? = null,
    ): String {
        // Every check runs before any insert, so a failed check writes nothing.
        valid(grossAmount)
        // The tax details are validated against the gross amount in sale mode (false). Their
        // category, amounts, rule version and evidence review fields feed both the rows and the
        // payload.
        val taxInput = taxDetails.validated(grossAmount, false)
        val currentDate = day(businessDate); val item = normalizeItemLabel(itemText)
        requireSupportedTaxDate(currentDate, taxInput.category.name)
        require(memo.length <= 2000)
        // The amount received now must be between 0 and the gross amount, and a payment method is
        // present exactly when that amount is above zero. Example: gross 10,000 received 0 needs a
        // null method.
        require(initialReceiptAmount in 0..grossAmount) { "지금 받은 금액은 판매 금액 이하여야 합니다." }; require((initialReceiptAmount == 0L) == (paymentMethod == null)) { "0원 수납에는 결제수단을 저장하지 않습니다." }
        val entered = customerName.trim().ifEmpty { null }
        // A sale that leaves an unpaid balance needs a customer; a fully received sale may have
        // none.
        require(grossAmount == initialReceiptAmount || entered != null) { "외상이 남으면 고객을 입력하세요." }
        require(selectedCustomerId == null || entered != null) { "선택한 거래처 이름을 확인해 주세요." }
        // The second element of the pair becomes the envelope's dependsOn, so the sale waits for
        // an unconfirmed customer.
        val customer = entered?.let { resolveEntryCustomer(it, selectedCustomerId) }
        val method = paymentMethod; val customerEntity = customer?.first
        val documentId = UUID.randomUUID().toString(); val receivableId = UUID.randomUUID().toString()
        // A payment row and id exist only when something was received.
        val paymentId = if (initialReceiptAmount > 0) UUID.randomUUID().toString() else null
        // An assistant sale reuses the authorization's action id as the mutation id. The execution
        // row and the online action filter rely on that equality.
        val epoch = epochOverride ?: epochs(); val actionId = assistantProof?.actionId ?: UUID.randomUUID().toString()
        dao.insertDocument(DocumentEntity(
            id = documentId, kind = DocumentKind.SALE, businessDate = currentDate,
            grossAmount = grossAmount, memo = memo.trim(), customerId = customerEntity?.id,
            customerName = customerEntity?.name, evidenceType = evidenceType,
                localMutationId = actionId,
                taxCategory = taxInput.category.name,
        ))
        // The non-null assertion on method holds because of the earlier received/method check.
        paymentId?.let {
            dao.insertPayment(PaymentEntity(
                it, documentId, initialReceiptAmount, method!!, PaymentKind.SALE_RECEIPT,
                currentDate, receivableAccountId = receivableId, localMutationId = actionId,
            ))
        }
        // A receivable row is written for every sale, even a fully paid one. Example: gross 10,000
        // received 4,000 gives netReceivedAmount 4,000 and receivableAmount 6,000.
        dao.insertReceivable(ReceivableEntity(
            receivableId, documentId, customerEntity?.id, customerEntity?.name, currentDate,
            grossAmount, netReceivedAmount = initialReceiptAmount, receivableAmount = grossAmount - initialReceiptAmount,
            localMutationId = actionId,
        ))
        // One line per sale carries the tax breakdown, labelled with the item or the total
        // placeholder.
        dao.insertDocumentLine(
            DocumentLineEntity(
                documentId = documentId, label = item ?: "합계", grossAmount = grossAmount,
                taxCategory = taxInput.category, supplyAmount = taxInput.supplyAmount,
                vatAmount = taxInput.vatAmount, exemptAmount = taxInput.exemptAmount,
                taxRuleVersion = taxInput.ruleVersion, localMutationId = actionId,
            ),
        )
        // Sale evidence always starts as UNREVIEWED for deductibility. The review fields come from
        // the validated tax details.
        dao.insertDocumentEvidence(
            DocumentEvidenceEntity(
                documentId = documentId, evidenceType = evidenceType, attachmentId = taxInput.attachmentId,
                reviewStatus = taxInput.reviewStatus, reviewedAt = taxInput.reviewedAt,
                reviewedContentSha256 = taxInput.reviewedContentSha256,
                reviewMethod = taxInput.reviewMethod,
                deductibility = Deductibility.UNREVIEWED, localMutationId = actionId,
            ),
        )
        // Amounts are sent as decimal strings. Manual sales include item_label. Assistant sales
        // omit it and carry the action id and both payload hashes instead.
        val fields = buildList {
            add("document_id" to documentId)
            add("receivable_account_id" to receivableId)
            add("gross_amount" to grossAmount.toString())
            add("initial_receipt_amount" to initialReceiptAmount.toString())
            add("initial_payment_event_id" to paymentId)
            add("payment_method" to method?.name)
            add("business_date" to currentDate)
            add("customer_id" to customerEntity?.id)
            add("memo" to memo.trim().ifEmpty { null })
            add("tax_category" to taxInput.category.name)
            add("evidence_type" to evidenceType.name)
            add("supply_amount" to taxInput.supplyAmount?.toString())
            add("vat_amount" to taxInput.vatAmount?.toString())
            add("exempt_amount" to taxInput.exemptAmount?.toString())
            add("tax_rule_version" to taxInput.ruleVersion)
            add("evidence_review_status" to taxInput.reviewStatus.name)
            add("evidence_reviewed_at" to taxInput.reviewedAt)
            add("evidence_content_sha256" to taxInput.reviewedContentSha256)
            add("evidence_review_method" to taxInput.reviewMethod.name)
            add("evidence_attachment_id" to taxInput.attachmentId)
            if (assistantProof == null) add("item_label" to item)
            if (assistantProof != null) {
                add("assistant_action_id" to assistantProof.actionId)
                add("assistant_canonical_payload_hash" to assistantProof.canonicalPayloadHash)
                add("assistant_final_payload_hash" to assistantProof.finalPayloadHash)
            }
        }
        // The expected versions are empty because the sale creates new rows. dependsOn points at
        // the customer's pending upsert when there is one.
        val envelope = MutationEnvelope(
            actionId, "POST_SALE", epoch.writerEpoch, epoch.datasetEpoch, CanonicalJson.obj(*fields.toTypedArray()),
            CanonicalJson.obj(), customer?.second,
        )
        // The pending change lists the document, the receivable and the payment id when a payment
        // exists.
        enqueue(envelope, listOf(documentId, receivableId) + listOfNotNull(paymentId)); return actionId
    }

    // Expense posting entry point: checks that writes are allowed and then records the expense
    // inside a write transaction keyed by all of its arguments.
    suspend fun postExpense(
        amount: Long,
        method: PaymentMethod,
        bucket: ExpenseBucket,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails = TaxDetails(),
        itemLabel: String? = null,
        customer: String = "",
        selectedCustomerId: String? = null
    ): String = writeTransaction(
        listOf(
            "expense",
            amount,
            method,
            bucket,
            evidence,
            businessDate,
            memo,
            tax,
            itemLabel,
            customer,
            selectedCustomerId
        )
    ) {
        // The permission check runs inside the transaction before the expense is recorded.
        writeAllowed()
        postExpenseLocked(
            amount = amount,
            method = method,
            bucket = bucket,
            evidence = evidence,
            businessDate = businessDate,
            memo = memo,
            tax = tax,
            itemLabel = itemLabel,
            expenseCustomerName = customer,
            expenseCustomerId = selectedCustomerId
        )
    }

    // Records an expense paid in full. It writes the document, a payment for the whole amount, one
    // tax line and evidence, then queues POST_EXPENSE.
    private suspend fun postExpenseLocked(
        amount: Long,
        method: PaymentMethod,
        bucket: ExpenseBucket,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails,
        proof: AssistantMutationProof? = null,
        expectedEpoch: EpochSnapshot? = null,
        itemLabel: String? = null,
        expenseCustomerName: String = "",
        expenseCustomerId: String? = null,
    ): String {
        valid(amount)
        // The tax details are validated in expense mode, and their deductibility value is stored
        // with the evidence.
        val validTax = tax.validated(amount, isExpense = true)
        val date = day(businessDate)
        val label = normalizeItemLabel(itemLabel)
        requireSupportedTaxDate(date, validTax.category.name)
        require(memo.length <= 2000)
        val customerName = expenseCustomerName.trim().ifEmpty { null }
        // A selected customer id requires a non-blank typed name.
        require(expenseCustomerId == null || customerName != null) { "선택한 거래처 이름을 확인해 주세요." }
        // Assistant-made entries skip customer resolution and reuse the proof's action id.
        val entryCustomer = if (proof != null || customerName == null) null else resolveEntryCustomer(customerName, expenseCustomerId)
        // New ids for the expense document and its payment event.
        val id = UUID.randomUUID().toString()
        val payment = UUID.randomUUID().toString()
        val epoch = expectedEpoch ?: epochs()
        val actionId = proof?.actionId ?: UUID.randomUUID().toString()
        val customer = entryCustomer?.first
        dao.insertDocument(DocumentEntity(id, DocumentKind.EXPENSE, date, amount, memo.trim(), customer?.id, customer?.name, expenseBucket = bucket, evidenceType = evidence, taxCategory = validTax.category.name, localMutationId = actionId))
        // An expense is always paid in full: the payment amount equals the gross amount and uses
        // the given method.
        dao.insertPayment(PaymentEntity(payment, id, amount, method, PaymentKind.EXPENSE_PAYMENT, date, localMutationId = actionId))
        dao.insertDocumentLine(
            DocumentLineEntity(
                documentId = id, label = label ?: "합계", grossAmount = amount,
                taxCategory = validTax.category, supplyAmount = validTax.supplyAmount,
                vatAmount = validTax.vatAmount, exemptAmount = validTax.exemptAmount,
                taxRuleVersion = validTax.ruleVersion, localMutationId = actionId,
            ),
        )
        dao.insertDocumentEvidence(
            DocumentEvidenceEntity(
                documentId = id, evidenceType = evidence, attachmentId = validTax.attachmentId,
                reviewStatus = validTax.reviewStatus, reviewedAt = validTax.reviewedAt,
                reviewedContentSha256 = validTax.reviewedContentSha256,
                reviewMethod = validTax.reviewMethod, deductibility = validTax.deductibility,
                localMutationId = actionId,
            ),
        )
        // Manual expenses add item_label and customer_id. Assistant expenses add the action id and
        // payload hashes instead, and never have a customer.
        val payload = CanonicalJson.obj(
            *buildList {
                add("document_id" to id)
                add("payment_event_id" to payment)
                add("gross_amount" to amount.toString())
                add("payment_method" to method.name)
                add("business_date" to date)
                add("expense_bucket" to bucket.name)
                add("memo" to memo.trim().ifEmpty { null })
                add("tax_category" to validTax.category.name)
                add("evidence_type" to evidence.name)
                add("supply_amount" to validTax.supplyAmount?.toString())
                add("vat_amount" to validTax.vatAmount?.toString())
                add("exempt_amount" to validTax.exemptAmount?.toString())
                add("tax_rule_version" to validTax.ruleVersion)
                add("evidence_review_status" to validTax.reviewStatus.name)
                add("evidence_reviewed_at" to validTax.reviewedAt)
                add("evidence_content_sha256" to validTax.reviewedContentSha256)
                add("evidence_review_method" to validTax.reviewMethod.name)
                add("evidence_attachment_id" to validTax.attachmentId)
                add("deductibility" to validTax.deductibility.name)
                if (proof == null) {
                    add("item_label" to label)
                    add("customer_id" to customer?.id)
                }
                if (proof != null) {
                    add("assistant_action_id" to proof.actionId)
                    add("assistant_canonical_payload_hash" to proof.canonicalPayloadHash)
                    add("assistant_final_payload_hash" to proof.finalPayloadHash)
                }
            }.toTypedArray(),
        )
        // dependsOn is set only when the expense's customer is still unconfirmed.
        val envelope = MutationEnvelope(actionId, "POST_EXPENSE", epoch.writerEpoch, epoch.datasetEpoch, payload, CanonicalJson.obj(), entryCustomer?.second)
        enqueue(envelope, listOf(id, payment))
        return actionId
    }

    // Builds the field map describing what the user confirmed, which assistantFinalPayloadHash
    // turns into JSON and a hash. Blank customer and memo become null. Amounts are strings.
    // execution_policy is added only for voice-direct actions, so the hash changes between the two
    // paths.
    private fun assistantFinalFields(
        authorization: AssistantActionAuthorization,
        amount: Long,
        received: Long?,
        method: PaymentMethod?,
        customer: String?,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails,
        bucket: ExpenseBucket?,
        confirmationMethod: String,
    ): Map<String, Any?> = mapOf(
        "action_id" to authorization.actionId,
        "type" to authorization.actionType,
        "gross_amount" to amount.toString(),
        "initial_receipt_amount" to received?.toString(),
        "payment_method" to method?.name,
        "customer_name" to customer?.trim()?.takeIf(String::isNotEmpty),
        "business_date" to businessDate,
        "memo" to memo.trim().takeIf(String::isNotEmpty),
        "expense_bucket" to bucket?.name,
        "evidence_type" to evidence.name,
        "tax_category" to tax.category.name,
        "supply_amount" to tax.supplyAmount?.toString(),
        "vat_amount" to tax.vatAmount?.toString(),
        "exempt_amount" to tax.exemptAmount?.toString(),
        "tax_rule_version" to tax.ruleVersion,
        "evidence_review_status" to tax.reviewStatus.name,
        "evidence_reviewed_at" to tax.reviewedAt,
        "evidence_content_sha256" to tax.reviewedContentSha256,
        "evidence_review_method" to tax.reviewMethod.name,
        "evidence_attachment_id" to tax.attachmentId,
        "deductibility" to tax.deductibility.name,
        "confirmation_method" to confirmationMethod,
    ) + if (authorization.isVoiceDirectAction()) {
        mapOf("execution_policy" to "VOICE_DIRECT_V1")
    } else {
        emptyMap()
    }

    // Returns the earlier result when this action was already committed; a stored record
    // that differs in content or scope aborts the save.
    private suspend fun existingAssistantAction(
        authorization: AssistantActionAuthorization,
        finalPayloadJson: String,
        finalPayloadHash: String,
        confirmationMethod: String,
    ): AssistantActionCommitResult? {
        // A stored execution under this action id must match in every field: request, type, both
        // payloads and hashes, confirmation method and evidence, scope ids, epochs and
        // configuration version.
        val existing = dao.assistantActionExecution(authorization.actionId) ?: return null
        require(
            existing.requestId == authorization.requestId &&
                existing.actionType == authorization.actionType &&
                existing.canonicalPayloadHash == authorization.canonicalPayloadHash &&
                existing.canonicalPayloadJson == authorization.canonicalJson() &&
                existing.finalPayloadHash == finalPayloadHash &&
                existing.finalPayloadJson == finalPayloadJson &&
                existing.confirmationMethod == confirmationMethod &&
                existing.confirmationEvidence == confirmationMethod.assistantConfirmationEvidence() &&
                existing.shopId == authorization.scope.shopId &&
                existing.userId == authorization.scope.userId &&
                existing.deviceId == authorization.scope.deviceId &&
                existing.chatId == authorization.scope.chatId &&
                existing.writerEpoch == authorization.writerEpoch &&
                existing.datasetEpoch == authorization.datasetEpoch &&
                existing.authEpoch == authorization.authEpoch &&
                existing.configurationVersion == authorization.configurationVersion
        ) {
            "이미 확인한 AI 작업의 내용 또는 범위가 달라 저장을 중단했습니다."
        }
        // Returns the original mutation id with alreadyCommitted true, and nothing new is written.
        return AssistantActionCommitResult(existing.mutationId, true)
    }

    // The stored execution row copies the authorization's scope, epochs, timestamps and both
    // payloads. confirmedAt is the trusted time from the snapshot.
    private fun actionExecution(
        authorization: AssistantActionAuthorization,
        finalPayloadJson: String,
        finalPayloadHash: String,
        mutationId: String,
        confirmedAt: Long,
        confirmationMethod: String,
    ) = AssistantActionExecutionEntity(
        actionId = authorization.actionId,
        requestId = authorization.requestId,
        actionType = authorization.actionType,
        canonicalPayloadHash = authorization.canonicalPayloadHash,
        canonicalPayloadJson = authorization.canonicalJson(),
        finalPayloadHash = finalPayloadHash,
        finalPayloadJson = finalPayloadJson,
        mutationId = mutationId,
        confirmationMethod = confirmationMethod,
        confirmationEvidence = confirmationMethod.assistantConfirmationEvidence(),
        shopId = authorization.scope.shopId,
        userId = authorization.scope.userId,
        deviceId = authorization.scope.deviceId,
        chatId = authorization.scope.chatId,
        writerEpoch = authorization.writerEpoch,
        datasetEpoch = authorization.datasetEpoch,
        authEpoch = authorization.authEpoch,
        configurationVersion = authorization.configurationVersion,
        actionCreatedAt = authorization.createdAt,
        actionExpiresAt = authorization.expiresAt,
        confirmedAt = confirmedAt,
    )

    // VOICE_COMMAND maps to the signed voice-direct evidence label, and every other method to the
    // visual-review label.
    private fun String.assistantConfirmationEvidence() =
        if (this == "VOICE_COMMAND") {
            "SIGNED_VOICE_DIRECT_V1"
        } else {
            "VISUAL_REVIEW_V1"
        }

    // The key uses the server-required confirmation method rather than the caller's, so the key is
    // the same for every caller of one authorization.
    suspend fun commitAssistantExpense(
        authorization: AssistantActionAuthorization,
        amount: Long,
        method: PaymentMethod,
        bucket: ExpenseBucket,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails,
        confirmationMethod: String,
    ): AssistantActionCommitResult = writeTransaction(
        listOf("assistant-expense", authorization, amount, method, bucket, evidence, businessDate, memo, tax, authorization.requiredConfirmationMethod()),
    ) {
        // Without a login and device snapshot the draft is refused before anything is read.
        val snapshot = assistantCommitSnapshot() ?: throw IllegalArgumentException("로그인·기기 범위를 확인할 수 없어 AI 초안을 저장하지 않았습니다.")
        val prior = dao.assistantActionExecution(authorization.actionId)
        // The authorization must still be executable only when no execution row exists yet. An
        // already-recorded action is validated without that requirement.
        authorization.validate(snapshot.runtime, snapshot.trustedNowMillis, prior == null)
        val requiredConfirmation = authorization.requiredConfirmationMethod()
        require(confirmationMethod == requiredConfirmation) { "서버가 승인한 AI 작업 확인 방식과 다릅니다." }
        // Only POST_EXPENSE drafts with no expected versions can use this path.
        require(authorization.actionType == "POST_EXPENSE" && authorization.expectedVersions.isEmpty()) { "이 AI 지출 초안은 현재 저장 경로에서 지원하지 않습니다." }
        valid(amount)
        val normalizedDate = day(businessDate)
        val validatedTax = tax.validated(amount, true)
        requireSupportedTaxDate(normalizedDate, validatedTax.category.name)
        require(memo.length <= 2_000)
        // The confirmed amount, date, method and bucket must equal the server draft, and the draft
        // must leave deductibility UNREVIEWED.
        require(
            authorization.draftPayload["gross_amount"] == amount.toString() &&
                authorization.draftPayload["business_date"] == normalizedDate &&
                authorization.draftPayload["payment_method"] == method.name &&
                authorization.draftPayload["expense_bucket"] == bucket.name &&
                authorization.draftPayload["deductibility"] == "UNREVIEWED",
        ) { "검토한 지출 내용이 서버 초안과 달라 다시 확인해야 합니다." }
        // The memo must be blank; any memo requires a new draft.
        require(memo.trim().isEmpty()) { "메모를 바꾸면 새 AI 초안을 만들어 다시 확인해야 합니다." }
        // Voice confirmation allows only evidence NONE and default tax details.
        if (requiredConfirmation == "VOICE_COMMAND") {
            require(evidence == EvidenceType.NONE && validatedTax == TaxDetails()) {
                "음성 직접 지출은 세금 미확인·증빙 없음·공제 미검토 상태로만 저장할 수 있습니다."
            }
        }
        val finalPayload = assistantFinalFields(
            authorization, amount, null, method, null, evidence, normalizedDate, memo, validatedTax, bucket,
            requiredConfirmation,
        )
        val (finalPayloadJson, finalPayloadHash) = assistantFinalPayloadHash(finalPayload)
        // The replay check comes before writeAllowed, so an action that was already committed
        // returns its result even when new writes are blocked.
        existingAssistantAction(authorization, finalPayloadJson, finalPayloadHash, requiredConfirmation)?.let { return@writeTransaction it }
        writeAllowed(snapshot)
        // The expense is posted with the proof and the snapshot's epochs, not the live epochs
        // supplier.
        val mutation = postExpenseLocked(amount, method, bucket, evidence, normalizedDate, memo, validatedTax, AssistantMutationProof(authorization.actionId, authorization.canonicalPayloadHash, finalPayloadHash), snapshot.epochs)
        // Inserted in the same transaction. On the online path it is rolled back with the other
        // local rows and stored again by rememberConfirmedActions after a successful submit.
        dao.insertAssistantActionExecution(
            actionExecution(authorization, finalPayloadJson, finalPayloadHash, mutation, snapshot.trustedNowMillis, requiredConfirmation),
        )
        AssistantActionCommitResult(mutation, false)
    }

    /**
     * Commits an assistant-proposed sale: checks the server-approved draft against the
     * final sale details, returns an existing commit when one matches, and otherwise
     * posts the sale and records its execution inside one write transaction.
     */
    suspend fun commitAssistantSale(
        authorization: AssistantActionAuthorization,
        amount: Long,
        received: Long,
        method: PaymentMethod?,
        customer: String,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails,
        confirmationMethod: String,
    ): AssistantActionCommitResult = writeTransaction(
        listOf(
            "assistant-sale",
            authorization,
            amount,
            received,
            method,
            customer,
            evidence,
            businessDate,
            memo,
            tax,
            authorization.requiredConfirmationMethod(),
        )
    ) {
        // Without a login and device snapshot the sale draft is refused before anything is read.
        val snapshot = assistantCommitSnapshot() ?: throw IllegalArgumentException(
            "로그인·기기 범위를 확인할 수 없어 AI 초안을 저장하지 않았습니다."
        )
        val runtime = snapshot.runtime
        val priorCommit = dao.assistantActionExecution(authorization.actionId)
        // Executability is required only for the first commit, matching the expense path.
        authorization.validate(
            current = runtime,
            nowMillis = snapshot.trustedNowMillis,
            requireExecutable = priorCommit == null,
        )
        val requiredMethod = authorization.requiredConfirmationMethod()
        require(confirmationMethod == requiredMethod) {
            "서버가 승인한 AI 작업 확인 방식과 다릅니다."
        }
        require(authorization.actionType == "POST_SALE" && authorization.expectedVersions.isEmpty()) {
            "이 AI 매출 초안은 현재 저장 경로에서 지원하지 않습니다."
        }
        valid(amount)
        val canonicalDate = day(businessDate)
        val canonicalTax = tax.validated(amount, false)
        requireSupportedTaxDate(canonicalDate, canonicalTax.category.name)
        require(memo.length <= 2000)
        // Assistant sales must be fully received, carry a method and have no customer, both in the
        // input and in the draft.
        require(received == amount && method != null && customer.trim().isEmpty() &&
            authorization.draftPayload["customer_id"] == null
        ) { "AI 매출 초안은 전액 수납된 고객 미지정 거래만 지원합니다." }
        // The confirmed amount, received amount, date and method must equal the server draft.
        require(
            authorization.draftPayload["gross_amount"] == amount.toString() &&
                authorization.draftPayload["initial_receipt_amount"] == received.toString() &&
                authorization.draftPayload["business_date"] == canonicalDate &&
                authorization.draftPayload["payment_method"] == method.name
        ) { "검토한 매출 내용이 서버 초안과 달라 다시 확인해야 합니다." }
        require(memo.trim().isEmpty()) {
            "메모를 바꾸면 새 AI 초안을 만들어 다시 확인해야 합니다."
        }
        // Voice confirmation allows only evidence NONE and default tax details.
        require(
            requiredMethod != "VOICE_COMMAND" ||
                (evidence == EvidenceType.NONE && canonicalTax == TaxDetails())
        ) { "음성 직접 매출은 세금 미확인·증빙 없음 상태로만 저장할 수 있습니다." }
        val (finalJson, finalHash) = assistantFinalPayloadHash(
            assistantFinalFields(
                authorization,
                amount,
                received,
                method,
                null,
                evidence,
                canonicalDate,
                memo,
                canonicalTax,
                null,
                requiredMethod,
            )
        )
        // A matching earlier execution returns before writeAllowed, so a replay still succeeds
        // when new writes are blocked.
        existingAssistantAction(authorization, finalJson, finalHash, requiredMethod)?.let { return@writeTransaction it }
        writeAllowed(snapshot)
        val proof = AssistantMutationProof(
            authorization.actionId,
            authorization.canonicalPayloadHash,
            finalHash,
        )
        // The customer is blank here, so postSaleLocked creates no customer and sets no
        // dependency.
        val mutationId = postSaleLocked(
            amount,
            received,
            method,
            customer,
            evidence,
            canonicalDate,
            memo,
            canonicalTax,
            proof,
            snapshot.epochs,
        )
        // The execution row ties the action to the mutation id, which is the action id itself.
        dao.insertAssistantActionExecution(
            actionExecution(
                authorization,
                finalJson,
                finalHash,
                mutationId,
                snapshot.trustedNowMillis,
                requiredMethod,
            )
        )
        AssistantActionCommitResult(mutationId, alreadyCommitted = false)
    }

    // ---------------------------------------------------------------- 설정

    suspend fun updateShopProfile(
        name: String,
        businessType: String,
        ledgerStartDate: String,
        expectedVersion: Long,
        defaultTaxCategory: TaxCategory?,
        ownerName: OptionalStringUpdate = OptionalStringUpdate.Omitted,
        businessRegistrationNumber: OptionalStringUpdate = OptionalStringUpdate.Omitted,
        bankName: OptionalStringUpdate = OptionalStringUpdate.Omitted,
        bankAccountNumber: OptionalStringUpdate = OptionalStringUpdate.Omitted,
        bankAccountHolder: OptionalStringUpdate = OptionalStringUpdate.Omitted,
        operationId: String = UUID.randomUUID().toString(),
    ) = writeTransaction(listOf(
        "profile",
        name,
        businessType,
        ledgerStartDate,
        expectedVersion,
        defaultTaxCategory,
        ownerName,
        businessRegistrationNumber,
        bankName,
        bankAccountNumber,
        bankAccountHolder,
    )) {
        // Only the profile mutation is queued here; no local profile row is written.
        writeAllowed()
        // A positive expected version is required, meaning the profile was loaded from the server
        // before this save.
        require(expectedVersion > 0) { "매장 정보를 다시 불러온 뒤 저장하세요." }
        val safeName = name.trim()
        require(safeName.isNotEmpty() && safeName.length <= 120) { "상호는 1~120자로 입력하세요." }
        // Anything outside this fixed set of business types fails require.
        require(businessType in setOf("UNKNOWN", "INDIVIDUAL_GENERAL", "INDIVIDUAL_SIMPLIFIED", "INDIVIDUAL_EXEMPT", "CORPORATION", "OTHER"))
        val start = day(ledgerStartDate)
        val owner = normalizedOptionalText(ownerName, 120, "대표자명")
        val businessNumber = normalizedBusinessRegistrationNumber(businessRegistrationNumber)
        val bank = normalizedOptionalText(bankName, 80, "은행명")
        val account = normalizedOptionalText(bankAccountNumber, 64, "계좌번호")
        val holder = normalizedOptionalText(bankAccountHolder, 120, "예금주")
        val fields = buildList {
            add("name" to safeName)
            add("business_type" to businessType)
            add("ledger_start_date" to start)
            // A null default tax category leaves the field out of the payload. Optional texts are
            // added only when Set.
            defaultTaxCategory?.let { add("default_tax_category" to it.name) }
            addOptional("owner_name", owner)
            addOptional("business_registration_number", businessNumber)
            addOptional("bank_name", bank)
            addOptional("bank_account_number", account)
            addOptional("bank_account_holder", holder)
        }
        val epoch = epochs()
        // The caller-supplied operationId becomes the mutation id, which lets
        // saveBusinessProfileExtraction reuse a chosen id. operationId is not part of the
        // writeTransaction key.
        val envelope = MutationEnvelope(
            mutationId = operationId,
            operation = "UPDATE_SHOP_PROFILE",
            writerEpoch = epoch.writerEpoch,
            datasetEpoch = epoch.datasetEpoch,
            payloadJson = CanonicalJson.obj(*fields.toTypedArray()),
            expectedVersionsJson = CanonicalJson.obj("shop" to expectedVersion),
            dependsOn = null,
        )
        // The pending change names the profile by the fixed entity id "shop-profile".
        enqueue(envelope, listOf("shop-profile"))
    }

    /**
     * Writes the reviewed fields of a business-registration chat into the shop profile through
     * updateShopProfile, queued as mutation [mutationId]. [rawValueJson] holds business_name,
     * owner_name, business_registration_number, business_type and expected_shop_version; the
     * ledger start date, default tax category and bank fields keep their stored values. [record]
     * names the file the fields were read from and stays with the chat record.
     */
    suspend fun saveBusinessProfileExtraction(mutationId: String, rawValueJson: String, record: JSONObject) {
        // A missing field makes getString or getLong throw JSONException before anything is
        // written.
        val value = JSONObject(rawValueJson)
        // Reads the stored profile only for its ledger_start_date, which is passed back unchanged.
        val profile = requireNotNull(db.privateDao().value("shop-profile")) { "매장 정보를 먼저 불러와 주세요." }
        updateShopProfile(
            name = value.getString("business_name"),
            businessType = value.getString("business_type"),
            ledgerStartDate = JSONObject(profile.valueJson).getString("ledger_start_date"),
            expectedVersion = value.getLong("expected_shop_version"),
            defaultTaxCategory = null,
            ownerName = OptionalStringUpdate.Set(value.getString("owner_name")),
            businessRegistrationNumber = OptionalStringUpdate.Set(value.getString("business_registration_number")),
            operationId = mutationId,
        )
    }

    // ---------------------------------------------------------------- 외상/수금/결제

    /** 기초 외상매출금을 원장일과 전표 출처와 함께 기록합니다. */
    suspend fun postOpening(
        customerName: String,
        amount: Long,
        openingDate: String,
        originReference: String,
        memo: String = "",
    ) = writeTransaction(listOf("opening", customerName, amount, openingDate, originReference, memo)) {
        // Nothing is inserted until the amount, origin reference and memo checks pass.
        writeAllowed()
        valid(amount)
        // The origin reference must be 1 to 240 characters after trimming.
        require(originReference.trim().isNotEmpty() && originReference.trim().length <= 240)
        require(memo.length <= 2_000)
        // Finds or creates the customer. customerOp becomes dependsOn when the customer is still
        // unconfirmed.
        val (customer, customerOp) = ensureCustomer(customerName)
        val date = day(openingDate)
        val documentId = UUID.randomUUID().toString()
        val receivableId = UUID.randomUUID().toString()
        val epoch = epochs()
        val opId = UUID.randomUUID().toString()
        dao.insertDocument(
            DocumentEntity(
                id = documentId,
                kind = DocumentKind.OPENING_RECEIVABLE,
                businessDate = date,
                grossAmount = amount,
                memo = memo.trim(),
                customerId = customer.id,
                customerName = customer.name,
                localMutationId = opId,
            )
        )
        // The opening receivable starts fully unpaid, with netSaleAmount 0 and both
        // netOpeningAmount and receivableAmount equal to the amount.
        dao.insertReceivable(
            ReceivableEntity(
                id = receivableId,
                sourceDocumentId = documentId,
                customerId = customer.id,
                customerName = customer.name,
                sourceDate = date,
                netSaleAmount = 0,
                netOpeningAmount = amount,
                receivableAmount = amount,
                localMutationId = opId,
            )
        )
        // Manual openings always send origin MANUAL_OPENING with null import batch and row keys.
        val payloadFields = arrayOf(
            "document_id" to documentId,
            "receivable_account_id" to receivableId,
            "customer_id" to customer.id,
            "gross_amount" to amount.toString(),
            "opening_date" to date,
            "origin" to "MANUAL_OPENING",
            "origin_reference" to originReference.trim(),
            "import_batch_id" to null,
            "import_row_key" to null,
            "memo" to memo.trim().ifEmpty { null },
        )
        val envelope = MutationEnvelope(
            mutationId = opId,
            operation = "POST_OPENING_RECEIVABLE",
            writerEpoch = epoch.writerEpoch,
            datasetEpoch = epoch.datasetEpoch,
            payloadJson = CanonicalJson.obj(*payloadFields),
            expectedVersionsJson = CanonicalJson.obj(),
            dependsOn = customerOp,
        )
        enqueue(envelope, listOf(documentId, receivableId))
    }

    // Collects an amount from a customer's open receivables, splitting it across accounts into one
    // payment per account under a shared collection group id.
    suspend fun collect(customer: CustomerBalance, amount: Long, method: PaymentMethod, businessDate: String) = writeTransaction(listOf("collect", customer, amount, method, businessDate)) {
        writeAllowed(); valid(amount)
        // A collection can never exceed the customer's displayed balance.
        if (amount > customer.balance) throw IllegalArgumentException("외상 잔액을 초과할 수 없습니다.")
        // Local-only ledgers reject a collection when the customer's receivables version has
        // changed since the balance was read.
        if (localOnly) {
            val fresh = dao.customerById(customer.customerId)
            if (fresh == null || fresh.receivablesVersion != customer.receivablesVersion) throw IllegalArgumentException("외상 잔액이 변경되었습니다. 최신 내용을 다시 확인하세요.")
        }
        // Local-only ledgers ignore accounts that arose after the collection date, comparing ISO
        // date strings.
        val accounts = dao.openAccounts(customer.customerId).filter { !localOnly || it.sourceDate <= businessDate }
        // In local-only mode the remaining accounts must cover the amount. Math.addExact throws
        // ArithmeticException on overflow instead of wrapping.
        if (localOnly && amount > accounts.fold(0L) { a, b -> Math.addExact(a, b.receivableAmount) }) throw IllegalArgumentException("회수일 이후 발생한 외상은 해당 날짜에 회수할 수 없습니다.")
        // Every account must be synced and free of pending effects before any payment is written.
        require(accounts.all { it.version > 0 && it.confirmedSeq != null }) { "외상 원금을 먼저 동기화한 뒤 회수하세요." }
        accounts.forEach { if (dao.activeEffects(it.id) > 0) throw IllegalArgumentException("이 고객의 이전 변경이 동기화된 뒤 다시 시도하세요.") }
        var remaining = amount; val now = day(businessDate)
        val group = UUID.randomUUID().toString()
        val epoch = epochs()
        val envelopeId = UUID.randomUUID().toString()
        // Each allocation is stored as a pre-encoded JSON object for the payload array below.
        val allocations = mutableListOf<String>()
        // The pending-change ids start with the group id, followed by each payment id.
        val paymentIds = mutableListOf(group)
        // Applies the amount greedily in the order the DAO returns the accounts. Example: accounts
        // of 3,000 and 5,000, collecting 4,000, produce payments of 3,000 and 1,000.
        accounts.forEach { account ->
            if (remaining <= 0) return@forEach
            val applied = minOf(remaining, account.receivableAmount)
            val paymentId = UUID.randomUUID().toString()
            dao.insertPayment(
                PaymentEntity(paymentId, account.sourceDocumentId, applied, method, PaymentKind.RECEIVABLE_COLLECTION, now, group, account.id, localMutationId = envelopeId)
            )
            // Each payment lowers the account's receivable by the applied amount and raises its
            // received total by the same amount.
            dao.insertPendingEffect(PendingReceivableEffectEntity(envelopeId, account.id, -applied, netReceivedDelta = applied))
            allocations += CanonicalJson.obj(
                "receivable_account_id" to account.id,
                "expected_version" to account.version,
                "payment_event_id" to paymentId,
                "amount" to applied.toString(),
            )
            paymentIds += paymentId
            remaining -= applied
        }
        // Every won must have been allocated; otherwise an IllegalStateException rolls the
        // transaction back.
        check(remaining == 0L)
        // objRaw is used because allocations is already JSON. The other values are encoded with
        // CanonicalJson.value.
        val payload = CanonicalJson.objRaw(
            "customer_id" to CanonicalJson.value(customer.customerId),
            "collection_group_id" to CanonicalJson.value(group),
            "amount" to CanonicalJson.value(amount.toString()),
            "payment_method" to CanonicalJson.value(method.name),
            "business_date" to CanonicalJson.value(now),
            "allocations" to "[" + allocations.joinToString(",") + "]",
        )
        // The precondition is the customer's receivables version as it was read by the caller.
        val envelope = MutationEnvelope(
            envelopeId,
            "COLLECT_CUSTOMER_RECEIVABLE",
            epoch.writerEpoch,
            epoch.datasetEpoch,
            payload,
            CanonicalJson.obj("customer_receivables" to customer.receivablesVersion),
            null,
        )
        enqueue(envelope, paymentIds)
    }

    // Reverses part or all of a sale through reversePrincipal.
    suspend fun reverseSale(
        original: DocumentEntity,
        amount: Long,
        businessDate: String,
        why: String,
    ) {
        reversePrincipal(
            original = original,
            amount = amount,
            businessDate = businessDate,
            why = why,
            opening = false,
        )
    }

    // Loads the opening's document and reverses it through reversePrincipal in opening mode.
    suspend fun reverseOpening(
        opening: OpeningAccount,
        amount: Long,
        businessDate: String,
        why: String,
    ) {
        // A missing document throws IllegalArgumentException from requireNotNull.
        val original = requireNotNull(dao.documentById(opening.documentId))
        reversePrincipal(
            original = original,
            amount = amount,
            businessDate = businessDate,
            why = why,
            opening = true,
        )
    }

    // Allocates the reversal over the original's tax lines and copies the evidence onto the
    // reversal document, preferring the latest review event over the original evidence record.
    private suspend fun reversalTaxRows(
        original: DocumentEntity,
        reversalDocumentId: String,
        amount: Long,
        mutationId: String,
    ): Pair<List<DocumentLineEntity>, DocumentEvidenceEntity> {
        val originalLines = dao.linesForDocument(original.id)
        // Earlier reversal lines are collected for each original line and handed to the allocator
        // together with the new amount.
        val previousByLine = originalLines.associate { it.id to dao.reversalLinesForOriginal(it.id) }
        val lines = TaxReversalAllocation.allocate(
            original.grossAmount,
            originalLines,
            previousByLine,
            amount,
            reversalDocumentId,
            mutationId,
        )
        // The original must have an evidence record even when a later review event exists.
        val originalEvidence = requireNotNull(dao.evidenceForDocument(original.id)) {
            "원거래의 증빙 기록을 찾을 수 없습니다."
        }
        val latestReview = dao.latestEvidenceReviewEvent(original.id)
        // Without any review event the original evidence is copied. Otherwise the latest review's
        // fields are used.
        val evidence = if (latestReview == null) {
            DocumentEvidenceEntity(
                documentId = reversalDocumentId,
                evidenceType = originalEvidence.evidenceType,
                reference = originalEvidence.reference,
                attachmentId = originalEvidence.attachmentId,
                reviewStatus = originalEvidence.reviewStatus,
                reviewedAt = originalEvidence.reviewedAt,
                reviewedContentSha256 = originalEvidence.reviewedContentSha256,
                reviewMethod = originalEvidence.reviewMethod,
                deductibility = originalEvidence.deductibility,
                localMutationId = mutationId,
            )
        } else {
            DocumentEvidenceEntity(
                documentId = reversalDocumentId,
                evidenceType = latestReview.evidenceType,
                reference = latestReview.reference,
                attachmentId = latestReview.attachmentId,
                reviewStatus = latestReview.reviewStatus,
                reviewedAt = latestReview.reviewedAt,
                reviewedContentSha256 = latestReview.reviewedContentSha256,
                reviewMethod = latestReview.reviewMethod,
                deductibility = latestReview.deductibility,
                localMutationId = mutationId,
            )
        }
        return lines to evidence
    }

    // Reverses part or all of a sale or opening receivable; any amount beyond the open receivable
    // is refunded against the account's earlier receipts.
    private suspend fun reversePrincipal(original: DocumentEntity, amount: Long, businessDate: String, why: String, opening: Boolean) = writeTransaction(
        listOf(
            "reverse-principal",
            original,
            amount,
            businessDate,
            why,
            opening,
        ),
    ) {
        // All checks run before any row is inserted.
        writeAllowed()
        valid(amount)
        val r = reason(why)
        val d = day(businessDate)
        // The tax-year check uses the reversal date with the original's tax category.
        requireSupportedTaxDate(d, original.taxCategory)
        // Opening mode accepts only opening documents, and sale mode only sales.
        require(original.kind == if (opening) DocumentKind.OPENING_RECEIVABLE else DocumentKind.SALE)
        val effect = requireNotNull(dao.receivableByDocument(original.id))
        // The original's receivable must be synced and have no pending effects.
        require(effect.version > 0 && effect.confirmedSeq != null) { "원기록을 먼저 동기화하세요." }
        require(dao.activeEffects(effect.id) == 0) { "이 원거래의 이전 변경이 동기화된 뒤 다시 시도하세요." }
        val kind = if (opening) DocumentKind.OPENING_REVERSAL else DocumentKind.SALE_REVERSAL
        // Earlier reversals of the same kind count toward the limit. Example: gross 10,000 with
        // 3,000 already reversed allows at most 7,000 more.
        val cumulative = dao.reversalTotal(original.id, kind)
        require(cumulative + amount <= original.grossAmount) { "누적 취소 금액이 원금액을 초과합니다." }
        // Prefers the open-account view of this receivable. When openAccounts does not list it, an
        // equivalent value is built from the stored receivable. A sale without a customer is
        // looked up under an empty id.
        val remaining = dao.openAccounts(original.customerId.orEmpty()).firstOrNull { it.id == effect.id }
            ?: EffectiveReceivable(
                effect.id,
                effect.sourceDocumentId,
                effect.customerId,
                effect.customerName,
                effect.sourceDate,
                effect.netSaleAmount,
                effect.netOpeningAmount,
                effect.netReceivedAmount,
                effect.receivableAmount,
                effect.version,
                effect.confirmedSeq,
            )
        // Opening reversals cannot go beyond what is still owed, so they never produce a refund.
        require(!opening || amount <= remaining.receivableAmount) { "기초 외상 취소는 남은 외상을 초과할 수 없습니다." }
        // The reversal first cancels what is still owed, and the rest is refunded out of money
        // already received. Example: gross 10,000, received 4,000, owed 6,000; reversing 8,000
        // gives oldPortion 6,000 and surplus 2,000, which must not exceed 4,000.
        val oldPortion = minOf(amount, remaining.receivableAmount)
        val surplus = amount - oldPortion
        require(surplus <= remaining.netReceivedAmount)
        val id = UUID.randomUUID().toString()
        val epoch = epochs()
        val mutationId = UUID.randomUUID().toString()
        val document = DocumentEntity(id, kind, d, amount, r, original.customerId, original.customerName,
            evidenceType = original.evidenceType,
            taxCategory = original.taxCategory,
            originalDocumentId = original.id, reason = r, localMutationId = mutationId)
        dao.insertDocument(document)
        // Only local-only sale reversals write tax lines and evidence here; opening reversals
        // never do.
        if (localOnly && !opening) {
            val (lines, evidence) = reversalTaxRows(original, id, amount, mutationId)
            lines.forEach { dao.insertDocumentLine(it) }
            dao.insertDocumentEvidence(evidence)
        }
        // The pending effect records the reversal's change to the receivable. The owed amount
        // drops by oldPortion, the sale or opening total drops by the full amount, and the
        // received total drops by the surplus.
        dao.insertPendingEffect(
            PendingReceivableEffectEntity(
                mutationId = mutationId,
                receivableAccountId = effect.id,
                receivableDelta = -oldPortion,
                netSaleDelta = if (opening) 0 else -amount,
                netOpeningDelta = if (opening) -amount else 0,
                netReceivedDelta = -surplus,
            )
        )
        if (surplus > 0) {
            // Refunds are taken from the earlier receipts in the DAO's order, each limited to what
            // has not already been returned.
            var refundRemainder = surplus
            dao.receiptSources(effect.id).forEach { receipt ->
                val remainingReceipt = receipt.amount - dao.returnedAmount(receipt.id)
                val take = minOf(refundRemainder, remainingReceipt)
                if (take > 0) {
                    dao.insertPayment(
                        PaymentEntity(UUID.randomUUID().toString(), id, take, receipt.method, PaymentKind.SALE_REFUND,
                            d, receivableAccountId = effect.id, sourcePaymentEventId = receipt.id,
                            reason = r, localMutationId = mutationId),
                    )
                    refundRemainder -= take
                }
            }
            // The receipts must cover the whole surplus; otherwise check throws and nothing is
            // kept.
            check(refundRemainder == 0L) { "환불 가능한 원수납을 찾을 수 없습니다." }
        }
        // The receivable's version is sent as the precondition. The operation name follows the
        // opening flag.
        val envelope = MutationEnvelope(mutationId, if (opening) "REVERSE_OPENING_RECEIVABLE" else "REVERSE_SALE",
            epoch.writerEpoch, epoch.datasetEpoch,
            CanonicalJson.obj("reversal_document_id" to id, "original_document_id" to original.id,
                "gross_amount" to amount.toString(), "business_date" to d, "reason" to r),
            CanonicalJson.obj("receivable_account" to effect.version), null)
        enqueue(envelope, listOf(id, effect.id))
    }

    // Refunds part or all of a synced expense as a reversal document plus a refund payment.
    suspend fun reverseExpense(original: DocumentEntity, amount: Long, businessDate: String, why: String) = writeTransaction(listOf("reverse-expense", original, amount, businessDate, why)) {
        writeAllowed(); valid(amount); val r = reason(why); val d = day(businessDate)
        requireSupportedTaxDate(d, original.taxCategory)
        // serverVersion must be set, which means the expense has been synced.
        if (original.kind != DocumentKind.EXPENSE || original.serverVersion == null)
            throw IllegalArgumentException("동기화된 지출만 환급할 수 있습니다.")
        // Cumulative refunds must not exceed the original gross amount.
        require(dao.reversalTotal(original.id, DocumentKind.EXPENSE_REVERSAL) + amount <= original.grossAmount)
        // The refund reuses the original payment's method and points back to it.
        val p = dao.expensePayment(original.id) ?: throw IllegalArgumentException("원지급 기록을 찾을 수 없습니다.")
        val id = UUID.randomUUID().toString(); val payId = UUID.randomUUID().toString(); val snap = epochs(); val eventId = UUID.randomUUID().toString()
        // eventId serves as both the document's local mutation id and the envelope's mutation id.
        dao.insertDocument(DocumentEntity(id, DocumentKind.EXPENSE_REVERSAL, d, amount, r, original.customerId, original.customerName, original.expenseBucket, original.evidenceType, original.taxCategory, System.currentTimeMillis(), null, null, original.id, r, eventId))
        // Local-only ledgers write the reversal's tax lines and evidence themselves
        if (localOnly) reversalTaxRows(original, id, amount, eventId).let { (lines, evidence) -> lines.forEach { dao.insertDocumentLine(it) }; dao.insertDocumentEvidence(evidence) }
        // The refund payment is for the full reversal amount, with the original payment as its
        // source event.
        dao.insertPayment(PaymentEntity(payId, id, amount, p.method, PaymentKind.EXPENSE_REFUND, d, null, null, null, null, p.id, r, eventId))
        enqueue(MutationEnvelope(eventId, "REVERSE_EXPENSE", snap.writerEpoch, snap.datasetEpoch, CanonicalJson.obj("reversal_document_id" to id, "refund_payment_event_id" to payId, "original_document_id" to original.id, "gross_amount" to amount.toString(), "business_date" to d, "reason" to r), CanonicalJson.obj(), null), listOf(id, payId))
    }

    // Reverses an entire collection group. Each of its payments gets a mirror COLLECTION_REVERSAL
    // payment for the same amount under a new group id.
    suspend fun reverseCollection(original: CollectionRecord, businessDate: String, why: String) = writeTransaction(
        listOf("reverse-collection", original, businessDate, why),
    ) {
        writeAllowed()
        val normalizedReason = reason(why)
        // Local-only ledgers reject the reversal when the customer's receivables version has
        // changed since the collection was read.
        if (localOnly) {
            val customer = dao.customerById(original.customerId)
            require(customer != null && customer.receivablesVersion == original.receivablesVersion) {
                "외상 잔액이 변경되었습니다. 최신 내용을 다시 확인하세요."
            }
        }
        // The group must have at least one payment. All of its payments must be confirmed, and
        // each must point at a receivable with no pending effects.
        val collectionPayments = dao.collectionPayments(original.collectionGroupId)
        require(collectionPayments.isNotEmpty())
        require(collectionPayments.all { payment -> payment.confirmedSeq != null })
        require(
            collectionPayments.all { payment ->
                val accountId = payment.receivableAccountId
                accountId != null && dao.activeEffects(accountId) == 0
            },
        )
        val reversalDate = day(businessDate)
        val reversalGroup = UUID.randomUUID().toString()
        val epochSnapshot = epochs()
        val mutationId = UUID.randomUUID().toString()
        collectionPayments.forEach { original ->
            val accountId = requireNotNull(original.receivableAccountId)
            val paymentId = UUID.randomUUID().toString()
            dao.insertPayment(
                PaymentEntity(
                    id = paymentId,
                    documentId = original.documentId,
                    amount = original.amount,
                    method = original.method,
                    kind = PaymentKind.COLLECTION_REVERSAL,
                    businessDate = reversalDate,
                    collectionGroupId = reversalGroup,
                    receivableAccountId = accountId,
                    sourcePaymentEventId = original.id,
                    reason = normalizedReason,
                    localMutationId = mutationId,
                ),
            )
            // Each reversal adds the amount back to the receivable and subtracts it from the
            // received total, the exact opposite of the collection effect.
            dao.insertPendingEffect(
                PendingReceivableEffectEntity(mutationId, accountId, original.amount, netReceivedDelta = -original.amount),
            )
        }

        val effectiveEpochs = epochSnapshot
        val payload = CanonicalJson.obj(
            "reversal_group_id" to reversalGroup,
            "original_collection_group_id" to original.collectionGroupId,
            "business_date" to reversalDate,
            "reason" to normalizedReason,
        )
        // The precondition is the receivables version recorded with the collection.
        val concurrencyToken = CanonicalJson.obj("customer_receivables" to original.receivablesVersion)
        val envelope = MutationEnvelope(
            mutationId,
            "REVERSE_COLLECTION",
            effectiveEpochs.writerEpoch,
            effectiveEpochs.datasetEpoch,
            payload,
            concurrencyToken,
            null,
        )
        // The pending change lists only the new reversal group id.
        enqueue(envelope, listOf(reversalGroup))
    }

    // Both bounds are normalized to ISO strings, so the string comparison below matches date
    // order. A start after the end fails require.
    suspend fun exportSnapshot(from: String, to: String): LedgerExportSnapshot {
        val start = day(from)
        val end = day(to)
        require(start <= end)
        return LedgerExportSnapshot(start, end, dao.exportDocuments(start, end), dao.exportPayments(start, end))
    }
}
