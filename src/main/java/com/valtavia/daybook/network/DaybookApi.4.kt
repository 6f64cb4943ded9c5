package com.valtavia.daybook.network

import com.valtavia.daybook.security.DeviceFirstIdentityGate
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionCoordinator
import com.valtavia.daybook.security.UserSessionRejected
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// This file is an excerpt of DaybookApi. It holds the user-protected request path: it checks
// the request policy, obtains a device-bound session, sends the call, and retries once with a
// rotated session when the server refuses the first attempt.
//
// Members of the class used here but declared elsewhere:
//   private fun migrating(): Boolean
//   private suspend fun ensureDeviceSession(): SessionSnapshot
//   private suspend fun deviceAuthenticated(request: suspend () -> JSONObject): JSONObject
//   private fun userBinding(): UserDeviceBinding
//   protected_
class DaybookApi(
    private val http: OkHttpClient,
    private val userCoordinator: UserSessionCoordinator,
) {

    private suspend fun userProtectedNetwork(
        path: String,
        method: String,
        body: String? = null,
        client: OkHttpClient = http,
        executor: (suspend (Request, OkHttpClient) -> JSONObject)? = null,
    ): JSONObject {
        // Checked before any session is obtained.
        LocalOnlyNetworkPolicy.requireAllowed(path, method, isMigrating = migrating())
        val (binding, snapshot) = DeviceFirstIdentityGate.run(
            ensureDevice = { ensureDeviceSession() },
            accessUser = {
                val binding = userBinding()
                binding to userCoordinator.access(binding)
            },
        )
        return try {
            deviceAuthenticated { protected_(path, method, body, snapshot.accessToken, client, executor) }
        } catch (error: ApiException) {
            // Errors the policy does not mark as refreshable are rethrown unchanged, and some also
            // drop the stored user session first.
            if (!UserSessionRetryPolicy.shouldRefresh(error.status, error.code)) {
                if (UserSessionRetryPolicy.shouldClear(error.status, error.code)) userCoordinator.clear()
                throw error
            }
            val replacement = try {
                // Passes the refused token together with the binding captured for the first
                // attempt, so the replacement session belongs to the same user-device pairing.
                userCoordinator.rotateAfterUnauthorized(snapshot.accessToken, binding)
            } catch (rejected: UserSessionRejected) {
                // A refused rotation surfaces as UserAuthenticationRequired rather than the
                // original ApiException.
                throw UserAuthenticationRequired(rejected.message ?: "user session rejected")
            }
            try {
                // Only one retry: a failure here never rotates again, it is rethrown after an
                // optional clear.
                deviceAuthenticated { protected_(path, method, body, replacement.accessToken, client, executor) }
            } catch (retryError: ApiException) {
                if (UserSessionRetryPolicy.shouldClear(retryError.status, retryError.code)) {
                    userCoordinator.clear()
                }
                throw retryError
            }
        }
    }
}
