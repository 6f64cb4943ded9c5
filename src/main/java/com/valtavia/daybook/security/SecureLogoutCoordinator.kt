/*
 * Asks the server to revoke first and clears the stored user session only when that reports
 * success.
 */
package com.valtavia.daybook.security

class SecureLogoutCoordinator(
    private val storage: UserSessionStorage,
    private val revoke: suspend () -> Boolean,
) {
    suspend fun logout(): Boolean {
        val revoked = revoke()
        if (revoked) storage.clearUserSession()
        return revoked
    }
}
