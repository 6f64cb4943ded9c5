/*
 * Builds JSON request bodies and protected-route headers for the server API. Bodies go through
 * CanonicalJson: obj is given plain values, while objRaw is given text that is already JSON. For
 * objRaw, strings are wrapped with CanonicalJson.value, and prebuilt fragments such as the public
 * JWK, attestation, expected versions and payloads go in as they are. Several builders check sizes
 * and formats first and throw IllegalArgumentException through require.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.OutboxEntity
import com.valtavia.daybook.security.CanonicalDigest
import com.valtavia.daybook.sync.CanonicalJson
import java.util.Base64
import java.util.UUID

/** Pure request body/header construction. */
internal object ApiWire {
    /**
     * Delegates all checks to ProvisioningInputPolicy.validate, which returns the validated
     * ProvisioningInput.
     */
    fun validateProvisioningInput(
        ticket: String,
        assetReference: String,
        appVersion: String,
    ): ProvisioningInput = ProvisioningInputPolicy.validate(ticket, assetReference, appVersion)

    private const val MAX_ATTESTATION_CERTIFICATES = 8
    private const val MAX_ATTESTATION_CERTIFICATE_DER_BYTES = 16 * 1024
    private const val MAX_ATTESTATION_CHAIN_DER_BYTES = 64 * 1024

    /**
     * Serializes DER certificates as a JSON array of objects, each holding the base64 DER and its
     * SHA-256 digest from CanonicalDigest.
     */
    fun attestationCertificateChain(
        certificates: List<ByteArray>,
        requireNonEmpty: Boolean,
    ): String {
        // An empty chain is allowed unless requireNonEmpty is set; the chain may hold at most 8
        // certificates and 64 KiB in total.
        require(!requireNonEmpty || certificates.isNotEmpty()) { "hardware attestation requires a certificate chain" }
        require(certificates.size <= MAX_ATTESTATION_CERTIFICATES) { "attestation certificate chain is too long" }
        require(certificates.sumOf(ByteArray::size) <= MAX_ATTESTATION_CHAIN_DER_BYTES) { "attestation certificate chain is too large" }
        // Each certificate must be from 1 byte to 16 KiB. The check runs inside the join, so the
        // first bad one throws and nothing is returned.
        return certificates.joinToString(separator = ",", prefix = "[", postfix = "]") { certificate ->
            require(certificate.isNotEmpty() && certificate.size <= MAX_ATTESTATION_CERTIFICATE_DER_BYTES) {
                "attestation certificate is too large"
            }
            CanonicalJson.obj(
                "der_base64" to Base64.getEncoder().encodeToString(certificate),
                "sha256" to CanonicalDigest.sha256(certificate),
            )
        }
    }

    /**
     * publicJwkJson and attestationJson must already be JSON text, for example the array from
     * attestationCertificateChain.
     */
    fun provisioningRequest(
        ticket: String,
        challengeId: String,
        publicJwkJson: String,
        keyProof: String,
        attestationJson: String,
        appVersion: String,
        assetReference: String,
    ): String = CanonicalJson.objRaw(
        "ticket" to CanonicalJson.value(ticket),
        "challenge_id" to CanonicalJson.value(challengeId),
        "public_jwk" to publicJwkJson,
        "key_ownership_proof" to CanonicalJson.value(keyProof),
        "attestation" to attestationJson,
        "app_version" to CanonicalJson.value(appVersion),
        "asset_reference" to CanonicalJson.value(assetReference),
    )

    fun signupRequest(
        inviteToken: String,
        email: String,
        displayName: String,
        password: String,
    ): String = CanonicalJson.obj(
        "invite_token" to inviteToken,
        "email" to email,
        "display_name" to displayName,
        "password" to password,
    )

    fun loginRequest(
        email: String,
        password: String,
    ): String = CanonicalJson.obj("email" to email, "password" to password)

    fun cardRegistrationChallenge(cardCode: String): String =
        CanonicalJson.obj("card_code" to cardCode)

    /**
     * Same shape as provisioningRequest, but keyed by a request ID and card code instead of a
     * ticket and asset reference.
     */
    fun cardRegistrationComplete(
        requestId: String,
        cardCode: String,
        challengeId: String,
        publicJwkJson: String,
        keyProof: String,
        attestationJson: String,
        appVersion: String,
    ): String = CanonicalJson.objRaw(
        "request_id" to CanonicalJson.value(requestId),
        "card_code" to CanonicalJson.value(cardCode),
        "challenge_id" to CanonicalJson.value(challengeId),
        "public_jwk" to publicJwkJson,
        "key_ownership_proof" to CanonicalJson.value(keyProof),
        "attestation" to attestationJson,
        "app_version" to CanonicalJson.value(appVersion),
    )

    fun registrationAuthChallenge(registrationId: String): String =
        CanonicalJson.obj("registration_id" to registrationId)

    /**
     * shopName may be null and is passed to CanonicalJson.obj as it is.
     */
    fun accountSignupRequest(
        email: String,
        password: String,
        displayName: String,
        shopName: String?,
        challengeId: String,
        proof: String,
    ): String = CanonicalJson.obj(
        "password" to password,
        "display_name" to displayName,
        "email" to email,
        "shop_name" to shopName,
        "registration_challenge_id" to challengeId,
        "registration_proof" to proof,
    )

    /**
     * Unlike loginRequest, this sends a generic login field plus the registration challenge ID and
     * proof.
     */
    fun accountLoginRequest(
        login: String,
        password: String,
        challengeId: String,
        proof: String,
    ): String = CanonicalJson.obj(
        "login" to login,
        "password" to password,
        "registration_challenge_id" to challengeId,
        "registration_proof" to proof,
    )

    fun refreshRequest(
        refreshToken: String,
        requestId: String,
    ): String = CanonicalJson.obj("refresh_token" to refreshToken, "request_id" to requestId)

    fun mutationReceiptLookup(ids: List<String>): String {
        // Between 1 and 50 IDs per lookup.
        require(ids.isNotEmpty() && ids.size <= 50)
        // Each ID must equal its own UUID round trip, so only canonical lowercase hyphenated UUID
        // text passes. Unparsable text counts as a failure instead of throwing.
        require(ids.all { id -> runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false) })
        // mutation_ids is built as a raw JSON array of quoted strings.
        return CanonicalJson.objRaw(
            "mutation_ids" to ids.joinToString(prefix = "[", postfix = "]", transform = { CanonicalJson.value(it) }),
        )
    }

    /**
     * Headers for protected routes. The user authorization header is added
     * only when a user access token is given.
     */
    fun protectedHeaders(
        deviceAccessToken: String,
        deviceProof: String,
        userAccessToken: String? = null,
    ): Map<String, String> = buildMap {
        put("Authorization", "Bearer $deviceAccessToken")
        put("X-Device-Proof", deviceProof)
        if (userAccessToken != null) put("X-User-Authorization", "Bearer $userAccessToken")
    }

    fun pushRequest(rows: List<OutboxEntity>): String {
        // A batch holds 1 to 50 outbox rows that all share the first row's writer and dataset
        // epochs, and that writer epoch must be positive.
        require(rows.isNotEmpty() && rows.size <= 50)
        // Epochs come from the first row, so rows from different epochs must be pushed in separate
        // calls.
        val first = rows.first()
        require(first.originalWriterEpoch > 0L)
        require(
            rows.all {
                it.originalWriterEpoch == first.originalWriterEpoch &&
                    it.originalDatasetEpoch == first.originalDatasetEpoch
            }
        )
        // schema_version and writer_epoch are written as bare JSON numbers, while dataset_epoch
        // and depends_on go through CanonicalJson.value. expectedVersionsJson and payloadJson are
        // inserted as stored JSON text.
        return CanonicalJson.objRaw(
            "schema_version" to "1",
            "writer_epoch" to first.originalWriterEpoch.toString(),
            "dataset_epoch" to CanonicalJson.value(first.originalDatasetEpoch),
            "mutations" to "[${rows.joinToString(",") {
                CanonicalJson.objRaw(
                    "mutation_id" to CanonicalJson.value(it.mutationId),
                    "operation" to CanonicalJson.value(it.operation),
                    "expected_versions" to it.expectedVersionsJson,
                    "payload" to it.payloadJson,
                    "depends_on" to CanonicalJson.value(it.dependsOn),
                )
            }}]",
        )
    }

}
