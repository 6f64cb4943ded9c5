/*
 * Credit balance split into available, total, per-source amounts and held credits.
 */
package com.valtavia.daybook.network

data class OnelCreditBalance(
    val available: Long,
    val total: Long,
    val paid: Long,
    val promo: Long,
    val beta: Long,
    val subscription: Long,
    val held: Long,
)
