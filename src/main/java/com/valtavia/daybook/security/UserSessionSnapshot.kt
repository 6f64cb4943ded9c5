/*
 * Holds one user session: access and refresh tokens with their expiry epochs, plus the user, shop,
 * device and membership it belongs to.
 */
package com.valtavia.daybook.security

/**
 * The coordinator reuses the access token only while now is below accessExpiresAtEpoch.
 */
data class UserSessionSnapshot(
    val accessToken: String,
    val accessExpiresAtEpoch: Long,
    val refreshToken: String,
    val refreshExpiresAtEpoch: Long,
    val userId: String,
    val shopId: String,
    val deviceId: String,
    val membershipId: String,
    val role: String,
    val email: String? = null,
    val displayName: String? = null,
    val validatedAtEpoch: Long,
    val username: String? = null,
    val accountEpoch: String? = null,
) {
    /**
     * True while the access token stays valid for at least minimumSeconds after nowEpoch.
     */
    fun hasRequiredAccessWindow(nowEpoch: Long, minimumSeconds: Long): Boolean =
        accessExpiresAtEpoch - nowEpoch >= minimumSeconds
}
