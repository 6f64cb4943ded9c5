/*
 * Keeps the user session in storage and hands it out only while it passes
 * UserIdentityPolicy.isBound for the caller's binding. access returns the stored session until its
 * access expiry, then rotates. rotate runs under one mutex, rechecks the stored session, keeps a
 * pending request id, calls refreshCall and stores the result through accept. A binding mismatch
 * or an expired refresh token clears the stored session before throwing.
 */
package com.valtavia.daybook.security

import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UserSessionCoordinator(
    private val storage: UserSessionStorage,
    private val nowEpoch: () -> Long?,
    private val refreshCall: suspend (refreshToken: String, requestId: String) -> UserSessionSnapshot,
) {
    fun current(): UserSessionSnapshot? = storage.userSession()

    fun clear() = storage.clearUserSession()

    /**
     * A mismatching value is never saved, and it also wipes whatever session was stored before.
     */
    fun accept(value: UserSessionSnapshot, binding: UserDeviceBinding): UserSessionSnapshot {
        if (!UserIdentityPolicy.isBound(value, binding)) {
            storage.clearUserSession()
            throw UserSessionRejected("user session device/shop mismatch")
        }
        storage.saveUserSession(value)
        return value
    }

    suspend fun access(binding: UserDeviceBinding): UserSessionSnapshot {
        val session = boundCurrent(binding)
        val now = nowEpoch() ?: throw UserAuthenticationRequired("trusted online time unavailable")
        // With accessExpiresAtEpoch 1000, now 999 returns the stored session, while now 1000
        // rotates.
        if (now < session.accessExpiresAtEpoch) return session
        return rotate(session.accessToken, binding)
    }

    suspend fun rotateAfterUnauthorized(
        staleAccessToken: String,
        binding: UserDeviceBinding,
    ): UserSessionSnapshot = rotate(staleAccessToken, binding)

    // Serialized across the process; a pending request id is reused for the same refresh token
    // so that a retried refresh stays idempotent on the server.
    private suspend fun rotate(
        staleAccessToken: String,
        binding: UserDeviceBinding,
    ): UserSessionSnapshot = refreshMutex.withLock {
        val session = boundCurrent(binding)
        val now = nowEpoch() ?: throw UserAuthenticationRequired("trusted online time unavailable")
        // A coroutine that waited for the lock may find the session already rotated by another
        // caller; the newer token is returned without a second refresh call.
        if (session.accessToken != staleAccessToken && now < session.accessExpiresAtEpoch) {
            return@withLock session
        }
        if (now >= session.refreshExpiresAtEpoch) {
            storage.clearUserSession()
            throw UserAuthenticationRequired("refresh session expired")
        }
        // Ties the pending id to this refresh token, so a new refresh token never reuses an old
        // id.
        val refreshBinding = B64Url.sha256(session.refreshToken.toByteArray())
        val pending = storage.pendingRefreshRequest()
        val requestId = if (pending?.refreshTokenBinding == refreshBinding) {
            pending.requestId
        } else {
            UUID.randomUUID().toString().also {
                storage.savePendingRefreshRequest(PendingRefreshRequest(it, refreshBinding))
            }
        }
        // The pending id is cleared only after accept succeeds; if refreshCall throws, the id
        // stays stored and the next attempt sends it again.
        val refreshed = try {
            accept(refreshCall(session.refreshToken, requestId), binding).also {
                storage.clearPendingRefreshRequest(requestId)
            }
        } catch (rejected: UserSessionRejected) {
            storage.clearUserSession()
            throw rejected
        }
        refreshed
    }

    private fun boundCurrent(binding: UserDeviceBinding): UserSessionSnapshot {
        val session = storage.userSession() ?: throw UserAuthenticationRequired()
        if (!UserIdentityPolicy.isBound(session, binding)) {
            storage.clearUserSession()
            throw UserSessionRejected("stored user session device/shop mismatch")
        }
        return session
    }

    companion object {
        private val refreshMutex = Mutex()
    }
}
