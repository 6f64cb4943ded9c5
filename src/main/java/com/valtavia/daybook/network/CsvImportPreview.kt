/*
 * Turns a CSV import preview JSON object into an immutable value. Each entry of the rows array
 * becomes a CsvImportRow, and the totals are converted through money. The result is checked for
 * internal consistency before it is returned.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class CsvImportPreview(
    val templateVersion: Int,
    val digest: String,
    val token: String,
    val expiresAt: String,
    val rowCount: Int,
    val validRowCount: Int,
    val errorRowCount: Int,
    val totalExpenses: Long,
    val totalOpeningReceivables: Long,
    val rows: List<CsvImportRow>,
) {
    companion object {
        fun parse(value: JSONObject): CsvImportPreview {
            val jsonRows = value.getJSONArray("rows")
            // Rows are mapped in array order, so rows keeps the server's ordering. A missing
            // required key makes getJSONArray, getInt, getBoolean or getString throw
            // JSONException.
            val rows = (0 until jsonRows.length()).map { index ->
                val row = jsonRows.getJSONObject(index)
                val jsonErrors = row.getJSONArray("errors")
                CsvImportRow(
                    rowNumber = row.getInt("row_number"),
                    recordType = row.nullableString("record_type"),
                    businessDate = row.nullableString("business_date"),
                    grossAmount = row.nullableString("gross_amount")?.let(::money),
                    duplicateCandidate = row.getBoolean("duplicate_candidate"),
                    errors = (0 until jsonErrors.length()).map(jsonErrors::getString),
                )
            }
            return CsvImportPreview(
                templateVersion = value.getInt("template_version"),
                digest = value.getString("preview_digest"),
                token = value.getString("preview_token"),
                expiresAt = value.getString("expires_at"),
                rowCount = value.getInt("row_count"),
                validRowCount = value.getInt("valid_row_count"),
                errorRowCount = value.getInt("error_row_count"),
                totalExpenses = money(value.getString("total_expenses")),
                totalOpeningReceivables = money(value.getString("total_opening_receivables")),
                rows = rows,
            ).also {
                // Each require throws IllegalArgumentException on failure, so the preview is
                // rejected if the version is not 1, the digest is not 64 lowercase hex characters,
                // or the counts disagree (for example row_count 3 with 2 valid and 2 error rows).
                require(it.templateVersion == 1)
                require(it.digest.matches(Regex("[0-9a-f]{64}")))
                require(it.rowCount == it.rows.size)
                require(it.validRowCount + it.errorRowCount == it.rowCount)
            }
        }
    }
}
