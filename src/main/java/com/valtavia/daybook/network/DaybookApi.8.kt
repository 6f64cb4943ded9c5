package com.valtavia.daybook.network

import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.LeaseSnapshot
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.sync.CanonicalJson
import org.json.JSONObject

class DaybookApi(
    private val keyStore: DeviceKeyStore,
    private val sessions: SecureSessionStore,
    ) {
    private suspend fun renewLicense(): Pair<JSONObject, Long> {
        var httpDate: String? = null
        val response =
            deviceAuthenticated {
                protected(
                    "/api/v1/licenses/renew",
                    "POST",
                    "{}",
                ) { httpResponse, body ->
                    httpDate = httpResponse.header("Date")
                    body
                }
            }
        // A blank server_time counts as absent, so the Date header decides the clock.
        val serverTime = response.optString("server_time").takeIf(String::isNotBlank)
        return response to RenewalServerTimePolicy.resolve(serverTime, httpDate)
    }

    suspend fun renewAndStoreLicense(verifier: LicenseVerifier): LeaseSnapshot {
        // Read before renewing so a missing session fails before any network call.
        val session = sessions.session() ?: throw SessionExpiredException()
        val (response, clientMillis) = renewLicense()
        // Prefer the session stored after renewal, falling back to the one seen before it.
        val owner = sessions.session() ?: session
        val lease =
            verifier.verify(
                compact = response.getString("license"),
                serverEpoch = clientMillis,
                expectedDeviceId = owner.deviceId,
                expectedShopId = owner.shopId,
                expectedWriterEpoch = owner.writerEpoch,
                expectedAuthEpoch = owner.authEpoch,
                debugResponseJwk = response.optJSONObject("verification_jwk")?.toString(),
            )
        // Stored only after verify returns, so the stored lease has passed every expected-value
        // check.
        sessions.saveLease(lease)
        return lease
    }

    suspend fun activateApproved(
        deviceId: String,
        verifier: LicenseVerifier,
    ): LeaseSnapshot {
        // A session must exist first, or the renewal throws SessionExpiredException.
        startSession(deviceId)
        return renewAndStoreLicense(verifier)
    }

    /**
     * Renews and stores the license. When the server reports that a new device session is
     * needed, starts one for the known device and renews again.
     */
    suspend fun confirmWriteAccess(verifier: LicenseVerifier): LeaseSnapshot =
        try {
            renewAndStoreLicense(verifier)
        } catch (error: ApiException) {
            // Any other API error propagates unchanged.
            if (!OperatorAccessPolicy.needsNewDeviceSession(error.status, error.code)) throw error
            // The current session's device wins; the enrollment is the fallback when no session is
            // stored.
            val enrolledDevice = sessions.session()?.deviceId ?: sessions.enrollment()?.deviceId
                ?: throw IllegalArgumentException("approved device id is unavailable")
            startSession(enrolledDevice)
            // Retried once; a second failure propagates to the caller.
            renewAndStoreLicense(verifier)
        }

    private suspend fun registrationAuthentication(): RegistrationAuthentication {
        val enrollment = sessions.enrollment() ?: throw UserAuthenticationRequired("registered device unavailable")
        val registrationId = enrollment.registrationId
            ?: throw UserAuthenticationRequired("card registration unavailable")
        val challenge = publicPost(
            "/api/v1/device-registrations/auth/challenges",
            ApiWire.registrationAuthChallenge(registrationId),
        )
        // Refuse to sign a challenge issued for another registration or audience.
        require(challenge.getString("registration_id") == registrationId) {
            "registration authentication challenge mismatch"
        }
        require(challenge.getString("aud") == "https://ledger.example") {
            "registration authentication audience mismatch"
        }
        val registrationEpoch = challenge.getString("registration_epoch")
        // The signed payload binds purpose, challenge, nonce and epoch, so this signature covers
        // only this session request.
        val signature = keyStore.sign(
            CanonicalJson.obj(
                "v" to 1,
                "aud" to challenge.getString("aud"),
                "purpose" to "ACCOUNT_SESSION",
                "challenge_id" to challenge.getString("challenge_id"),
                "nonce" to challenge.getString("nonce"),
                "registration_id" to registrationId,
                "registration_epoch" to registrationEpoch,
            ),
        )
        return RegistrationAuthentication(
            challengeId = challenge.getString("challenge_id"),
            signature = signature,
            registrationEpoch = registrationEpoch,
        )
    }
}
