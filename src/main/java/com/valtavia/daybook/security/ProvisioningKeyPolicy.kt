/*
 * Decides from the server's error code whether a provisioning key should be discarded after a
 * rejection.
 */
package com.valtavia.daybook.security

object ProvisioningKeyPolicy {
    private val mismatchCodes = setOf(
        "ATTESTATION_CHALLENGE_MISMATCH",
        "ATTESTATION_PUBLIC_KEY_MISMATCH",
        "PROVISIONING_PROOF_INVALID",
    )

    /**
     * A null or unlisted code returns false.
     */
    fun discardAfterServerRejection(code: String?): Boolean = code in mismatchCodes
}
