package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.SyncStatePolicy
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected
import java.io.IOException

private const val TEMPORARY_TOKEN_REVEAL_MS = 8_000L

/**
 * Maps any failure from the identity flows to one Korean message for the user. The branches are
 * checked in order and the first match wins, so an unmatched error always gets the generic retry
 * text.
 */
fun identityFailureMessage(error: Throwable): String = when {
    error is IOException ->
        "인터넷에 연결할 수 없습니다. 새 로그인·가입·안전한 로그아웃은 온라인에서만 가능합니다."
    // Gives the same text as the USER_AUTH_REQUIRED and INVALID_USER_SESSION server codes.
    error is UserAuthenticationRequired || error is UserSessionRejected ->
        "사용자 세션이 만료되었거나 취소되었습니다. 다시 로그인하세요."
    // A server code not listed here gets the generic text. Rate-limit texts add the wait time only
    // when retryAfterSeconds is non-null. Device-state codes take their text from SyncStatePolicy.
    error is ApiException -> when (error.code) {
        "USER_AUTH_FAILED" -> "이메일 또는 비밀번호가 올바르지 않거나 계정 사용이 중지되었습니다."
        "USER_AUTH_REQUIRED", "INVALID_USER_SESSION" -> "사용자 세션이 만료되었거나 취소되었습니다. 다시 로그인하세요."
        "USER_SIGNUP_UNAVAILABLE" -> "입력한 정보로 계정을 만들 수 없습니다. 이메일과 초대 코드를 확인하세요."
        "SIGNUP_INVITE_INVALID" -> "초대 코드가 만료되었거나 이 매장에 사용할 수 없습니다. 관리자에게 새 코드를 요청하세요."
        "SIGNUP_INVITE_RATE_LIMITED" -> "가입 코드 확인 시도가 잠시 제한되었습니다. ${error.retryAfterSeconds?.let { "약 ${it}초 후 " } ?: ""}입력한 내용을 그대로 둔 채 다시 시도하세요."
        "PASSWORD_POLICY_FAILED" -> "비밀번호 정책을 충족하지 않습니다. 12~256자로 다시 입력하세요."
        "USERNAME_UNAVAILABLE" -> "입력한 이메일 또는 아이디로 계정을 만들 수 없습니다. 기존 계정이 있다면 로그인하세요."
        "USER_LOGIN_RATE_LIMITED" -> "로그인 시도가 잠시 제한되었습니다. ${error.retryAfterSeconds?.let { "약 ${it}초 후 " } ?: ""}다시 시도하세요."
        "ACCOUNT_AUTH_FAILED" -> "아이디 또는 비밀번호가 올바르지 않습니다."
        "DEVICE_REBIND_REQUIRED" -> "이 계정은 이전 방식으로 등록된 기기에 연결되어 있습니다. 장부를 보존하는 기기 이전이 필요하므로 출고 담당자에게 문의해 주세요."
        "ACCOUNT_SHOP_AMBIGUOUS" -> "이 계정의 장부를 하나로 정할 수 없습니다. 고객 지원에 문의하세요."
        "USER_SHOP_MISMATCH" -> "이 계정 세션은 현재 승인 기기·매장과 일치하지 않습니다. 다시 로그인하세요."
        "SELF_SERVICE_CONTROL_PENDING", "SELF_SERVICE_CONTROL_UNAVAILABLE" -> "계정 등록은 서버 확인이 필요합니다. 잠시 후 로그인하거나 같은 입력으로 다시 시도하세요."
        "ACTIVATION_CARD_RATE_LIMITED" -> "등록 카드 확인 시도가 잠시 제한되었습니다. ${error.retryAfterSeconds?.let { "약 ${it}초 후 " } ?: ""}다시 시도하세요."
        "ACTIVATION_CARD_INVALID" -> "등록 카드를 확인하세요. 만료·사용·취소된 카드는 사용할 수 없습니다."
        "SHOP_OWNER_ALREADY_EXISTS" -> "이 매장에는 이미 소유자 계정이 있습니다. 로그인 화면을 이용하세요."
        "ATTACHMENT_STORAGE_FULL" -> "무료 베타 첨부 공간이 가득 찼습니다."
        "ATTACHMENT_UPLOADS_PENDING", "ATTACHMENT_PURGE_PENDING" -> "기존 첨부 업로드 또는 정리가 끝난 뒤 다시 시도하세요."
        "ATTACHMENT_STORAGE_UNAVAILABLE" -> "서버 첨부 저장소를 사용할 수 없습니다. 인터넷 연결을 확인한 뒤 다시 시도하세요."
        "ATTACHMENT_EXPIRED" -> "보관 기간 또는 용량 정책으로 첨부 원본이 삭제되었습니다. 장부 기록은 유지됩니다."
        "DEVICE_NOT_ACTIVE", "DEVICE_SUSPENDED", "DEVICE_REVOKED" ->
            SyncStatePolicy.terminalMessage(error.code)
        else -> "사용자 인증을 완료하지 못했습니다. 잠시 후 다시 시도하세요."
    }
    // The exception message is shown to the user as it is. A null message falls back to a general
    // input prompt.
    error is IllegalArgumentException -> error.message ?: "입력값을 확인하세요."
    else -> "사용자 인증을 완료하지 못했습니다. 잠시 후 다시 시도하세요."
}
