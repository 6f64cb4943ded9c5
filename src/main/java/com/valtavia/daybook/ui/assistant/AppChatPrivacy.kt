/*
 * Replaces any question that mentions a secret, such as a password, code or token, with a fixed
 * request to open the backup or account screen, so the original wording is dropped.
 */
package com.valtavia.daybook.ui.assistant

internal object AppChatPrivacy {
    /**
     * PIN and OTP need word boundaries, and matching ignores case.
     */
    private val secret = Regex(
        """비밀번호|암호|패스워드|인증번호|활성화\s*코드|복구\s*키|접속\s*코드|토큰|복구\s*코드|\bPIN\b|\bOTP\b""",
        RegexOption.IGNORE_CASE,
    )

    fun safeQuestion(text: String): String {
        if (!secret.containsMatchIn(text)) return text
        return if (Regex("""백업|복원""").containsMatchIn(text)) {
            "[민감정보 입력 차단] 백업 화면 열어줘"
        } else {
            "[민감정보 입력 차단] 계정 화면 열어줘"
        }
    }
}
