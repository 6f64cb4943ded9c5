package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.EvidenceType

/** The Korean name of an evidence type, as ledger rows, badges and receipt review show it. */
fun evidenceLabel(value: EvidenceType): String = when (value) {
    EvidenceType.NONE -> "없음"
    EvidenceType.TAX_INVOICE -> "세금계산서"
    EvidenceType.CARD_SLIP -> "카드전표"
    EvidenceType.CASH_RECEIPT -> "현금영수증"
    EvidenceType.OTHER -> "기타"
}
