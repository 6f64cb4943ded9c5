/*
 * Sorts a provisioning entry by length into one of two kinds: a legacy ticket, kept as typed with
 * a caller-given asset reference, or a short code reduced to eight alphabet characters. After the
 * server answers, resolveAssetReference reconciles that reference with the one in the challenge.
 * formatShortEntry only reshapes typing for display, while normalizeShortCode and isValidShortCode
 * decide whether a code is accepted.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

internal object ProvisioningInputPolicy {
    fun validate(
        ticketInput: String,
        legacyAssetReference: String,
        appVersion: String,
    ): ProvisioningInput {
        require(ticketInput.length <= MAX_PROVISIONING_TICKET_LENGTH) {
            "연결 코드는 256자를 넘을 수 없습니다."
        }
        require(appVersion.length in 1..80)
        // Length alone picks the kind: 32 or more characters means legacy. The short path below
        // therefore always meets normalizeShortCode's length precondition.
        if (ticketInput.length >= LEGACY_PROVISIONING_TICKET_MIN_LENGTH) {
            require(
                legacyAssetReference == legacyAssetReference.trim() &&
                    legacyAssetReference.length in 1..MAX_ASSET_REFERENCE_LENGTH,
            ) { "기존 자산번호는 앞뒤 공백 없이 1~120자입니다." }
            return ProvisioningInput(
                ticket = ticketInput,
                kind = ProvisioningTicketKind.LEGACY_TICKET,
                legacyAssetReference = legacyAssetReference,
            )
        }
        return ProvisioningInput(
            ticket = normalizeShortCode(ticketInput),
            kind = ProvisioningTicketKind.SHORT_CODE,
            legacyAssetReference = null,
        )
    }

    fun normalizeShortCode(input: String): String {
        require(input.length < LEGACY_PROVISIONING_TICKET_MIN_LENGTH) {
            "short provisioning input must be shorter than legacy tickets"
        }
        // Drop separators, uppercase, and fold look-alike letters into digits.
        val canonical = input.filterNot { it == '-' || it.isAsciiWhitespace() }
            .map { character ->
                val uppercase = if (character in 'a'..'z') character.uppercaseChar() else character
                when (uppercase) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> uppercase
                }
            }
            .joinToString(separator = "")
        // Example: "o1il-2345" becomes "01112345" and passes. "abcd-efgu" fails because U is not
        // in the alphabet, and nine characters fail on length even if every one is valid.
        require(
            canonical.length == SHORT_PROVISIONING_CODE_LENGTH &&
                canonical.all { it in CROCKFORD_BASE32 },
        ) { "\uc5f0\uacb0 \ucf54\ub4dc\ub294 \uc601\ubb38\u00b7\uc22b\uc790 8\uc790\ub9ac(XXXX-XXXX)\ub85c \uc785\ub825\ud558\uc138\uc694." }
        return canonical
    }

    fun formatShortEntry(input: String): String {
        val canonical = input.filterNot { it == '-' || it.isAsciiWhitespace() }
            .map { character ->
                val uppercase = if (character in 'a'..'z') character.uppercaseChar() else character
                when (uppercase) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> uppercase
                }
            }
            .joinToString(separator = "")
        // Nothing is validated here: "abcdefghij" shows as "ABCD-EFGHIJ", and four or fewer
        // characters get no dash.
        return if (canonical.length <= 4) canonical else canonical.take(4) + "-" + canonical.drop(4)
    }

    fun isValidShortCode(input: String): Boolean = runCatching { normalizeShortCode(input) }.isSuccess

    fun resolveAssetReference(input: ProvisioningInput, challenge: JSONObject): String {
        val issuedAssetReference = challenge.optString("asset_reference").takeIf(String::isNotBlank)
        // optString yields an empty string for a missing key, so an absent or blank server value
        // becomes null. The server may confirm a legacy ticket's reference but may not override
        // it.
        require(
            input.kind != ProvisioningTicketKind.LEGACY_TICKET ||
                issuedAssetReference == null ||
                issuedAssetReference == input.legacyAssetReference,
        ) { "legacy asset reference does not match the ticket" }
        // A short code has no local reference, so it relies on the server to supply one.
        val assetReference = issuedAssetReference ?: input.legacyAssetReference
            ?: throw IllegalArgumentException(
                "서버가 기기 관리번호를 반환하지 않았습니다. 다시 시도하거나 출고 담당자에게 문의하세요.",
            )
        // The same trim and length rule used for legacy input is applied again here, because a
        // value issued by the server has not been checked yet.
        require(
            assetReference == assetReference.trim() &&
                assetReference.length in 1..MAX_ASSET_REFERENCE_LENGTH,
        ) { "서버의 기기 관리번호 형식이 올바르지 않습니다." }
        return assetReference
    }
}
