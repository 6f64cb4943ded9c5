package com.valtavia.daybook.network

import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserDeviceBinding
import com.valtavia.daybook.security.UserSessionCoordinator
import com.valtavia.daybook.security.UserSessionRejected
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class DaybookApi(
    private val sessions: SecureSessionStore,
    private val http: OkHttpClient,
    private val userCoordinator: UserSessionCoordinator,
) {

    // Runs the request with a device session, refreshing the session and retrying once
    // when the server reports it as expired or rejected.
    private suspend fun deviceAuthenticated(request: suspend () -> JSONObject): JSONObject {
        val session = ensureDeviceSession()
        // Captured before the first attempt so the refresh receives the token that failed, not
        // whatever the store holds later.
        val staleToken = session.accessToken
        return try {
            request()
        } catch (_: SessionExpiredException) {
            refreshDeviceSession(staleToken)
            // Retries only once; a second failure propagates to the caller.
            request()
        } catch (error: ApiException) {
            // Any ApiException the policy does not flag is rethrown unchanged, without a refresh.
            if (SessionRetryPolicy.shouldRefresh(error.status, error.code)) {
                refreshDeviceSession(staleToken)
                request()
            } else {
                throw error
            }
        }
    }

    private fun userBinding(): UserDeviceBinding {
        val enrollment = sessions.enrollment() ?: throw UserAuthenticationRequired("approved device unavailable")
        // With no stored session the binding comes from enrollment alone; a mismatched session
        // clears user state before rejecting.
        sessions.session()?.let { session ->
            if (session.deviceId != enrollment.deviceId || session.shopId != enrollment.shopId) {
                userCoordinator.clear()
                throw UserSessionRejected("device session binding changed")
            }
        }
        return UserDeviceBinding(enrollment.deviceId, enrollment.shopId)
    }
    private suspend fun userProtected(
        path: String,
        method: String,
        body: String? = null,
        client: OkHttpClient = this.http,
        executor: (suspend (Request, OkHttpClient) -> JSONObject)? = null,
    ): JSONObject {
        // A non-null local result skips the network entirely.
        currentLocalData()?.handle(path = path, method = method, body = body)?.let { return it }
        return userProtectedNetwork(path, method, body, client, executor)
    }
}
