/*
 * Checks that a downloaded APK's identity, size and digest match its published update metadata and
 * that the update is newer than the installed version.
 */
package com.valtavia.daybook.network

internal object AppUpdateArchivePolicy {
    /**
     * Throws IllegalArgumentException from the first failing require, in the order below;
     * returning normally means every check passed.
     */
    fun validate(
        metadata: AppUpdateMetadata,
        identity: AppUpdateArchiveIdentity,
        expectedPackageName: String,
        currentVersionCode: Int,
        actualSize: Long,
        actualSha256: String,
    ) {
        require(identity.packageName == expectedPackageName) { "downloaded APK package does not match" }
        // Metadata version 42 over installed 41 passes, while 41 over installed 41 is rejected as
        // not newer.
        require(metadata.versionCode > currentVersionCode) { "downloaded APK is not a newer version" }
        require(identity.versionCode == metadata.versionCode.toLong()) { "downloaded APK version does not match" }
        require(identity.versionName == metadata.versionName) { "downloaded APK version name does not match" }
        require(identity.minSdk == metadata.minSdk) { "downloaded APK minimum SDK does not match" }
        require(identity.targetSdk == metadata.targetSdk) { "downloaded APK target SDK does not match" }
        require(actualSize == metadata.sizeBytes) { "downloaded APK size does not match" }
        // Hex digests compare case-insensitively, so upper- and lowercase forms of the same
        // SHA-256 match.
        require(actualSha256.equals(metadata.sha256, ignoreCase = true)) { "downloaded APK digest does not match" }
        // Exactly one signer is required, so an APK with two signers fails even if one of them
        // matches the published certificate.
        require(
            identity.signerSha256.size == 1 &&
                identity.signerSha256.single().equals(metadata.certificateSha256, ignoreCase = true),
        ) { "downloaded APK signer does not match" }
    }
}
