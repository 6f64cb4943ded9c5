/*
 * Holds the fixed business time zone, a helper for today's date in that zone, and the Room schema
 * migrations for versions 1 through 10, one object per single-version step. Migration 1→2 does the
 * most work. It adds mutation-tracking columns and creates the pending tables, then copies outbox
 * rows into pending_changes. It walks each outbox payload to tie unconfirmed rows to their
 * mutation and to net pending collections out of receivable balances. Last, it marks every row
 * left without an owner as confirmed with sequence 0. Later steps only add tables, indexes or
 * columns, plus the one-time backfill in 2→3.
 */
package com.valtavia.daybook.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * Business dates are computed in this fixed zone, whatever the device's own zone is.
 */
val BUSINESS_ZONE: ZoneId = ZoneId.of("Asia/Seoul")

/**
 * Its steps must run in this order. The localMutationId columns have to exist before the outbox
 * loop writes them. Effects are inserted before the balance update subtracts them. The
 * confirmedSeq=0 pass runs last, so rows claimed by a mutation keep a null confirmedSeq.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE documents ADD COLUMN originalDocumentId TEXT")
        db.execSQL("ALTER TABLE documents ADD COLUMN reason TEXT")
        db.execSQL("ALTER TABLE documents ADD COLUMN localMutationId TEXT")
        db.execSQL("ALTER TABLE customers ADD COLUMN phone TEXT")
        db.execSQL("ALTER TABLE customers ADD COLUMN note TEXT")
        db.execSQL("ALTER TABLE customers ADD COLUMN archived INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE customers ADD COLUMN localMutationId TEXT")
        db.execSQL("ALTER TABLE payments ADD COLUMN sourcePaymentEventId TEXT")
        db.execSQL("ALTER TABLE payments ADD COLUMN reason TEXT")
        db.execSQL("ALTER TABLE payments ADD COLUMN localMutationId TEXT")
        db.execSQL("ALTER TABLE receivables ADD COLUMN localMutationId TEXT")
        // One row per mutation. Indexes on status and createdAt follow.
        db.execSQL("CREATE TABLE pending_changes (mutationId TEXT NOT NULL PRIMARY KEY,operation TEXT NOT NULL,entityIdsJson TEXT NOT NULL,status TEXT NOT NULL,reason TEXT,recommendedAction TEXT,responseJson TEXT,createdAt INTEGER NOT NULL,updatedAt INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX index_pending_changes_status ON pending_changes(status)"); db.execSQL("CREATE INDEX index_pending_changes_createdAt ON pending_changes(createdAt)")
        db.execSQL("CREATE TABLE pending_receivable_effects (mutationId TEXT NOT NULL,receivableAccountId TEXT NOT NULL,receivableDelta INTEGER NOT NULL,netSaleDelta INTEGER NOT NULL,netOpeningDelta INTEGER NOT NULL,netReceivedDelta INTEGER NOT NULL,PRIMARY KEY(mutationId,receivableAccountId))")
        db.execSQL("CREATE INDEX index_pending_receivable_effects_receivableAccountId ON pending_receivable_effects(receivableAccountId)")
        db.execSQL("CREATE TABLE pending_customer_edits (customerId TEXT NOT NULL PRIMARY KEY,mutationId TEXT NOT NULL,name TEXT NOT NULL,normalizedName TEXT NOT NULL,phone TEXT,note TEXT,archived INTEGER NOT NULL)")
        db.execSQL("CREATE UNIQUE INDEX index_pending_customer_edits_mutationId ON pending_customer_edits(mutationId)")
        db.execSQL("CREATE INDEX index_documents_localMutationId ON documents(localMutationId)"); db.execSQL("CREATE INDEX index_customers_localMutationId ON customers(localMutationId)")
        db.execSQL("CREATE INDEX index_payments_collectionGroupId ON payments(collectionGroupId)"); db.execSQL("CREATE INDEX index_payments_localMutationId ON payments(localMutationId)")
        db.execSQL("CREATE INDEX index_receivables_localMutationId ON receivables(localMutationId)")
        // Copies each outbox row with a status mapping: PENDING becomes QUEUED, PUSHING,
        // ACKNOWLEDGED, BLOCKED and CONFLICT are kept, and any other value, including NULL,
        // becomes REJECTED. entityIdsJson starts as '[]'. lastError fills both reason and
        // responseJson, and updatedAt starts equal to createdAt.
        db.execSQL("INSERT INTO pending_changes(mutationId,operation,entityIdsJson,status,reason,recommendedAction,responseJson,createdAt,updatedAt) SELECT mutationId,operation,'[]',CASE status WHEN 'PENDING' THEN 'QUEUED' WHEN 'PUSHING' THEN 'PUSHING' WHEN 'ACKNOWLEDGED' THEN 'ACKNOWLEDGED' WHEN 'BLOCKED' THEN 'BLOCKED' WHEN 'CONFLICT' THEN 'CONFLICT' ELSE 'REJECTED' END,lastError,NULL,lastError,createdAt,createdAt FROM outbox")
        // Tie unconfirmed rows to the outbox mutation that created them and record the receivable effects of pending collections
        db.query("SELECT mutationId,operation,payloadJson FROM outbox").use { c -> while (c.moveToNext()) {
            // A payload that is not valid JSON skips the whole row, so no rows are claimed and no
            // effects are recorded for it. Rows it would have claimed then get confirmedSeq=0 in
            // the final pass.
            val mid = c.getString(0); val kind = c.getString(1); val p = runCatching { JSONObject(c.getString(2)) }.getOrNull() ?: continue
            // Yields null when the key is absent, JSON null or blank text, so own() is then a
            // no-op.
            fun id(k: String) = if (p.has(k) && !p.isNull(k)) p.optString(k).takeIf { it.isNotBlank() } else null
            // Only rows that are still unconfirmed are claimed. If several outbox rows name the
            // same id, the one read last keeps it.
            fun own(table: String, key: String?) { key?.let { db.execSQL("UPDATE $table SET localMutationId=? WHERE id=? AND confirmedSeq IS NULL", arrayOf(mid, it)) } }
            // Customer rows are claimed only by UPSERT_CUSTOMER payloads. Documents, receivables
            // and payments are claimed for any operation kind.
            own("documents", id("document_id")); own("documents", id("reversal_document_id")); if (kind == "UPSERT_CUSTOMER") own("customers", id("customer_id"))
            own("receivables", id("receivable_account_id")); own("payments", id("payment_event_id")); own("payments", id("initial_payment_event_id")); own("payments", id("refund_payment_event_id"))
            // signed totals collection amounts per receivable account within this one mutation.
            val allocations = p.optJSONArray("allocations"); val signed = mutableMapOf<String,Long>()
            // Entries that are not JSON objects are skipped. Each allocation's payment is claimed
            // whatever the operation kind.
            if (allocations != null) for (i in 0 until allocations.length()) { val item = allocations.optJSONObject(i) ?: continue; item.optString("payment_event_id").takeIf { it.isNotBlank() }?.let { own("payments", it) }
                // Only collection payloads add to the totals. The amount must parse as a whole
                // number, so a fractional value such as 1000.5, or a missing one, is ignored.
                // Example: allocations of 3000 and 2000 to account R1 give signed[R1]=5000.
                if (kind == "COLLECT_CUSTOMER_RECEIVABLE") item.optString("receivable_account_id").takeIf { it.isNotBlank() }?.let { r -> item.opt("amount")?.toString()?.toLongOrNull()?.let { a -> signed[r] = (signed[r] ?: 0L) + a } } }
            // One effect row per account per mutation. For R1 at 5000 this stores receivableDelta
            // -5000 and netReceivedDelta 5000. The following update then turns a stored
            // netReceivedAmount of 5000 into 0 and a receivableAmount of 10000 into 15000.
            signed.forEach { (r,a) -> db.execSQL("INSERT INTO pending_receivable_effects(mutationId,receivableAccountId,receivableDelta,netSaleDelta,netOpeningDelta,netReceivedDelta) VALUES (?,?,?,0,0,?)", arrayOf(mid,r,-a,a)) }
        } }
        // Take the pending effects back out of the stored receivable balances
        db.execSQL("UPDATE receivables SET netReceivedAmount=netReceivedAmount-COALESCE((SELECT SUM(e.netReceivedDelta) FROM pending_receivable_effects e WHERE e.receivableAccountId=receivables.id),0),receivableAmount=receivableAmount-COALESCE((SELECT SUM(e.receivableDelta) FROM pending_receivable_effects e WHERE e.receivableAccountId=receivables.id),0) WHERE id IN (SELECT receivableAccountId FROM pending_receivable_effects)")
        // Rows still without a confirmedSeq and not claimed by any outbox mutation are treated as
        // confirmed with sequence 0. This covers rows whose mutation payload was unreadable.
        db.execSQL("UPDATE documents SET confirmedSeq=0 WHERE confirmedSeq IS NULL AND localMutationId IS NULL"); db.execSQL("UPDATE customers SET confirmedSeq=0 WHERE confirmedSeq IS NULL AND localMutationId IS NULL")
        db.execSQL("UPDATE payments SET confirmedSeq=0 WHERE confirmedSeq IS NULL AND localMutationId IS NULL"); db.execSQL("UPDATE receivables SET confirmedSeq=0 WHERE confirmedSeq IS NULL AND localMutationId IS NULL")
    }
}

/**
 * Adds line items and per-document evidence, then backfills existing documents. OPENING_RECEIVABLE
 * and OPENING_REVERSAL documents get neither.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS document_lines (id TEXT NOT NULL PRIMARY KEY,documentId TEXT NOT NULL,lineNo INTEGER NOT NULL,label TEXT NOT NULL,grossAmount INTEGER NOT NULL,taxCategory TEXT NOT NULL,supplyAmount INTEGER,vatAmount INTEGER,exemptAmount INTEGER,taxRuleVersion TEXT,originalLineId TEXT,confirmedSeq INTEGER,localMutationId TEXT)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_document_lines_documentId ON document_lines(documentId)"); db.execSQL("CREATE INDEX IF NOT EXISTS index_document_lines_localMutationId ON document_lines(localMutationId)")
        db.execSQL("CREATE TABLE IF NOT EXISTS document_evidence (id TEXT NOT NULL PRIMARY KEY,documentId TEXT NOT NULL,evidenceType TEXT NOT NULL,reference TEXT,attachmentId TEXT,reviewStatus TEXT NOT NULL,reviewedAt TEXT,reviewedContentSha256 TEXT,reviewMethod TEXT NOT NULL,deductibility TEXT NOT NULL,confirmedSeq INTEGER,localMutationId TEXT)")
        // The unique index allows at most one evidence row per document.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_document_evidence_documentId ON document_evidence(documentId)"); db.execSQL("CREATE INDEX IF NOT EXISTS index_document_evidence_localMutationId ON document_evidence(localMutationId)")
        // Each non-opening document gets one line numbered 1, carrying its full grossAmount and an
        // UNKNOWN tax category with no tax split. The id is random hex in the 8-4-4-4-12 UUID
        // shape, with a fixed 4 version digit and a fixed a variant digit. confirmedSeq and
        // localMutationId are copied from the document, so the line shares its parent's sync
        // state.
        db.execSQL("INSERT INTO document_lines(id,documentId,lineNo,label,grossAmount,taxCategory,supplyAmount,vatAmount,exemptAmount,taxRuleVersion,originalLineId,confirmedSeq,localMutationId) " +
            "SELECT lower(hex(randomblob(4)))||'-'||lower(hex(randomblob(2)))||'-4'||substr(lower(hex(randomblob(2))),2)||'-a'||substr(lower(hex(randomblob(2))),2)||'-'||lower(hex(randomblob(6))),id,1,'합계',grossAmount,'UNKNOWN',NULL,NULL,NULL,NULL,NULL,confirmedSeq,localMutationId FROM documents WHERE kind NOT IN ('OPENING_RECEIVABLE','OPENING_REVERSAL')")
        // Each non-opening document gets one UNREVIEWED evidence row with review method NONE and
        // its existing evidenceType. The id and sync state are produced the same way as for the
        // lines above.
        db.execSQL("INSERT INTO document_evidence(id,documentId,evidenceType,reference,attachmentId,reviewStatus,reviewedAt,reviewedContentSha256,reviewMethod,deductibility,confirmedSeq,localMutationId) " +
            "SELECT lower(hex(randomblob(4)))||'-'||lower(hex(randomblob(2)))||'-4'||substr(lower(hex(randomblob(2))),2)||'-a'||substr(lower(hex(randomblob(2))),2)||'-'||lower(hex(randomblob(6))),id,evidenceType,NULL,NULL,'UNREVIEWED',NULL,NULL,'NONE','UNREVIEWED',confirmedSeq,localMutationId FROM documents WHERE kind NOT IN ('OPENING_RECEIVABLE','OPENING_REVERSAL')")
    }
}
/**
 * Creates local attachment tracking. In SQLite, the unique index on serverId still allows any
 * number of rows whose serverId is NULL.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS local_attachments (id TEXT NOT NULL PRIMARY KEY,localPath TEXT NOT NULL,displayName TEXT NOT NULL,mimeType TEXT NOT NULL,byteSize INTEGER NOT NULL,sha256 TEXT NOT NULL,state TEXT NOT NULL,serverId TEXT,errorCode TEXT,createdAt INTEGER NOT NULL,updatedAt INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_local_attachments_state ON local_attachments(state)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_local_attachments_serverId ON local_attachments(serverId)")
    }
}
/**
 * The unique index on payloadHash lets only one stored create operation exist per payload hash.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS recurring_template_create_operations (templateId TEXT NOT NULL PRIMARY KEY,payloadHash TEXT NOT NULL,payloadJson TEXT NOT NULL,createdAt INTEGER NOT NULL)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_recurring_template_create_operations_payloadHash ON recurring_template_create_operations(payloadHash)")
    }
}
/**
 * Records assistant action executions keyed by actionId. The unique index on mutationId ties each
 * mutation to at most one action.
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS assistant_action_executions (actionId TEXT NOT NULL PRIMARY KEY,requestId TEXT NOT NULL,actionType TEXT NOT NULL,canonicalPayloadHash TEXT NOT NULL,canonicalPayloadJson TEXT NOT NULL,finalPayloadHash TEXT NOT NULL,finalPayloadJson TEXT NOT NULL,mutationId TEXT NOT NULL,confirmationMethod TEXT NOT NULL,confirmationEvidence TEXT NOT NULL,shopId TEXT NOT NULL,userId TEXT NOT NULL,deviceId TEXT NOT NULL,chatId TEXT NOT NULL,writerEpoch INTEGER NOT NULL,datasetEpoch TEXT NOT NULL,authEpoch TEXT NOT NULL,configurationVersion INTEGER NOT NULL,actionCreatedAt TEXT NOT NULL,actionExpiresAt TEXT NOT NULL,confirmedAt INTEGER NOT NULL)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_assistant_action_executions_mutationId ON assistant_action_executions(mutationId)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_assistant_action_executions_confirmedAt ON assistant_action_executions(confirmedAt)")
        // The composite index serves lookups by shop, user, device and chat together or by any
        // leading subset of them.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_assistant_action_executions_shopId_userId_deviceId_chatId ON assistant_action_executions(shopId,userId,deviceId,chatId)")
    }
}
/**
 * Near midnight this can differ from the device's local date when the device is set to another
 * zone.
 */
fun currentBusinessDate(): LocalDate = LocalDate.now(BUSINESS_ZONE)

/**
 * Adds the two optional customer fields to customers and to pending edits. The Set flags default
 * to 0, so edits already queued are marked as not setting these fields.
 */
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE customers ADD COLUMN industryCategory TEXT")
        db.execSQL("ALTER TABLE customers ADD COLUMN businessRegistrationNumber TEXT")
        db.execSQL("ALTER TABLE pending_customer_edits ADD COLUMN industryCategory TEXT")
        db.execSQL("ALTER TABLE pending_customer_edits ADD COLUMN businessRegistrationNumber TEXT")
        db.execSQL("ALTER TABLE pending_customer_edits ADD COLUMN industryCategorySet INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE pending_customer_edits ADD COLUMN businessRegistrationNumberSet INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Keeps a revision history of evidence reviews. The unique (documentId, revision) index allows one
 * event per revision number per document.
 */
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS evidence_review_events (id TEXT NOT NULL PRIMARY KEY,documentId TEXT NOT NULL,revision INTEGER NOT NULL,evidenceType TEXT NOT NULL,reference TEXT,attachmentId TEXT,reviewStatus TEXT NOT NULL,reviewedAt TEXT NOT NULL,reviewedContentSha256 TEXT,reviewMethod TEXT NOT NULL,deductibility TEXT NOT NULL,confirmedSeq INTEGER,localMutationId TEXT)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_evidence_review_events_documentId_revision ON evidence_review_events(documentId,revision)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_evidence_review_events_localMutationId ON evidence_review_events(localMutationId)")
    }
}

/**
 * The column is backtick-quoted because KEY is an SQL keyword.
 */
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS local_private_state (`key` TEXT NOT NULL PRIMARY KEY,valueJson TEXT NOT NULL,version INTEGER NOT NULL,updatedAt INTEGER NOT NULL)")
    }
}

/**
 * SQLite needs a default when adding a NOT NULL column. Every existing attachment therefore gets
 * the LEDGER_EVIDENCE purpose.
 */
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE local_attachments ADD COLUMN purpose TEXT NOT NULL DEFAULT 'LEDGER_EVIDENCE'")
    }
}
