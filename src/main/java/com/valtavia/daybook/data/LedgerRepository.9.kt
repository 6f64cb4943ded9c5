package com.valtavia.daybook.data

// Expense posting entry point: checks that writes are allowed and then records the expense
// inside a write transaction keyed by all of its arguments.
class LedgerRepository {

    /**
     * Every parameter, defaults included, appears in the writeTransaction key list after
     * "expense"; a new parameter must be added there too.
     */
    suspend fun postExpense(
        amount: Long,
        method: PaymentMethod,
        bucket: ExpenseBucket,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails = TaxDetails(),
        itemLabel: String? = null,
        customer: String = "",
        selectedCustomerId: String? = null
    ): String = writeTransaction(
        listOf(
            "expense",
            amount,
            method,
            bucket,
            evidence,
            businessDate,
            memo,
            tax,
            itemLabel,
            customer,
            selectedCustomerId
        )
    ) {
        // Runs first inside the transaction block, so the check comes before anything is recorded.
        writeAllowed()
        // Its result becomes postExpense's String return value.
        postExpenseLocked(
            amount = amount,
            method = method,
            bucket = bucket,
            evidence = evidence,
            businessDate = businessDate,
            memo = memo,
            tax = tax,
            itemLabel = itemLabel,
            customer = customer,
            selectedCustomerId = selectedCustomerId
        )
    }

}
