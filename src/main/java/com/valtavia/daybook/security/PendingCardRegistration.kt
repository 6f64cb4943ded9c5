/*
 * Immutable value that holds a card registration's identifiers, key material, proof, attestation
 * and app version as strings.
 */
package com.valtavia.daybook.security

data class PendingCardRegistration(
    val requestId: String,
    val thumbprint: String,
    val codeFingerprint: String,
    val challengeId: String,
    val publicJwkJson: String,
    val keyOwnershipProof: String,
    val attestationJson: String,
    val appVersion: String,
)
