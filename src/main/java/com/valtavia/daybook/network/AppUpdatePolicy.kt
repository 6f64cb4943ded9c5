/*
 * Reports Current when the installed version already reaches the update, Incompatible when the
 * device SDK is below minSdk, and otherwise Available.
 */
package com.valtavia.daybook.network

object AppUpdatePolicy {
    fun decide(
        currentVersionCode: Int,
        deviceSdk: Int,
        metadata: AppUpdateMetadata,
    ): AppUpdateDecision = when {
        currentVersionCode >= metadata.versionCode -> AppUpdateDecision.Current
        deviceSdk < metadata.minSdk -> AppUpdateDecision.Incompatible(metadata)
        else -> AppUpdateDecision.Available(metadata)
    }
}
