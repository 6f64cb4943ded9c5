/*
 * Reads and writes the local ledger. A row counts as effective when it has a confirmedSeq, has no
 * localMutationId, or carries the mutationId of a pending change that is still QUEUED, PUSHING or
 * ACKNOWLEDGED; rows of changes in any other status drop out of every query that applies this
 * rule. Receivable figures are the stored amounts plus the deltas in pending_receivable_effects
 * whose change is still active, so reads show unsent effects without touching the stored rows.
 * Confirming a local mutation stamps its rows with a seq and clears localMutationId, folds its
 * effects and customer edit into the stored rows, and then deletes them. Flow queries re-emit
 * whenever a table they read changes.
 */
package com.valtavia.daybook.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * The ledger's Room DAO, implemented by the generated LedgerDao_Impl. insert* methods fail on a
 * clashing key and put* methods replace the stored row.
 */
@Dao
interface LedgerDao {
    @Insert
    suspend fun insertDocument(value: DocumentEntity)

    @Insert
    suspend fun insertCustomer(value: CustomerEntity)

    @Insert
    suspend fun insertPayment(value: PaymentEntity)

    @Insert
    suspend fun insertReceivable(value: ReceivableEntity)

    @Insert
    suspend fun insertDocumentLine(value: DocumentLineEntity)

    @Insert
    suspend fun insertDocumentEvidence(value: DocumentEvidenceEntity)

    @Insert
    suspend fun insertEvidenceReviewEvent(value: EvidenceReviewEventEntity)

    @Insert
    suspend fun insertOutbox(value: OutboxEntity)

    /**
     * Rows written with this change's mutationId show up in the effective queries only while its
     * status is QUEUED, PUSHING or ACKNOWLEDGED.
     */
    @Insert
    suspend fun insertPendingChange(value: PendingChangeEntity)

    /**
     * Each effect row holds deltas for one receivable account, and they count toward balances only
     * while the linked pending change is active.
     */
    @Insert
    suspend fun insertPendingEffect(value: PendingReceivableEffectEntity)

    /**
     * In reads, name, phone, note and archived always come from an active edit, while
     * industryCategory and businessRegistrationNumber override the customer only when their Set
     * flag is 1.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putPendingCustomerEdit(value: PendingCustomerEditEntity)

    /**
     * SQLite REPLACE deletes the clashing row and inserts the new one, so no column of the old row
     * survives unless the passed entity carries it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDocument(value: DocumentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCustomer(value: CustomerEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putPayment(value: PaymentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putReceivable(value: ReceivableEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDocumentLine(value: DocumentLineEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putDocumentEvidence(value: DocumentEvidenceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putEvidenceReviewEvent(value: EvidenceReviewEventEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putLocalAttachment(value: LocalAttachmentEntity)

    /**
     * With IGNORE, Room returns -1 instead of a row id when the row clashes, which tells the
     * caller that an operation for this key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRecurringTemplateCreateOperation(item: RecurringTemplateCreateOperationEntity): Long

    @Insert
    suspend fun insertAssistantActionExecution(item: AssistantActionExecutionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSyncState(value: SyncStateEntity)

    /**
     * The seq of these rows counts toward nextLocalConfirmedSeq along with the confirmedSeq of
     * every ledger table.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConfirmedOrigin(value: ConfirmedOriginEntity)

    @Transaction
    suspend fun replaceConfirmedDocumentLines(documentId: String, lines: List<DocumentLineEntity>) {
        deleteLinesForDocument(documentId)
        lines.forEach { putDocumentLine(it) }
    }

    /**
     * Only LEDGER_EVIDENCE attachments are listed, newest createdAt first.
     */
    @Query("SELECT * FROM local_attachments WHERE purpose='LEDGER_EVIDENCE' ORDER BY createdAt DESC")
    fun localAttachments(): Flow<List<LocalAttachmentEntity>>

    @Query("SELECT * FROM local_attachments")
    suspend fun attachmentSnapshot(): List<LocalAttachmentEntity>

    @Query("SELECT * FROM local_attachments WHERE id=:id LIMIT 1")
    suspend fun localAttachment(id: String): LocalAttachmentEntity?

    @Query("SELECT * FROM local_attachments WHERE state IN ('LOCAL_PENDING','FAILED','UPLOADING') ORDER BY createdAt,id")
    suspend fun pendingAttachments(): List<LocalAttachmentEntity>

    /**
     * At most one operation is returned per payloadHash.
     */
    @Query("SELECT * FROM recurring_template_create_operations WHERE payloadHash=:payloadHash LIMIT 1")
    suspend fun recurringTemplateCreateOperation(payloadHash: String): RecurringTemplateCreateOperationEntity?

    @Query("SELECT * FROM recurring_template_create_operations ORDER BY createdAt,templateId")
    suspend fun recurringTemplateCreateOperations(): List<RecurringTemplateCreateOperationEntity>

    @Query("SELECT * FROM assistant_action_executions WHERE actionId=:actionId LIMIT 1")
    suspend fun assistantActionExecution(actionId: String): AssistantActionExecutionEntity?

    @Query("SELECT * FROM assistant_action_executions ORDER BY confirmedAt,actionId")
    suspend fun assistantActionExecutions(): List<AssistantActionExecutionEntity>

    /**
     * Sales cover today only and expenses run from monthStart through today, with reversals
     * counted negatively: a 10 000 SALE and a 3 000 SALE_REVERSAL today give sales of 7 000.
     * Receipts add SALE_RECEIPT and RECEIVABLE_COLLECTION and subtract SALE_REFUND and
     * COLLECTION_REVERSAL for today. The receivable total has no date bound; it is the effective
     * stored amounts plus all active pending deltas. COALESCE makes each part 0 when nothing
     * matches.
     */
    @Query("SELECT\n (SELECT COALESCE(SUM(CASE kind WHEN 'SALE' THEN grossAmount WHEN 'SALE_REVERSAL' THEN -grossAmount ELSE 0 END),0) FROM documents WHERE businessDate=:today AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))) sales,\n (SELECT COALESCE(SUM(CASE kind WHEN 'EXPENSE' THEN grossAmount WHEN 'EXPENSE_REVERSAL' THEN -grossAmount ELSE 0 END),0) FROM documents WHERE businessDate BETWEEN :monthStart AND :today AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))) expenses,\n (SELECT COALESCE(SUM(CASE kind WHEN 'SALE_RECEIPT' THEN amount WHEN 'RECEIVABLE_COLLECTION' THEN amount WHEN 'SALE_REFUND' THEN -amount WHEN 'COLLECTION_REVERSAL' THEN -amount ELSE 0 END),0) FROM payments WHERE businessDate=:today AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))) receipts,\n ((SELECT COALESCE(SUM(receivableAmount),0) FROM receivables WHERE confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) + (SELECT COALESCE(SUM(e.receivableDelta),0) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) receivable")
    /**
     * Dates are bound as strings and compared as text, so today and monthStart must use the same
     * format as businessDate for the equality and BETWEEN checks to pick the right rows.
     */
    fun summary(today: String, monthStart: String): Flow<LedgerSummary>

    /**
     * Groups effective receivables by customer, adding each account's active receivableDelta, and
     * keeps only customers whose total is above 0: accounts of 40 000 and -40 000 sum to 0 and
     * drop out. Receivables without a customerId are skipped. A customer with no customers row
     * gets receivablesVersion 0 through COALESCE, and the name falls back to a fixed label when
     * every grouped name is null.
     */
    @Query("SELECT r.customerId customerId,COALESCE(MAX(r.customerName),'미지정 고객') customerName,SUM(r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0)) balance,COALESCE(MAX(c.receivablesVersion),0) receivablesVersion FROM receivables r LEFT JOIN customers c ON c.id=r.customerId WHERE r.customerId IS NOT NULL AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) GROUP BY r.customerId HAVING balance>0 ORDER BY customerName")
    fun balances(): Flow<List<CustomerBalance>>

    /**
     * Each amount column is the stored value plus the sum of that column's deltas from active
     * effects. Only accounts whose effective receivableAmount is above 0 are returned, oldest
     * sourceDate first, with id breaking ties. For example, a stored 50 000 with an active delta
     * of -20 000 yields 30 000 and stays in the list; one more -30 000 delta removes it.
     */
    @Query("SELECT r.id,r.sourceDocumentId,r.customerId,r.customerName,r.sourceDate,\n r.netSaleAmount+COALESCE((SELECT SUM(e.netSaleDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netSaleAmount,\n r.netOpeningAmount+COALESCE((SELECT SUM(e.netOpeningDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netOpeningAmount,\n r.netReceivedAmount+COALESCE((SELECT SUM(e.netReceivedDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netReceivedAmount,\n r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) receivableAmount,r.version,r.confirmedSeq\n FROM receivables r WHERE r.customerId=:customerId AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) AND r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0)>0 ORDER BY r.sourceDate,r.id")
    suspend fun openAccounts(customerId: String): List<EffectiveReceivable>

    /**
     * Only an effective customer can match; if several share the normalized name, LIMIT 1 returns
     * whichever one SQLite finds first.
     */
    @Query("SELECT * FROM customers WHERE normalizedName=:normalizedName AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) LIMIT 1")
    suspend fun customerByNormalizedName(normalizedName: String): CustomerEntity?

    @Query("SELECT * FROM customers WHERE id=:id LIMIT 1")
    suspend fun customerById(id: String): CustomerEntity?

    @Query("SELECT * FROM documents WHERE id=:id LIMIT 1")
    suspend fun documentById(id: String): DocumentEntity?

    @Query("SELECT * FROM receivables WHERE sourceDocumentId=:sourceDocumentId LIMIT 1")
    suspend fun receivableByDocument(sourceDocumentId: String): ReceivableEntity?

    @Query("SELECT r.id,r.sourceDocumentId,r.customerId,r.customerName,r.sourceDate,\n r.netSaleAmount+COALESCE((SELECT SUM(e.netSaleDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netSaleAmount,\n r.netOpeningAmount+COALESCE((SELECT SUM(e.netOpeningDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netOpeningAmount,\n r.netReceivedAmount+COALESCE((SELECT SUM(e.netReceivedDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) netReceivedAmount,\n r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) receivableAmount,r.version,r.confirmedSeq\n FROM receivables r WHERE r.sourceDocumentId=:id AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) LIMIT 1")
    suspend fun effectiveReceivableByDocument(id: String): EffectiveReceivable?

    @Query("SELECT c.id,CASE WHEN e.mutationId IS NULL THEN c.name ELSE e.name END name,CASE WHEN e.mutationId IS NULL THEN c.phone ELSE e.phone END phone,CASE WHEN e.mutationId IS NULL THEN c.note ELSE e.note END note,CASE WHEN e.mutationId IS NULL THEN c.archived ELSE e.archived END archived,c.version,c.receivablesVersion,CASE WHEN e.mutationId IS NULL THEN 0 ELSE 1 END pending,CASE WHEN e.industryCategorySet=1 THEN e.industryCategory ELSE c.industryCategory END industryCategory,CASE WHEN e.businessRegistrationNumberSet=1 THEN e.businessRegistrationNumber ELSE c.businessRegistrationNumber END businessRegistrationNumber FROM customers c LEFT JOIN pending_customer_edits e ON e.customerId=c.id AND e.mutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')) WHERE c.confirmedSeq IS NOT NULL OR c.localMutationId IS NULL OR c.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')) ORDER BY archived,name")
    fun customers(): Flow<List<CustomerListItem>>

    /**
     * Merges documents (ids prefixed D:) with receivable collections and their reversals (prefixed
     * P:). Payments that share a collectionGroupId, or a lone payment under its own id, collapse
     * into one row summed per kind and date, with an empty memo and no evidenceType. On the same
     * businessDate, payment rows (sortRank 2) come before documents (1); within each, the newest
     * postedAt or highest rowid comes first. Only the first 30 rows are emitted.
     */
    @Query("SELECT id,type,businessDate,amount,memo,customerName,evidenceType FROM (\n SELECT 'D:'||d.id id,d.kind type,d.businessDate,d.grossAmount amount,d.memo,COALESCE(d.customerName,c.name) customerName,d.evidenceType,1 sortRank,d.postedAt sortAt FROM documents d LEFT JOIN customers c ON c.id=d.customerId WHERE d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))\n UNION ALL SELECT 'P:'||COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate,SUM(p.amount),'',MAX(COALESCE(d.customerName,c.name)),NULL,2,MAX(p.rowid) FROM payments p LEFT JOIN documents d ON d.id=p.documentId LEFT JOIN customers c ON c.id=d.customerId WHERE p.kind IN ('RECEIVABLE_COLLECTION','COLLECTION_REVERSAL') AND (p.confirmedSeq IS NOT NULL OR p.localMutationId IS NULL OR p.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) GROUP BY COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate\n ) ORDER BY businessDate DESC,sortRank DESC,sortAt DESC,id DESC LIMIT 30")
    fun recent(): Flow<List<LedgerActivity>>

    /**
     * Same rows and ordering as recent, without the 30-row limit.
     */
    @Query("SELECT id,type,businessDate,amount,memo,customerName,evidenceType FROM (\n SELECT 'D:'||d.id id,d.kind type,d.businessDate,d.grossAmount amount,d.memo,COALESCE(d.customerName,c.name) customerName,d.evidenceType,1 sortRank,d.postedAt sortAt FROM documents d LEFT JOIN customers c ON c.id=d.customerId WHERE d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))\n UNION ALL SELECT 'P:'||COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate,SUM(p.amount),'',MAX(COALESCE(d.customerName,c.name)),NULL,2,MAX(p.rowid) FROM payments p LEFT JOIN documents d ON d.id=p.documentId LEFT JOIN customers c ON c.id=d.customerId WHERE p.kind IN ('RECEIVABLE_COLLECTION','COLLECTION_REVERSAL') AND (p.confirmedSeq IS NOT NULL OR p.localMutationId IS NULL OR p.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) GROUP BY COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate\n ) ORDER BY businessDate DESC,sortRank DESC,sortAt DESC,id DESC")
    fun allActivities(): Flow<List<LedgerActivity>>

    /**
     * Effective rows only; evidenceForDocument below returns a row whatever its confirmation
     * state.
     */
    @Query("SELECT * FROM document_evidence WHERE confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))")
    fun evidenceRecords(): Flow<List<DocumentEvidenceEntity>>

    @Query("SELECT * FROM document_evidence WHERE documentId=:id LIMIT 1")
    suspend fun evidenceForDocument(id: String): DocumentEvidenceEntity?

    @Query("SELECT COALESCE(MAX(revision),0) FROM evidence_review_events WHERE documentId=:documentId AND (confirmedSeq IS NOT NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))")
    suspend fun latestEvidenceReviewRevision(documentId: String): Long

    /**
     * For each effective expense or expense reversal, the highest-revision visible review event of
     * the original document, or of the document itself when originalDocumentId is null, overrides
     * the stored document_evidence row. Status-like columns fall back column by column from the
     * review to the base row to a default such as NONE or UNREVIEWED. Reference, attachmentId and
     * reviewedContentSha256 come wholly from the review when one exists, so a null there is not
     * filled from the base row. Revision is 0 when no review applies.
     */
    @Query("SELECT d.id documentId,\n COALESCE(r.evidenceType,b.evidenceType,'NONE') evidenceType,\n CASE WHEN r.id IS NULL THEN b.reference ELSE r.reference END reference,\n COALESCE(r.reviewStatus,b.reviewStatus,'UNREVIEWED') reviewStatus,\n COALESCE(r.reviewMethod,b.reviewMethod,'NONE') reviewMethod,\n COALESCE(r.deductibility,b.deductibility,'UNREVIEWED') deductibility,\n CASE WHEN r.id IS NULL THEN b.attachmentId ELSE r.attachmentId END attachmentId,\n CASE WHEN r.id IS NULL THEN b.reviewedContentSha256 ELSE r.reviewedContentSha256 END reviewedContentSha256,\n COALESCE(r.revision,0) revision\n FROM documents d\n LEFT JOIN document_evidence b ON b.documentId=d.id\n LEFT JOIN evidence_review_events r ON r.documentId=COALESCE(d.originalDocumentId,d.id)\n  AND r.revision=(SELECT MAX(x.revision) FROM evidence_review_events x WHERE x.documentId=COALESCE(d.originalDocumentId,d.id) AND (x.confirmedSeq IS NOT NULL OR x.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))))\n WHERE d.kind IN ('EXPENSE','EXPENSE_REVERSAL')\n  AND (d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))\n ORDER BY d.businessDate DESC,d.postedAt DESC,d.id")
    fun effectiveEvidenceRecords(): Flow<List<EffectiveDocumentEvidence>>

    /**
     * The effective payments of one document, oldest businessDate first.
     */
    @Query("SELECT * FROM payments WHERE documentId=:id AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY businessDate,id")
    suspend fun paymentsForDocument(id: String): List<PaymentEntity>

    /**
     * Works like recent, but payments must join a document of this customer, so collections
     * without a documentId are absent. Rows are ordered only by date and id, and there is no
     * limit.
     */
    @Query("SELECT id,type,businessDate,amount,memo,customerName,evidenceType FROM (\n SELECT 'D:'||d.id id,d.kind type,d.businessDate,d.grossAmount amount,d.memo,COALESCE(d.customerName,c.name) customerName,d.evidenceType FROM documents d LEFT JOIN customers c ON c.id=d.customerId WHERE d.customerId=:customerId AND (d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))\n UNION ALL SELECT 'P:'||COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate,SUM(p.amount),'',MAX(COALESCE(d.customerName,c.name)),NULL FROM payments p JOIN documents d ON d.id=p.documentId LEFT JOIN customers c ON c.id=d.customerId WHERE d.customerId=:customerId AND p.kind IN ('RECEIVABLE_COLLECTION','COLLECTION_REVERSAL') AND (p.confirmedSeq IS NOT NULL OR p.localMutationId IS NULL OR p.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) GROUP BY COALESCE(p.collectionGroupId,p.id),p.kind,p.businessDate\n ) ORDER BY businessDate DESC,id DESC")
    fun customerActivities(customerId: String): Flow<List<LedgerActivity>>

    /**
     * Sale reversals are included, listed by date and then postedAt, newest first.
     */
    @Query("SELECT * FROM documents WHERE kind IN ('SALE','SALE_REVERSAL') AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY businessDate DESC,postedAt DESC")
    fun sales(): Flow<List<DocumentEntity>>

    /**
     * Expense reversals are included, with the same newest-first order as sales.
     */
    @Query("SELECT * FROM documents WHERE kind IN ('EXPENSE','EXPENSE_REVERSAL') AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY businessDate DESC,postedAt DESC")
    fun expenses(): Flow<List<DocumentEntity>>

    /**
     * Only receivables whose source document is OPENING_RECEIVABLE are listed. Balance is the
     * stored amount plus active deltas and must be above 0, while originalAmount is the stored
     * netOpeningAmount without any pending delta.
     */
    @Query("SELECT r.id accountId,r.sourceDocumentId documentId,r.customerId,COALESCE(r.customerName,c.name) customerName,r.sourceDate,r.receivableAmount+COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=r.id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')),0) balance,r.version,r.netOpeningAmount originalAmount FROM receivables r JOIN documents d ON d.id=r.sourceDocumentId LEFT JOIN customers c ON c.id=r.customerId WHERE d.kind='OPENING_RECEIVABLE' AND r.customerId IS NOT NULL AND (r.confirmedSeq IS NOT NULL OR r.localMutationId IS NULL OR r.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) AND balance>0 ORDER BY r.sourceDate,r.id")
    fun openingAccounts(): Flow<List<OpeningAccount>>

    /**
     * Only confirmed RECEIVABLE_COLLECTION payments in a collection group, with no effective
     * COLLECTION_REVERSAL pointing at them, are summed per group and date. The reversal check runs
     * per payment, so a group in which one of two payments was reversed still appears, carrying
     * only the other payment's amount.
     */
    @Query("SELECT p.collectionGroupId,MAX(r.customerId) customerId,MAX(COALESCE(r.customerName,c.name)) customerName,p.businessDate,SUM(p.amount) amount,MAX(c.receivablesVersion) receivablesVersion FROM payments p JOIN receivables r ON r.id=p.receivableAccountId LEFT JOIN customers c ON c.id=r.customerId WHERE p.kind='RECEIVABLE_COLLECTION' AND p.collectionGroupId IS NOT NULL AND p.confirmedSeq IS NOT NULL AND NOT EXISTS(SELECT 1 FROM payments x WHERE x.kind='COLLECTION_REVERSAL' AND x.sourcePaymentEventId=p.id AND (x.confirmedSeq IS NOT NULL OR x.localMutationId IS NULL OR x.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))) GROUP BY p.collectionGroupId,p.businessDate ORDER BY p.businessDate DESC")
    fun reversibleCollections(): Flow<List<CollectionRecord>>

    /**
     * Returns every collection payment in the group, whatever its confirmation state.
     */
    @Query("SELECT * FROM payments WHERE collectionGroupId=:id AND kind='RECEIVABLE_COLLECTION' ORDER BY id")
    suspend fun collectionPayments(id: String): List<PaymentEntity>

    /**
     * LIMIT 1 returns a single EXPENSE_PAYMENT even if a document has more than one.
     */
    @Query("SELECT * FROM payments WHERE documentId=:documentId AND kind='EXPENSE_PAYMENT' LIMIT 1")
    suspend fun expensePayment(documentId: String): PaymentEntity?

    @Query("SELECT * FROM payments WHERE receivableAccountId=:accountId AND kind IN ('SALE_RECEIPT','RECEIVABLE_COLLECTION') AND confirmedSeq IS NOT NULL ORDER BY confirmedSeq,id")
    suspend fun receiptSources(accountId: String): List<PaymentEntity>

    /**
     * Sums the effective refunds and reversals whose sourcePaymentEventId is this payment, giving
     * 0 when there are none; a payment with one 4 000 refund returns 4 000.
     */
    @Query("SELECT COALESCE(SUM(amount),0) FROM payments WHERE sourcePaymentEventId=:paymentId AND kind IN ('SALE_REFUND','COLLECTION_REVERSAL') AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))")
    suspend fun returnedAmount(paymentId: String): Long

    /**
     * The enum kind is bound by its name, so this sums the effective reversal documents of that
     * kind raised against the original.
     */
    @Query("SELECT COALESCE(SUM(grossAmount),0) FROM documents WHERE originalDocumentId=:originalDocumentId AND kind=:kind AND (confirmedSeq IS NOT NULL OR localMutationId IS NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED')))")
    suspend fun reversalTotal(originalDocumentId: String, kind: DocumentKind): Long

    /**
     * A count of 0 means the account's stored amounts already equal its effective ones.
     */
    @Query("SELECT COUNT(*) FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=:accountId AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED')")
    suspend fun activeEffects(accountId: String): Int

    /**
     * PUSHING rows are included, so a push left unfinished is picked up again. Rows come oldest
     * createdAt first, with mutationId breaking ties, and at most limit of them are returned.
     */
    @Query("SELECT * FROM outbox WHERE status IN ('PENDING','PUSHING') ORDER BY createdAt,mutationId LIMIT :limit")
    suspend fun pending(limit: Int): List<OutboxEntity>

    @Query("SELECT * FROM outbox ORDER BY createdAt,mutationId")
    suspend fun allOutbox(): List<OutboxEntity>

    /**
     * Counts the same PENDING and PUSHING rows that pending() reads.
     */
    @Query("SELECT COUNT(*) FROM outbox WHERE status IN ('PENDING','PUSHING')")
    fun pendingCount(): Flow<Int>

    /**
     * Changes in these statuses are no longer active, so their rows are hidden from the effective
     * queries; this lists them newest first.
     */
    @Query("SELECT * FROM pending_changes WHERE status IN ('BLOCKED','CONFLICT','REJECTED') ORDER BY updatedAt DESC")
    fun failedChanges(): Flow<List<PendingChangeEntity>>

    @Query("SELECT * FROM pending_changes WHERE mutationId=:id")
    suspend fun pendingChange(id: String): PendingChangeEntity?

    @Query("SELECT * FROM sync_state WHERE id=1")
    fun syncState(): Flow<SyncStateEntity?>

    /**
     * sync_state holds at most the single row with id 1.
     */
    @Query("SELECT * FROM sync_state WHERE id=1")
    suspend fun currentSyncState(): SyncStateEntity?

    @Query("SELECT * FROM outbox WHERE mutationId=:id LIMIT 1")
    suspend fun outboxById(id: String): OutboxEntity?

    @Query("SELECT COALESCE(MAX(seq),0)+1 FROM (\n  SELECT confirmedSeq seq FROM documents UNION ALL SELECT confirmedSeq FROM customers\n  UNION ALL SELECT confirmedSeq FROM payments UNION ALL SELECT confirmedSeq FROM receivables\n  UNION ALL SELECT confirmedSeq FROM document_lines UNION ALL SELECT confirmedSeq FROM document_evidence\n  UNION ALL SELECT confirmedSeq FROM evidence_review_events UNION ALL SELECT seq FROM confirmed_origins\n )")
    suspend fun nextLocalConfirmedSeq(): Long

    /**
     * Here a row with neither confirmedSeq nor localMutationId does not count, unlike in most
     * queries in this DAO.
     */
    @Query("SELECT * FROM document_lines WHERE originalLineId=:originalLineId AND (confirmedSeq IS NOT NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY id")
    suspend fun reversalLinesForOriginal(originalLineId: String): List<DocumentLineEntity>

    /**
     * The visible event with the highest revision, or null when none is visible.
     */
    @Query("SELECT * FROM evidence_review_events WHERE documentId=:documentId AND (confirmedSeq IS NOT NULL OR localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY revision DESC LIMIT 1")
    suspend fun latestEvidenceReviewEvent(documentId: String): EvidenceReviewEventEntity?

    @Query("SELECT * FROM document_lines WHERE documentId=:documentId ORDER BY lineNo,id")
    suspend fun linesForDocument(documentId: String): List<DocumentLineEntity>

    /**
     * Results come back grouped by documentId and then in line order, so callers can split them
     * per document in one pass.
     */
    @Query("SELECT * FROM document_lines WHERE documentId IN (:documentIds) ORDER BY documentId,lineNo,id")
    suspend fun linesForDocuments(documentIds: List<String>): List<DocumentLineEntity>

    /**
     * BETWEEN includes both bounds and compares text, so from and to must match the businessDate
     * format.
     */
    @Query("SELECT d.id,d.kind,d.businessDate,d.grossAmount amount,d.memo,COALESCE(d.customerName,c.name) customerName,d.expenseBucket FROM documents d LEFT JOIN customers c ON c.id=d.customerId WHERE d.businessDate BETWEEN :from AND :to AND (d.confirmedSeq IS NOT NULL OR d.localMutationId IS NULL OR d.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY d.businessDate,d.postedAt,d.id")
    suspend fun exportDocuments(from: String, to: String): List<ExportDocumentRow>

    /**
     * Covers every payment kind, unlike the activity queries, which list only collections and
     * their reversals.
     */
    @Query("SELECT p.id,p.kind,p.businessDate,p.amount,p.method,COALESCE(d.customerName,c.name) customerName FROM payments p LEFT JOIN documents d ON d.id=p.documentId LEFT JOIN customers c ON c.id=d.customerId WHERE p.businessDate BETWEEN :from AND :to AND (p.confirmedSeq IS NOT NULL OR p.localMutationId IS NULL OR p.localMutationId IN (SELECT mutationId FROM pending_changes WHERE status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))) ORDER BY p.businessDate,p.id")
    suspend fun exportPayments(from: String, to: String): List<ExportPaymentRow>

    @Query("DELETE FROM local_attachments WHERE id=:id")
    suspend fun deleteLocalAttachment(id: String)

    /**
     * All four columns are overwritten, so passing null clears serverId or errorCode.
     */
    @Query("UPDATE local_attachments SET state=:state,serverId=:serverId,errorCode=:errorCode,updatedAt=:updatedAt WHERE id=:id")
    suspend fun updateLocalAttachment(id: String, state: LocalAttachmentState, serverId: String?, errorCode: String?, updatedAt: Long)

    @Query("DELETE FROM recurring_template_create_operations WHERE templateId=:templateId")
    suspend fun deleteRecurringTemplateCreateOperation(templateId: String)

    /**
     * Each call adds one to attempts whatever status is set, and lastError is overwritten, so
     * passing null clears it.
     */
    @Query("UPDATE outbox SET status=:status,attempts=attempts+1,lastError=:error WHERE mutationId=:id")
    suspend fun updateOutbox(id: String, status: OutboxStatus, error: String?)

    /**
     * Reason, action and response are replaced outright; passing null clears them.
     */
    @Query("UPDATE pending_changes SET status=:status,reason=:reason,recommendedAction=:action,responseJson=:response,updatedAt=:now WHERE mutationId=:id")
    suspend fun updatePendingChange(id: String, status: PendingStatus, reason: String?, action: String?, response: String?, now: Long)

    /**
     * Only an ACKNOWLEDGED change moves to CONFIRMED; a call on a change in any other status
     * leaves it unchanged.
     */
    @Query("UPDATE pending_changes SET status='CONFIRMED',updatedAt=:now WHERE mutationId=:id AND status='ACKNOWLEDGED'")
    suspend fun markConfirmed(id: String, now: Long)

    /**
     * Only rows still PENDING or PUSHING move to ACKNOWLEDGED, so a repeated call changes nothing.
     */
    @Query("UPDATE outbox SET status='ACKNOWLEDGED',lastError=NULL WHERE mutationId=:id AND status IN ('PENDING','PUSHING')")
    suspend fun acknowledgeLocalOutbox(id: String)

    /**
     * Unlike markConfirmed, this confirms the change from any status and clears reason and action.
     */
    @Query("UPDATE pending_changes SET status='CONFIRMED',reason=NULL,recommendedAction=NULL,responseJson=:response,updatedAt=:now WHERE mutationId=:id")
    suspend fun confirmLocalChange(id: String, response: String?, now: Long)

    /**
     * serverVersion becomes 1 when it is null or below 1, and otherwise goes up by one: null→1,
     * 0→1, 3→4. Clearing localMutationId keeps the rows visible after the change leaves the active
     * statuses.
     */
    @Query("UPDATE documents SET confirmedSeq=:seq,serverVersion=CASE WHEN serverVersion IS NULL OR serverVersion<1 THEN 1 ELSE serverVersion+1 END,localMutationId=NULL WHERE localMutationId=:mutationId")
    suspend fun confirmLocalDocuments(mutationId: String, seq: Long)

    /**
     * Uses the same serverVersion rule as documents: null→1, 3→4.
     */
    @Query("UPDATE payments SET confirmedSeq=:seq,serverVersion=CASE WHEN serverVersion IS NULL OR serverVersion<1 THEN 1 ELSE serverVersion+1 END,localMutationId=NULL WHERE localMutationId=:mutationId")
    suspend fun confirmLocalPayments(mutationId: String, seq: Long)

    /**
     * Version is raised to at least 1 but not otherwise incremented: 0→1, while 2 stays 2.
     * bumpLocalCustomersForNewReceivables finds receivables by this localMutationId, so it must
     * run before this clears it.
     */
    @Query("UPDATE receivables SET confirmedSeq=:seq,version=CASE WHEN version<1 THEN 1 ELSE version END,localMutationId=NULL WHERE localMutationId=:mutationId")
    suspend fun confirmLocalReceivables(mutationId: String, seq: Long)

    /**
     * Stamps the lines with the seq and clears their localMutationId, so they stay visible once
     * the change is no longer active.
     */
    @Query("UPDATE document_lines SET confirmedSeq=:seq,localMutationId=NULL WHERE localMutationId=:mutationId")
    suspend fun confirmLocalDocumentLines(mutationId: String, seq: Long)

    /**
     * Stamps the evidence rows the same way as the lines above.
     */
    @Query("UPDATE document_evidence SET confirmedSeq=:seq,localMutationId=NULL WHERE localMutationId=:mutationId")
    suspend fun confirmLocalDocumentEvidence(mutationId: String, seq: Long)

    /**
     * After this, the review events count toward latestEvidenceReviewRevision through their
     * confirmedSeq.
     */
    @Query("UPDATE evidence_review_events SET confirmedSeq=:seq,localMutationId=NULL WHERE localMutationId=:mutationId")
    suspend fun confirmLocalEvidenceReviews(mutationId: String, seq: Long)

    /**
     * Both version and receivablesVersion are raised to at least 1 and left unchanged otherwise.
     */
    @Query("UPDATE customers SET confirmedSeq=:seq,version=CASE WHEN version<1 THEN 1 ELSE version END,receivablesVersion=CASE WHEN receivablesVersion<1 THEN 1 ELSE receivablesVersion END,localMutationId=NULL WHERE localMutationId=:mutationId")
    suspend fun confirmLocalCustomers(mutationId: String, seq: Long)

    /**
     * Copies the edit's name, normalizedName, phone, note and archived onto the customer, and
     * copies industryCategory and businessRegistrationNumber only where their Set flag is 1;
     * version goes up by one. It reads pending_customer_edits, so it must run before
     * deleteLocalCustomerEdit; with no edit row for the mutation, the WHERE matches nothing.
     */
    @Query("UPDATE customers SET\n  name=(SELECT name FROM pending_customer_edits WHERE mutationId=:mutationId),\n  normalizedName=(SELECT normalizedName FROM pending_customer_edits WHERE mutationId=:mutationId),\n  phone=(SELECT phone FROM pending_customer_edits WHERE mutationId=:mutationId),\n  note=(SELECT note FROM pending_customer_edits WHERE mutationId=:mutationId),\n  archived=(SELECT archived FROM pending_customer_edits WHERE mutationId=:mutationId),\n  industryCategory=CASE WHEN (SELECT industryCategorySet FROM pending_customer_edits WHERE mutationId=:mutationId)=1 THEN (SELECT industryCategory FROM pending_customer_edits WHERE mutationId=:mutationId) ELSE industryCategory END,\n  businessRegistrationNumber=CASE WHEN (SELECT businessRegistrationNumberSet FROM pending_customer_edits WHERE mutationId=:mutationId)=1 THEN (SELECT businessRegistrationNumber FROM pending_customer_edits WHERE mutationId=:mutationId) ELSE businessRegistrationNumber END,\n  version=version+1,confirmedSeq=:seq\n  WHERE id=(SELECT customerId FROM pending_customer_edits WHERE mutationId=:mutationId)")
    suspend fun applyLocalCustomerEdit(mutationId: String, seq: Long)

    @Query("DELETE FROM pending_customer_edits WHERE mutationId=:mutationId")
    suspend fun deleteLocalCustomerEdit(mutationId: String)

    /**
     * Finds customers through receivables still tagged with the mutation, so it must run before
     * confirmLocalReceivables clears the tag.
     */
    @Query("UPDATE customers SET receivablesVersion=receivablesVersion+1,confirmedSeq=:seq\n  WHERE id IN (SELECT customerId FROM receivables WHERE localMutationId=:mutationId AND customerId IS NOT NULL)")
    suspend fun bumpLocalCustomersForNewReceivables(mutationId: String, seq: Long)

    /**
     * Finds customers through the mutation's effect rows, so it must run before
     * deleteLocalReceivableEffects.
     */
    @Query("UPDATE customers SET receivablesVersion=receivablesVersion+1,confirmedSeq=:seq\n  WHERE id IN (SELECT r.customerId FROM receivables r JOIN pending_receivable_effects e ON e.receivableAccountId=r.id WHERE e.mutationId=:mutationId AND r.customerId IS NOT NULL)")
    suspend fun bumpLocalCustomersForReceivableEffects(mutationId: String, seq: Long)

    /**
     * Folds each delta of this mutation into the stored account and increments version: 50 000
     * with a -20 000 delta ends at 30 000. Each subquery reads a single effect row per account and
     * mutation. Once the change is CONFIRMED, its effects no longer count in reads, so folding
     * them here keeps effective balances unchanged.
     */
    @Query("UPDATE receivables SET\n  receivableAmount=receivableAmount+(SELECT e.receivableDelta FROM pending_receivable_effects e WHERE e.mutationId=:mutationId AND e.receivableAccountId=receivables.id),\n  netSaleAmount=netSaleAmount+(SELECT e.netSaleDelta FROM pending_receivable_effects e WHERE e.mutationId=:mutationId AND e.receivableAccountId=receivables.id),\n  netOpeningAmount=netOpeningAmount+(SELECT e.netOpeningDelta FROM pending_receivable_effects e WHERE e.mutationId=:mutationId AND e.receivableAccountId=receivables.id),\n  netReceivedAmount=netReceivedAmount+(SELECT e.netReceivedDelta FROM pending_receivable_effects e WHERE e.mutationId=:mutationId AND e.receivableAccountId=receivables.id),\n  version=version+1,confirmedSeq=:seq\n  WHERE id IN (SELECT receivableAccountId FROM pending_receivable_effects WHERE mutationId=:mutationId)")
    suspend fun applyLocalReceivableEffects(mutationId: String, seq: Long)

    /**
     * Run after applyLocalReceivableEffects and bumpLocalCustomersForReceivableEffects, which both
     * read these rows.
     */
    @Query("DELETE FROM pending_receivable_effects WHERE mutationId=:mutationId")
    suspend fun deleteLocalReceivableEffects(mutationId: String)

    /**
     * Rows still tagged with a local mutation are kept.
     */
    @Query("DELETE FROM documents WHERE id=:id AND localMutationId IS NULL")
    suspend fun deleteConfirmedDocument(id: String)

    /**
     * A customer is also kept while an active pending edit refers to it.
     */
    @Query("DELETE FROM customers WHERE id=:id AND localMutationId IS NULL AND NOT EXISTS(SELECT 1 FROM pending_customer_edits e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.customerId=:id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))")
    suspend fun deleteConfirmedCustomer(id: String)

    /**
     * A receivable is also kept while an active effect refers to it.
     */
    @Query("DELETE FROM receivables WHERE id=:id AND localMutationId IS NULL AND NOT EXISTS(SELECT 1 FROM pending_receivable_effects e JOIN pending_changes p ON p.mutationId=e.mutationId WHERE e.receivableAccountId=:id AND p.status IN ('QUEUED','PUSHING','ACKNOWLEDGED'))")
    suspend fun deleteConfirmedReceivable(id: String)

    /**
     * Only rows without a localMutationId are removed.
     */
    @Query("DELETE FROM payments WHERE id=:id AND localMutationId IS NULL")
    suspend fun deleteConfirmedPayment(id: String)

    /**
     * Removes every line of the document, local or confirmed; replaceConfirmedDocumentLines relies
     * on this.
     */
    @Query("DELETE FROM document_lines WHERE documentId=:documentId")
    suspend fun deleteLinesForDocument(documentId: String)

    /**
     * Like deleteLinesForDocument, this ignores localMutationId and removes all of the document's
     * evidence rows.
     */
    @Query("DELETE FROM document_evidence WHERE documentId=:documentId")
    suspend fun deleteEvidenceForDocument(documentId: String)

    /**
     * Unlike deleteLinesForDocument, this spares lines that belong to a local mutation.
     */
    @Query("DELETE FROM document_lines WHERE id=:id AND localMutationId IS NULL")
    suspend fun deleteConfirmedDocumentLine(id: String)

    /**
     * Evidence rows that belong to a local mutation are left in place.
     */
    @Query("DELETE FROM document_evidence WHERE id=:id AND localMutationId IS NULL")
    suspend fun deleteConfirmedDocumentEvidence(id: String)
}
