package com.valtavia.daybook.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.screens.BusinessRegistrationPhotoCoordinator
import com.valtavia.daybook.ui.screens.BusinessRegistrationSourcePhase
import com.valtavia.daybook.ui.screens.BusinessRegistrationWorkspace

import java.util.UUID

import kotlinx.coroutines.flow.first

/** Handles a pending camera/file source once the business registration workspace is no longer busy. */
internal class BusinessPhotoReturnHandler(
    private val businessPhotos: BusinessRegistrationPhotoCoordinator?,
    private val scopeKey: String,
    private val navigation: DaybookNavigationState,
    private val businessWorkspace: BusinessRegistrationWorkspace,
    private val onStartupEntryComplete: () -> Unit,
    private val onIdleEntryComplete: () -> Unit,
    private val extraScreen: MutableState<String?>,
    private val assistantMode: AssistantMode,
    private val assistantPreferences: SharedPreferences,
    private val restored: RestoredUser,
    private val assistantModeName: MutableState<String>,
) {
    suspend fun run() {
        val coordinator = businessPhotos ?: return
        // Cheap early exit before waiting on the workspace.
        if (!coordinator.shouldResume(scopeKey)) return
        // snapshotFlow emits the current value first, so this returns at once when not busy.
        snapshotFlow { businessWorkspace.busy }.first { !it }
        // Checked again because the pending return may have been consumed while waiting.
        if (!coordinator.shouldResume(scopeKey)) return
        extraScreen.value = null
        navigation.navigateTo(Page.SETTINGS)
        selectAssistantMode(assistantMode, assistantPreferences, restored, assistantModeName, AssistantMode.MANUAL)
        // A fresh random id makes each return a distinct open-store request.
        businessWorkspace.setOpenStoreRequest(UUID.randomUUID().toString())
        onStartupEntryComplete()
        onIdleEntryComplete()
        val pending = coordinator.pendingFor(scopeKey)
        // Only a READY source is read. Any other phase, or no pending source, only shows a
        // message.
        if (pending?.phase == BusinessRegistrationSourcePhase.READY) businessWorkspace.readSource(coordinator, pending.id)
        else businessWorkspace.setMessage("촬영 또는 파일 선택을 마쳤습니다. 매장 정보는 바뀌지 않았습니다.")
        // Runs last, after the source is read or the message is set.
        coordinator.consumeReturn(scopeKey)
    }
}
