/*
 * Validates and packages outgoing text messages: numbers are reduced to digits and must match a
 * domestic mobile pattern, and text must be non-blank, free of unsupported control characters and
 * advertising markers, and within the byte budget. Sizes are counted with a 1-byte ASCII and
 * 2-byte other-character rule, which also picks SMS or LMS. sendRequest runs every check before
 * producing the JSON body.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.sync.CanonicalJson

object MessagingWire {
    const val SMS_BYTE_LIMIT = 90
    const val MAX_TEXT_BYTES = 2_000

    private val koreanMobilePattern = Regex("01(?:0|1|6|7|8|9)[0-9]{7,8}")

    // Markers of advertising messages; texts containing any of them are refused.
    private val advertisementMarkers = listOf("(광고)", "[광고]", "무료수신거부", "수신거부")

    fun normalizePhone(value: String): String {
        // Only hyphens, parentheses and spaces are stripped, so "010-1234-5678" becomes
        // "01012345678" and passes, while dotted numbers fail.
        val normalized = value.trim().replace(Regex("[-() ]"), "")
        require(koreanMobilePattern.matches(normalized)) { "국내 휴대폰 번호를 확인해 주세요." }
        return normalized
    }

    fun normalizeText(value: String): String {
        require(value.isNotBlank()) { "문자 내용을 입력해 주세요." }
        require(value.codePoints().allMatch { it == 0x09 || it == 0x0A || it == 0x0D || it >= 0x20 }) {
            "문자에 지원하지 않는 제어 문자가 있습니다."
        }
        require(advertisementMarkers.none { value.contains(it, ignoreCase = true) }) {
            "이 기능은 거래 안내 문자만 보낼 수 있습니다."
        }
        require(textBytes(value) <= MAX_TEXT_BYTES) { "문자 내용은 전송 기준 2,000바이트까지 입력할 수 있습니다." }
        return value
    }

    fun textBytes(value: String): Int {
        var bytes = 0
        var index = 0
        while (index < value.length) {
            val codePoint = Character.codePointAt(value, index)
            // Each code point counts once, even a surrogate pair: "안녕 hi" gives 2+2+1+1+1 = 7
            // bytes.
            bytes = Math.addExact(bytes, if (codePoint < 0x80) 1 else 2)
            index += Character.charCount(codePoint)
        }
        return bytes
    }

    /**
     * Forty-five Korean characters make exactly 90 bytes and stay SMS, while forty-six become LMS.
     */
    fun expectedMessageType(value: String): String =
        if (textBytes(value) <= SMS_BYTE_LIMIT) "SMS" else "LMS"

    fun sendRequest(requestId: String, to: String, text: String): String {
        // The identifier is checked before the phone and text checks run.
        requestId.requireCanonicalUuid("요청 식별자가 올바르지 않습니다.")
        return CanonicalJson.obj(
            "request_id" to requestId,
            "to" to normalizePhone(to),
            "text" to normalizeText(text),
            "confirmed" to true,
        )
    }
}
