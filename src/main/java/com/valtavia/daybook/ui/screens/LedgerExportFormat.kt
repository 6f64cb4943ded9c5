/*
 * Ledger export formats, each carrying a display label, a short description and the MIME type for
 * PDF, XLSX or CSV.
 */
package com.valtavia.daybook.ui.screens

enum class LedgerExportFormat(
    val label: String,
    val description: String,
    val mimeType: String,
) {
    PDF("PDF", "읽고 인쇄하는 용도", "application/pdf"),
    XLSX(
        label = "엑셀 (.xlsx)",
        description = "엑셀에서 정리하는 용도",
        mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    ),
    CSV("CSV", "다른 장부로 옮기는 용도", "text/csv"),
}
