/*
 * Holds JSON reading helpers that trim, bound and drop empty values, plus a top-level entry to the
 * draft parser and the recovery step. Recovery checks a saved attachment before reusing or
 * creating a recognition job. It relies on the caller's lookups and job creation, and reports a
 * newly created job id through the callback so the saved state can be updated.
 */
@file:JvmName("BusinessRegistrationRecognitionKt")

package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent and JSON-null keys both give null; otherwise the value is trimmed and cut to maximum
 * characters, and a blank result such as "  " also becomes null.
 */
internal fun JSONObject.optionalText(name: String, maximum: Int): String? =
    if (!has(name) || isNull(name)) {
        null
    } else {
        optString(name).trim().take(maximum).ifEmpty { null }
    }

internal fun JSONArray?.strings(maximum: Int): List<String> {
    val values = mutableListOf<String>()
    // A null array gives zero iterations and an empty list.
    for (index in 0 until (this?.length() ?: 0)) {
        this?.optString(index)?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let(values::add)
    }
    // Duplicates are removed before the cap, so the limit counts distinct values, keeping first
    // occurrences in order.
    return values.distinct().take(maximum)
}

fun parseBusinessRegistrationRecognitionDraft(
    value: JSONObject,
): BusinessRegistrationRecognitionDraft = BusinessRegistrationRecognitionDraft.parse(value)

// Re-checks the stored attachment, then either resumes the known job or creates a new one
// and reports the recovery state with the new job id.
suspend fun resolveBusinessRegistrationRecovery(
    recovery: BusinessRegistrationRecognitionRecovery,
    attachmentLookup: suspend (String) -> AttachmentInfo,
    createJob: suspend (String, String, String) -> RecognitionJob,
    jobLookup: suspend (String) -> RecognitionJob,
    onJobCreated: (BusinessRegistrationRecognitionRecovery) -> Unit,
): Pair<AttachmentInfo, RecognitionJob> {
    val info = attachmentLookup(recovery.attachmentId)
    // The attachment must match the saved id, be a business profile source and be ready; otherwise
    // require throws IllegalArgumentException with this message.
    require(
        info.id == recovery.attachmentId &&
            info.purpose == "BUSINESS_PROFILE_SOURCE" &&
            info.state == "READY",
    ) { "이전 사업자등록증 원본이 준비되지 않았습니다." }
    val job = if (recovery.jobId != null) {
        BusinessRegistrationRecognitionBinding.recovered(jobLookup(recovery.jobId), recovery)
    } else {
        BusinessRegistrationRecognitionBinding.created(
            createJob("OCR_BUSINESS_REGISTRATION", info.id, recovery.requestId),
            info.id,
            recovery.requestId,
        ).also { created -> onJobCreated(recovery.copy(jobId = created.id)) }
    }
    return info to job
}
