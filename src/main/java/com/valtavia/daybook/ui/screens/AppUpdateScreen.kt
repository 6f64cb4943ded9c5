/*
 * Shows update-check, update-prompt and update-progress screens over or instead of the app's
 * content, chosen by the current AppUpdateGateState. AppUpdateGate picks the screen for each state
 * and passes its callbacks on to buttons and back presses. The two private helpers draw the
 * dialogs. When the app content is hidden, each helper wraps its dialog in a full-screen
 * background Surface so the app is never visible behind it. The gate keeps no state of its own;
 * only the progress dialog remembers a timer flag.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.valtavia.daybook.network.AppUpdateGateState
import com.valtavia.daybook.ui.theme.DaybookTheme

import kotlinx.coroutines.delay

@Composable
fun AppUpdateGate(
    state: AppUpdateGateState,
    contentVisible: Boolean,
    retry: () -> Unit,
    continueCurrent: () -> Unit,
    startUpdate: () -> Unit,
    cancelUpdate: () -> Unit,
    openInstallPermission: () -> Unit,
    openInstallDetails: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Content is composed when the caller marks it visible or once the gate reaches
    // ContinueCurrent, so ContinueCurrent always reveals the app even if contentVisible is false.
    // In every other state with contentVisible false, the app stays hidden.
    if (contentVisible || state == AppUpdateGateState.ContinueCurrent) {
        content()
    }

    when (state) {
        // The check is settled, so nothing is drawn over the content.
        AppUpdateGateState.ContinueCurrent -> Unit
        AppUpdateGateState.Checking -> DaybookTheme {
            // If content is already visible, checking draws nothing, so the check runs silently
            // behind the app; the full-screen progress page appears only when the app is hidden.
            if (!contentVisible) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                    ) {
                        Text("업데이트 확인 중입니다…")
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
        is AppUpdateGateState.CheckFailed -> DaybookTheme {
            // coverApp is the inverse of contentVisible in every branch, so a hidden app gets an
            // opaque backdrop behind the dialog.
            AppUpdateDialog(
                coverApp = !contentVisible,
                title = "업데이트 확인에 실패했습니다",
                message = state.message,
                confirmLabel = "다시 시도",
                confirm = retry,
                dismissLabel = "현재 버전 계속 사용",
                dismiss = continueCurrent,
            )
        }
        is AppUpdateGateState.UpdateAvailable -> DaybookTheme {
            // A non-null error marks a failed earlier attempt. Title, message and confirm label
            // change, but confirm still calls startUpdate, so the retry restarts the same update.
            AppUpdateDialog(
                coverApp = !contentVisible,
                title = if (state.error == null) "업데이트가 있습니다" else "업데이트를 완료하지 못했습니다",
                message = state.error ?: "새 버전 ${state.metadata.versionName}으로 업데이트하시겠습니까?",
                confirmLabel = if (state.error == null) "확인" else "다시 시도",
                confirm = startUpdate,
                dismissLabel = "취소",
                dismiss = continueCurrent,
            )
        }
        is AppUpdateGateState.InstallPermissionRequired -> DaybookTheme {
            AppUpdateDialog(
                coverApp = !contentVisible,
                title = "업데이트 설치를 허용해 주세요",
                message = "Android 설정에서 ‘이 출처 허용’을 켜고 돌아오면 업데이트가 이어집니다.",
                confirmLabel = "설치 권한 설정",
                confirm = openInstallPermission,
                dismissLabel = "취소",
                dismiss = continueCurrent,
            )
        }
        is AppUpdateGateState.Downloading,
        is AppUpdateGateState.Verifying,
        is AppUpdateGateState.Installing -> DaybookTheme {
            // All three in-progress states share one dialog, which tells them apart by their
            // runtime type.
            AppUpdateProgressDialog(
                state = state,
                coverApp = !contentVisible,
                cancelUpdate = cancelUpdate,
                openInstallDetails = openInstallDetails,
            )
        }
        is AppUpdateGateState.Incompatible -> DaybookTheme {
            // This dialog offers no dismiss button, so onBack is passed explicitly. Otherwise it
            // would default to the null dismiss, and the back key would do nothing.
            AppUpdateDialog(
                coverApp = !contentVisible,
                title = "현재 기기에서는 새 버전을 설치할 수 없습니다",
                message = "새 버전 ${state.metadata.versionName}은 Android API ${state.metadata.minSdk} 이상이 필요합니다. 현재 버전으로 계속 사용할 수 있습니다.",
                confirmLabel = "현재 버전 계속 사용",
                confirm = continueCurrent,
                dismissLabel = null,
                dismiss = null,
                onBack = continueCurrent,
            )
        }
    }
}

@Composable
private fun AppUpdateProgressDialog(
    state: AppUpdateGateState,
    coverApp: Boolean,
    cancelUpdate: () -> Unit,
    openInstallDetails: () -> Unit,
) {
    // This is null for Verifying and Installing, which hides the percentage, the cancel button and
    // back-to-cancel.
    val downloading = state as? AppUpdateGateState.Downloading
    val installing = state is AppUpdateGateState.Installing
    // Keying remember on installing resets the flag to false each time the state enters or leaves
    // Installing.
    var showInstallRecovery by remember(installing) { mutableStateOf(false) }
    // Offer the install details action if installation takes too long.
    LaunchedEffect(installing) {
        if (installing) {
            // The effect is keyed on installing, so leaving Installing within 15 seconds cancels
            // the delay and the flag is never set.
            delay(15_000)
            showInstallRecovery = true
        }
    }

    val dialogContent = @Composable {
        AlertDialog(
            onDismissRequest = {
                if (downloading != null) {
                    cancelUpdate()
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false),
            title = { Text("업데이트 중입니다") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    if (downloading != null) {
                        // For example, 5,000,000 of 20,000,000 bytes gives 0.25, shown as 25%. A
                        // totalBytes of zero or less shows 0 and avoids dividing by zero. coerceIn
                        // keeps the bar within 0 to 1 if downloadedBytes exceeds the total.
                        val progress = if (downloading.totalBytes > 0) {
                            (downloading.downloadedBytes.toFloat() / downloading.totalBytes).coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                        LinearProgressIndicator(progress = { progress })
                        Text("다운로드 중 · ${(progress * 100).toInt()}%")
                    } else {
                        // Verifying and installing have no byte count, so the bar is
                        // indeterminate.
                        LinearProgressIndicator()
                        Text(if (installing) "설치 중입니다. 잠시만 기다려 주세요." else "잠시만 기다려 주세요.")
                    }
                }
            },
            confirmButton = {
                if (installing && showInstallRecovery) {
                    // The recovery action appears only after 15 seconds of continuous Installing.
                    TextButton(onClick = openInstallDetails) { Text("문제 해결") }
                }
            },
            dismissButton = {
                if (downloading != null) {
                    TextButton(onClick = cancelUpdate) { Text("취소") }
                }
            },
            modifier = Modifier.padding(4.dp),
        )
    }

    // Same backdrop rule as AppUpdateDialog: an opaque page when the app is hidden, a plain dialog
    // otherwise.
    if (coverApp) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            dialogContent()
        }
    } else {
        dialogContent()
    }
}

@Composable
private fun AppUpdateDialog(
    coverApp: Boolean,
    title: String,
    message: String,
    confirmLabel: String,
    confirm: () -> Unit,
    dismissLabel: String? = null,
    dismiss: (() -> Unit)? = null,
    onBack: (() -> Unit)? = dismiss,
) {
    val content = @Composable {
        AlertDialog(
            onDismissRequest = { onBack?.invoke() },
            properties = DialogProperties(dismissOnClickOutside = false),
            title = { Text(title) },
            text = {
                Text(
                    message,
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                )
            },
            confirmButton = { Button(onClick = confirm) { Text(confirmLabel) } },
            dismissButton = {
                if (dismissLabel != null && dismiss != null) {
                    // The dismiss button is drawn only when both a label and a callback are given.
                    TextButton(onClick = dismiss) { Text(dismissLabel) }
                }
            },
            modifier = Modifier.padding(4.dp),
        )
    }

    if (coverApp) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            content()
        }
    } else {
        content()
    }
}
