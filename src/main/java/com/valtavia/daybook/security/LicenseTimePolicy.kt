package com.valtavia.daybook.security

object LicenseTimePolicy {
    const val NOT_BEFORE_TOLERANCE_SECONDS = 1L
    /**
     * 604800 seconds.
     */
    private const val MAX_LIFETIME_SECONDS = 7L * 24L * 60L * 60L

    /**
     * Checks a licence's start time, lifetime (at most seven days) and expiry against trustedNowEpoch.
     * A clock up to NOT_BEFORE_TOLERANCE_SECONDS before the start time is still accepted.
     */
    fun validate(issuedAtEpoch: Long, notBeforeEpoch: Long, expiresAtEpoch: Long, trustedNowEpoch: Long): Long {
        require(notBeforeEpoch == issuedAtEpoch) { "License issue time does not match its start time." }
        // An overflowing subtraction gives null and is rejected as an invalid period.
        val lifetimeSeconds = runCatching { Math.subtractExact(expiresAtEpoch, issuedAtEpoch) }.getOrNull()
        require(lifetimeSeconds != null && lifetimeSeconds in 1L..MAX_LIFETIME_SECONDS) {
            "License validity period is invalid."
        }
        val notBeforeWindow = if (trustedNowEpoch >= notBeforeEpoch) {
            0L
        } else {
            // An overflow here counts as too far ahead, so it always fails the tolerance check.
            runCatching { Math.subtractExact(notBeforeEpoch, trustedNowEpoch) }.getOrDefault(Long.MAX_VALUE)
        }
        require(notBeforeWindow <= NOT_BEFORE_TOLERANCE_SECONDS) {
            "License is not active yet. Connect to the internet and try again."
        }
        // Expiry is exclusive. Example: issued 1000 and expiring 2000, a now of 999 returns 1000
        // and a now of 2000 fails.
        require(trustedNowEpoch < expiresAtEpoch) { "License has expired. Connect to the internet to renew it." }

        // A clock slightly before the start time is treated as the start time.
        return maxOf(trustedNowEpoch, notBeforeEpoch)
    }
}
