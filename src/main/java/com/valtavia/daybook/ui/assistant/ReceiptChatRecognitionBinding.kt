/*
 * Checks that a recognition response answers this request and source hash before parsing its
 * draft, so a failed check makes require throw IllegalArgumentException.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.network.ReceiptRecognitionDraft

import org.json.JSONObject

object ReceiptChatRecognitionBinding {
    fun parse(
        value: JSONObject,
        requestId: String,
        sha256: String
    ): ReceiptRecognitionDraft {
        require(
            value.getString("request_id") == requestId &&
                value.getString("kind") == "OCR_RECEIPT" &&
                value.getString("retention") == "TRANSIENT" &&
                value.getString("source_sha256") == sha256
        )
        // The draft repeats the source hash, so both the outer and the inner hash must equal
        // sha256.
        val draft = value.getJSONObject("draft")
        require(
            draft.getInt("schema_version") == 1 &&
                draft.getString("draft_type") == "OCR_RECEIPT_DRAFT" &&
                draft.getBoolean("review_required") &&
                draft.getString("source_sha256") == sha256
        )
        return ReceiptRecognitionDraft.parse(draft)
    }
}
