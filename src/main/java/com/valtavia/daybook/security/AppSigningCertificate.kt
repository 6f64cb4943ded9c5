/*
 * Computes a lowercase hex SHA-256 digest that identifies the installed package's signing
 * certificate. installedSha256 reads the signing info from PackageManager and passes the raw
 * certificate bytes to selectDigest, which chooses the certificates to hash and returns one
 * digest.
 */
package com.valtavia.daybook.security

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

internal object AppSigningCertificate {
    fun installedSha256(context: Context): String {
        val packageManager = context.packageManager
        // API 33 and later take the PackageInfoFlags overload; older releases use the deprecated
        // int-flag overload with the same flag.
        val packageInfo = if (Build.VERSION.SDK_INT >= 33) packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
        else @Suppress("DEPRECATION") packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signers = packageInfo.signingInfo ?: throw IllegalStateException("installed package signing information is unavailable")
        return selectDigest(
            hasMultipleSigners = signers.hasMultipleSigners(),
            currentSigners = signers.apkContentsSigners.orEmpty().map(Signature::toByteArray),
            signingHistory = signers.signingCertificateHistory.orEmpty().map(Signature::toByteArray),
        )
    }

    fun selectDigest(
        hasMultipleSigners: Boolean,
        currentSigners: List<ByteArray>,
        signingHistory: List<ByteArray>,
    ): String {
        val candidates = when {
            hasMultipleSigners -> currentSigners
            // With a single signer, only the last signing history entry is hashed, so a rotated
            // key is identified by one certificate.
            signingHistory.isNotEmpty() -> signingHistory.takeLast(1)
            else -> currentSigners
        }
        require(candidates.isNotEmpty()) { "installed package has no signing certificate" }
        // Taking the smallest distinct digest makes the result independent of signer order, so
        // multiple signers always map to one string.
        return candidates.map(CanonicalDigest::sha256).distinct().sorted().first()
    }
}
