/*
 * Phases a pending business registration source can be in.
 */
package com.valtavia.daybook.ui.screens

internal enum class BusinessRegistrationSourcePhase {
    WAITING,
    READY,
    RECOVERABLE,
    UNAVAILABLE,
    CLAIMED,
}
