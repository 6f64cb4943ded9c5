/*
 * Checks a line's tax fields by validating TaxDetails built from them against its gross amount.
 */
@file:JvmName("TaxReversalAllocationKt")

package com.valtavia.daybook.data

fun DocumentLineEntity.requireValidTaxSplit() {
    TaxDetails(
        taxCategory,
        supplyAmount,
        vatAmount,
        exemptAmount,
        taxRuleVersion,
    ).validated(grossAmount, false)
}
