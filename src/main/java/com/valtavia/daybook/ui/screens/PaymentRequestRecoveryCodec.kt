/*
 * Turns a scope's pending payment requests into a versioned JSON string tied to a hash of the
 * scope key, and parses such strings back under strict checks. encode validates the scope and
 * records before writing. decodeStored rejects unexpected keys, a different version, another
 * scope's hash, oversized input or invalid records. It then splits the records into active ones
 * and a count of expired ones. decode also fails if anything expired, while the preferences store
 * uses decodeStored to drop expired records and rewrite them; storageKey derives the preference
 * name from the same hash.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.security.B64Url
import org.json.JSONArray
import org.json.JSONObject

internal object PaymentRequestRecoveryCodec {
    fun encode(
        scopeKey: String,
        records: List<PendingPaymentRequest>
    ): String {
        validateScope(scopeKey)
        // A null clock skips the future-timestamp check, so encoding never depends on the current
        // time.
        validateRecords(records, nowEpochMillis = null)
        return JSONObject()
            .put("v", 1)
            .put("scope", scopeHash(scopeKey))
            .put("records", JSONArray().apply {
                records.forEach { request ->
                    put(
                        JSONObject()
                            .put("customer", request.customerId)
                            .put("request", request.requestId)
                            .put("message", request.messageSnapshot)
                            .put("stage", request.stage.name)
                            .put("created", request.createdAtEpochMillis)
                    )
                }
            })
            .toString()
    }

    fun decode(
        scopeKey: String,
        encoded: String,
        nowEpochMillis: Long
    ): List<PendingPaymentRequest> {
        val result = decodeStored(scopeKey, encoded, nowEpochMillis)
        // Unlike the store's load, this path treats any expired record as a failure instead of
        // discarding it.
        check(result.expiredCount == 0) { "문자 요청 복구 정보의 보관 기간이 지났습니다." }
        return result.active
    }

    /**
     * Every failure inside, including JSON parse errors and failed require checks, is rethrown as
     * a single IllegalStateException, so callers cannot tell which check failed.
     */
    internal fun decodeStored(
        scopeKey: String,
        encoded: String,
        nowEpochMillis: Long
    ): StoredDecodeResult = runCatching {
        validateScope(scopeKey)
        require(encoded.length <= 64000)
        val root = JSONObject(encoded)
        // The key set must match exactly, so a missing or extra field rejects the whole payload.
        require(root.keys().asSequence().toSet() == setOf("v", "scope", "records"))
        require(root.getInt("v") == 1)
        require(root.getString("scope") == scopeHash(scopeKey))
        val array = root.getJSONArray("records")
        // Twenty matches PAYMENT_REQUEST_RECOVERY_MAX_RECORDS and the limit enforced again in
        // validateRecords.
        require(array.length() <= 20)
        val records = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            require(item.keys().asSequence().toSet() == setOf("customer", "request", "message", "stage", "created"))
            PendingPaymentRequest(
                customerId = item.getString("customer"),
                requestId = item.getString("request"),
                messageSnapshot = item.getString("message"),
                stage = PaymentRequestHandoffStage.valueOf(item.getString("stage")),
                createdAtEpochMillis = item.getLong("created")
            )
        }
        validateRecords(records, nowEpochMillis = null)
        // Records may be at most five minutes ahead of the current clock.
        records.forEach {
            require(it.createdAtEpochMillis <= nowEpochMillis + 5 * 60_000L)
        }
        val split = records.partition {
            // The TTL is 86,400,000 ms; a record created exactly that long ago stays active, and
            // one millisecond older counts as expired.
            nowEpochMillis - it.createdAtEpochMillis <= PAYMENT_REQUEST_RECOVERY_TTL_MILLIS
        }
        StoredDecodeResult(split.first, split.second.size)
    }.getOrElse { throw IllegalStateException("문자 요청 복구 정보가 손상되었거나 현재 계정 범위와 다릅니다.") }

    fun storageKey(scopeKey: String): String {
        validateScope(scopeKey)
        // Only the first 32 characters of the hash are used, so the preference name stays a fixed
        // length per scope.
        return "payment-request-recovery-${scopeHash(scopeKey).take(32)}"
    }

    private fun validateRecords(
        records: List<PendingPaymentRequest>,
        nowEpochMillis: Long?
    ) {
        require(records.size <= 20)
        // Each customer may have only one pending request; request IDs are not checked for
        // duplicates.
        require(records.map { it.customerId }.distinct().size == records.size)
        records.forEach {
            require(isCanonicalUuid(it.customerId) && isCanonicalUuid(it.requestId))
            require(it.messageSnapshot.isNotBlank() && it.messageSnapshot.length <= 2000)
            // Zero or negative creation times are rejected, which rules out unset timestamps.
            require(it.createdAtEpochMillis > 0L)
            nowEpochMillis?.let { now ->
                require(it.createdAtEpochMillis <= now + 5 * 60_000L)
            }
        }
    }

    /**
     * Both the payload's scope field and the storage key come from this hash instead of the raw
     * scope key.
     */
    private fun scopeHash(scopeKey: String): String =
        B64Url.sha256(scopeKey.toByteArray(Charsets.UTF_8))

    /**
     * The store rewrites the saved list only when expiredCount is above zero.
     */
    internal data class StoredDecodeResult(
        val active: List<PendingPaymentRequest>,
        val expiredCount: Int
    )
}
