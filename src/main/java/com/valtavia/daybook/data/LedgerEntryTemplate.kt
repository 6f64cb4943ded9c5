package com.valtavia.daybook.data

/**
 * Payment method and tax details may be null; customer fields are required.
 */
data class LedgerEntryTemplate(
    val sourceDocument: DocumentEntity,
    val customerId: String,
    val customerName: String,
    val itemLabels: List<String>,
    val initialPaymentAmount: Long,
    val paymentMethod: PaymentMethod?,
    val expenseTax: TaxDetails?
)
