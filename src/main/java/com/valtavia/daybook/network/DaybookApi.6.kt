package com.valtavia.daybook.network

import com.valtavia.daybook.security.B64Url
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.Es256
import com.valtavia.daybook.security.ProvisioningKeyPolicy
import com.valtavia.daybook.security.PublicJwk
import com.valtavia.daybook.sync.CanonicalJson
import java.security.cert.X509Certificate
import okhttp3.OkHttpClient
import org.json.JSONObject

class DaybookApi(
  baseUrl: String,
  private val client: OkHttpClient,
  private val keyStore: DeviceKeyStore,
  private val signingCertificateSha256: () -> String,
) {
  suspend fun provision(
    ticket: String,
    assetReference: String,
    appVersion: String,
    softwareTest: Boolean,
  ): ProvisioningResult {
    // Software-test enrollment is refused before any network call or key generation when the build
    // does not allow it.
    require(!softwareTest || BuildAttestation.softwareEnrollmentAvailable) {
      "software enrollment is debug-only"
    }
    val validated = ApiWire.validateProvisioningInput(ticket, assetReference, appVersion)
    val challengeBody = CanonicalJson.obj("ticket" to validated.ticket)
    val challenge = publicPost("/api/v1/provisioning/challenges", challengeBody)
    val nonce = challenge.getString("nonce")
    val resolvedAssetReference = ProvisioningInputPolicy.resolveAssetReference(validated, challenge)
    val packageCertificateDigest = signingCertificateSha256()
    // Only 64 lowercase hex characters pass, so uppercase or colon-separated digests are rejected
    // before a key exists.
    require(packageCertificateDigest.matches(Regex("[0-9a-f]{64}"))) {
      "installed signing certificate digest must be canonical SHA-256"
    }
    // Any failure while building the key, proof and attestation discards the new key.
    val provisioningSubject =
      try {
        // The decoded challenge nonce goes into key generation, tying the new key to this
        // challenge.
        val generated = keyStore.generate(B64Url.decode(nonce), softwareTest = softwareTest)
        val publicJwk = PublicJwk.from(generated.public)
        val assertion =
          Es256.signCompact(
            generated.private,
            CanonicalJson.obj(
              "v" to 1,
              "aud" to challenge.getString("aud"),
              "purpose" to "PROVISIONING",
              "challenge_id" to challenge.getString("challenge_id"),
              "nonce" to nonce,
              "public_key_thumbprint" to publicJwk.thumbprint(),
            ),
          )
        // A certificate that is not X.509 throws here, and the catch below then deletes the key.
        val attestationChain =
          keyStore.certificateChain(!softwareTest).map { it as X509Certificate }.map { it.encoded }
        Triple(
          publicJwk,
          assertion,
          CanonicalJson.objRaw(
            "kind" to CanonicalJson.value(BuildAttestation.kind(softwareTest)),
            "certificate_chain" to
              ApiWire.attestationCertificateChain(attestationChain, !softwareTest),
            "claimed_security_level" to
              CanonicalJson.value(BuildAttestation.securityLevel(softwareTest)),
            "claimed_verified_boot_state" to CanonicalJson.value("UNKNOWN"),
            "package_name" to CanonicalJson.value("com.valtavia.daybook"),
            "app_signing_certificate_sha256" to CanonicalJson.value(packageCertificateDigest),
          ),
        )
      } catch (error: Throwable) {
        keyStore.deleteProvisioningKey()
        throw error
      }
    val (publicKey, assertion, attestation) = provisioningSubject
    val response =
      try {
        val provisioningRequest =
          ApiWire.provisioningRequest(
            ticket = validated.ticket,
            challengeId = challenge.getString("challenge_id"),
            publicKey = publicKey.json(),
            proofOfPossession = assertion,
            attestation = attestation,
            appVersion = appVersion,
            assetReference = resolvedAssetReference,
          )
        publicPost("/api/v1/provisioning/requests", provisioningRequest)
      } catch (error: ApiException) {
        // Only codes the policy marks as discardable delete the key; other rejections and non-API
        // failures, such as transport errors, leave it stored.
        if (ProvisioningKeyPolicy.discardAfterServerRejection(error.code)) {
          keyStore.deleteProvisioningKey()
        }
        throw error
      }
    val result =
      ProvisioningResult(
        requestId = response.getString("request_id"),
        deviceId = response.optString("device_id").ifBlank { null },
        shopId = response.getString("shop_id"),
        status = response.getString("status"),
        publicKeyThumbprint = response.getString("public_key_thumbprint"),
        attestationReviewStatus = response.getString("attestation_review_status"),
      )
    // The result is checked against the thumbprint of the key generated in this call.
    return ProvisioningResponsePolicy.requireLiveKey(result, publicKey.thumbprint())
  }

}
