/*
 * Always awaits ensureDevice first; if it throws, accessUser never runs.
 */
package com.valtavia.daybook.security

object DeviceFirstIdentityGate {
    suspend fun <T> run(ensureDevice: suspend () -> Unit, accessUser: suspend () -> T): T {
        ensureDevice()
        return accessUser()
    }
}
