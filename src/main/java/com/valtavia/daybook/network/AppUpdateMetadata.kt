/*
 * Turns a JSON update manifest into a checked, immutable release record. The companion's parse
 * builds a JSONObject and requires its exact key set. It then reads each field through strict
 * typed accessors that reject wrong JSON types, and checks each value against fixed bounds or
 * caller-supplied expectations, in field order. The first failed check throws
 * InvalidAppUpdateMetadata with a short reason, so a record is returned only after every check
 * passes. Both digests are returned lowercased.
 */
package com.valtavia.daybook.network

import java.net.URI
import java.util.Locale
import org.json.JSONObject

data class AppUpdateMetadata(
    val versionCode: Int,
    val versionName: String,
    val minSdk: Int,
    val targetSdk: Int,
    val downloadPageUrl: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val certificateSha256: String,
    val releaseNotes: String,
) {
    companion object {
        private val requiredFields = setOf(
            "schema_version", "package_name", "version_code", "version_name",
            "min_sdk", "target_sdk", "download_page_url", "apk_url", "size_bytes",
            "sha256", "certificate_sha256", "release_notes",
        )

        @Throws(InvalidAppUpdateMetadata::class)
        fun parse(
            text: String,
            expectedPackageName: String,
            expectedDownloadPageUrl: String,
            expectedApkBaseUrl: String,
            expectedCertificateSha256: String? = null,
        ): AppUpdateMetadata {
            val json = try { JSONObject(text) } catch (error: Exception) {
                throw InvalidAppUpdateMetadata("invalid JSON", error)
            }
            // Set equality means a missing key and an unexpected extra key both fail here, before
            // any value is read.
            if (json.keys().asSequence().toSet() != requiredFields) {
                throw InvalidAppUpdateMetadata("metadata fields do not match schema v2")
            }
            if (json.strictInt("schema_version") != 2) throw InvalidAppUpdateMetadata("unsupported metadata schema")
            if (json.strictString("package_name") != expectedPackageName) throw InvalidAppUpdateMetadata("unexpected package")
            val versionCode = json.strictInt("version_code")
            if (versionCode <= 0) throw InvalidAppUpdateMetadata("version_code must be positive")
            val versionName = json.strictString("version_name")
            if (versionName.isBlank() || versionName.length > 100) throw InvalidAppUpdateMetadata("invalid version_name")
            val minSdk = json.strictInt("min_sdk")
            if (minSdk < 31) throw InvalidAppUpdateMetadata("min_sdk is below the supported product baseline")
            val targetSdk = json.strictInt("target_sdk")
            // The target must satisfy three bounds at once: for example, min_sdk 31 with
            // target_sdk 35 fails the 36 floor even though it is above min_sdk.
            if (targetSdk < minSdk || targetSdk < 36 || targetSdk > 100) {
                throw InvalidAppUpdateMetadata("invalid target_sdk")
            }
            val downloadPageUrl = json.strictString("download_page_url")
            if (downloadPageUrl != expectedDownloadPageUrl) throw InvalidAppUpdateMetadata("unexpected download page")
            val apkUrl = json.strictString("apk_url")
            validateApkUrl(apkUrl, expectedApkBaseUrl)
            val sizeBytes = json.strictLong("size_bytes")
            // The upper bound is 200 MiB, that is 209,715,200 bytes; zero and negative sizes are
            // rejected too.
            if (sizeBytes <= 0L || sizeBytes > 200L * 1024L * 1024L) throw InvalidAppUpdateMetadata("invalid APK size")
            val sha256 = json.strictSha256("sha256")
            val certificateSha256 = json.strictSha256("certificate_sha256")
            // The certificate pin applies only when the caller passes one; the comparison ignores
            // case because the parsed digest is already lowercased while the expected value may
            // not be.
            if (expectedCertificateSha256 != null &&
                !certificateSha256.equals(expectedCertificateSha256, ignoreCase = true)
            ) {
                throw InvalidAppUpdateMetadata("unexpected signing certificate")
            }
            val releaseNotes = json.strictString("release_notes")
            if (releaseNotes.length > 8000) throw InvalidAppUpdateMetadata("release notes are too long")
            return AppUpdateMetadata(
                versionCode, versionName, minSdk, targetSdk, downloadPageUrl, apkUrl,
                sizeBytes, sha256, certificateSha256, releaseNotes,
            )
        }

        private fun validateApkUrl(value: String, expectedBase: String) {
            val url = try { URI(value) } catch (error: Exception) {
                throw InvalidAppUpdateMetadata("invalid APK URL", error)
            }
            // removePrefix returns the input unchanged when the prefix is absent, so relative ==
            // value also rejects an empty base. For example, base plus
            // "daybook-1.2-production-release.apk" leaves just that file name to match.
            val relative = value.removePrefix(expectedBase)
            // The file-name pattern allows no slash, so the APK must sit directly under the base;
            // the URI must also be https and carry no user info, query or fragment.
            if (!value.startsWith(expectedBase) || relative == value ||
                !Regex("^daybook-[A-Za-z0-9._-]+-production-release\\.apk$").matches(relative) ||
                url.scheme != "https" || url.userInfo != null || url.query != null || url.fragment != null
            ) throw InvalidAppUpdateMetadata("unexpected APK URL")
        }

        private fun JSONObject.strictInt(name: String): Int {
            val value = opt(name)
            // opt gives null for a missing key, and a number parsed as Long or Double, such as
            // 2.0, is not an Int, so both are rejected.
            if (value !is Int) throw InvalidAppUpdateMetadata("$name must be an integer")
            return value
        }

        private fun JSONObject.strictString(name: String): String {
            val value = opt(name)
            if (value !is String) throw InvalidAppUpdateMetadata("$name must be a string")
            return value
        }

        private fun JSONObject.strictLong(name: String): Long {
            val value = opt(name)
            // Small JSON integers come back as Int and larger ones as Long, so both are widened; a
            // Double is still rejected.
            if (value !is Int && value !is Long) throw InvalidAppUpdateMetadata("$name must be an integer")
            return (value as Number).toLong()
        }

        private fun JSONObject.strictSha256(name: String): String {
            val value = strictString(name)
            if (!SHA256_PATTERN.matches(value)) throw InvalidAppUpdateMetadata("$name must be a SHA-256 hex digest")
            return value.lowercase(Locale.ROOT)
        }
    }
}
