/*
 * An account's opening balance, with its document, its customer and the original amount.
 */
package com.valtavia.daybook.data

data class OpeningAccount(
    val accountId: String,
    val documentId: String,
    val customerId: String,
    val customerName: String,
    val sourceDate: String,
    val balance: Long,
    val version: Long,
    val originalAmount: Long
)
