/*
 * Holds an assistant-proposed sale or expense draft, together with the scope, epochs and versions
 * it was made under, and checks whether it may be applied. canonicalJson builds a fixed-key map
 * with normalized timestamps, and computedHash hashes it through AssistantActionCanonical.
 * validate compares that hash with canonicalPayloadHash, matches scope, epochs and configuration
 * against the runtime context, then applies per-type field rules that differ for voice-direct
 * drafts. Every failed check throws IllegalArgumentException, so a call that returns means all
 * checks passed.
 */
package com.valtavia.daybook.data

import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatterBuilder
import java.util.UUID

data class AssistantActionAuthorization(
    val actionId: String,
    val requestId: String,
    val actionType: String,
    val scope: AssistantActionScope,
    val draftPayload: Map<String, Any?>,
    val expectedVersions: Map<String, Long>,
    val writerEpoch: Long,
    val datasetEpoch: String,
    val authEpoch: String,
    val configurationVersion: Int,
    val createdAt: String,
    val expiresAt: String,
    val canonicalPayloadHash: String,
    val missingFields: Set<String>,
    val status: String
) {
    /**
     * Top-level keys are listed in alphabetical order and include a constant "v" of 1.
     * missingFields and status are not hashed, so changing them never changes the hash. Timestamp
     * normalization throws on unparseable input, so computedHash fails on a malformed createdAt or
     * expiresAt.
     */
    fun canonicalJson(): String = AssistantActionCanonical.json(
        mapOf(
            "action_id" to actionId,
            "auth_epoch" to authEpoch,
            "configuration_version" to configurationVersion,
            "created_at" to canonicalTimestamp(createdAt),
            "dataset_epoch" to datasetEpoch,
            "draft_payload" to draftPayload,
            "expected_versions" to expectedVersions,
            "expires_at" to canonicalTimestamp(expiresAt),
            "request_id" to requestId,
            "scope" to mapOf(
                "shop_id" to scope.shopId,
                "user_id" to scope.userId,
                "device_id" to scope.deviceId,
                "chat_id" to scope.chatId
            ),
            "type" to actionType,
            "v" to 1,
            "writer_epoch" to writerEpoch
        )
    )

    // Normalizes an ISO-8601 instant to a fixed six-digit fraction so the hash input is stable.
    private fun canonicalTimestamp(value: String): String {
        return runCatching {
            val parsed = Instant.parse(value)
            // appendInstant(6) prints exactly six fractional digits, so an instant with no
            // fraction is written with ".000000". Any throwable from parsing or formatting is
            // replaced by IllegalArgumentException, and the original cause is dropped.
            val formatter = DateTimeFormatterBuilder()
                .appendInstant(6)
                .toFormatter()
            formatter.format(parsed)
        }.getOrElse { throw IllegalArgumentException("AI 작업 시각이 올바르지 않습니다.") }
    }

    fun computedHash(): String = AssistantActionCanonical.sha256(canonicalJson())

    /**
     * Only this exact string value matches. A missing key or any other value makes the draft a
     * touch-confirmed one.
     */
    fun isVoiceDirectAction(): Boolean = draftPayload["execution_policy"] == "VOICE_DIRECT_V1"

    fun requiredConfirmationMethod(): String =
        if (isVoiceDirectAction()) "VOICE_COMMAND" else "TOUCH"

    /**
     * nowMillis is in epoch milliseconds. Checks run in a fixed order and the first failure
     * throws. A false requireExecutable skips only the status and clock checks, while the hash,
     * scope, epoch and field rules still apply.
     */
    fun validate(
        current: AssistantActionRuntimeContext,
        nowMillis: Long,
        requireExecutable: Boolean
    ) {
        listOf(
            actionId,
            requestId,
            scope.shopId,
            scope.userId,
            scope.deviceId,
            scope.chatId,
            datasetEpoch,
            authEpoch
        ).forEach { value ->
            require(runCatching { UUID.fromString(value) }.isSuccess) {
                "AI 작업 범위가 올바르지 않습니다."
            }
        }
        require(actionType == "POST_SALE" || actionType == "POST_EXPENSE") {
            "지원하지 않는 AI 작업입니다."
        }
        // writerEpoch must be at least 1, while configurationVersion and each expected version may
        // be 0. An empty expectedVersions map passes.
        require(
            writerEpoch > 0 &&
                configurationVersion >= 0 &&
                expectedVersions.values.all { it >= 0L }
        ) {
            "AI 작업 버전이 올바르지 않습니다."
        }
        require(Regex("[0-9a-f]{64}").matches(canonicalPayloadHash)) {
            "AI 작업 내용 지문이 올바르지 않습니다."
        }
        // MessageDigest.isEqual compares the whole byte arrays without returning at the first
        // mismatch. The regex above already forces the stored hash to be 64 lowercase hex
        // characters.
        require(
            MessageDigest.isEqual(
                computedHash().toByteArray(Charsets.UTF_8),
                canonicalPayloadHash.toByteArray(Charsets.UTF_8)
            )
        ) { "AI 작업 내용이 서버가 제시한 초안과 다릅니다." }
        require(
            scope.shopId == current.shopId &&
                scope.userId == current.userId &&
                scope.deviceId == current.deviceId &&
                scope.chatId == current.chatId
        ) { "다른 매장, 사용자, 기기 또는 대화의 AI 작업은 저장할 수 없습니다." }
        require(
            writerEpoch == current.writerEpoch &&
                datasetEpoch == current.datasetEpoch &&
                authEpoch == current.authEpoch
        ) { "장부 또는 인증 상태가 바뀌어 초안을 다시 확인해야 합니다." }
        require(configurationVersion == current.configurationVersion) {
            "도우미 설정이 바뀌어 초안을 다시 확인해야 합니다."
        }
        val created = runCatching { Instant.parse(createdAt) }
            .getOrElse { throw IllegalArgumentException("AI 작업 생성 시각이 올바르지 않습니다.") }
        val expires = runCatching { Instant.parse(expiresAt) }
            .getOrElse { throw IllegalArgumentException("AI 작업 만료 시각이 올바르지 않습니다.") }
        // Expiry must be strictly later than creation, so equal instants fail.
        require(expires.isAfter(created)) { "AI 작업 유효 시간이 올바르지 않습니다." }
        if (requireExecutable) {
            require(status == "PROPOSED" || status == "REVIEWING") {
                "이미 취소되었거나 처리할 수 없는 AI 작업입니다."
            }
            // Expiry is exclusive: when nowMillis equals expiresAt in milliseconds, the draft is
            // already expired.
            require(nowMillis < expires.toEpochMilli()) {
                "AI 작업이 만료되었습니다. 다시 요청해 주세요."
            }
            // Creation may lie up to 60 seconds after nowMillis. For example, created at now plus
            // 60000 ms passes, and now plus 60001 ms fails.
            require(created.toEpochMilli() <= nowMillis + 60_000L) {
                "AI 작업 생성 시각을 확인할 수 없습니다."
            }
        }
        // Any type other than POST_SALE gets the expense set, which the earlier type check limits
        // to POST_EXPENSE.
        val requiredFields = when (actionType) {
            "POST_SALE" -> setOf(
                "gross_amount",
                "initial_receipt_amount",
                "business_date",
                "payment_method",
                "customer_id",
                "memo",
                "tax_category",
                "evidence_type"
            )
            else -> setOf(
                "gross_amount",
                "business_date",
                "payment_method",
                "memo",
                "tax_category",
                "evidence_type",
                "expense_bucket",
                "deductibility"
            )
        }
        val isVoiceDirectAction = isVoiceDirectAction()
        val allowedFields = if (isVoiceDirectAction) {
            requiredFields + "execution_policy"
        } else {
            requiredFields
        }
        // The key set must match exactly, so a missing or extra key fails even when its value
        // would be null. A voice-direct draft must carry execution_policy, and a touch draft must
        // not.
        require(draftPayload.keys == allowedFields) { "AI 작업 필드 구성이 올바르지 않습니다." }
        // A null payment_method is not in the set and fails.
        require(draftPayload["payment_method"] in setOf("CASH", "CARD", "TRANSFER")) {
            "AI 작업 결제수단이 올바르지 않습니다."
        }
        // The memo key must be present, as checked above, but its value must be null.
        require(draftPayload["memo"] == null) { "메모가 있는 AI 작업은 아직 지원하지 않습니다." }
        // Voice-direct drafts must have no missing fields, use the fixed UNKNOWN tax category and
        // NONE evidence, and meet a per-type rule. Sales must be fully received with no customer,
        // and expenses must have UNREVIEWED deductibility.
        if (isVoiceDirectAction) {
            require(missingFields.isEmpty()) { "음성 직접 저장 작업에는 미확정 필드가 없어야 합니다." }
            require(
                draftPayload["tax_category"] == "UNKNOWN" &&
                    draftPayload["evidence_type"] == "NONE"
            ) {
                "음성 직접 저장은 세금 미확인·증빙 없음으로만 처리할 수 있습니다."
            }
            if (actionType == "POST_SALE") {
                require(
                    draftPayload["initial_receipt_amount"] == draftPayload["gross_amount"] &&
                        draftPayload["customer_id"] == null
                ) { "음성 직접 매출은 전액 수납된 고객 미지정 거래만 지원합니다." }
            } else {
                require(draftPayload["deductibility"] == "UNREVIEWED") {
                    "음성 직접 지출의 공제 여부는 미검토 상태여야 합니다."
                }
            }
        } else {
            // Touch-confirmed drafts must list exactly these two fields as missing and leave both
            // values null.
            require(missingFields == setOf("tax_category", "evidence_type")) {
                "AI 작업의 확인 필요 항목이 올바르지 않습니다."
            }
            require(
                draftPayload["tax_category"] == null &&
                    draftPayload["evidence_type"] == null
            ) {
                "세금·증빙 초안은 검토 화면에서 다시 확인해야 합니다."
            }
        }
    }
}
