/*
 * Three update-check outcomes: metadata for an available update, metadata marked incompatible, or
 * current.
 */
package com.valtavia.daybook.network

sealed interface AppUpdateDecision {
    data class Available(val metadata: AppUpdateMetadata) : AppUpdateDecision
    data class Incompatible(val metadata: AppUpdateMetadata) : AppUpdateDecision
    data object Current : AppUpdateDecision
}
