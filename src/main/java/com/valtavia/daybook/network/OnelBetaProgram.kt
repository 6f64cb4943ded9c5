/*
 * Beta settings: an on/off switch, an optional campaign, credits and optional expiry limits.
 */
package com.valtavia.daybook.network

import java.time.Instant

data class OnelBetaProgram(
    val enabled: Boolean,
    val campaign: String?,
    val credits: Long,
    val expiresAfterDays: Int?,
    val endsAt: Instant?,
)
