/*
 * Confirms that an OCR reply belongs to the request that produced it before passing its draft to
 * `BusinessRegistrationRecognitionDraft.parse`. Each identifier the caller supplies must equal the
 * matching reply field, and the draft must declare schema 1, target a shop profile and require
 * review. Any mismatch throws from `require`.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.network.BusinessRegistrationRecognitionDraft

import org.json.JSONObject

object BusinessRegistrationChatRecognitionBinding {
    fun parse(
        value: JSONObject,
        requestId: String,
        sha256: String,
        shopId: String,
        userId: String,
        deviceId: String
    ): BusinessRegistrationRecognitionDraft {
        require(value.getString("request_id") == requestId)
        require(value.getString("kind") == "OCR_BUSINESS_REGISTRATION")
        require(value.getString("retention") == "TRANSIENT")
        // The hash is compared on the envelope here and again inside the draft below, so a draft
        // for a different image is refused even when the envelope matches.
        require(value.getString("source_sha256") == sha256)
        val draft = value.getJSONObject("draft")
        require(draft.optInt("schema_version", -1) == 1)
        require(draft.optString("draft_type") == "OCR_BUSINESS_REGISTRATION_DRAFT")
        require(draft.optString("target_type") == "SHOP_PROFILE")
        require(draft.optString("target_shop_id") == shopId)
        require(draft.optString("requested_by_user_id") == userId)
        require(draft.optString("requested_by_device_id") == deviceId)
        require(draft.optString("source_sha256") == sha256)
        // `optBoolean` falls back to false, so a draft without `review_required` is rejected.
        require(draft.optBoolean("review_required", false))
        return BusinessRegistrationRecognitionDraft.parse(draft)
    }
}
