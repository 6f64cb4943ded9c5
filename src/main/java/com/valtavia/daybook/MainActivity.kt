/*
 * Hosts the whole Compose UI inside an update gate and passes the activity's lifecycle on to two
 * view models. AppUpdateViewModel drives the gate and the package-install flow. Launch intents and
 * new intents that carry an install status are checked against the expected session, then turned
 * into a confirm screen, a success or a failure message. StartupEntryViewModel gets user
 * interaction from both the activity and text input, and is polled for inactivity while the
 * activity is resumed. The two photo coordinators are created in onCreate, handed down through
 * composition locals and closed in onDestroy.
 */
package com.valtavia.daybook

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valtavia.daybook.network.AppUpdatePackageInstaller
import com.valtavia.daybook.network.AppUpdateViewModel
import com.valtavia.daybook.security.AppContext
import com.valtavia.daybook.ui.DaybookApp
import com.valtavia.daybook.ui.StartupEntryViewModel
import com.valtavia.daybook.ui.TrackEntryTextInput
import com.valtavia.daybook.ui.assistant.LocalReceiptChatPhotoCoordinator
import com.valtavia.daybook.ui.assistant.ReceiptChatPhotoCoordinator
import com.valtavia.daybook.ui.screens.AppUpdateGate
import com.valtavia.daybook.ui.screens.BusinessRegistrationPhotoCoordinator
import com.valtavia.daybook.ui.screens.LocalBusinessRegistrationPhotoCoordinator
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app's one activity: the update gate first, then the startup entry tracking around the app.
 * Install status intents from [AppUpdatePackageInstaller] come back here.
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so it outlives configuration changes, while the coordinators
     * below are rebuilt for each activity instance.
     */
    private val startupEntry: StartupEntryViewModel by viewModels()
    private val appUpdate: AppUpdateViewModel by viewModels()
    private lateinit var receiptPhotos: ReceiptChatPhotoCoordinator
    private lateinit var businessPhotos: BusinessRegistrationPhotoCoordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Done before the coordinators are created and before the intent is handled, so those
        // later steps run with the resolver already set.
        AppContext.setResolver(contentResolver)
        // Both register activity result launchers, so they are made before the activity starts.
        receiptPhotos = ReceiptChatPhotoCoordinator(this)
        businessPhotos = BusinessRegistrationPhotoCoordinator(this)
        // The launching intent is checked too, because an install status can arrive in it when the
        // activity is created anew rather than through onNewIntent.
        handleInstallStatus(intent)
        setContent {
            // Each collectAsState read recomposes the gate when its flow emits, so the values
            // passed below are always the latest.
            val updateState by appUpdate.state.collectAsState()
            val contentVisible by appUpdate.appContentVisible.collectAsState()
            val pending by startupEntry.pending.collectAsState()
            val idlePending by startupEntry.idlePending.collectAsState()
            CompositionLocalProvider(
                LocalReceiptChatPhotoCoordinator provides receiptPhotos,
                LocalBusinessRegistrationPhotoCoordinator provides businessPhotos,
            ) {
                AppUpdateGate(
                    state = updateState,
                    contentVisible = contentVisible,
                    retry = appUpdate::retry,
                    continueCurrent = appUpdate::continueCurrent,
                    startUpdate = appUpdate::startUpdate,
                    cancelUpdate = appUpdate::cancelDownload,
                    openInstallPermission = {
                        try {
                            // If no activity can handle this intent, startActivity throws, and the
                            // failure is reported to the view model instead of crashing.
                            startActivity(appUpdate.installPermissionIntent())
                        } catch (_: ActivityNotFoundException) {
                            appUpdate.reportInstallPermissionOpenFailure()
                        }
                    },
                    openInstallDetails = { appUpdate.recoverInstallSession()?.let(::startActivity) },
                ) {
                    // Text input reports interaction to the same method as onUserInteraction
                    // below, so both kinds of input feed one inactivity tracker.
                    TrackEntryTextInput(onInteraction = startupEntry::reportUserInteraction) {
                        DaybookApp(pending, startupEntry::completeEntry, idlePending, startupEntry::resumeEntry)
                    }
                }
            }
        }
        // Checks for inactivity only while the activity is resumed.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    startupEntry.checkInactivity()
                    // With a 15 000 ms pause, inactivity is noticed up to about 15 seconds after
                    // it begins; the first check runs at once on each resume.
                    delay(INACTIVITY_CHECK_MILLIS)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent() in step with the status just handled.
        setIntent(intent)
        handleInstallStatus(intent)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        startupEntry.reportUserInteraction()
    }

    override fun onResume() {
        super.onResume()
        appUpdate.onAppResumed()
        // Returning from the install permission settings continues the update that asked for it.
        appUpdate.resumeAfterInstallPermission()
    }

    override fun onPause() {
        // The view model is told before super.onPause runs.
        appUpdate.onAppPaused()
        super.onPause()
    }

    override fun onDestroy() {
        // Closed before super.onDestroy; the next activity instance builds fresh coordinators in
        // onCreate.
        receiptPhotos.close()
        businessPhotos.close()
        super.onDestroy()
    }

    // Only a status matching the recorded install session is acted on.
    private fun handleInstallStatus(intent: Intent?) {
        if (intent == null || !appUpdate.isExpectedInstallStatus(intent)) return
        // A missing status extra defaults to STATUS_FAILURE, which falls to the else branch and is
        // reported as a failure.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed getParcelableExtra is used; older releases need the
                // deprecated untyped form.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // Without the confirm intent the session cannot go on, so the expectation is
                // cleared and a fixed failure message is shown.
                if (confirm == null) {
                    appUpdate.clearExpectedInstallStatus()
                    appUpdate.reportInstallFailure("설치 확인 화면을 열 수 없습니다. 업데이트를 다시 시작해 주세요.")
                } else {
                    // The expected status is not cleared here, so a later status for the same
                    // session is still accepted.
                    startActivity(confirm)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                appUpdate.clearExpectedInstallStatus()
                appUpdate.installSucceeded()
            }
            else -> {
                appUpdate.clearExpectedInstallStatus()
                // The platform's message is preferred; without one, a fixed message that includes
                // the numeric status is shown.
                appUpdate.reportInstallFailure(
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?: "업데이트를 설치하지 못했습니다. (상태 $status)",
                )
            }
        }
    }

    private companion object {
        /**
         * Poll period, in milliseconds, for checkInactivity.
         */
        const val INACTIVITY_CHECK_MILLIS = 15_000L
    }
}
