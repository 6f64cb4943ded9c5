/*
 * Persists the current session and the pending refresh request, each cleared separately by the
 * coordinator.
 */
package com.valtavia.daybook.security

interface UserSessionStorage {
    fun userSession(): UserSessionSnapshot?
    fun saveUserSession(value: UserSessionSnapshot)
    fun clearUserSession()
    fun pendingRefreshRequest(): PendingRefreshRequest?
    fun savePendingRefreshRequest(value: PendingRefreshRequest)
    fun clearPendingRefreshRequest(requestId: String)
}
