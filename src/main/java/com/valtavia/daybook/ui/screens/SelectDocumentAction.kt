/*
 * Invoked as a no-argument callback, it stores the given document and its evidence together as one
 * pair in the shared selection state.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EffectiveDocumentEvidence

private class SelectDocumentAction(
    private val document: DocumentEntity,
    private val proof: EffectiveDocumentEvidence,
    private val selected: MutableState<Pair<DocumentEntity, EffectiveDocumentEvidence>?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = document to proof
    }
}
