package com.valtavia.daybook.network

internal object UserSessionRetryPolicy {
    private val refreshableCodes = setOf("INVALID_USER_SESSION", "USER_AUTH_REQUIRED")

    fun shouldRefresh(status: Int, code: String?): Boolean =
        status == 401 && code in refreshableCodes

    /**
     * USER_AUTH_FAILED and a 403 shop mismatch clear the session but are never retried by refresh.
     * The codes from SESSION_REPLAY_DETECTED on clear the session whatever the status; the last
     * two codes clear it only with the status shown.
     */
    fun shouldClear(status: Int, code: String?): Boolean =
        (status == 401 && code in setOf("INVALID_USER_SESSION", "USER_AUTH_REQUIRED", "USER_AUTH_FAILED")) ||
            (status == 403 && code == "USER_SHOP_MISMATCH") ||
            code == "SESSION_REPLAY_DETECTED" ||
            code == "REFRESH_TOKEN_REUSE_DETECTED" ||
            code == "SESSION_BINDING_MISMATCH" ||
            code == "SESSION_COMPACTION_REQUIRED" ||
            code == "DATABASE_STATE_INVALID" ||
            (status == 401 && code == "ACCESS_TOKEN_INVALID_OR_EXPIRED") ||
            (status == 403 && code == "TRUSTED_TIME_UNAVAILABLE")

    /**
     * Any 401, 403 or 409 during refresh invalidates the session, whatever the code.
     */
    fun refreshFailureInvalidates(status: Int): Boolean = (status == 401 || status == 403) ||
        status == 409
}
