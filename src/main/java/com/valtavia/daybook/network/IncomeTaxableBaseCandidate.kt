/*
 * Pairs a taxable base amount with a flag recording whether it was floored at zero.
 */
package com.valtavia.daybook.network

data class IncomeTaxableBaseCandidate(
    val amount: Long,
    val wasFlooredAtZero: Boolean,
)
