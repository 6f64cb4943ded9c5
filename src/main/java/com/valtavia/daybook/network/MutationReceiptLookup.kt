/*
 * Holds two counts: the applied entries and the entries not found.
 */
package com.valtavia.daybook.network

data class MutationReceiptLookup(
    val applied: Int,
    val notFound: Int,
)
