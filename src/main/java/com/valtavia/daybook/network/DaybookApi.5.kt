package com.valtavia.daybook.network

import com.valtavia.daybook.security.DeviceFirstIdentityGate
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionCoordinator
import com.valtavia.daybook.security.UserSessionRejected
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// This file holds one slice of the DaybookApi class: the request path that runs
// under a signed-in user's session, retries once after a refresh or rotation, and
// clears the session when the server rejects it. The members below are declared
// in other slices and are only referenced here:
//   private fun migrating(): Boolean
//   private suspend fun ensureDeviceSession(): SessionSnapshot
//   private suspend fun deviceAuthenticated(request: suspend () -> JSONObject): JSONObject
//   private fun userBinding(): UserDeviceBinding
//   suspend fun provision(ticket, assetReference, appVersion, softwareTest: Boolean = false): ProvisioningResult
//   protectedBinary (name only; its signature lives in another slice)
internal class DaybookApi(
    private val http: OkHttpClient,
    private val userCoordinator: UserSessionCoordinator,
) {
    private suspend fun userProtectedBinary(
        path: String,
        method: String,
        body: ByteArray,
        client: OkHttpClient = http,
        executor: (suspend (Request, OkHttpClient) -> JSONObject)? = null,
    ): JSONObject {
        // Runs before any session work.
        LocalOnlyNetworkPolicy.requireAllowed(path, method, migrating())
        // The device session must be in place before the user session is looked up.
        val (binding, user) = DeviceFirstIdentityGate.run(
            { ensureDeviceSession() },
            {
                val binding = userBinding()
                binding to userCoordinator.access(binding)
            },
        )
        return try {
            deviceAuthenticated {
                protectedBinary(path, method, body, user.accessToken, client, executor)
            }
        } catch (error: ApiException) {
            // Only errors the policy marks as refreshable get another attempt; any other error may
            // clear the session and is rethrown unchanged.
            if (!UserSessionRetryPolicy.shouldRefresh(error.status, error.code)) {
                if (UserSessionRetryPolicy.shouldClear(error.status, error.code)) {
                    userCoordinator.clear()
                }
                throw error
            }
            val replacement = try {
                // The rejected token is passed along with the binding it was issued under.
                userCoordinator.rotateAfterUnauthorized(user.accessToken, binding)
            } catch (rejected: UserSessionRejected) {
                // A refused rotation surfaces as UserAuthenticationRequired in place of the
                // original ApiException, with a fallback text when the rejection has no message.
                throw UserAuthenticationRequired(rejected.message ?: "user session rejected")
            }
            // The second attempt is final: even a refreshable error is not retried again, only
            // cleared if the policy says so, then rethrown.
            try {
                deviceAuthenticated {
                    protectedBinary(path, method, body, replacement.accessToken, client, executor)
                }
            } catch (retryError: ApiException) {
                if (UserSessionRetryPolicy.shouldClear(retryError.status, retryError.code)) {
                    userCoordinator.clear()
                }
                throw retryError
            }
        }
    }
}
