package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected

/** True when the failure means the user must sign in again rather than retry. */
internal fun requiresVoiceAuthentication(error: Throwable): Boolean =
    error is UserAuthenticationRequired || error is UserSessionRejected

@JvmName("throwableRequiresVoiceAuthentication")
internal fun Throwable.requiresVoiceAuthentication(): Boolean = requiresVoiceAuthentication(this)

/**
 * Hands an authentication failure to onAuth and returns true, so the caller skips its own error
 * text; any other failure returns false.
 */
internal fun notifyAssistantAuthFailure(onAuth: (String) -> Unit, error: Throwable): Boolean {
    if (!requiresVoiceAuthentication(error)) return false
    onAuth("로그인 상태가 바뀌었습니다. 다시 로그인해 주세요.")
    return true
}
