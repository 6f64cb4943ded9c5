/*
 * Invoked as a no-argument callback, it clears the shared document selection by setting that state
 * to null.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EffectiveDocumentEvidence

private class ClearSelectionAction(
    private val selected: MutableState<Pair<DocumentEntity, EffectiveDocumentEvidence>?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = null
    }
}
