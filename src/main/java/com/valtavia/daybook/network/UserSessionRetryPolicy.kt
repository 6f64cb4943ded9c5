package com.valtavia.daybook.network

internal object UserSessionRetryPolicy {
    private val refreshableCodes = setOf("INVALID_USER_SESSION", "USER_AUTH_REQUIRED")

    fun shouldRefresh(status: Int, code: String?): Boolean =
        status == 401 && code in refreshableCodes

    /**
     * USER_AUTH_FAILED and a 403 shop mismatch clear the session but are never retried by refresh.
     */
    fun shouldClear(status: Int, code: String?): Boolean =
        (status == 401 && code in setOf("INVALID_USER_SESSION", "USER_AUTH_REQUIRED", "USER_AUTH_FAILED")) ||
            (status == 403 && code == "USER_SHOP_MISMATCH")

    /**
     * Any 401 or 403 during refresh invalidates the session, whatever the code.
     */
    fun refreshFailureInvalidates(status: Int): Boolean =
        status == 401 || status == 403
}
