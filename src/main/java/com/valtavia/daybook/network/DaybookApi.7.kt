package com.valtavia.daybook.network

import android.os.SystemClock
import com.valtavia.daybook.security.B64Url
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.PendingCardRegistration
import com.valtavia.daybook.security.PublicJwk
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.SessionSnapshot
import com.valtavia.daybook.security.UserSessionCoordinator
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.sync.CanonicalJson
import okhttp3.MediaType
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.UUID

class DaybookApi(
    private val keyStore: DeviceKeyStore,
    private val sessions: SecureSessionStore,
    private val signingCertificateSha256: () -> String,
    private val json: MediaType,
    private val userCoordinator: UserSessionCoordinator,
) {
    suspend fun registerActivationCard(
        cardCode: String,
        appVersion: String,
        softwareTest: Boolean,
    ): DeviceRegistrationResult {
        // The same normalized code feeds both the retry fingerprint and the complete body, so
        // differently formatted entries of one card match.
        val normalized = ActivationCardInputPolicy.normalize(cardCode)
        val pending = sessions.pendingCardRegistration()
        // A stored pending registration is retried only with the same card and the same device key.
        val record = if (pending != null) {
            if (pending.codeFingerprint != CardRegistrationRetryPolicy.fingerprint(normalized))
                throw IllegalArgumentException("진행 중인 등록과 같은 등록 카드를 다시 입력하세요.")
            if (keyStore.publicJwk().thumbprint() != pending.thumbprint)
                throw IllegalArgumentException("등록 재시도에 필요한 기기 보안키를 찾을 수 없습니다.")
            pending
        } else {
            val challenge = ApiWire.cardRegistrationChallenge(normalized)
            val response = publicPost("/api/v1/device-registrations/challenges", challenge)
            val nonce = response.getString("nonce")
            val key = try {
                keyStore.generate(B64Url.decode(nonce), softwareTest)
            } catch (error: Throwable) {
                // A failed key generation removes any partly created provisioning key before
                // rethrowing, so a later attempt starts from a fresh challenge and key.
                keyStore.deleteProvisioningKey(); throw error
            }
            val jwk = PublicJwk.from(key.public)
            val requestId = UUID.randomUUID().toString()
            val ownershipProof = keyStore.sign(
                CanonicalJson.obj(
                    "v" to 1, "aud" to response.getString("aud"), "purpose" to
                        "CARD_REGISTRATION", "challenge_id" to response.getString("challenge_id"),
                    "nonce" to nonce, "public_key_thumbprint" to jwk.thumbprint(),
                    "request_id" to requestId,
                ),
            )
            val chain = keyStore.certificateChain(!softwareTest)
                .map { it as X509Certificate }
            val signingDigest = signingCertificateSha256()
            // The digest must be exactly 64 lowercase hex characters; uppercase or separated forms
            // are rejected here rather than sent.
            require(signingDigest.matches(Regex("[0-9a-f]{64}"))) {
                "installed signing certificate digest must be canonical SHA-256"
            }
            val rawAttestation = CanonicalJson.objRaw(
                "kind" to CanonicalJson.value(BuildAttestation.kind(softwareTest)),
                "certificate_chain" to ApiWire.attestationCertificateChain(
                    chain.map(X509Certificate::getEncoded), !softwareTest,
                ),
                "claimed_security_level" to
                    CanonicalJson.value(BuildAttestation.securityLevel(softwareTest)),
                "claimed_verified_boot_state" to CanonicalJson.value("UNKNOWN"),
                "package_name" to CanonicalJson.value("com.valtavia.daybook"),
                "app_signing_certificate_sha256" to CanonicalJson.value(signingDigest),
            )
            // The record is saved before the complete call, so a retry after a lost response
            // reuses the same request_id, proof and attestation instead of minting a new key.
            PendingCardRegistration(
                requestId = requestId,
                thumbprint = jwk.thumbprint(),
                codeFingerprint = CardRegistrationRetryPolicy.fingerprint(normalized),
                challengeId = response.getString("challenge_id"),
                publicJwkJson = jwk.json(),
                keyOwnershipProof = ownershipProof,
                attestationJson = rawAttestation,
                appVersion = appVersion,
            ).also(sessions::savePendingCardRegistration)
        }
        val response = try {
            val completeBody = ApiWire.cardRegistrationComplete(
                requestId = record.requestId,
                cardCode = normalized,
                challengeId = record.challengeId,
                publicJwkJson = record.publicJwkJson,
                keyOwnershipProof = record.keyOwnershipProof,
                attestationJson = record.attestationJson, appVersion = record.appVersion,
            )
            publicPost(
                "/api/v1/device-registrations/complete",
                completeBody,
            )
        } catch (error: Throwable) {
            // Pending state and the provisioning key are dropped only for API errors the retry
            // policy allows discarding; any other failure, such as a network error, keeps both so
            // the next attempt resends the same request.
            if (error is ApiException && CardRegistrationRetryPolicy.mayDiscardKey(error)) {
                sessions.clearPendingCardRegistration()
                keyStore.deleteProvisioningKey()
            }
            throw error
        }
        val result = DeviceRegistrationResult(
            response.getString("registration_id"),
            response.getString("registration_epoch"),
            response.getString("status"),
            response.getString("public_key_thumbprint"),
        )
        // A mismatch throws before the pending record is cleared, so the stored registration stays
        // available.
        require(result.status == "ACTIVE" && result.thumbprint == record.thumbprint) {
            "등록 응답의 기기 키가 일치하지 않습니다."
        }
        // The enrollment is written before the pending record is cleared, so an interruption
        // between the two never leaves neither stored.
        sessions.saveEnrollment(
            EnrollmentSnapshot(
                requestId = record.requestId, deviceId = "", shopId = "",
                thumbprint = result.thumbprint, status = "ACTIVE",
                registrationId = result.registrationId,
                registrationEpoch = result.registrationEpoch,
            ),
        )
        sessions.clearPendingCardRegistration()
        return result
    }

    suspend fun startSession(deviceId: String): SessionSnapshot {
        val challengeRequest = CanonicalJson.obj(
            "device_id" to deviceId, "purpose" to "SESSION",
        )
        val challenge = publicPost(
            "/api/v1/device-auth/challenges",
            challengeRequest,
        )
        // The signed payload carries the server's challenge fields plus the device_id, binding the
        // proof to this device and challenge.
        val proof = keyStore.sign(
            CanonicalJson.obj(
                "v" to 1, "aud" to challenge.getString("aud"), "purpose" to "SESSION",
                "challenge_id" to challenge.getString("challenge_id"),
                "nonce" to challenge.getString("nonce"), "device_id" to deviceId,
                "auth_epoch" to challenge.getString("auth_epoch"),
            ),
        )
        val sessionRequest = CanonicalJson.obj(
            "challenge_id" to challenge.getString("challenge_id"), "proof" to proof,
        )
        val response = publicPost(
            "/api/v1/device-auth/sessions",
            sessionRequest,
        )
        // Server time, elapsed realtime and boot count are captured together, giving one paired
        // reading of server and device clocks.
        val snapshot = SessionSnapshot(
            response.getString("access_token"),
            Instant.parse(response.getString("expires_at")).epochSecond,
            response.getString("device_id"), response.getString("shop_id"),
            response.getLong("writer_epoch"), response.getString("dataset_epoch"),
            response.getString("auth_epoch"), Instant.parse(response.getString("server_time")).epochSecond,
            SystemClock.elapsedRealtime(), bootCount(),
        )
        val enrollment = sessions.enrollment()
        // A changed device or shop binding clears user state and throws before saveSession, so the
        // new token is never stored.
        if (enrollment != null && (enrollment.deviceId != snapshot.deviceId || enrollment.shopId != snapshot.shopId)) {
            userCoordinator.clear()
            throw UserSessionRejected("approved device binding changed")
        }
        sessions.saveSession(snapshot)
        return snapshot
    }

}
