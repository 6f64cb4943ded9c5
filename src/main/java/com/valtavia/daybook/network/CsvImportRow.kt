/*
 * One preview row as built by CsvImportPreview.parse, with nullable fields.
 */
package com.valtavia.daybook.network

data class CsvImportRow(
    val rowNumber: Int,
    val recordType: String?,
    val businessDate: String?,
    val grossAmount: Long?,
    val duplicateCandidate: Boolean,
    val errors: List<String>,
)
