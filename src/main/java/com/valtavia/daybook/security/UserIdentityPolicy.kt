/*
 * Checks and canonicalizes emails, usernames, display names and passwords for login and sign-up.
 * Any rule failure throws IllegalArgumentException with a Korean message for the user. Emails go
 * through NFKC, trim and lowercase, then shape checks, then the domain is converted to ASCII with
 * IDN. The session checks compare a stored session with a device binding. A bound session must
 * match device, shop and the OWNER role, and restoring also needs a positive validation time.
 * Offline restore additionally needs an unexpired refresh window.
 */
package com.valtavia.daybook.security

import com.valtavia.daybook.network.SignupInviteInputPolicy
import java.net.IDN
import java.text.Normalizer

object UserIdentityPolicy {

    fun normalizeEmail(value: String): String {
        val input = Normalizer.normalize(value, Normalizer.Form.NFKC)
            .trim()
            .lowercase()
        // Length is counted in code points after normalization. The regex only demands one '@'
        // with non-whitespace on both sides, so "a@b" passes here but fails later on the two-label
        // rule.
        require(input.codePointLength() in 3..254 && EMAIL_SHAPE.matches(input) && !input.containsUnicodeCategoryC()) {
            "이메일 형식을 확인하세요."
        }
        val local = input.substringBeforeLast('@')
        val domain = input.substringAfterLast('@')
        // Any IDN conversion error is rethrown as the same IllegalArgumentException, so callers
        // see one message.
        val asciiDomain = runCatching { IDN.toASCII(domain, IDN.USE_STD3_ASCII_RULES).lowercase() }
            .getOrElse { throw IllegalArgumentException("이메일 형식을 확인하세요.") }
        val labels = asciiDomain.split('.')
        // The local part is capped at 64 UTF-8 bytes, not characters. Domain labels are checked in
        // their ASCII form.
        require(local.isNotEmpty() && local.toByteArray(Charsets.UTF_8).size <= 64 &&
            !local.startsWith('.') && !local.endsWith('.') && ".." !in local &&
            labels.size >= 2 && labels.all { label ->
                label.length in 1..63 && !label.startsWith('-') && !label.endsWith('-')
            }
        ) { "이메일 형식을 확인하세요." }
        return "$local@$asciiDomain".also {
            // Punycode can lengthen the domain, so the 254 cap is checked again on the rebuilt
            // address.
            require(it.length <= 254) { "이메일 형식을 확인하세요." }
        }
    }

    fun normalizeDisplayName(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC).trim().also {
            require(it.codePointLength() in 1..120 && !it.containsUnicodeCategoryC()) {
                "표시 이름을 1~120자로 입력하세요."
            }
        }

    fun validateLogin(email: String, password: String): String {
        val normalized = normalizeEmail(email)
        require(password.codePointLength() in 1..256) { "비밀번호를 입력하세요." }
        return normalized
    }

    fun normalizeUsername(value: String): String {
        // This runs before trim, so a tab or any non-ASCII character gets the character-set
        // message rather than the shape message.
        require(value.all { it.code in 0x20..0x7E }) {
            "아이디는 ASCII 영문 소문자, 숫자, . _ - 만 사용할 수 있습니다."
        }
        val input = value.trim().lowercase()
        // Allows 3 to 40 characters, with a letter or digit at both ends. For example, "ab" fails
        // and "a.b" passes.
        require(USERNAME_SHAPE.matches(input)) {
            "아이디는 영문 소문자, 숫자, . _ - 를 사용해 3~40자로 입력하세요."
        }
        return input
    }

    fun validateAccountLogin(login: String, password: String): String {
        val normalized = Normalizer.normalize(login, Normalizer.Form.NFKC).trim()
        // An '@' alone decides between the email and username rules.
        val identifier = if (normalized.contains('@')) normalizeEmail(normalized) else normalizeUsername(normalized)
        require(password.codePointLength() in 1..256) { "비밀번호를 입력하세요." }
        return identifier
    }

    /**
     * Reports instead of throwing, with null meaning valid; blank input gets its own prompt.
     */
    fun emailInputError(value: String): String? = when {
        value.isBlank() -> "이메일 주소를 입력하세요."
        runCatching { normalizeEmail(value) }.isFailure ->
            "이메일 주소를 @와 도메인까지 입력하세요. 예: name@example.com"
        else -> null
    }

    fun validateAccountSignup(
        email: String,
        displayName: String,
        password: String,
        confirmation: String,
    ): Pair<String, String> {
        // Here a blank email gets the distinct message, unlike in validateSignup.
        emailInputError(email)?.let { throw IllegalArgumentException(it) }
        val normalizedEmail = normalizeEmail(email)
        val normalizedName = normalizeDisplayName(displayName)
        require(password.codePointLength() in 12..256) { "비밀번호는 12자 이상 입력하세요." }
        require(password == confirmation) { "비밀번호 확인이 일치하지 않습니다." }
        return normalizedEmail to normalizedName
    }

    fun validateSignup(
        invite: String,
        email: String,
        displayName: String,
        password: String,
        confirmation: String,
    ): Pair<String, String> {
        // The invite format is checked before any other field.
        require(SignupInviteInputPolicy.isValid(invite)) {
            "관리자가 발급한 12자리 점주 초대 코드를 확인하세요."
        }
        val normalizedEmail = normalizeEmail(email)
        val normalizedName = normalizeDisplayName(displayName)
        // Sign-up needs 12 to 256 code points, while login accepts 1 to 256.
        require(password.codePointLength() in 12..256) { "비밀번호는 12자 이상 입력하세요." }
        require(password == confirmation) { "비밀번호 확인이 일치하지 않습니다." }
        return normalizedEmail to normalizedName
    }

    /**
     * The role comparison is exact and case-sensitive.
     */
    fun isBound(session: UserSessionSnapshot, binding: UserDeviceBinding): Boolean =
        session.deviceId == binding.deviceId &&
            session.shopId == binding.shopId &&
            session.role == "OWNER"

    fun canAttemptOnlineRestore(session: UserSessionSnapshot, binding: UserDeviceBinding): Boolean =
        isBound(session, binding) &&
            session.validatedAtEpoch > 0L

    /**
     * When nowEpoch equals refreshExpiresAtEpoch, the session counts as expired.
     */
    fun canRestoreOffline(
        session: UserSessionSnapshot,
        binding: UserDeviceBinding,
        nowEpoch: Long,
    ): Boolean =
        isBound(session, binding) && session.validatedAtEpoch > 0L &&
            nowEpoch < session.refreshExpiresAtEpoch

    // Unicode general category C: unassigned, control, format, surrogate and private-use code points.
    private fun String.containsUnicodeCategoryC(): Boolean {
        // Stepping by charCount reads a surrogate pair as one code point, while a lone surrogate
        // is reported as SURROGATE.
        var index = 0
        while (index < length) {
            val codePoint = codePointAt(index)
            when (Character.getType(codePoint)) {
                Character.UNASSIGNED.toInt(), Character.CONTROL.toInt(), Character.FORMAT.toInt(),
                Character.SURROGATE.toInt(), Character.PRIVATE_USE.toInt(),
                -> return true
            }
            index += Character.charCount(codePoint)
        }
        return false
    }

    private fun String.codePointLength(): Int = codePointCount(0, length)
    private val EMAIL_SHAPE = Regex("""^[^\s@]+@[^\s@]+$""")
    private val USERNAME_SHAPE = Regex("""^[a-z0-9][a-z0-9._-]{1,38}[a-z0-9]$""")
}
