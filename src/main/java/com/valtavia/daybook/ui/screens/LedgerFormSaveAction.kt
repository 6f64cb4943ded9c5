package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.SubmissionGate
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.TaxDetails
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.components.userFacingFailure
import com.valtavia.daybook.ui.components.UserFacingFlow
import java.time.LocalDate

/**
 * Saves one ledger entry from the sheet, then resets the form for the next entry or shows the
 * error.
 */
private class LedgerFormSaveAction(
    private val gate: SubmissionGate,
    private val onStateChange: (Boolean, Boolean) -> Unit,
    private val dirty: Boolean,
    private val action: SheetAction,
    private val repo: LedgerRepository,
    private val gross: Long?,
    private val submissionDate: String,
    private val initial: Long,
    private val tax: TaxDetails,
    private val method: MutableState<PaymentMethod?>,
    private val sale: MutableState<Boolean>,
    private val customer: MutableState<String>,
    private val evidence: MutableState<EvidenceType>,
    private val memo: MutableState<String>,
    private val itemLabel: MutableState<String>,
    private val selectedCustomerId: MutableState<String?>,
    private val bucket: MutableState<ExpenseBucket>,
    private val onSavedMessage: (String) -> Unit,
    private val businessDate: LedgerBusinessDateState,
    private val today: () -> LocalDate,
    private val defaultsState: ShopProfileDefaultsState,
    private val onDone: () -> Unit,
    private val historyAutofilled: MutableState<Boolean>,
    private val recalledTransferAllowed: MutableState<Boolean>,
    private val recallNotice: MutableState<String?>,
    private val paymentInput: MutableState<SalePaymentInputState>,
    private val baseTaxCategory: MutableState<TaxCategory?>,
    private val taxCategory: MutableState<TaxCategory?>,
    private val taxInitialized: MutableState<Boolean>,
    private val taxEdited: MutableState<Boolean>,
    private val supplyAmount: MutableState<String>,
    private val vatAmount: MutableState<String>,
    private val manualTaxSplit: MutableState<Boolean>,
    private val evidenceReviewed: MutableState<Boolean>,
    private val deductibility: MutableState<Deductibility>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
) {
    // Runs the repository call for the sheet's action and always releases the gate and saving flag
    // afterwards.
    suspend fun invoke() {
        // A null gross or a missing payment method throws inside this block, so it ends up as an
        // error message instead of crashing.
        val r = runCatching {
            when (action) {
                is SheetAction.Collect -> {
                    repo.collect(action.customer, gross!!, requireNotNull(method.value), submissionDate)
                }
                else -> if (sale.value) {
                    // A sale with nothing paid up front carries no payment method
                    val saleMethod = if (initial == 0L) null else requireNotNull(method.value)
                    repo.postSale(gross!!, initial, saleMethod, customer.value, evidence.value, submissionDate, memo.value, tax, itemLabel.value, selectedCustomerId.value)
                } else {
                    repo.postExpense(gross!!, requireNotNull(method.value), bucket.value, evidence.value, submissionDate, memo.value, tax, itemLabel.value, vendor = customer.value, selectedCustomerId = selectedCustomerId.value)
                }
            }
        }
        if (r.isSuccess) {
            // This must read sale before it is reset further down, or the message could name the
            // wrong kind of entry.
            val msg = if (action is SheetAction.Collect) "받은 돈" else if (sale.value) "판매" else "지출"
            onSavedMessage("$msg ${readableWon(gross!!)} 저장했어요.")
            historyAutofilled.value = false
            recalledTransferAllowed.value = false
            recallNotice.value = null
            paymentInput.value = paymentInput.value.reset()
            // After a collection the same customer stays filled in. Every other action clears the
            // name.
            customer.value = (action as? SheetAction.Collect)?.customer?.customerName ?: ""
            selectedCustomerId.value = null
            itemLabel.value = ""
            memo.value = ""
            businessDate.resetToToday(today())
            method.value = PaymentMethod.CASH
            evidence.value = EvidenceType.NONE
            bucket.value = ExpenseBucket.OPERATING_EXPENSE
            baseTaxCategory.value = defaultsState.defaultCategory ?: TaxCategory.UNKNOWN
            // This copies baseTaxCategory, so it has to run after the line above sets it.
            taxCategory.value = baseTaxCategory.value
            // The tax state counts as initialised only once the shop defaults have loaded.
            taxInitialized.value = defaultsState.isReady
            taxEdited.value = false
            supplyAmount.value = ""
            vatAmount.value = ""
            manualTaxSplit.value = false
            evidenceReviewed.value = false
            deductibility.value = Deductibility.UNREVIEWED
            // The sale toggle goes back to whatever the sheet was opened for.
            sale.value = action is SheetAction.Sale
            error.value = null
            onDone()
        }
        r.onFailure { e -> error.value = e.message ?: userFacingFailure(UserFacingFlow.LEDGER_SAVE, e) }
        // These run on both success and failure, so the gate and saving flag are never left held.
        gate.finish()
        saving.value = false
        // This reports the dirty flag captured when the action was built, not the reset form.
        onStateChange(dirty, false)
    }
}
