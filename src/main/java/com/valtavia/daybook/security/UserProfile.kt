/*
 * Holds one signed-in user's identity together with their shop, device, membership and role.
 */
package com.valtavia.daybook.security

data class UserProfile(
    val userId: String,
    val email: String?,
    val displayName: String,
    val username: String?,
    val accountEpoch: String?,
    val shopId: String,
    val deviceId: String,
    val membershipId: String,
    val role: String,
)
