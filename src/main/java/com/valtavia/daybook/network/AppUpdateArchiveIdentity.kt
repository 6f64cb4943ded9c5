/*
 * Package, version, SDK and signer digests of a downloaded APK, checked against update metadata.
 */
package com.valtavia.daybook.network

data class AppUpdateArchiveIdentity(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val targetSdk: Int,
    val signerSha256: List<String>,
)
