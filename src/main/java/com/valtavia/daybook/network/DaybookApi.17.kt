package com.valtavia.daybook.network

import com.valtavia.daybook.sync.CanonicalJson
import java.net.URLEncoder
import java.util.UUID

class DaybookApi {

    suspend fun createRecurringTemplate(input: RecurringTemplateInput): RecurringTemplate {
        val body = input.toWire()
        return RecurringTemplate.parse(
            userProtected("/api/v1/recurring/templates", "POST", body),
        )
    }

    suspend fun recurringTemplates(): List<RecurringTemplate> {
        val response = userProtected("/api/v1/recurring/templates", "GET")
        val items = response.getJSONArray("templates")
        return (0 until items.length()).map { index ->
            RecurringTemplate.parse(items.getJSONObject(index))
        }
    }

    suspend fun updateRecurringTemplate(
        templateId: String,
        input: RecurringTemplateInput,
    ): RecurringTemplate = RecurringTemplate.parse(
        userProtected("/api/v1/recurring/templates/$templateId", "PUT", input.toWire()),
    )

    suspend fun deactivateRecurringTemplate(
        templateId: String,
        expectedVersion: Int,
        effectiveFromMonth: String,
    ): RecurringTemplate {
        // Keys are fixed: expected_version as an integer and effective_from_month as the given
        // string.
        val body = CanonicalJson.obj(
            "expected_version" to expectedVersion,
            "effective_from_month" to effectiveFromMonth,
        )
        return RecurringTemplate.parse(
            userProtected("/api/v1/recurring/templates/$templateId/deactivate", "POST", body),
        )
    }

    suspend fun recurringOccurrences(
        from: String,
        to: String,
    ): List<RecurringOccurrence> {
        // URLEncoder produces form encoding; spaces must be %20 in the query string.
        val encodedFrom = URLEncoder.encode(from, "UTF-8").replace("+", "%20")
        // A literal plus sign is already %2B after encoding, so the replace rewrites only spaces.
        // For example, "a b+c" becomes "a%20b%2Bc".
        val encodedTo = URLEncoder.encode(to, "UTF-8").replace("+", "%20")
        val query = "?from=$encodedFrom&to=$encodedTo"
        return RecurringOccurrence.parseList(
            userProtected("/api/v1/recurring/occurrences$query", "GET"),
        )
    }

    suspend fun confirmRecurringOccurrence(
        input: RecurringOccurrenceConfirmation,
    ): RecurringConfirmationResult = RecurringConfirmationResult.parse(
        userProtected("/api/v1/recurring/occurrences/confirm", "POST", input.toWire()),
    )

    /**
     * Each call that omits requestId gets a fresh random UUID, so repeating the call sends a
     * different request_id. Pass the same value to send one id again.
     */
    suspend fun createRecognitionJob(
        kind: String,
        attachmentId: String,
        requestId: String = UUID.randomUUID().toString(),
    ): RecognitionJob {
        // Unknown kinds throw IllegalArgumentException here, before any request is sent.
        require(kind in setOf("OCR_RECEIPT", "OCR_BUSINESS_REGISTRATION", "VOICE_EXPENSE"))
        val body = CanonicalJson.obj(
            "request_id" to requestId,
            "kind" to kind,
            "attachment_id" to attachmentId,
        )
        return RecognitionJob.parse(userProtected("/api/v1/recognition/jobs", "POST", body))
    }

    suspend fun recognitionJob(jobId: String): RecognitionJob =
        RecognitionJob.parse(userProtected("/api/v1/jobs/$jobId", "GET"))

    suspend fun cancelRecognitionJob(jobId: String): RecognitionJob =
        RecognitionJob.parse(
            userProtected("/api/v1/jobs/$jobId/cancel", "POST", "{}"),
        )

}
