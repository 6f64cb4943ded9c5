/*
 * Gives ACTIVE only when a lease thumbprint exists and equals the current one; otherwise PENDING.
 */
package com.valtavia.daybook.security

object WriteAccessPolicy {
    fun evaluate(leaseKeyThumbprint: String?, currentThumbprint: String): WriteAccess =
        if (leaseKeyThumbprint != null && leaseKeyThumbprint == currentThumbprint) WriteAccess.ACTIVE else WriteAccess.PENDING
}
