/*
 * Turns a recurring confirmation reply into a typed result by reading each field from JSON, then
 * accepting only three status values before returning it.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class RecurringConfirmationResult(
    val status: String,
    val templateId: String,
    val occurrenceDate: String,
    val templateVersion: Int,
    val documentId: String,
    val commitCursor: String?,
) {
    companion object {
        fun parse(value: JSONObject): RecurringConfirmationResult {
            val status = value.getString("status")
            val templateId = value.getString("template_id")
            val occurrenceDate = value.getString("occurrence_date")
            // getInt throws when template_version is missing or not numeric, so the whole parse
            // fails.
            val templateVersion = value.getInt("template_version")
            val documentId = value.getString("document_id")
            val commitCursor = value.nullableString("commit_cursor")
            val result =
                RecurringConfirmationResult(
                    status = status,
                    templateId = templateId,
                    occurrenceDate = occurrenceDate,
                    templateVersion = templateVersion,
                    documentId = documentId,
                    commitCursor = commitCursor,
                )
            // DUPLICATE and ALREADY_RECORDED pass alongside APPLIED, so a repeated confirmation
            // still parses, while any other status throws IllegalArgumentException.
            require(result.status in setOf("APPLIED", "DUPLICATE", "ALREADY_RECORDED"))
            return result
        }
    }
}
