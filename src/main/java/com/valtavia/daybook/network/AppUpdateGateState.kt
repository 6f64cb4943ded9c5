/*
 * Lists the nine states of the app-update gate as one sealed set, so an exhaustive when over it
 * must cover each case; two carry no data, CheckFailed carries only a message, and the rest carry
 * the AppUpdateMetadata of the update concerned.
 */
package com.valtavia.daybook.network

sealed interface AppUpdateGateState {
    data object Checking : AppUpdateGateState

    data object ContinueCurrent : AppUpdateGateState

    data class Incompatible(
        val metadata: AppUpdateMetadata
    ) : AppUpdateGateState

    data class CheckFailed(
        val message: String
    ) : AppUpdateGateState

    /**
     * error defaults to null, so the same offer state can be shown with or without a message.
     */
    data class UpdateAvailable(
        val metadata: AppUpdateMetadata,
        val error: String? = null
    ) : AppUpdateGateState

    data class Downloading(
        val metadata: AppUpdateMetadata,
        val downloadedBytes: Long,
        val totalBytes: Long
    ) : AppUpdateGateState

    data class Verifying(
        val metadata: AppUpdateMetadata
    ) : AppUpdateGateState

    data class InstallPermissionRequired(
        val metadata: AppUpdateMetadata
    ) : AppUpdateGateState

    data class Installing(
        val metadata: AppUpdateMetadata
    ) : AppUpdateGateState
}
