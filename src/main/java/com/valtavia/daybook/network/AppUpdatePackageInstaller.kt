/*
 * Copies an already verified update APK into a platform install session and commits it, reporting
 * the result back to MainActivity through a PendingIntent. While copying it counts the bytes and
 * hashes them again, so the bytes the installer receives must match the expected size and SHA-256.
 * Before committing, it stores the session id, target version code and a random token in private
 * preferences. isExpectedStatus later accepts a status intent only if it matches that record, and
 * recoverExpectedSession uses the record to find the session again. On any failure the session is
 * abandoned, the record cleared and the APK deleted.
 */
package com.valtavia.daybook.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.valtavia.daybook.MainActivity
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import kotlin.jvm.Throws

class AppUpdatePackageInstaller(private val context: Context) {
    private val appContext = context.applicationContext
    private val packageInstaller = appContext.packageManager.packageInstaller
    /**
     * Only one set of keys exists, so each stageAndCommit overwrites the record of any earlier
     * install.
     */
    private val statusStore = appContext.getSharedPreferences(
        STATUS_PREFERENCES,
        Context.MODE_PRIVATE,
    )

    /**
     * The user must grant this app permission to install packages; permissionSettingsIntent opens
     * the settings screen where that is done for this package.
     */
    fun canRequestPackageInstalls(): Boolean = appContext.packageManager.canRequestPackageInstalls()

    fun permissionSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${appContext.packageName}"))

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun stageAndCommit(update: VerifiedUpdateApk): Int {
        val metadata = update.metadata
        // Checked before any session exists, so a size mismatch needs no cleanup of a session.
        if (update.file.length() != metadata.sizeBytes) throw IOException("verified update file size changed")

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(appContext.packageName)
            setSize(metadata.sizeBytes)
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            setInstallScenario(PackageManager.INSTALL_SCENARIO_FAST)
            setOriginatingUri(Uri.parse(metadata.apkUrl))
            setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            // setPackageSource exists only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
            }
        }
        val sessionId = packageInstaller.createSession(params)
        // A random token that only this call knows, so a status intent cannot be matched to the
        // session by guessing.
        val statusToken = UUID.randomUUID().toString()

        // Every failure below goes to the catch, which abandons the session, clears the record,
        // deletes the file and rethrows.
        try {
            packageInstaller.openSession(sessionId).use { session ->
                val digest = MessageDigest.getInstance("SHA-256")
                var copiedBytes = 0L
                session.openWrite("base.apk", 0L, metadata.sizeBytes).use { stream ->
                    update.file.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copiedBytes += read
                            // Stops as soon as the input is longer than declared, before the extra
                            // bytes reach the session.
                            if (copiedBytes > metadata.sizeBytes) throw IOException("verified update file grew before install")
                            // The hash covers exactly the bytes written to the session, so the
                            // check below is about what the installer gets, not the file as it was
                            // verified earlier.
                            digest.update(buffer, 0, read)
                            stream.write(buffer, 0, read)
                        }
                    }
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(stream)
                }
                // A short copy fails here too: for example, 900 bytes copied against a sizeBytes
                // of 1000.
                if (copiedBytes != metadata.sizeBytes || !digest.digest().hex().equals(metadata.sha256, ignoreCase = true)) {
                    throw IOException("verified update file changed before install")
                }

                val statusIntent = Intent(appContext, MainActivity::class.java)
                    .setAction(ACTION_INSTALL_STATUS)
                    .setPackage(appContext.packageName)
                    .putExtra(EXTRA_VERSION_CODE, metadata.versionCode)
                    .putExtra(EXTRA_SESSION_ID, sessionId)
                    .putExtra(EXTRA_STATUS_TOKEN, statusToken)
                // Using sessionId as the request code keeps intents for different sessions apart,
                // and FLAG_CANCEL_CURRENT replaces an older one with the same id. FLAG_MUTABLE
                // lets the installer add its own extras, such as
                // PackageInstaller.EXTRA_SESSION_ID, which isExpectedStatus reads.
                val statusPendingIntent = PendingIntent.getActivity(
                    appContext,
                    sessionId,
                    statusIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // commit() writes synchronously, so the record exists before session.commit can
                // produce a status intent that needs it.
                val savedStatus = statusStore.edit()
                    .putString(KEY_STATUS_TOKEN, statusToken)
                    .putInt(KEY_SESSION_ID, sessionId)
                    .putInt(KEY_VERSION_CODE, metadata.versionCode)
                    .commit()
                if (!savedStatus) throw IOException("install status journal is unavailable")
                session.commit(statusPendingIntent.intentSender)
            }
            update.file.delete()
            return sessionId
        } catch (exception: Exception) {
            // runCatching keeps a failed abandon from hiding the original exception.
            runCatching { packageInstaller.abandonSession(sessionId) }
            clearExpectedStatus()
            update.file.delete()
            throw exception
        }
    }

    /**
     * Needs the action, the token, this app's session id extra, the installer's session id extra
     * and the version code to all match the record. For example, if the record holds session 42
     * and the installer reports 41, the intent is rejected. With no stored token, every intent is
     * rejected.
     */
    fun isExpectedStatus(intent: Intent): Boolean {
        if (intent.action != ACTION_INSTALL_STATUS) return false
        val expectedToken = statusStore.getString(KEY_STATUS_TOKEN, null) ?: return false
        val token = intent.getStringExtra(EXTRA_STATUS_TOKEN) ?: return false
        val expectedSessionId = statusStore.getInt(KEY_SESSION_ID, -1)
        val expectedVersionCode = statusStore.getInt(KEY_VERSION_CODE, -1)
        return token == expectedToken &&
            intent.getIntExtra(EXTRA_SESSION_ID, -1) == expectedSessionId &&
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) == expectedSessionId &&
            intent.getIntExtra(EXTRA_VERSION_CODE, -1) == expectedVersionCode
    }

    fun clearExpectedStatus() {
        // apply() writes in the background and removes all three keys.
        statusStore.edit().clear().apply()
    }

    /**
     * Returns Installed once the running version reaches the target. Otherwise it returns Details
     * only if the record is for this exact version, and the session still exists, belongs to this
     * package and offers a details intent.
     */
    fun recoverExpectedSession(metadata: AppUpdateMetadata): InstallSessionRecovery {
        val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.packageManager.getPackageInfo(
                appContext.packageName,
                PackageManager.PackageInfoFlags.of(0),
            ).longVersionCode
        } else {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).longVersionCode
        }
        // For example, running version 12 against target 12 returns Installed whatever the record
        // holds.
        if (currentVersionCode >= metadata.versionCode) return InstallSessionRecovery.Installed

        // A record left by another version, for example 13 when the target is 14, is not used.
        if (statusStore.getInt(KEY_VERSION_CODE, -1) != metadata.versionCode) {
            return InstallSessionRecovery.Unavailable
        }
        val sessionId = statusStore.getInt(KEY_SESSION_ID, -1)
        val sessionInfo = packageInstaller.getSessionInfo(sessionId)
            ?: return InstallSessionRecovery.Unavailable
        if (sessionInfo.appPackageName != appContext.packageName) return InstallSessionRecovery.Unavailable
        val detailsIntent = sessionInfo.createDetailsIntent()
            ?: return InstallSessionRecovery.Unavailable
        return InstallSessionRecovery.Details(detailsIntent)
    }

    /**
     * The public names are shared with whoever reads the status intent; the preference keys stay
     * private.
     */
    companion object {
        const val ACTION_INSTALL_STATUS = "com.valtavia.daybook.action.UPDATE_INSTALL_STATUS"
        const val EXTRA_SESSION_ID = "update_session_id"
        const val EXTRA_STATUS_TOKEN = "update_status_token"
        const val EXTRA_VERSION_CODE = "update_version_code"

        private const val STATUS_PREFERENCES = "app-update-install-status"
        private const val KEY_STATUS_TOKEN = "status-token"
        private const val KEY_SESSION_ID = "session-id"
        private const val KEY_VERSION_CODE = "version-code"
    }

    /**
     * Masks each byte to 0..255 and writes two lowercase hex digits, so the byte -1 becomes "ff".
     */
    private fun ByteArray.hex(): String = joinToString(separator = "") { value ->
        String.format(Locale.ROOT, "%02x", value.toInt() and 0xff)
    }
}
