/*
 * Writes one server pull event into the local ledger database through the DAO. apply reads the
 * event's seq and mutation id and maps each upsert array to entities stamped with that seq. The
 * arrays cover customers, documents, lines, evidence, review events, receivables and payments. It
 * then deletes the tombstoned ids, and finally marks the mutation confirmed and stores the raw
 * event as a confirmed-origin receipt. Upsert order matters: customers are written before
 * receivables, which read customer names back through the DAO. A missing required key, a
 * non-numeric amount or an unknown enum name throws and stops processing at that point.
 */
package com.valtavia.daybook.sync

import com.valtavia.daybook.data.ConfirmedOriginEntity
import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.DocumentEvidenceEntity
import com.valtavia.daybook.data.DocumentLineEntity
import com.valtavia.daybook.data.EvidenceReviewEventEntity
import com.valtavia.daybook.data.EvidenceReviewMethod
import com.valtavia.daybook.data.EvidenceReviewStatus
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.PaymentEntity
import com.valtavia.daybook.data.PaymentKind
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.ReceivableEntity
import com.valtavia.daybook.data.TaxCategory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the database only to obtain its DAO once; every read and write in apply goes through that
 * single dao.
 */
class PullEventApplier(private val db: LedgerDatabase) {
    private val dao = db.dao()

    // Apply one pull event: upserts, then tombstones, then the confirmed origin row.
    suspend fun apply(event: JSONObject) {
        // Every row written from this event is stamped with this seq as its confirmedSeq.
        val seq = event.getLong("seq")
        // getString, getLong and getJSONObject throw JSONException if seq, mutation_id or changes
        // is missing, so such an event fails before any write.
        val mutationId = event.getString("mutation_id")
        val changes = event.getJSONObject("changes")
        // A missing upserts object becomes an empty one, so every optJSONArray below returns null
        // and its block is skipped.
        val upserts = changes.optJSONObject("upserts") ?: JSONObject()

        upserts.optJSONArray("customers")?.each { c ->
            dao.putCustomer(PullEntityMapper.customer(c, seq))
        }

        // Documents are written before their lines, evidence and payments in this method, so child
        // rows from the same event are written after their document.
        upserts.optJSONArray("documents")?.each { d ->
            dao.putDocument(PullEntityMapper.document(d, seq))
        }

        upserts.optJSONArray("document_lines")?.let { lines ->
            // Lines are grouped per document so each document's lines are replaced in one call.
            val grouped = linkedMapOf<String, MutableList<DocumentLineEntity>>()
            // linkedMapOf keeps first-seen document order. For example, lines for A, B, A give two
            // replace calls: A with two lines, then B with one.
            for (i in 0 until lines.length()) {
                val l = lines.getJSONObject(i)
                val docId = l.getString("document_id")
                // Amounts arrive as decimal strings parsed with toLong, so "1200" becomes 1200
                // while "12.00" or "" throws NumberFormatException; optional amounts stay null
                // when absent or JSON null.
                grouped.getOrPut(docId) { mutableListOf() }.add(DocumentLineEntity(
                    id = l.getString("id"), documentId = docId,
                    lineNo = l.getInt("line_no"), label = l.getString("label"),
                    grossAmount = l.getString("gross_amount").toLong(),
                    taxCategory = TaxCategory.valueOf(l.getString("tax_category")),
                    supplyAmount = l.nullable("supply_amount")?.toLong(),
                    vatAmount = l.nullable("vat_amount")?.toLong(),
                    exemptAmount = l.nullable("exempt_amount")?.toLong(),
                    taxRuleVersion = l.nullable("tax_rule_version"),
                    originalLineId = l.nullable("original_line_id"),
                    confirmedSeq = seq,
                ))
            }
            for ((docId, docLines) in grouped) {
                dao.replaceConfirmedDocumentLines(docId, docLines)
            }
        }

        // Each evidence row first clears all evidence for its document, so if two rows in this
        // array name the same document, only the later one remains.
        upserts.optJSONArray("document_evidence")?.each { ev ->
            dao.deleteEvidenceForDocument(ev.getString("document_id"))
            dao.putDocumentEvidence(DocumentEvidenceEntity(
                id = ev.getString("id"), documentId = ev.getString("document_id"),
                evidenceType = EvidenceType.valueOf(ev.getString("evidence_type")),
                reference = ev.nullable("reference"),
                attachmentId = ev.nullable("attachment_id"),
                reviewStatus = EvidenceReviewStatus.valueOf(ev.getString("review_status")),
                reviewedAt = ev.nullable("reviewed_at"),
                reviewedContentSha256 = ev.nullable("reviewed_content_sha256"),
                reviewMethod = EvidenceReviewMethod.valueOf(ev.getString("review_method")),
                deductibility = Deductibility.valueOf(ev.getString("deductibility")),
                confirmedSeq = seq,
            ))
        }

        // Review events are put without any prior delete, unlike evidence, and reviewed_at is
        // required here through getString, whereas on evidence it may be null.
        upserts.optJSONArray("evidence_review_events")?.each { ev ->
            dao.putEvidenceReviewEvent(EvidenceReviewEventEntity(
                id = ev.getString("id"), documentId = ev.getString("document_id"),
                revision = ev.getLong("revision"),
                evidenceType = EvidenceType.valueOf(ev.getString("evidence_type")),
                reference = ev.nullable("reference"),
                attachmentId = ev.nullable("attachment_id"),
                reviewStatus = EvidenceReviewStatus.valueOf(ev.getString("review_status")),
                reviewedAt = ev.getString("reviewed_at"),
                reviewedContentSha256 = ev.nullable("reviewed_content_sha256"),
                reviewMethod = EvidenceReviewMethod.valueOf(ev.getString("review_method")),
                deductibility = Deductibility.valueOf(ev.getString("deductibility")),
                confirmedSeq = seq,
            ))
        }

        upserts.optJSONArray("receivable_accounts")?.each { r ->
            val customerId = r.nullable("customer_id")
            // customerName is looked up from the local customer row at apply time, after this
            // event's customers were already written above; a null customer_id or an unknown
            // customer gives a null name.
            dao.putReceivable(ReceivableEntity(
                id = r.getString("id"), sourceDocumentId = r.getString("source_document_id"),
                customerId = customerId,
                customerName = customerId?.let { dao.customerById(it) }?.name,
                sourceDate = r.getString("source_date"),
                netSaleAmount = r.getString("net_sale").toLong(),
                netOpeningAmount = r.getString("net_opening").toLong(),
                netReceivedAmount = r.getString("net_received").toLong(),
                receivableAmount = r.getString("receivable").toLong(),
                version = r.getLong("version"),
                confirmedSeq = seq,
            ))
        }

        // documentId is filled from source_document_id; the optional links to a collection group,
        // a receivable account and a source payment event stay null when absent.
        upserts.optJSONArray("payment_events")?.each { p ->
            dao.putPayment(PaymentEntity(
                id = p.getString("id"), documentId = p.getString("source_document_id"),
                amount = p.getString("amount").toLong(),
                method = PaymentMethod.valueOf(p.getString("payment_method")),
                kind = PaymentKind.valueOf(p.getString("kind")),
                businessDate = p.getString("business_date"),
                collectionGroupId = p.nullable("collection_group_id"),
                receivableAccountId = p.nullable("receivable_account_id"),
                confirmedSeq = seq,
                sourcePaymentEventId = p.nullable("source_payment_event_id"),
                reason = p.nullable("reason"),
            ))
        }

        // Tombstones are applied after upserts.
        val tombstones = changes.optJSONObject("tombstones") ?: JSONObject()
        // Tombstones are plain id strings rather than objects, hence eachId. For a tombstoned
        // document, its lines and evidence are deleted before the document row, so no child rows
        // remain under the removed id.
        tombstones.optJSONArray("documents")?.eachId { id ->
            dao.deleteLinesForDocument(id)
            dao.deleteEvidenceForDocument(id)
            dao.deleteConfirmedDocument(id)
        }
        tombstones.optJSONArray("document_lines")?.eachId { dao.deleteConfirmedDocumentLine(it) }
        tombstones.optJSONArray("document_evidence")?.eachId { dao.deleteConfirmedDocumentEvidence(it) }
        tombstones.optJSONArray("customers")?.eachId { dao.deleteConfirmedCustomer(it) }
        tombstones.optJSONArray("receivable_accounts")?.eachId { dao.deleteConfirmedReceivable(it) }
        tombstones.optJSONArray("payment_events")?.eachId { dao.deleteConfirmedPayment(it) }

        // The mutation is marked confirmed only after all upserts and tombstones have run, so an
        // exception earlier leaves it unconfirmed; the timestamp is wall-clock milliseconds.
        dao.markConfirmed(mutationId, System.currentTimeMillis())
        // The same id fills mutationId and entityId, and entityVersion stays null. Fixed
        // fallbacks are used when there is no sync state.
        dao.insertConfirmedOrigin(ConfirmedOriginEntity(
            mutationId = mutationId, entityId = mutationId,
            entityVersion = null, seq = seq,
            originalWriterEpoch = dao.currentSyncState()?.writerEpoch ?: 1,
            originalDatasetEpoch = dao.currentSyncState()?.datasetEpoch ?: "00000000-0000-4000-8000-000000000000",
            receiptJson = event.toString(),
        ))
    }

    // JSON helper extensions.
    private suspend inline fun JSONArray.each(block: (JSONObject) -> Unit) {
        // Because the function is inline, the non-suspend block can still call suspend DAO
        // functions from apply; each element must be a JSON object, or getJSONObject throws.
        for (i in 0 until length()) block(getJSONObject(i))
    }

    private suspend inline fun JSONArray.eachId(block: suspend (String) -> Unit) {
        // getString returns each element as text, so a numeric id arrives in its string form.
        for (i in 0 until length()) block(getString(i))
    }

    /**
     * Returns null both when the key is absent and when it holds JSON null; any other value goes
     * through getString, so a number comes back as its text.
     */
    private fun JSONObject.nullable(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
}
