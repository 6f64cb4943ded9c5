package com.valtavia.daybook.network

import com.valtavia.daybook.security.SecureLogoutCoordinator
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserIdentityPolicy
import com.valtavia.daybook.security.UserSessionCoordinator
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.sync.CanonicalJson
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class DaybookApi(
    private val baseUrl: String,
    private val sessions: SecureSessionStore,
    private val ledgerStore: LedgerStore,
    private val syncJournal: AndroidSyncJournal,
    private val userCoordinator: UserSessionCoordinator,
    private val userSecretStore: UserSecretStore? = null,
) {
    suspend fun onelLinkStatus(flowId: String): OnelLinkStatus {
        // UUID.toString always yields the lowercase canonical form, so the check below rejects
        // uppercase or otherwise non-canonical ids that fromString accepted. Only the canonical
        // string reaches the request path.
        val normalized = UUID.fromString(flowId).toString()
        require(normalized == flowId) { "ONEL 연결 식별자가 올바르지 않습니다." }
        val response = userProtectedNetwork("/api/v1/onel/link/status/$normalized", "GET")
        val status = OnelLinkStatus.parse(response)
        // A status for a different flow id is rejected rather than returned to the caller.
        require(status.flowId == normalized) { "ONEL 연결 상태가 다른 요청을 가리킵니다." }
        return status
    }

    suspend fun onelWallet(): OnelWallet =
        OnelWallet.parse(userProtectedNetwork("/api/v1/onel/wallet", "GET"))

    suspend fun consentOnelCredits(policyVersion: String) {
        val data = userProtectedNetwork(
            "/api/v1/onel/credits/consent",
            "POST",
            CanonicalJson.obj("policy_version" to policyVersion),
        )
        // Fails with IllegalArgumentException unless the server both accepted and echoed the exact
        // policy version sent.
        require(
            data.getBoolean("accepted") &&
                data.getString("policy_version") == policyVersion,
        )
    }

    suspend fun unlinkOnelAccount(): OnelUnlinkResult = OnelUnlinkResult.parse(
        userProtectedNetwork("/api/v1/onel/link", "DELETE"),
    )

    suspend fun logout(): Boolean {
        return try {
            SecureLogoutCoordinator(
                storage = sessions,
                revoke = {
                    val data = userProtected(
                        "/api/v1/users/logout",
                        "POST",
                        "{}",
                    )
                    data.optBoolean("revoked", false)
                },
            ).logout()
        } catch (error: ApiException) {
            // Sessions the server has definitively rejected are dropped locally.
            if (!UserSessionRetryPolicy.shouldClear(error.status, error.code)) throw error
            userCoordinator.clear()
            false
        }
    }

    private fun acceptUserToken(data: JSONObject): UserSessionSnapshot {
        val binding = userBinding()
        // Trusted time is taken from the device session. Without one the token is refused before
        // anything is handed to the coordinator.
        val trustedEpoch = sessions.session()?.let { trustedNow(it) }
            ?: throw IllegalArgumentException("trusted online time unavailable")
        val saved = userCoordinator.accept(
            UserSessionSnapshot(
                accessToken = data.getString("access_token"),
                accessExpiresAtEpoch = Instant.parse(data.getString("access_expires_at")).epochSecond,
                refreshToken = data.getString("refresh_token"),
                refreshExpiresAtEpoch = Instant.parse(data.getString("refresh_expires_at")).epochSecond,
                userId = data.getString("user_id"),
                shopId = data.getString("shop_id"),
                deviceId = data.getString("device_id"),
                membershipId = data.getString("membership_id"),
                role = data.getString("role"),
                validatedAtEpoch = trustedEpoch,
            ),
            binding,
        )
        return saved
    }

    private suspend fun refreshUserOnServer(
        refreshToken: String,
        requestId: String,
    ): UserSessionSnapshot {
        try {
            val data = deviceAuthenticated {
                protected(
                    "/api/v1/users/refresh",
                    "POST",
                    ApiWire.refreshRequest(refreshToken, requestId),
                )
            }
            val binding = userBinding()
            val trustedEpoch = sessions.session()?.let { trustedNow(it) }
                ?: throw IllegalArgumentException("Required value was null.")
            // Email and display name come from the current session, not the refresh response. They
            // are null when there is no current session.
            val current = userCoordinator.current()
            val rotated = UserSessionSnapshot(
                accessToken = data.getString("access_token"),
                accessExpiresAtEpoch = Instant.parse(data.getString("access_expires_at")).epochSecond,
                refreshToken = data.getString("refresh_token"),
                refreshExpiresAtEpoch = Instant.parse(data.getString("refresh_expires_at")).epochSecond,
                userId = data.getString("user_id"),
                shopId = data.getString("shop_id"),
                deviceId = data.getString("device_id"),
                membershipId = data.getString("membership_id"),
                role = data.getString("role"),
                validatedAtEpoch = trustedEpoch,
                email = current?.email,
                displayName = current?.displayName,
            )
            // The rotated snapshot is checked against the binding before it is returned, so a
            // mismatched session is never handed back.
            if (!UserIdentityPolicy.isBound(rotated, binding)) {
                throw UserSessionRejected("rotated session binding mismatch")
            }
            return rotated
        } catch (error: ApiException) {
            // Refresh failures that invalidate the session surface as a rejection.
            if (UserSessionRetryPolicy.refreshFailureInvalidates(error.status) ||
                UserSessionRetryPolicy.shouldClear(error.status, error.code)
            ) {
                throw UserSessionRejected("refresh session rejected")
            }
            throw error
        }
    }

}

data class DevicePairingStart(
    val pairingId: String,
    val pairingCode: String,
    val expiresAt: Instant,
) {
    private constructor(data: JSONObject) : this(
        pairingId = data.getString("pairing_id"),
        pairingCode = data.getString("pairing_code"),
        expiresAt = Instant.parse(data.getString("expires_at")),
    )

    companion object {
        fun parse(data: JSONObject): DevicePairingStart = DevicePairingStart(data)
    }
}

data class DevicePairingResult(
    val paired: Boolean,
    val userId: String?,
    val shopId: String?,
    val deviceId: String?,
) {
    /**
     * optString yields an empty string for a missing key. Blank values are stored as null.
     */
    private constructor(data: JSONObject) : this(
        paired = data.getBoolean("paired"),
        userId = data.optString("user_id").takeIf { it.isNotBlank() },
        shopId = data.optString("shop_id").takeIf { it.isNotBlank() },
        deviceId = data.optString("device_id").takeIf { it.isNotBlank() },
    )

    companion object {
        fun parse(data: JSONObject): DevicePairingResult = DevicePairingResult(data)
    }
}

object AccountLinkingPolicy {
    /**
     * Both values must be equal, and the received state must also pass validState.
     */
    fun stateMatches(expected: String, received: String): Boolean =
        expected == received && AccountAuthRequest.validState(received)

    /**
     * A null or blank received nonce never matches, even when expected is blank.
     */
    fun nonceMatches(expected: String, received: String?): Boolean =
        !received.isNullOrBlank() && expected == received
}

internal object ApiWire {
    fun refreshRequest(refreshToken: String, requestId: String): String =
        obj("refresh_token" to refreshToken, "request_id" to requestId)
}

internal data class UserSessionReadiness(
    val deviceAuthenticationAvailable: Boolean,
    val pendingUploads: Int,
) {
    /**
     * Proactive refresh is never suggested while device authentication is unavailable.
     */
    fun shouldRefreshProactively(nowEpoch: Long, refreshLeadSeconds: Long): Boolean =
        deviceAuthenticationAvailable &&
            UserSessionPolicy.shouldProactivelyRefresh(nowEpoch, refreshLeadSeconds)

    /**
     * Pushing needs device authentication and an access window of at least
     * MIN_USER_ACCESS_TTL_SECONDS from trusted time.
     */
    fun pushAllowed(session: UserSessionSnapshot, trustedNowEpoch: Long): Boolean =
        deviceAuthenticationAvailable &&
            session.hasRequiredAccessWindow(trustedNowEpoch, MIN_USER_ACCESS_TTL_SECONDS)

    companion object {
        const val MIN_USER_ACCESS_TTL_SECONDS = 60L
    }
}

internal object UserSessionRetryPolicy {
    fun refreshFailureInvalidates(status: Int): Boolean = (status == 401 || status == 403) ||
        status == 409

    /**
     * Listed codes clear the session whatever the status. The last two codes clear it only with
     * the status shown.
     */
    fun shouldClear(status: Int, code: String): Boolean = code == "SESSION_REPLAY_DETECTED" ||
        code == "REFRESH_TOKEN_REUSE_DETECTED" ||
        code == "SESSION_BINDING_MISMATCH" ||
        code == "SESSION_COMPACTION_REQUIRED" ||
        code == "DATABASE_STATE_INVALID" ||
        (status == 401 && code == "ACCESS_TOKEN_INVALID_OR_EXPIRED") ||
        (status == 403 && code == "TRUSTED_TIME_UNAVAILABLE")
}

internal data class QuarantinePushOutcome(
    val accepted: Int,
    val duplicate: Int,
) {
    fun anomalies(acknowledged: Int): Int =
        QuarantineRemediationPolicy.acknowledgementAnomalies(
            eventCount = acknowledged,
            accepted = accepted,
            duplicate = duplicate,
        )
}

internal data class QuarantinePullPage(
    val captures: List<RawCaptureNotification>,
    val cursor: String?,
    val cursorIsValid: Boolean,
    val pageCompactionRequired: Boolean,
    val compactCursorRequired: Boolean,
)

internal data class QuarantineDeleteOutcome(
    val deletedCount: Int,
    val storedCount: Int?,
    val cursorAdvanced: Boolean,
    val compactCursorRequired: Boolean,
    val countMismatch: Boolean,
)

internal data class QuarantineBridgeOutcome(
    val pushedCount: Int,
    val pushRetryAdvised: Boolean,
    val remaining: Int,
    val remainingUnknownLowerBound: Int = 0,
)

internal object QuarantineRemediationPolicy {
    /**
     * Negative inputs count as zero, and duplicates are capped at the events left after accepted
     * ones, so the result is never negative. For example, 10 events with 6 accepted and 1
     * duplicate gives 3. With 6 accepted and 7 duplicate, the duplicates are capped at 4 and the
     * result is 0.
     */
    fun acknowledgementAnomalies(eventCount: Int, accepted: Int, duplicate: Int): Int =
        (
            eventCount.coerceAtLeast(0) -
                accepted.coerceAtLeast(0) -
                duplicate.coerceAtLeast(0).coerceAtMost((eventCount.coerceAtLeast(0) - accepted.coerceAtLeast(0)).coerceAtLeast(0))
            ).coerceAtLeast(0)

    /**
     * Either compaction flag alone is enough to bridge.
     */
    fun shouldBridge(compactCursorRequired: Boolean, pageCompactionRequired: Boolean): Boolean =
        compactCursorRequired || pageCompactionRequired
}
