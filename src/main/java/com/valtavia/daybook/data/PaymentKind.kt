/*
 * Six payment categories that a PaymentEntity records in its kind field.
 */
package com.valtavia.daybook.data

enum class PaymentKind {
    SALE_RECEIPT, RECEIVABLE_COLLECTION, SALE_REFUND,
    COLLECTION_REVERSAL, EXPENSE_PAYMENT, EXPENSE_REFUND,
}
