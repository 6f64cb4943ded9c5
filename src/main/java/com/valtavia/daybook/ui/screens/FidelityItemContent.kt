package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.ui.theme.figmaText

internal class FidelityItemContent(
    private val items: List<DocumentEntity>,
    private val repo: LedgerRepository?,
    private val detail: MutableState<DocumentEntity?>,
    private val open: (SheetAction) -> Unit,
    private val canWrite: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val document = items[i]
        // Keyed on the document id, so the open/closed state resets when a different document
        // lands at this index.
        var actionsVisible by
            remember(document.id) { mutableStateOf(false) }
        OverviewLedgerRow(
            activity = document.asLedgerActivity(),
            onClick = {
                if (repo != null) {
                    detail.value = document
                } else {
                    actionsVisible = !actionsVisible
                }
            },
            refined = true,
            showChrome = true,
        ) {
            // Only sale rows get the action button, and only while expanded.
            if (actionsVisible && document.kind == DocumentKind.SALE) {
                TextButton(
                    onClick = { open(SheetAction.ReverseSale(document)) },
                    enabled = canWrite && document.confirmedSeq != null,
                ) {
                    Text(
                        if (document.confirmedSeq == null) {
                            "\uB3D9\uAE30\uD654 \uD6C4 \uD658\uBD88 \uAC00\uB2A5"
                        } else {
                            "\uBC18\uD488\u00B7\uD658\uBD88"
                        },
                        style = figmaText(18, 26, FontWeight.Bold),
                    )
                }
            }
        }
    }
}
