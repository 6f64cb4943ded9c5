package com.valtavia.daybook.network

import com.valtavia.daybook.data.OutboxEntity
import com.valtavia.daybook.sync.CanonicalJson
import java.net.URLEncoder
import okhttp3.OkHttpClient
import org.json.JSONObject

class DaybookApi(
    private val messagingHttp: OkHttpClient,
    private val messagingSendHttp: OkHttpClient,
) {

    suspend fun push(rows: List<OutboxEntity>): PushBatchResult {
        val body = ApiWire.pushRequest(rows)
        // The cast throws ClassCastException if the response is not a JSON object. Results are
        // read in the order the server returns them.
        val response = userProtected("/api/v1/sync/push", method = "POST", body = body) as JSONObject
        val results = response.getJSONArray("results")
        return PushBatchResult(
            writerEpoch = response.getLong("writer_epoch"),
            datasetEpoch = response.getString("dataset_epoch"),
            results = List(results.length()) { index ->
                ApiResponseParser.pushResult(results.getJSONObject(index))
            },
        )
    }

    // receipt를 id 배열로 조회한다.
    suspend fun lookupMutationReceipts(ids: List<String>): MutationReceiptLookup {
        val body = ApiWire.mutationReceiptLookup(ids)
        val response = userProtected("/api/v1/sync/receipts", method = "POST", body = body) as JSONObject
        // The requested ids go to the parser along with the response.
        return ApiResponseParser.mutationReceipts(response, ids)
    }

    suspend fun pull(cursor: String?): PullResult {
        val normalizedCursor = ApiResponseParser.normalizeCursor(cursor)
        // With no usable cursor the pull starts from the first page. Each page asks for at most
        // 500 events.
        val query = if (normalizedCursor == null) {
            "limit=500"
        } else {
            "cursor=${
                URLEncoder.encode(normalizedCursor, "UTF-8").replace("+", "%20")
            }&limit=500"
        }
        val response = userProtected("/api/v1/sync/pull?$query", method = "GET") as JSONObject
        return PullResult(
            writerEpoch = response.getLong("writer_epoch"),
            datasetEpoch = response.getString("dataset_epoch"),
            nextCursor = ApiResponseParser.nullableString(response, "next_cursor"),
            events = response.getJSONArray("events"),
        )
    }

    suspend fun reportSummary(from: String, to: String): JSONObject =
        userProtected("/api/v1/reports/summary?from=$from&to=$to", method = "GET") as JSONObject

    suspend fun shopProfile(): JSONObject =
        userProtected("/api/v1/shop/profile", method = "GET") as JSONObject

    suspend fun customers(): JSONObject = userProtected("/api/v1/customers", method = "GET") as JSONObject

    suspend fun paymentRequestEvents(customerId: String): List<PaymentRequestEventInfo> {
        // Round-tripping through UUID accepts only the canonical lowercase, hyphenated form. A
        // malformed id makes fromString throw, and a non-canonical one fails this require. Both
        // raise IllegalArgumentException before any request is made.
        require(java.util.UUID.fromString(customerId).toString() == customerId) {
            "고객 식별자가 올바르지 않습니다."
        }
        val response = userProtected(
            "/api/v1/customers/$customerId/payment-request-events?limit=100",
            method = "GET",
        ) as JSONObject
        val events = response.getJSONArray("events")
        return List(events.length()) { index ->
            PaymentRequestEventInfo.parse(events.getJSONObject(index))
        }
    }

    suspend fun recordPaymentRequestComposerOpened(
        customerId: String,
        requestId: String,
        message: String,
    ): PaymentRequestEventInfo {
        require(java.util.UUID.fromString(customerId).toString() == customerId) {
            "고객 식별자가 올바르지 않습니다."
        }
        require(java.util.UUID.fromString(requestId).toString() == requestId) {
            "요청 식별자가 올바르지 않습니다."
        }
        // The message is trimmed before the check, so one that is only whitespace is rejected. The
        // 2,000 limit counts UTF-16 chars of the trimmed text, and the trimmed text is what gets
        // sent.
        val normalizedMessage = message.trim()
        require(normalizedMessage.isNotEmpty() && normalizedMessage.length <= 2000) {
            "입금 요청 문구는 1~2,000자로 입력하세요."
        }
        val body = CanonicalJson.obj(
            "request_id" to requestId,
            "message" to normalizedMessage,
        )
        val response = userProtected(
            "/api/v1/customers/$customerId/payment-request-events",
            method = "POST",
            body = body,
        ) as JSONObject
        return PaymentRequestEventInfo.parse(response)
    }

    suspend fun messagingStatus(): MessagingServiceStatus =
        userProtectedNetwork(
            "/api/v1/messaging/status",
            method = "GET",
            client = messagingHttp,
        )
            .let { response -> MessagingServiceStatus.parse(response) }

    suspend fun sendMessage(
        requestId: String,
        to: String,
        text: String,
    ): MessagingSendResult {
        // Sending uses messagingSendHttp, while status and request lookups use messagingHttp.
        val body = MessagingWire.sendRequest(requestId, to, text)
        return userProtectedNetwork(
            path = "/api/v1/messaging/send",
            method = "POST",
            body = body,
            client = messagingSendHttp,
        )
            .let { response -> MessagingSendResult.parse(response, requestId) }
    }

    suspend fun messagingRequest(requestId: String): MessagingSendResult {
        require(java.util.UUID.fromString(requestId).toString() == requestId) {
            "요청 식별자가 올바르지 않습니다."
        }
        return userProtectedNetwork(
            path = "/api/v1/messaging/requests/$requestId",
            method = "GET",
            client = messagingHttp,
        )
            .let { response -> MessagingSendResult.parse(response, requestId) }
    }

}
