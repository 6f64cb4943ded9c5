/*
 * Turns JSON records from a pull into customer and document entities, stamping each with the
 * change sequence it arrived under. Required fields throw through the org.json getters when they
 * are absent, and optional ones go through nullable. Only opening receivable and opening reversal
 * documents may omit tax category and evidence type.
 */
package com.valtavia.daybook.sync

import com.valtavia.daybook.data.CustomerEntity
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import java.util.Locale
import org.json.JSONObject

object PullEntityMapper {
    /**
     * normalizedName is the trimmed name lower-cased with the root locale, so " Shop A " becomes "shop
     * a"; archived is true whenever archived_at is present and non-null.
     */
    fun customer(value: JSONObject, seq: Long): CustomerEntity {
        return CustomerEntity(
            id = value.getString("id"),
            name = value.getString("name"),
            normalizedName = value.getString("name").trim().lowercase(Locale.ROOT),
            version = value.getLong("version"),
            receivablesVersion = value.getLong("receivables_version"),
            confirmedSeq = seq,
            phone = value.nullable("phone"),
            note = value.nullable("note"),
            archived = !value.isNull("archived_at"),
            industryCategory = value.nullable("industry_category"),
            businessRegistrationNumber = value.nullable("business_registration_number"),
        )
    }

    fun document(value: JSONObject, seq: Long): DocumentEntity {
        val kind = DocumentKind.valueOf(value.getString("kind"))
        // Opening documents default to UNKNOWN, and any other kind without tax_category throws
        // IllegalStateException; evidence type below follows the same rule, with NONE as its
        // default.
        val taxCategory = value.nullable("tax_category") ?: if (
            kind in setOf(DocumentKind.OPENING_RECEIVABLE, DocumentKind.OPENING_REVERSAL)
        ) {
            "UNKNOWN"
        } else {
            error("tax_category required for $kind")
        }
        val evidenceType = value.nullable("evidence_type")
            ?.let(EvidenceType::valueOf)
            ?: if (kind in setOf(DocumentKind.OPENING_RECEIVABLE, DocumentKind.OPENING_REVERSAL)) {
                EvidenceType.NONE
            } else {
                error("evidence_type required for $kind")
            }
        // gross_amount arrives as a string and is parsed by toLong, so "1.5" throws
        // NumberFormatException; an absent memo becomes an empty string.
        return DocumentEntity(
            id = value.getString("id"),
            kind = kind,
            businessDate = value.getString("business_date"),
            grossAmount = value.getString("gross_amount").toLong(),
            memo = value.nullable("memo") ?: "",
            customerId = value.nullable("customer_id"),
            expenseBucket = value.nullable("expense_bucket")?.let(ExpenseBucket::valueOf),
            evidenceType = evidenceType,
            taxCategory = taxCategory,
            serverVersion = value.getLong("version"),
            confirmedSeq = seq,
            originalDocumentId = value.nullable("original_document_id"),
            reason = value.nullable("reason"),
        )
    }

    /**
     * Absent keys and explicit JSON nulls both yield null.
     */
    fun JSONObject.nullable(key: String): String? {
        return if (has(key) && !isNull(key)) getString(key) else null
    }
}
