/*
 * Converts a JSON recognition result into a typed receipt draft without throwing: malformed or
 * unknown values become null, a default, or are dropped. parse reads most keys through the
 * safeText helpers, which treat absent, JSON-null and blank values alike. It then applies a rule
 * per field: digit-only amount patterns, an ISO date within a year window, enum names and
 * allow-listed strings. A cancellation can come from any of three keys, checked in order. Line
 * items and warnings are filtered and capped, which bounds the draft's size.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId

data class ReceiptRecognitionDraft(
    val grossAmount: Long?,
    val supplyAmount: Long?,
    val vatAmount: Long?,
    val serviceChargeAmount: Long?,
    val businessDate: String?,
    val merchant: String?,
    val paymentMethod: PaymentMethod?,
    val evidenceType: EvidenceType,
    val documentType: String,
    val transactionType: String?,
    val lineItems: List<ReceiptRecognitionLine>,
    val warnings: List<String>,
    val bucket: ExpenseBucket = ExpenseBucket.OPERATING_EXPENSE
) {
    val isCancellation: Boolean get() = transactionType == "CANCELLATION"

    companion object {
        /**
         * Gross amounts must be unsigned whole numbers of 1 to 12 digits with no leading zero. For
         * example, "12000" passes, while "012000", "-5" and "12,000" give null, and 12 digits
         * keeps toLongOrNull within Long range.
         */
        private val amountPattern = Regex("[1-9][0-9]{0,11}")
        /**
         * Component amounts such as VAT may also be exactly "0", but "00" still fails.
         */
        private val componentAmountPattern = Regex("0|[1-9][0-9]{0,11}")
        private val documentTypes = setOf("RECEIPT", "CARD_SLIP", "INVOICE", "OTHER", "UNKNOWN")
        private val transactionTypes = setOf("NORMAL", "CANCELLATION")

        /**
         * isNull is true for both a missing key and JSON null. Otherwise optString turns numbers
         * into text, and whitespace-only text becomes null.
         */
        private fun JSONObject.safeText(name: String): String? {
            if (isNull(name)) return null
            return optString(name).trim().takeIf { it.isNotEmpty() }
        }

        private fun JSONObject.safeAmount(name: String): Long? =
            safeText(name)?.takeIf(amountPattern::matches)?.toLongOrNull()

        private fun JSONObject.safeComponentAmount(name: String): Long? =
            safeText(name)?.takeIf(componentAmountPattern::matches)?.toLongOrNull()

        /**
         * A null array is treated as empty. Blank entries are skipped, duplicates are removed
         * keeping the first occurrence, and at most 16 entries remain.
         */
        private fun JSONArray?.safeStrings(): List<String> {
            val values = mutableListOf<String>()
            for (i in 0 until (this?.length() ?: 0)) {
                this?.optString(i)?.trim()?.takeIf { it.isNotEmpty() }?.let(values::add)
            }
            return values.distinct().take(16)
        }

        fun parse(value: JSONObject): ReceiptRecognitionDraft {
            // The upper bound is next year in the Seoul time zone. If the current year there is Y,
            // years 1900 through Y+1 are accepted.
            val maxBusinessYear = LocalDate.now(ZoneId.of("Asia/Seoul")).year + 1
            // Only strict yyyy-MM-dd text parses. Impossible calendar days or years outside the
            // window yield null, and the kept string is re-serialized from LocalDate.
            val businessDate = value.safeText("business_date")?.let { text ->
                runCatching { LocalDate.parse(text) }
                    .getOrNull()
                    ?.takeIf { it.year in 1900..maxBusinessYear }
                    ?.toString()
            }
            // A missing or unknown name makes valueOf throw, and runCatching turns that into null.
            val paymentMethod = runCatching {
                PaymentMethod.valueOf(value.safeText("payment_method").orEmpty())
            }.getOrNull()
            // If evidence_type is missing or unrecognized, a CARD_SLIP document_type still yields
            // CARD_SLIP evidence, and anything else falls back to OTHER.
            val evidenceType = runCatching {
                EvidenceType.valueOf(value.safeText("evidence_type").orEmpty())
            }.getOrElse {
                if (value.safeText("document_type") == "CARD_SLIP") EvidenceType.CARD_SLIP else EvidenceType.OTHER
            }
            // Entries that are not objects are skipped. An item is kept only if it has a
            // description (trimmed, cut to 200 characters) or a valid gross amount, and the first
            // 30 kept items survive.
            val lineItems = value.optJSONArray("line_items")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    val description = if (item.isNull("description")) null
                        else item.optString("description").trim().take(200).takeIf { it.isNotEmpty() }
                    val gross = if (item.isNull("gross_amount")) null
                        else item.optString("gross_amount").takeIf(amountPattern::matches)?.toLongOrNull()
                    if (description == null && gross == null) null
                        else ReceiptRecognitionLine(description, gross)
                }.take(30)
            }.orEmpty()
            // transaction_type takes precedence over transaction_kind, and only NORMAL or
            // CANCELLATION are accepted. If neither is valid, a true is_cancellation flag gives
            // CANCELLATION, otherwise the result is null.
            val transactionType = value.safeText("transaction_type")?.takeIf(transactionTypes::contains)
                ?: value.safeText("transaction_kind")?.takeIf(transactionTypes::contains)
                ?: if (value.optBoolean("is_cancellation", false)) "CANCELLATION" else null

            val grossAmount = value.safeAmount("gross_amount")
            val supplyAmount = value.safeComponentAmount("supply_amount")
            val vatAmount = value.safeComponentAmount("vat_amount")
            val serviceChargeAmount = value.safeComponentAmount("service_charge_amount")
            val merchant = value.safeText("merchant")?.take(200)
            // Document types not in the allowed set collapse to UNKNOWN, so documentType is never
            // null.
            val documentType = value.safeText("document_type")?.takeIf(documentTypes::contains) ?: "UNKNOWN"
            return ReceiptRecognitionDraft(
                grossAmount = grossAmount,
                supplyAmount = supplyAmount,
                vatAmount = vatAmount,
                serviceChargeAmount = serviceChargeAmount,
                businessDate = businessDate,
                merchant = merchant,
                paymentMethod = paymentMethod,
                evidenceType = evidenceType,
                documentType = documentType,
                transactionType = transactionType,
                lineItems = lineItems,
                warnings = value.optJSONArray("warnings").safeStrings(),
                bucket = runCatching {
                    // An absent or unknown bucket name falls back to OPERATING_EXPENSE, the same
                    // value as the constructor default.
                    ExpenseBucket.valueOf(value.safeText("expense_bucket").orEmpty())
                }.getOrDefault(ExpenseBucket.OPERATING_EXPENSE)
            )
        }
    }
}
