/*
 * Lists the access states the UI can be in: checking the user, authenticated with a restored user,
 * or needing login, a connection, device review or a device.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.network.RestoredUser

internal sealed interface AccessGate {
    data object CheckingUser : AccessGate

    data class Authenticated(
        val restored: RestoredUser,
    ) : AccessGate

    data class LoginRequired(
        val message: String? = null,
    ) : AccessGate

    data class ConnectionRequired(
        val message: String,
    ) : AccessGate

    data class DeviceReviewRequired(
        val message: String,
        val canLogin: Boolean,
    ) : AccessGate

    data object DeviceRequired : AccessGate
}
