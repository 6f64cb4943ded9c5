/*
 * Lists, as a closed set, each variant a caller can choose: a new or existing customer, a sale, a
 * collection against one customer balance, an expense, an opening entry, reversals that each carry
 * the record being undone, and two draft types that hold prefilled form values. Because the
 * interface is sealed, a when over SheetAction can cover every case without an else branch.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.currentBusinessDate

sealed interface SheetAction {
    data class Customer(val existing: CustomerListItem?) : SheetAction
    data object Sale : SheetAction
    data class Collect(val customer: CustomerBalance) : SheetAction
    data object Expense : SheetAction
    data object Opening : SheetAction
    data class ReverseSale(val document: DocumentEntity) : SheetAction
    data class ReverseExpense(val document: DocumentEntity) : SheetAction
    data class ReverseCollection(val collection: CollectionRecord) : SheetAction
    data class ReverseOpening(val opening: OpeningAccount) : SheetAction

    /**
     * The businessDate default is evaluated each time a draft is built, so a draft created without
     * one takes the current business date as a string at that moment; payment method defaults to
     * cash.
     */
    data class ExpenseDraft(
        val amount: Long? = null,
        val businessDate: String? = currentBusinessDate().toString(),
        val memo: String = "",
        val bucket: ExpenseBucket = ExpenseBucket.OPERATING_EXPENSE,
        val evidenceType: EvidenceType = EvidenceType.NONE,
        val attachmentId: String? = null,
        val attachmentSha256: String? = null,
        val sourceLabel: String = "초안",
        val paymentMethod: PaymentMethod? = PaymentMethod.CASH,
        val merchant: String? = null,
        val supplyAmount: Long? = null,
        val vatAmount: Long? = null,
        val serviceChargeAmount: Long? = null,
        val warnings: List<String> = emptyList(),
        val receiptRecognition: Boolean = false,
    ) : SheetAction

    /**
     * Unlike ExpenseDraft, the date and payment method default to null here, and there is no
     * bucket, merchant or receiptRecognition field.
     */
    data class SaleDraft(
        val amount: Long? = null,
        val businessDate: String? = null,
        val memo: String = "",
        val paymentMethod: PaymentMethod? = null,
        val evidenceType: EvidenceType = EvidenceType.NONE,
        val attachmentId: String? = null,
        val attachmentSha256: String? = null,
        val sourceLabel: String = "영수증 인식 초안",
        val supplyAmount: Long? = null,
        val vatAmount: Long? = null,
        val serviceChargeAmount: Long? = null,
        val warnings: List<String> = emptyList(),
    ) : SheetAction
}
