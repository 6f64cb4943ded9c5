/*
 * Kinds of evidence a review event can record, with NONE for no evidence.
 */
package com.valtavia.daybook.data

enum class EvidenceType {
    NONE,
    TAX_INVOICE,
    CARD_SLIP,
    CASH_RECEIPT,
    OTHER,
}
