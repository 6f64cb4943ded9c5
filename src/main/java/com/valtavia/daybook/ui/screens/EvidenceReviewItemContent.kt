package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.ReceiptAttachmentRepository

private class EvidenceReviewItemContent(
    private val entities: List<DocumentEntity>,
    private val proofs: Map<String, EffectiveDocumentEvidence>,
    private val selectedId: String?,
    private val documents: List<DocumentEntity>,
    private val repo: LedgerRepository,
    private val attachments: ReceiptAttachmentRepository,
    private val canWrite: Boolean,
    private val selected: MutableState<String?>,
    private val completed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each visible row is built from its index; proof is null when the entity has no entry in
        // proofs.
        val entity = entities[index]
        val proof = proofs[entity.id]
        // Only the selected entity opens the editable form, and all other rows show a card.
        if (selectedId == entity.id) {
            EvidenceReviewForm(
                entity,
                remainingDocumentAmount(entity, documents),
                proof,
                repo,
                attachments,
                canWrite,
                remember { { selected.value = null } },
            )
        } else {
            EvidenceRecordCard(
                entity,
                remainingDocumentAmount(entity, documents),
                proof,
                completed.value,
                remember(entity, proof) { { selected.value = entity.id } },
            )
        }
    }
}
