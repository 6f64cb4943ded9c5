/*
 * Holds the values drafted for one receipt in the assistant chat: amount, date, payment method,
 * bucket, merchant, evidence type and warnings, plus a source hash and an attachment id.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod

/**
 * Nullable fields stay null until known. Supply, VAT and service-charge amounts and receivedFull
 * default to null, documentType defaults to "UNKNOWN", and confirmationReady defaults to false.
 */
data class ReceiptChatDraft(val target: ReceiptChatTarget?, val grossAmount: Long?, val businessDate: String?, val paymentMethod: PaymentMethod?, val bucket: ExpenseBucket?, val merchant: String?, val evidenceType: EvidenceType, val warnings: List<String>, val cancellation: Boolean, val transactionTypeKnown: Boolean, val sourceSha256: String, val attachmentId: String, val receivedFull: Boolean? = null, val documentType: String = "UNKNOWN", val supplyAmount: Long? = null, val vatAmount: Long? = null, val serviceChargeAmount: Long? = null, val confirmationReady: Boolean = false)
