package com.valtavia.daybook.network

import com.valtavia.daybook.sync.CanonicalJson
import java.util.UUID
import org.json.JSONObject

class DaybookApi {

    /**
     * Every local-ledger call throws IllegalArgumentException when currentLocalData() returns
     * null.
     */
    suspend fun localMessagingEvents(customerId: String): List<LocalMessagingEvent> =
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }.messagingEvents(customerId)

    suspend fun pendingMessagingRequests(): List<PendingMessagingRequest> =
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }.pendingMessagingRequests()

    suspend fun prepareMessagingRequest(request: PendingMessagingRequest) {
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }
            .prepareMessagingRequest(request)
    }

    suspend fun markMessagingPostAttempted(request: PendingMessagingRequest): PendingMessagingRequest =
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }
            .markMessagingPostAttempted(request)

    suspend fun recordMessagingResult(
        request: PendingMessagingRequest,
        result: MessagingSendResult,
    ): LocalMessagingEvent =
        requireNotNull(currentLocalData()) { "기기 장부가 연결되지 않았습니다." }
            .recordMessagingResult(request, result)

    suspend fun vatPreview(periodStart: String, periodEnd: String): VatPreview {
        val payload = CanonicalJson.obj("period_start" to periodStart, "period_end" to periodEnd)
        return VatPreview.parse(userProtected("/api/v1/tax/vat/preview", "POST", payload))
    }

    suspend fun calculateJoytaxVatPreview(inputJson: String): JSONObject =
        userProtected("/api/v1/tax/vat/joytax-preview", "POST", inputJson)

    /**
     * optJSONObject yields null both when "draft" is absent and when it is JSON null.
     */
    suspend fun vatPreviewDraft(): JSONObject? =
        userProtected("/api/v1/tax/vat/preview/draft", "GET").optJSONObject("draft")

    /**
     * The value is JSONObject.NULL rather than null because org.json's put removes the key on
     * null. A null draft therefore sends {"draft":null}.
     */
    suspend fun saveVatPreviewDraft(draft: JSONObject?) {
        userProtected(
            "/api/v1/tax/vat/preview/draft",
            "PUT",
            JSONObject().put("draft", draft ?: JSONObject.NULL).toString(),
        )
    }

    /**
     * taxable_base is sent as decimal text, e.g. 12500000L becomes "12500000". The year is fixed
     * to 2026, and the base is always marked confirmed.
     */
    suspend fun incomeEstimate(taxableBase: Long): IncomeEstimate {
        val payload = CanonicalJson.obj(
            "tax_year" to 2026,
            "taxable_base" to taxableBase.toString(),
            "taxable_base_confirmed" to true,
        )
        return IncomeEstimate.parse(userProtected("/api/v1/tax/income/estimate", "POST", payload))
    }

    suspend fun incomeLedgerInput(taxYear: Int = 2026): IncomeLedgerInput =
        IncomeLedgerInput.parse(
            userProtected("/api/v1/tax/income/ledger-input?tax_year=$taxYear", "GET"),
        )

    suspend fun saveTaxSnapshot(
        kind: String,
        inputJson: String,
        parentSnapshotId: String? = null,
    ): TaxSnapshotSummary {
        // Any other kind fails with IllegalArgumentException before a request is sent.
        require(kind in setOf("VAT_PREVIEW", "INCOME_ESTIMATE"))
        // "input" is inserted as raw JSON text, while the other fields pass through
        // CanonicalJson.value, so inputJson must already be valid JSON. A new request_id is drawn
        // on every call.
        val payload = CanonicalJson.objRaw(
            "request_id" to CanonicalJson.value(UUID.randomUUID().toString()),
            "calculation_kind" to CanonicalJson.value(kind),
            "input" to inputJson,
            "parent_snapshot_id" to CanonicalJson.value(parentSnapshotId),
        )
        val body = userProtected(
            "/api/v1/tax/snapshots",
            "POST",
            payload,
        )
        // getString, getInt and getJSONObject throw JSONException if the response lacks any of
        // these fields.
        return TaxSnapshotSummary(
            id = body.getString("id"),
            calculationKind = body.getString("calculation_kind"),
            revision = body.getInt("revision"),
            ruleset = body.getString("ruleset"),
            createdAt = body.getString("created_at"),
            result = body.getJSONObject("result"),
        )
    }

    suspend fun taxSnapshots(): List<TaxSnapshotSummary> =
        parseTaxSnapshots(userProtected("/api/v1/tax/snapshots", "GET"))

    suspend fun calculateVatForm(inputJson: String): JSONObject =
        userProtected("/api/v1/tax/vat/form", "POST", inputJson)

    /**
     * requestId defaults to a fresh UUID. A caller resending the same form can pass its earlier
     * value so both requests carry one id.
     */
    suspend fun saveVatFormSnapshot(
        inputJson: String,
        expectedFingerprint: String,
        parentSnapshotId: String? = null,
        requestId: String = UUID.randomUUID().toString(),
    ): JSONObject = userProtected(
        "/api/v1/tax/snapshots",
        "POST",
        CanonicalJson.objRaw(
            "request_id" to CanonicalJson.value(requestId),
            "calculation_kind" to CanonicalJson.value("VAT_FORM"),
            "input" to inputJson,
            "expected_calculation_fingerprint" to CanonicalJson.value(expectedFingerprint),
            "parent_snapshot_id" to CanonicalJson.value(parentSnapshotId),
        ),
    )

    suspend fun taxSnapshot(id: String): JSONObject {
        // Only a canonical UUID may be placed into the request path.
        require(java.util.UUID.fromString(id).toString() == id)
        return userProtected("/api/v1/tax/snapshots/$id", "GET")
    }

    suspend fun taxFormDraft(): JSONObject? =
        userProtected("/api/v1/tax/form/draft", "GET").optJSONObject("draft")

    /**
     * As with the VAT draft, a null draft is sent as an explicit JSON null, not an omitted key.
     */
    suspend fun saveTaxFormDraft(draft: JSONObject?) {
        userProtected(
            "/api/v1/tax/form/draft",
            "PUT",
            JSONObject().put("draft", draft ?: JSONObject.NULL).toString(),
        )
    }

    suspend fun calculateIncomeForm(inputJson: String): JSONObject =
        userProtected("/api/v1/tax/income/form", "POST", inputJson)

}
