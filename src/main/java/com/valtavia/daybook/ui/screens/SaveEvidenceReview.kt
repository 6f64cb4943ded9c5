/*
 * Saves one document's edited evidence review through the ledger repository, reading every field
 * from the dialog's Compose state. On success it clears the dirty flag and closes. On failure the
 * dialog stays open with a ledger-save message, and the busy flag is cleared either way.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.EvidenceReviewMethod
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.ui.components.UserFacingFlow
import com.valtavia.daybook.ui.components.userFacingFailure
import java.util.concurrent.CancellationException

internal suspend fun saveEvidenceReview(
    repo: LedgerRepository,
    document: DocumentEntity,
    initial: EffectiveDocumentEvidence?,
    onClose: () -> Unit,
    evidenceType: MutableState<EvidenceType>,
    reference: MutableState<String>,
    attachmentId: MutableState<String?>,
    attachmentHash: MutableState<String?>,
    deductibility: MutableState<Deductibility>,
    dirty: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Sends the edited evidence's revision, or 0 when none exists. A blank reference such as "
        // " becomes null, and a set attachment id selects ATTACHMENT review, otherwise MANUAL.
        repo.reviewDocumentEvidence(
            document = document,
            expectedRevision = initial?.revision ?: 0L,
            evidenceType = evidenceType.value,
            reference = reference.value.takeIf { it.isNotBlank() },
            attachmentId = attachmentId.value,
            attachmentSha256 = attachmentHash.value,
            reviewMethod = if (attachmentId.value == null) EvidenceReviewMethod.MANUAL else EvidenceReviewMethod.ATTACHMENT,
            deductibility = deductibility.value,
        )
        // Runs only after the save returns, so a failed save keeps the edits marked unsaved.
        dirty.value = false
        onClose()
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing a save error.
        throw cancelled
    } catch (failure: Exception) {
        message.value = userFacingFailure(UserFacingFlow.LEDGER_SAVE, failure)
    } finally {
        busy.value = false
    }
}
