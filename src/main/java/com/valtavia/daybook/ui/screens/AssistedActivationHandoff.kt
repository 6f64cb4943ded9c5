/*
 * Builds the approval link and share text that an administrator opens on another device, plus a
 * pairing code that both screens show for comparison. Every public entry runs its inputs through
 * private canonical checks that throw IllegalArgumentException on non-canonical values, so equal
 * inputs always give identical links and codes.
 */
package com.valtavia.daybook.ui.screens

import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets.US_ASCII
import kotlin.text.Charsets.UTF_8

internal object AssistedActivationHandoff {
    private const val crockford = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val pairingDomain = "daybook-assisted-pair-v1\u0000"

    fun link(
        requestId: String,
        publicOrigin: String,
        apiPrefix: String,
    ): String {
        // Called only to validate: the UUID result is discarded, but a non-canonical id throws
        // before any link is built.
        canonicalRequestId(requestId)
        return canonicalHttpsOrigin(publicOrigin) + canonicalPrefix(apiPrefix) +
            "/admin/assisted-activation?request_id=" + URLEncoder.encode(
                requestId,
                UTF_8.name(),
            )
    }

    fun shareText(
        requestId: String,
        publicOrigin: String,
        apiPrefix: String,
    ): String = "직원 관리 VPN 기기에서 승인 링크를 여세요. 이 태블릿에는 관리자 비밀번호나 인증 코드를 입력하지 마세요. " +
        "직원 화면의 코드는 이 태블릿 화면에 직접 표시된 코드와 비교하세요.\n" +
        link(requestId, publicOrigin, apiPrefix)

    fun pairingCode(
        requestId: String,
        liveThumbprint: String,
    ): String {
        val request = canonicalRequestId(requestId)
        val thumbprint = canonicalThumbprint(liveThumbprint)
        val request_id = ByteBuffer.allocate(16)
            .putLong(request.mostSignificantBits)
            .putLong(request.leastSignificantBits)
            .array()
        // SHA-256 runs over the NUL-terminated domain prefix, the 16 UUID bytes and the 32
        // thumbprint bytes; the fixed lengths keep the concatenation unambiguous.
        val digest = MessageDigest.getInstance("SHA-256").digest(
            pairingDomain.toByteArray(US_ASCII) + request_id + thumbprint,
        )
        val bits = StringBuilder(60)
        repeat(12) { quintet -> repeat(5) { bit ->
            val absolute = quintet * 5 + bit
            // Reads bit number absolute MSB-first. For absolute 13 it takes byte 1 shifted right
            // by 2, and the mask discards sign-extended bits.
            val value = digest[absolute / 8].toInt().ushr(7 - absolute % 8) and 1
            bits.append(value)
        } }
        // Each 5-bit group indexes the Crockford alphabet, so the first 60 digest bits become 12
        // characters.
        val code = bits.chunked(5).joinToString("") { quintet ->
            crockford[quintet.toString().toInt(2)].toString()
        }
        // Twelve characters form three dash-separated groups, such as ABCD-EFGH-JKMN.
        return code.chunked(4).joinToString("-")
    }

    /**
     * Returns null unless the live thumbprint exactly equals the enrolled one, so a changed key
     * produces no code.
     */
    fun pairingCodeForLiveKey(
        requestId: String,
        enrollmentThumbprint: String,
        liveThumbprint: String,
    ): String? = liveThumbprint.takeIf { it == enrollmentThumbprint }?.let {
        pairingCode(requestId, it)
    }

    private fun canonicalRequestId(value: String): UUID =
        runCatching { UUID.fromString(value) }
            .getOrElse { cause -> throw IllegalArgumentException("invalid approval request id", cause) }
            .also {
                // Round-trip check: uppercase or otherwise non-canonical spellings parse, but they
                // fail here.
                require(it.toString() == value) { "approval request id must be lowercase canonical UUID" }
            }

    private fun canonicalThumbprint(value: String): ByteArray {
        val bytes = runCatching { Base64.getUrlDecoder().decode(value) }
            .getOrElse { cause -> throw IllegalArgumentException("invalid live key thumbprint", cause) }
        // Requires exactly 32 decoded bytes, and the unpadded URL-safe re-encoding must match the
        // input, so padded or alternate spellings are refused.
        require(
            bytes.size == 32 &&
                Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == value,
        ) { "invalid live key thumbprint" }
        return bytes
    }

    private fun canonicalHttpsOrigin(value: String): String {
        val uri = URI(value)
        require(
            uri.scheme == "https" &&
                uri.userInfo == null &&
                uri.host != null &&
                uri.path.isNullOrEmpty() &&
                uri.query == null &&
                uri.fragment == null,
        )
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://${uri.host.lowercase(Locale.ROOT)}$port"
    }

    private fun canonicalPrefix(value: String): String {
        // Accepts an empty prefix or slash-led segments with no trailing slash, such as /api/v1.
        require(value.isEmpty() || Regex("(?:/[A-Za-z0-9._~-]+)+").matches(value))
        return value
    }
}
