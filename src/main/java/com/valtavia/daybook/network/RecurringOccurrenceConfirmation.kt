/*
 * Builds the request body that confirms one recurring occurrence, as a CanonicalJson string. It
 * checks the amount, version and memo length first, then fixes the tax, evidence and deductibility
 * fields to constant values.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.sync.CanonicalJson

data class RecurringOccurrenceConfirmation(
    val requestId: String,
    val templateId: String,
    val occurrenceDate: String,
    val expectedTemplateVersion: Int,
    val documentId: String,
    val paymentEventId: String,
    val grossAmount: Long,
    val paymentMethod: PaymentMethod,
    val businessDate: String,
    val memo: String?,
) {
    fun toWire(): String {
        // The range is 1 to 999,999,999,999, so zero and negative amounts fail.
        require(grossAmount in 1 until 1_000_000_000_000L)
        require(expectedTemplateVersion > 0)
        // A null memo counts as length 0. The limit is checked before trimming, so surrounding
        // spaces count toward the 2000.
        require((memo?.length ?: 0) <= 2000)
        // The memo is trimmed, and a blank one is sent as null. For example, "  " becomes null.
        // The amount is sent as a decimal string.
        return CanonicalJson.obj(
            "request_id" to requestId,
            "template_id" to templateId,
            "occurrence_date" to occurrenceDate,
            "expected_template_version" to expectedTemplateVersion,
            "document_id" to documentId,
            "payment_event_id" to paymentEventId,
            "gross_amount" to grossAmount.toString(),
            "payment_method" to paymentMethod.name,
            "business_date" to businessDate,
            "memo" to memo?.trim()?.takeIf(String::isNotEmpty),
            "tax_category" to "UNKNOWN",
            "evidence_type" to "NONE",
            "deductibility" to "UNREVIEWED",
        )
    }
}
