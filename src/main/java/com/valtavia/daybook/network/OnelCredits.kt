/*
 * Maps server credit error codes to user-facing messages and checks browser URLs before they are
 * opened. Several groups of codes share the same text. An unknown or null code gives null, so the
 * caller must pick its own fallback.
 */
package com.valtavia.daybook.network

import java.net.URI

/**
 * Null and any unlisted code fall to else and return null. The revoked-connection code reuses the
 * connect-account message, and both uncertain-state groups share one message saying the request
 * was not run again.
 */
fun onelCreditErrorMessage(code: String?): String? = when (code) {
    "ONEL_CREDIT_UNAVAILABLE",
    "ONEL_CREDIT_BILLING_UNAVAILABLE",
    "ONEL_CREDIT_CHARGING_DISABLED",
    "ONEL_CREDIT_CHARGING_UNAVAILABLE",
    "ONEL_CREDIT_USAGE_INVALID",
    "ASSISTANT_USAGE_MISSING",
        -> "크레딧 처리에 연결하지 못했어요. 잠시 후 잔액을 확인해 주세요."

    "INSUFFICIENT_CREDITS",
    "ONEL_INSUFFICIENT_CREDITS",
    "ONEL_CREDIT_INSUFFICIENT",
        -> "사용 가능한 크레딧이 부족해 AI 요청을 보내지 않았어요. ONEL 크레딧 잔액을 확인해 주세요."

    "ONEL_CREDIT_CONNECTION_REQUIRED",
    "ONEL_ACCOUNT_NOT_LINKED",
        -> "유료 AI를 사용하려면 홈 위쪽 ‘ONEL 크레딧’에서 계정을 연결해 주세요. 수동 장부는 계속 사용할 수 있어요."

    "ONEL_CREDIT_CONSENT_REQUIRED",
        -> "AI 사용 상태를 새로 확인해 주세요. ONEL 크레딧에서 잔액을 새로고침한 뒤 다시 시도해 주세요."

    "ONEL_CREDIT_OPERATION_UNCERTAIN",
    "ONEL_CREDIT_RESERVATION_UNCERTAIN",
    "AI_CREDIT_REQUEST_REPLAYED",
    "ONEL_CREDIT_USAGE_UNRESOLVED",
    "AI_CREDIT_STATE_CONFLICT",
    "ONEL_CREDIT_IDEMPOTENCY_CONFLICT",
        -> "이전 AI 요청과 크레딧 처리 상태를 확인 중이에요. 같은 요청을 다시 실행하지 않았어요."

    "ONEL_CONNECTION_REVOKED",
        -> "유료 AI를 사용하려면 홈 위쪽 ‘ONEL 크레딧’에서 계정을 연결해 주세요. 수동 장부는 계속 사용할 수 있어요."

    "ONEL_CREDIT_REQUEST_UNCERTAIN",
    "ONEL_CREDIT_RESERVATION_NOT_FOUND",
    "ONEL_CREDIT_RELEASE_UNCERTAIN",
    "ONEL_CREDIT_SETTLEMENT_UNCERTAIN",
    "ONEL_CREDIT_RECONCILIATION_UNCERTAIN",
        -> "이전 AI 요청과 크레딧 처리 상태를 확인 중이에요. 같은 요청을 다시 실행하지 않았어요."

    else -> null
}

/**
 * Throws IllegalArgumentException unless the URL uses https, the fixed host, the default port (-1
 * when absent, or 443), no user info or fragment, and a path under /account/. The URI constructor
 * throws URISyntaxException first on malformed text.
 */
fun requireSafeOnelBrowserUrl(value: String) {
    val uri = URI(value)
    require(
        uri.scheme == "https" &&
            uri.host == "auth.account-service.example" &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo == null &&
            uri.fragment == null &&
            uri.path?.startsWith("/account/") == true,
    ) { "ONEL browser URL is invalid" }
}
