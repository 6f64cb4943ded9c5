/*
 * Notice categories, each carrying a Korean display label.
 */
package com.valtavia.daybook.ui.screens

enum class LedgerNoticeCategory(val label: String) {
    CREDIT("외상"),
    EVIDENCE("증빙"),
    TAX("세금"),
    SYNC("저장 확인"),
}
