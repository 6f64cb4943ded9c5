/*
 * Gates the app's content behind an update check and runs the download, verification and install
 * flow, publishing every step as one StateFlow of AppUpdateGateState. Construction starts a check.
 * Its result either reveals content through ContinueCurrent or moves to a prompt state, from which
 * startUpdate, resumeAfterInstallPermission and continueCurrent move the flow on. A verified APK
 * waits in pendingUpdate between download and commit, so a detour to grant install permission
 * doesn't force a second download. While the app is resumed, a loop runs background checks that
 * stay silent on failure and skip versions the user already dismissed.
 */
package com.valtavia.daybook.network

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valtavia.daybook.BuildConfig
import com.valtavia.daybook.security.AppSigningCertificate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdateViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val client = AppUpdateClient()
    private val downloader = AppUpdateDownloader(application)
    private val installer = AppUpdatePackageInstaller(application)

    /**
     * The download and check jobs are kept so their isActive checks can reject overlapping starts.
     * foregroundCheckJob is held so onAppPaused can cancel it.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null
    private var foregroundCheckJob: Job? = null
    /**
     * Set once downloadAndVerify returns. It is cleared whenever stageAndCommit is attempted,
     * whether that succeeds or throws, and in continueCurrent, which also deletes the file.
     */
    private var pendingUpdate: VerifiedUpdateApk? = null
    /**
     * Highest version code the user chose to skip. Only background checks consult it, through
     * shouldPrompt.
     */
    private var dismissedVersionCode: Int? = null
    /**
     * Start time of the latest check on the monotonic elapsedRealtime clock, so wall-clock changes
     * don't shift the schedule. init sets it almost at once.
     */
    private var lastCheckMillis: Long? = null

    private val mutableState = MutableStateFlow<AppUpdateGateState>(AppUpdateGateState.Checking)
    val state: StateFlow<AppUpdateGateState> = mutableState.asStateFlow()
    /**
     * Starts false, so nothing shows until a check yields ContinueCurrent or the user calls
     * continueCurrent. Nothing here ever sets it back to false.
     */
    private val mutableAppContentVisible = MutableStateFlow(false)
    val appContentVisible: StateFlow<Boolean> = mutableAppContentVisible.asStateFlow()

    init {
        checkForUpdate()
    }

    fun retry() {
        // A repeated tap while a check runs is ignored, so two checks never race to write the same
        // state.
        if (checkJob?.isActive == true) return
        mutableState.value = AppUpdateGateState.Checking
        checkForUpdate()
    }

    fun onAppResumed() {
        // Repeated resume calls keep a single loop.
        if (foregroundCheckJob?.isActive == true) return
        // Periodically re-check while the app is in the foreground; back off for a minute when a check can't start.
        foregroundCheckJob = viewModelScope.launch {
            while (true) {
                // Waits however long the policy returns for the last check start and the current
                // time. A result of zero or less means checking now.
                val delayMillis = AppUpdateRefreshPolicy.delayUntilNextCheck(
                    lastCheckMillis,
                    SystemClock.elapsedRealtime()
                )
                if (delayMillis > 0L) delay(delayMillis)
                // A true result means a check was launched and lastCheckMillis was just reset, so
                // the next delay counts from it. The loop doesn't wait for that check to finish.
                if (!checkForUpdateInBackground()) delay(60_000L)
            }
        }
    }

    fun onAppPaused() {
        // Cancellation takes effect at the loop's next delay.
        foregroundCheckJob?.cancel()
        foregroundCheckJob = null
    }

    fun continueCurrent() {
        // Only these states carry an offer to dismiss. Continuing from CheckFailed, for example,
        // records nothing.
        val updateVersion = when (val current = mutableState.value) {
            is AppUpdateGateState.UpdateAvailable -> current.metadata.versionCode
            is AppUpdateGateState.Incompatible -> current.metadata.versionCode
            is AppUpdateGateState.InstallPermissionRequired -> current.metadata.versionCode
            else -> null
        }
        updateVersion?.let { versionCode ->
            dismissedVersionCode = maxOf(dismissedVersionCode ?: 0, versionCode)
        }
        // Stopping the download and deleting any verified file means a skipped update can't be
        // committed later.
        downloadJob?.cancel()
        pendingUpdate?.file?.delete()
        pendingUpdate = null
        mutableAppContentVisible.value = true
        mutableState.value = AppUpdateGateState.ContinueCurrent
    }

    fun startUpdate() {
        // Acts only from UpdateAvailable, so taps after Downloading is shown do nothing.
        val metadata = (mutableState.value as? AppUpdateGateState.UpdateAvailable)?.metadata ?: return
        // Permission is checked before downloading, so the user is sent to settings first.
        if (!installer.canRequestPackageInstalls()) {
            mutableState.value = AppUpdateGateState.InstallPermissionRequired(metadata)
            return
        }
        beginDownload(metadata)
    }

    /**
     * If opening this intent fails, the UI reports it through reportInstallPermissionOpenFailure.
     */
    fun installPermissionIntent(): Intent = installer.permissionSettingsIntent()

    fun resumeAfterInstallPermission() {
        val metadata = (mutableState.value as? AppUpdateGateState.InstallPermissionRequired)?.metadata ?: return
        // If the user returns without granting permission, the state stays
        // InstallPermissionRequired and the prompt remains.
        if (!installer.canRequestPackageInstalls()) return
        val pending = pendingUpdate
        // A null pending means permission was missing before any download, from startUpdate.
        // Otherwise beginDownload already verified the file, and it is committed without fetching
        // it again.
        if (pending == null) {
            beginDownload(metadata)
        } else {
            commitVerified(pending)
        }
    }

    fun cancelDownload() {
        val metadata = when (val current = mutableState.value) {
            is AppUpdateGateState.Downloading -> current.metadata
            is AppUpdateGateState.Verifying -> current.metadata
            else -> return
        }
        downloadJob?.cancel()
        // Partial data is cleared because the shown message promises the next attempt restarts
        // from the beginning.
        downloader.clear(metadata)
        mutableState.value = AppUpdateGateState.UpdateAvailable(
            metadata = metadata,
            error = "다운로드를 취소했습니다. 다시 누르면 처음부터 받을 수 있습니다."
        )
    }

    fun installSucceeded() {
        // If a check is already running, retry returns early and this Checking value stays until
        // that check finishes.
        mutableState.value = AppUpdateGateState.Checking
        retry()
    }

    fun reportInstallFailure(message: String) {
        val metadata = when (val current = mutableState.value) {
            is AppUpdateGateState.Installing -> current.metadata
            is AppUpdateGateState.InstallPermissionRequired -> current.metadata
            else -> null
        }
        // From Installing or InstallPermissionRequired, failure returns to the offer with the
        // message. Any other state has no metadata to offer, so it becomes CheckFailed.
        mutableState.value = metadata?.let { AppUpdateGateState.UpdateAvailable(it, message) }
            ?: AppUpdateGateState.CheckFailed(message)
    }

    fun reportInstallPermissionOpenFailure() {
        val metadata = (mutableState.value as? AppUpdateGateState.InstallPermissionRequired)?.metadata ?: return
        mutableState.value = AppUpdateGateState.UpdateAvailable(
            metadata = metadata,
            error = "이 태블릿에서 앱 설치 권한 설정을 열 수 없습니다. 기기 관리자에게 문의해 주세요."
        )
    }

    fun isExpectedInstallStatus(intent: Intent): Boolean = installer.isExpectedStatus(intent)

    fun clearExpectedInstallStatus() {
        installer.clearExpectedStatus()
    }

    /**
     * Only a Details result hands an intent back to the caller. Installed and Unavailable settle
     * the state here and return null.
     */
    fun recoverInstallSession(): Intent? {
        val metadata = (mutableState.value as? AppUpdateGateState.Installing)?.metadata ?: return null
        return when (val recovery = installer.recoverExpectedSession(metadata)) {
            InstallSessionRecovery.Installed -> {
                installer.clearExpectedStatus()
                mutableState.value = AppUpdateGateState.Checking
                // A fresh foreground check decides what to show after the install.
                checkForUpdate()
                null
            }
            InstallSessionRecovery.Unavailable -> {
                installer.clearExpectedStatus()
                mutableState.value = AppUpdateGateState.UpdateAvailable(
                    metadata = metadata,
                    error = "Android 설치 세션을 찾지 못했습니다. 업데이트를 다시 시작해 주세요."
                )
                null
            }
            is InstallSessionRecovery.Details -> recovery.intent
        }
    }

    private fun beginDownload(metadata: AppUpdateMetadata) {
        // One download at a time. Progress of a running download isn't restarted.
        if (downloadJob?.isActive == true) return
        downloadJob = viewModelScope.launch {
            // This coroutine's own Job, used below as parent for callback coroutines. The local
            // name shadows the field.
            val downloadJob = coroutineContext[Job] ?: return@launch
            try {
                mutableState.value = AppUpdateGateState.Downloading(metadata, 0L, metadata.sizeBytes)
                // Progress callbacks run as children of this download job, so cancelling it stops state updates too.
                val verified = downloader.downloadAndVerify(
                    metadata = metadata,
                    onProgress = { downloaded, total ->
                        viewModelScope.launch(downloadJob) {
                            // Progress only overwrites Downloading for the same metadata. A late
                            // callback arriving after Verifying fails the cast and changes
                            // nothing.
                            val current = mutableState.value as? AppUpdateGateState.Downloading
                            if (current?.metadata == metadata) {
                                mutableState.value = AppUpdateGateState.Downloading(metadata, downloaded, total)
                            }
                        }
                    },
                    onVerifying = {
                        viewModelScope.launch(downloadJob) {
                            // Moves to Verifying only from Downloading of this update, so it
                            // cannot undo a cancellation that already switched to UpdateAvailable.
                            if ((mutableState.value as? AppUpdateGateState.Downloading)?.metadata == metadata) {
                                mutableState.value = AppUpdateGateState.Verifying(metadata)
                            }
                        }
                    }
                )
                // Stored before the permission check so resumeAfterInstallPermission can commit it
                // later.
                pendingUpdate = verified
                if (installer.canRequestPackageInstalls()) {
                    commitVerified(verified)
                } else {
                    mutableState.value = AppUpdateGateState.InstallPermissionRequired(metadata)
                }
            } catch (error: CancellationException) {
                // Cancellation from cancelDownload or continueCurrent is rethrown, not reported as
                // an error, so the state those methods set stays.
                throw error
            } catch (_: Exception) {
                mutableState.value = AppUpdateGateState.UpdateAvailable(
                    metadata = metadata,
                    error = "업데이트 파일을 안전하게 확인하지 못했습니다. 네트워크를 확인한 뒤 다시 시도해 주세요."
                )
            }
        }
    }

    private fun commitVerified(verified: VerifiedUpdateApk) {
        // Runs synchronously, either inside the download coroutine or from
        // resumeAfterInstallPermission.
        try {
            installer.stageAndCommit(verified)
            pendingUpdate = null
            mutableState.value = AppUpdateGateState.Installing(verified.metadata)
        } catch (_: Exception) {
            // Cleared on failure too, so a failed stage needs a fresh download.
            pendingUpdate = null
            mutableState.value = AppUpdateGateState.UpdateAvailable(
                metadata = verified.metadata,
                error = "Android 설치 준비를 완료하지 못했습니다. 저장 공간과 설치 권한을 확인해 주세요."
            )
        }
    }

    private fun checkForUpdate(background: Boolean = false) {
        // Set at the start, so failed attempts also count toward the background spacing.
        lastCheckMillis = SystemClock.elapsedRealtime()
        checkJob = viewModelScope.launch {
            try {
                // The installed signing certificate's hash is passed to client.latest.
                val signingFingerprint = AppSigningCertificate.installedSha256(getApplication<Application>())
                // After 8.5 seconds this throws TimeoutCancellationException. It must be caught
                // before the broader CancellationException it extends, or timeouts would be
                // rethrown silently.
                val metadata = withTimeout(8_500L) { client.latest(signingFingerprint) }
                val decision = AppUpdatePolicy.decide(
                    currentVersionCode = BuildConfig.VERSION_CODE,
                    deviceSdk = Build.VERSION.SDK_INT,
                    metadata = metadata
                )
                // Background checks only prompt for versions the user hasn't already dismissed.
                val nextState = when (decision) {
                    AppUpdateDecision.Current -> AppUpdateGateState.ContinueCurrent
                    is AppUpdateDecision.Available -> {
                        // Foreground checks always prompt. Background checks prompt only when
                        // shouldPrompt agrees, given the dismissed version.
                        if (!background || AppUpdateRefreshPolicy.shouldPrompt(
                                decision.metadata.versionCode,
                                dismissedVersionCode
                            )
                        ) {
                            AppUpdateGateState.UpdateAvailable(decision.metadata)
                        } else {
                            AppUpdateGateState.ContinueCurrent
                        }
                    }
                    is AppUpdateDecision.Incompatible -> {
                        if (!background || AppUpdateRefreshPolicy.shouldPrompt(
                                decision.metadata.versionCode,
                                dismissedVersionCode
                            )
                        ) {
                            AppUpdateGateState.Incompatible(decision.metadata)
                        } else {
                            AppUpdateGateState.ContinueCurrent
                        }
                    }
                }
                // Content becomes visible before the state is published, so observers of
                // ContinueCurrent already find it shown.
                if (nextState == AppUpdateGateState.ContinueCurrent) {
                    mutableAppContentVisible.value = true
                }
                mutableState.value = nextState
            } catch (_: TimeoutCancellationException) {
                // A background timeout leaves ContinueCurrent in place, so the user isn't
                // interrupted.
                if (!background) {
                    mutableState.value = AppUpdateGateState.CheckFailed(
                        "업데이트 확인 시간이 초과됐습니다. 인터넷 연결을 확인하고 다시 시도하거나 현재 버전을 계속 사용할 수 있습니다."
                    )
                }
            } catch (error: CancellationException) {
                // Scope cancellation, as when the ViewModel is cleared, propagates normally.
                throw error
            } catch (_: Exception) {
                // Other background failures are equally silent.
                if (!background) {
                    mutableState.value = AppUpdateGateState.CheckFailed(
                        "업데이트 정보를 확인하지 못했습니다. 인터넷 연결을 확인하고 다시 시도하거나 현재 버전을 계속 사용할 수 있습니다."
                    )
                }
            }
        }
    }

    private fun checkForUpdateInBackground(): Boolean {
        // Refreshes only while content is visible, no prompt or install state is showing, and no
        // check or download runs, so a background result never replaces an in-progress flow.
        val shouldRefresh = mutableAppContentVisible.value &&
            mutableState.value == AppUpdateGateState.ContinueCurrent &&
            checkJob?.isActive != true &&
            downloadJob?.isActive != true
        if (!shouldRefresh) return false
        checkForUpdate(background = true)
        return true
    }
}
