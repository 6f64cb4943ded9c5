package com.valtavia.daybook.network

import com.valtavia.daybook.data.DocumentLineEntity
import com.valtavia.daybook.data.TaxCategory
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID

// Helpers that parse and validate amounts, dates, identifiers and request bodies,
// and that canonicalise and hash JSON values.
class LocalTaxApi {
    companion object {
        private const val MAX_DRAFT_BYTES = 128 * 1024
        private const val TAX_RULE_VERSION = "KR-VAT-2026-GENERAL-V1"
        /**
         * Allows 1 to 15 unsigned digits with leading zeros, so toLong cannot overflow.
         */
        private val MONEY = Regex("\\d{1,15}")
        private val SIGNED_LONG = Regex("-?\\d{1,19}")
        private val UUID_PATTERN = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        )
    }

    private fun parseMoney(value: String): Long {
        require(MONEY.matches(value)) { "금액은 0 이상 1조 원 미만의 정수 문자열이어야 합니다." }
        return value.toLong()
    }

    private fun validateVatLines(
        documentGross: Long,
        lines: List<DocumentLineEntity>,
    ) {
        require(lines.isNotEmpty()) { "세금 계산에 필요한 거래 행이 없습니다." }
        // Uses addExact so an overflowing line total throws ArithmeticException instead of
        // wrapping. The total must equal documentGross exactly.
        require(lines.fold(0L) { sum, line -> Math.addExact(sum, line.grossAmount) } == documentGross) { "거래 행 합계가 문서 총액과 다릅니다." }
        lines.forEach { line ->
            when (line.taxCategory) {
                TaxCategory.TAXABLE -> require(
                    line.supplyAmount != null &&
                        line.vatAmount != null &&
                        line.exemptAmount == 0L &&
                        line.supplyAmount >= 0L &&
                        line.vatAmount >= 0L &&
                        Math.addExact(line.supplyAmount, line.vatAmount) == line.grossAmount &&
                        line.taxRuleVersion == TAX_RULE_VERSION,
                ) { "과세 거래의 공급가액, 세액 또는 규칙 버전을 확인해 주세요." }
                TaxCategory.ZERO_RATED -> require(
                    line.supplyAmount == line.grossAmount &&
                        line.vatAmount == 0L &&
                        line.exemptAmount == 0L &&
                        line.taxRuleVersion == TAX_RULE_VERSION,
                ) { "영세율 거래의 분해 금액 또는 규칙 버전을 확인해 주세요." }
                TaxCategory.EXEMPT -> require(
                    line.supplyAmount == 0L &&
                        line.vatAmount == 0L &&
                        line.exemptAmount == line.grossAmount &&
                        line.taxRuleVersion == TAX_RULE_VERSION,
                ) { "면세 거래의 분해 금액 또는 규칙 버전을 확인해 주세요." }
                // An unclassified line must carry no breakdown and no rule version at all.
                TaxCategory.UNKNOWN -> require(
                    line.supplyAmount == null &&
                        line.vatAmount == null &&
                        line.exemptAmount == null &&
                        line.taxRuleVersion == null,
                ) { "세금 미확인 거래에 분해 금액이 저장되어 있습니다." }
            }
        }
    }

    private fun parseSignedLong(value: String): Long {
        require(SIGNED_LONG.matches(value)) { "장부 집계 금액이 올바른 정수 문자열이 아닙니다." }
        // Nineteen digits can exceed Long.MAX_VALUE, for example 9999999999999999999. The
        // NumberFormatException is rethrown as IllegalArgumentException.
        return runCatching { value.toLong() }
            .getOrElse { cause -> throw IllegalArgumentException("장부 집계 금액이 Long 범위를 벗어났습니다.", cause) }
    }

    private fun requireBody(body: String?): JSONObject {
        val text = body ?: throw IllegalArgumentException("요청 본문이 필요합니다.")
        return JSONObject(text)
    }

    private fun requireDraftBody(body: String?): JSONObject {
        val text = body ?: throw IllegalArgumentException("요청 본문이 필요합니다.")
        // The limit is 131072 UTF-8 bytes, not characters. Each Hangul syllable counts as 3 bytes.
        require(text.toByteArray().size <= MAX_DRAFT_BYTES) { "신고서 임시저장은 128 KiB 이하여야 합니다." }
        return JSONObject(text)
    }

    private fun parseDate(value: String): LocalDate = runCatching { LocalDate.parse(value) }
        .getOrElse { cause -> throw IllegalArgumentException("날짜 형식이 올바르지 않습니다.", cause) }

    private fun canonicalUuid(value: String): String {
        // The regex rejects uppercase letters. The round trip also rejects any text that
        // UUID.fromString accepts but prints differently.
        require(UUID_PATTERN.matches(value) && runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)) {
            "식별자가 올바르지 않습니다."
        }
        return value
    }

    private fun requireKeys(value: JSONObject, allowed: Set<String>, allowMissing: Boolean = false) {
        val keys = value.keys().asSequence().toSet()
        require(keys.all(allowed::contains)) { "지원하지 않는 입력 필드가 있습니다." }
        // Extra keys are always rejected. With allowMissing, a subset of allowed keys passes.
        // Otherwise the key set must match exactly.
        if (!allowMissing) require(keys == allowed) { "필수 입력 필드가 없습니다." }
    }

    private fun requireString(value: JSONObject, key: String): String {
        // A number or boolean under the key is rejected rather than turned into a string.
        require(value.has(key) && !value.isNull(key) && value.get(key) is String) { "$key must be a string." }
        return value.getString(key)
    }

    private fun jsonArray(values: Iterable<Any?>): JSONArray = JSONArray().also { array -> values.forEach(array::put) }
    private fun JSONObject.optNullableString(key: String): String? = if (!has(key) || isNull(key)) null else getString(key)

    /**
     * Pairs without '=' are dropped, and a repeated key keeps its last value. The value is split
     * at the first '=', so "a=b=c" gives "b=c".
     */
    private fun query(path: String): Map<String, String> = path.substringAfter('?', "")
        .split('&').filter { '=' in it }.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun MutableMap<String, Long>.addSigned(key: String, amount: Long, sign: Long) {
        // A missing key starts at 0, so addSigned("k", 500, -1) stores -500. Overflow throws.
        put(key, Math.addExact(getOrDefault(key, 0L), Math.multiplyExact(sign, amount)))
    }

    private fun JSONObject.addMoney(key: String, amount: Long, sign: Long) {
        // The key must already hold an integer string. The result is stored back as a string.
        put(key, Math.addExact(getString(key).toLong(), Math.multiplyExact(sign, amount)).toString())
    }

    private fun exactSum(values: List<Long>): Long = values.fold(0L) { sum, item -> Math.addExact(sum, item) }

    // Serialises a JSON value with sorted object keys, so equal content gives equal text.
    private fun canonical(value: Any?): String = when (value) {
        // Kotlin null and JSONObject.NULL give the same text.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") { key ->
            "${JSONObject.quote(key)}:${canonical(value[key])}"
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { canonical(value[it]) }
        is String -> JSONObject.quote(value)
        is Boolean, is Number -> value.toString()
        else -> error("지원하지 않는 JSON 값입니다.")
    }

    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
