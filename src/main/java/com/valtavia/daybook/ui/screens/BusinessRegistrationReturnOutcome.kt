/*
 * Ways a camera or document request can come back to the screen.
 */
package com.valtavia.daybook.ui.screens

internal enum class BusinessRegistrationReturnOutcome {
    READY,
    CANCELLED,
    RECOVERABLE,
    UNAVAILABLE,
    LAUNCH_FAILED,
}
