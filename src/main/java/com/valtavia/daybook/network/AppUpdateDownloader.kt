/*
 * Downloads an update APK over OkHttp into a no-backup cache folder, hashes it while streaming,
 * checks its package identity, and returns it as a VerifiedUpdateApk. downloadAndVerify turns
 * OkHttp's asynchronous callback into a cancellable coroutine. It clears older files for the same
 * version code, streams into a uniquely named .apk.part and enforces the exact declared size. It
 * then reads package name, versions, SDK levels and signer digests through PackageManager, passes
 * them with the hash to AppUpdateArchivePolicy.validate, and only then moves the file to its .apk
 * name. On failure or cancellation the part and final files are deleted.
 */
package com.valtavia.daybook.network

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.valtavia.daybook.BuildConfig
import com.valtavia.daybook.security.CanonicalDigest
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The default client does not follow redirects, so a 3xx reply reaches onResponse as is and fails
 * the status check.
 */
class AppUpdateDownloader(
    context: Context,
    private val expectedPackageName: String = "com.valtavia.daybook".removeSuffix(".debug"),
    private val currentVersionCode: Int = BuildConfig.VERSION_CODE,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    private val appContext = context.applicationContext
    /**
     * Files under noBackupFilesDir are left out of Android backups.
     */
    private val updateDirectory = File(appContext.noBackupFilesDir, "app-updates")

    /**
     * Deletes both unnamed and nonce-suffixed part and final files for one version code. For
     * versionCode 12 it matches daybook-12.apk and daybook-12-<nonce>.apk.part, but not
     * daybook-123.apk, because the dash after the number is required.
     */
    fun clear(metadata: AppUpdateMetadata) {
        val prefix = "daybook-${metadata.versionCode}"
        updateDirectory.listFiles()
            ?.filter { file ->
                file.name == "$prefix.apk.part" ||
                    file.name == "$prefix.apk" ||
                    (file.name.startsWith("$prefix-") && (file.name.endsWith(".apk.part") || file.name.endsWith(".apk")))
            }
            ?.forEach { it.delete() }
    }

    /**
     * The body of the callback runs on an OkHttp worker thread, so onProgress and onVerifying are
     * invoked from that thread, not from the caller's.
     */
    suspend fun downloadAndVerify(
        metadata: AppUpdateMetadata,
        onProgress: (Long, Long) -> Unit,
        onVerifying: () -> Unit,
    ): VerifiedUpdateApk = suspendCancellableCoroutine { continuation ->
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            // The continuation is resumed only once; returning keeps the request from being built.
            resumeFailure(continuation, IOException("update cache directory is unavailable"))
            return@suspendCancellableCoroutine
        }
        clear(metadata)
        // A random suffix gives each attempt its own file names, and those names still match the
        // prefix-dash pattern that clear removes.
        val nonce = UUID.randomUUID().toString()
        val partial = File(updateDirectory, "daybook-${metadata.versionCode}-$nonce.apk.part")
        val verified = File(updateDirectory, "daybook-${metadata.versionCode}-$nonce.apk")
        val request = Request.Builder()
            .url(metadata.apkUrl)
            .get()
            .header("Accept", "application/vnd.android.package-archive")
            .build()
        val call = http.newCall(request)
        // Only the partial file is removed here; a final file delivered after cancellation is
        // removed by the handler passed to resume below.
        continuation.invokeOnCancellation {
            call.cancel()
            partial.delete()
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                partial.delete()
                // After cancellation the continuation is already complete, so the isActive check
                // avoids resuming it a second time.
                if (continuation.isActive) resumeFailure(continuation, error)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val observedSha = response.use {
                        if (it.code != 200) throw IOException("update APK HTTP ${it.code}")
                        val body = it.body ?: throw IOException("update APK body is missing")
                        // contentLength is -1 when the server sends no length, so such responses
                        // are rejected as well.
                        if (body.contentLength() != metadata.sizeBytes) {
                            throw IOException("update APK content length does not match")
                        }
                        val digest = MessageDigest.getInstance("SHA-256")
                        var downloaded = 0L
                        body.byteStream().use { input ->
                            partial.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    // Cancellation is checked before each blocking read and again
                                    // after each chunk is written, so at most one chunk is
                                    // processed after a cancel.
                                    if (!continuation.isActive) {
                                        throw CancellationException("update download was canceled")
                                    }
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    downloaded += read
                                    // This stops a body that overruns its header before more bytes
                                    // reach the disk. For example, with sizeBytes 100 the loop
                                    // throws as soon as the total reaches 101.
                                    if (downloaded > metadata.sizeBytes) {
                                        throw IOException("update APK exceeds declared size")
                                    }
                                    digest.update(buffer, 0, read)
                                    output.write(buffer, 0, read)
                                    onProgress(downloaded, metadata.sizeBytes)
                                    if (!continuation.isActive) {
                                        throw CancellationException("update download was canceled")
                                    }
                                }
                                // Forces the bytes to storage before PackageManager parses the
                                // file and before it is moved.
                                output.fd.sync()
                            }
                        }
                        // Catches a stream that ends before the declared size, for example 80 of
                        // 100 bytes.
                        if (downloaded != metadata.sizeBytes) {
                            throw IOException("update APK is incomplete")
                        }
                        digest.digest().hex()
                    }
                    if (!continuation.isActive) {
                        throw CancellationException("update download was canceled")
                    }
                    onVerifying()
                    // The APK is parsed from the .apk.part path, so its identity is known before
                    // the file gets its final name.
                    val identity = archiveIdentity(partial)
                    AppUpdateArchivePolicy.validate(
                        metadata = metadata,
                        identity = identity,
                        expectedPackageName = expectedPackageName,
                        currentVersionCode = currentVersionCode,
                        actualSize = partial.length(),
                        actualSha256 = observedSha,
                    )
                    // Validation can take time, so the caller may have cancelled in the meantime.
                    if (!continuation.isActive) {
                        throw CancellationException("update download was canceled")
                    }
                    // The .apk name is given only to files that passed size, hash and identity
                    // checks.
                    moveVerified(partial, verified)
                    val verifiedApk = VerifiedUpdateApk(metadata, verified)
                    // Drop the verified APK if the caller is gone before it is delivered.
                    continuation.resume(verifiedApk) { _, value, _ -> value.file.delete() }
                } catch (error: Exception) {
                    // Covers HTTP, size, parse, policy and cancellation errors alike; both files
                    // are removed before any failure is reported.
                    partial.delete()
                    verified.delete()
                    if (continuation.isActive) resumeFailure(continuation, error)
                }
            }
        })
    }

    /**
     * Builds the identity from the archive itself, not from the metadata, so that the two can be
     * compared.
     */
    private fun archiveIdentity(apk: File): AppUpdateArchiveIdentity {
        val packageManager = appContext.packageManager
        // From API 33 the flags must be wrapped in PackageInfoFlags; older releases take the plain
        // int.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(
                apk.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
        } ?: throw IOException("downloaded APK cannot be parsed")
        // A missing signingInfo gives an empty list; otherwise each signer certificate is reduced
        // to its SHA-256 digest.
        val signers = info.signingInfo?.apkContentsSigners.orEmpty()
            .map { CanonicalDigest.sha256(it.toByteArray()) }
        val applicationInfo = info.applicationInfo ?: throw IOException("downloaded APK SDK information is missing")
        return AppUpdateArchiveIdentity(
            packageName = info.packageName,
            versionCode = info.longVersionCode,
            versionName = info.versionName ?: throw IOException("downloaded APK version name is missing"),
            minSdk = applicationInfo.minSdkVersion,
            targetSdk = (info.applicationInfo ?: throw IOException("downloaded APK target SDK information is missing"))
                .targetSdkVersion,
            signerSha256 = signers,
        )
    }

    /**
     * Tries an atomic rename first. If the file system cannot do one, it falls back to a plain
     * move that still replaces any existing target.
     */
    private fun moveVerified(source: File, target: File) {
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Masking with 0xff turns negative bytes into 0..255, so -1 becomes "ff". Locale.ROOT keeps
     * the digits ASCII.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }

    /**
     * Resumes the continuation with the given error, so the suspended caller receives it as a
     * thrown exception.
     */
    private fun <T> resumeFailure(continuation: CancellableContinuation<T>, error: Throwable) {
        continuation.resumeWithException(error)
    }
}
