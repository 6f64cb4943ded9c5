/*
 * Confirms an edited assistant draft with the server, then commits the confirmed result to the
 * local ledger with the user's amount, payment method, receipt request and tax category. The
 * commit snapshot is read only after the server confirms. The saved message is set only if both
 * steps succeed, and a failure in either step becomes the same error.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.AssistantActionAuthorization
import com.valtavia.daybook.data.AssistantActionCommitSnapshot
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.DaybookApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun save(
    maySave: Boolean,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DaybookApi,
    proposed: AssistantProposedAction,
    authorization: AssistantActionAuthorization,
    amount: Long?,
    method: PaymentMethod,
    evidence: EvidenceType,
    tax: TaxCategory,
    repository: LedgerRepository,
    bucket: ExpenseBucket,
    date: String,
    commitSnapshot: () -> AssistantActionCommitSnapshot,
    supplyAmount: MutableState<String>,
    vatAmount: MutableState<String>,
    savedMessage: MutableState<String>,
    onAuthenticationRequired: (String) -> Unit,
) {
    // Without permission or a parsed amount nothing happens: no coroutine starts and no state
    // changes.
    if (!maySave || amount == null) return
    scope.launch {
        saving.value = true
        error.value = null
        runCatching {
            api.confirmAssistantAction(
                action = proposed,
                amount = amount,
                paymentMethod = method,
                receiptRequested = evidence == EvidenceType.RECEIPT,
                taxCategory = tax,
            )
        }.mapCatching { confirmed ->
            val snapshot = commitSnapshot()
            // The room revision, binding generation, export generation and footprint come from the
            // snapshot taken after confirmation. A throw here is caught by mapCatching, just like
            // a server failure.
            repository.commitAssistantAction(
                confirmed = confirmed,
                requested = proposed,
                amount = amount,
                paymentMethod = method,
                receiptPhotoRequested = evidence == EvidenceType.RECEIPT,
                taxCategory = tax,
                activeRoomRevision = snapshot.activeRoomRevision,
                activeRoomBindingGeneration = snapshot.activeRoomBindingGeneration,
                exportGeneration = snapshot.exportGeneration,
                localFootprint = snapshot.footprint,
            )
            savedMessage.value = AssistantActionReviewPolicy.commitSuccessMessage(alreadyCommitted = false)
        }.onFailure {
            // The generic error is set only when the auth-failure hook returns false.
            if (!notifyAssistantAuthFailure(onAuthenticationRequired, it)) {
                error.value = "기기 장부에 저장하지 못했습니다. 동기화 상태를 확인한 뒤 다시 시도해 주세요."
            }
        }
        // Reset after either outcome so the save control is usable again.
        saving.value = false
    }
}
