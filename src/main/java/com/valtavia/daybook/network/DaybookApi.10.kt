package com.valtavia.daybook.network

import android.os.SystemClock
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserDeviceBinding
import com.valtavia.daybook.security.UserIdentityPolicy
import com.valtavia.daybook.security.UserProfile
import com.valtavia.daybook.security.UserSessionCoordinator
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.security.UserSessionSnapshot
import java.io.IOException
import java.time.Instant
import org.json.JSONObject

class DaybookApi(
    private val sessions: SecureSessionStore,
    private val userCoordinator: UserSessionCoordinator,
) {
    /**
     * The login is passed through UserIdentityPolicy before any request is made. The accepted
     * session is saved before the profile check runs, so it is already stored if that check fails.
     */
    suspend fun login(email: String, password: String): UserSessionSnapshot {
        val normalized = UserIdentityPolicy.validateLogin(email, password)
        val response = deviceAuthenticated {
            protected("/api/v1/users/login", "POST", ApiWire.loginRequest(normalized, password))
        }
        // The stored email is the normalized input, not a value taken from the response.
        val accepted = acceptUserToken(response).copy(email = normalized)
        sessions.saveUserSession(accepted)
        // 네트워크 실패 시에는 검증 전 세션을 그대로 돌려준다.
        return try {
            validateMe()
        } catch (error: Throwable) {
            // Only network failures fall back to the unverified session. A profile mismatch or any
            // other error propagates.
            if (error !is IOException) throw error
            accepted
        }
    }

    /**
     * Both registration checks run before anything is saved. A response for another registration
     * or epoch leaves stored state untouched.
     */
    private fun acceptAccountDeviceSession(
        json: JSONObject,
        expectedRegistrationEpoch: String?,
    ): UserSessionSnapshot {
        val enrollment = sessions.enrollment()
            ?: throw UserAuthenticationRequired("registered device unavailable")
        val registrationId = enrollment.registrationId
            ?: throw UserAuthenticationRequired("card registration unavailable")
        require(json.getString("registration_id") == registrationId) {
            "account session registration mismatch"
        }
        require(json.getString("registration_epoch") == expectedRegistrationEpoch) {
            "account session registration epoch mismatch"
        }
        val session = SessionSnapshot(
            accessToken = json.getString("device_access_token"),
            expiresAtEpoch =
                Instant.parse(json.getString("device_access_expires_at")).epochSecond,
            deviceId = json.getString("device_id"),
            shopId = json.getString("shop_id"),
            writerEpoch = json.getLong("writer_epoch"),
            datasetEpoch = json.getString("dataset_epoch"),
            authEpoch = json.getString("auth_epoch"),
            serverEpoch = Instant.parse(json.getString("server_time")).epochSecond,
            elapsedRealtimeAtServer = SystemClock.elapsedRealtime(),
            bootCount = bootCount(),
        )
        // The device session is saved before the user token is built. If trusted time is missing
        // below, the new device session stays stored anyway.
        sessions.saveSession(session)
        sessions.saveEnrollment(
            enrollment.copy(
                deviceId = session.deviceId,
                shopId = session.shopId,
                registrationEpoch = expectedRegistrationEpoch,
            ),
        )
        // The user session takes shop and device from the device session just saved, not from
        // separate user fields.
        return userCoordinator.accept(
            UserSessionSnapshot(
                accessToken = json.getString("user_access_token"),
                accessExpiresAtEpoch =
                    Instant.parse(json.getString("user_access_expires_at")).epochSecond,
                refreshToken = json.getString("refresh_token"),
                refreshExpiresAtEpoch =
                    Instant.parse(json.getString("refresh_expires_at")).epochSecond,
                userId = json.getString("user_id"),
                shopId = session.shopId,
                deviceId = session.deviceId,
                membershipId = json.getString("membership_id"),
                role = json.getString("role"),
                email =
                    if (json.isNull("email")) null else json.getString("email"),
                displayName =
                    if (json.isNull("display_name")) null else json.getString("display_name"),
                validatedAtEpoch = trustedNow(session) ?: throw UserAuthenticationRequired(
                    "trusted online time unavailable"
                ),
                username =
                    if (json.isNull("username")) null else json.getString("username"),
                accountEpoch =
                    if (json.isNull("account_epoch")) null else json.getString("account_epoch"),
            ),
            UserDeviceBinding(session.deviceId, session.shopId),
        )
    }

    /**
     * Fetches the server profile and checks it against the current session. It then stores the
     * snapshot with refreshed profile fields and a new verification time.
     */
    suspend fun validateMe(): UserSessionSnapshot {
        val json = userProtected("/api/v1/users/me", "GET")
        val profile = UserProfile(
            json.getString("user_id"),
            if (json.isNull("email")) null else json.getString("email"),
            json.getString("display_name"),
            if (json.isNull("username")) null else json.getString("username"),
            if (json.isNull("account_epoch")) null else json.getString("account_epoch"),
            json.getString("shop_id"),
            json.getString("device_id"),
            json.getString("membership_id"),
            json.getString("role"),
        )
        val accepted = userCoordinator.current() ?: throw UserAuthenticationRequired()
        // 서버 프로필이 저장된 세션의 바인딩과 다르면 세션을 폐기한다.
        if (
            profile.userId != accepted.userId ||
            profile.membershipId != accepted.membershipId ||
            profile.shopId != accepted.shopId ||
            profile.deviceId != accepted.deviceId ||
            profile.role != "OWNER" ||
            (accepted.accountEpoch != null && profile.accountEpoch != accepted.accountEpoch)
        ) {
            userCoordinator.clear()
            throw UserSessionRejected("profile binding mismatch")
        }
        // This throws IllegalArgumentException if there is no device session or no trusted time
        // for it.
        return accepted.copy(
            email = profile.email,
            displayName = profile.displayName,
            username = profile.username,
            accountEpoch = profile.accountEpoch,
            validatedAtEpoch = requireNotNull(sessions.session()?.let(::trustedNow)),
        ).also { sessions.saveUserSession(it) }
    }

    suspend fun restoreUser(): RestoredUser {
        val snapshot = userCoordinator.current() ?: throw UserAuthenticationRequired()
        val binding = userBinding()
        val nowEpoch = System.currentTimeMillis() / 1_000
        // A session that fails the binding check is cleared rather than validated online.
        if (!UserIdentityPolicy.canAttemptOnlineRestore(snapshot, binding)) {
            userCoordinator.clear()
            throw UserAuthenticationRequired("stored user session does not match this device")
        }
        return RestoredUser(validateMe(), false)
    }

    suspend fun startOnelLink(): OnelLinkFlow =
        OnelLinkFlow.parse(userProtectedNetwork("/api/v1/onel/link/start", "POST"))
}
