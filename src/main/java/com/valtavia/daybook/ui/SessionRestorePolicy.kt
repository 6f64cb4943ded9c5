/*
 * Sorts session-restore errors into needing login, needing device review, or allowing a registered
 * device to move. The three checks are independent, so one error may match more than one.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.DeviceTerminalPolicy
import com.valtavia.daybook.network.UserSessionRetryPolicy
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected

object SessionRestorePolicy {
    /**
     * The == true turns a null from a failed ApiException cast into false.
     */
    fun requiresLogin(error: Throwable): Boolean = error is UserAuthenticationRequired ||
        error is UserSessionRejected ||
        (error as? ApiException)?.let {
            UserSessionRetryPolicy.shouldClear(it.status, it.code)
        } == true

    fun requiresDeviceReview(error: Throwable): Boolean =
        (error as? ApiException)?.let {
            DeviceTerminalPolicy.isTerminal(it.status, it.code)
        } == true

    fun mayMoveRegisteredDevice(error: Throwable): Boolean {
        val api = error as? ApiException ?: return false
        // Only status 403 with one of these codes qualifies. The same codes with another status do
        // not.
        return api.status == 403 && api.code in setOf("WRITER_REPLACED", "AUTH_EPOCH_MISMATCH")
    }
}
