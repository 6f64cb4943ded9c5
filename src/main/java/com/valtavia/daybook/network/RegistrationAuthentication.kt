/*
 * Groups the three strings used together to authenticate a registration.
 */
package com.valtavia.daybook.network

data class RegistrationAuthentication(
    val challengeId: String,
    val proof: String,
    val registrationEpoch: String,
)
