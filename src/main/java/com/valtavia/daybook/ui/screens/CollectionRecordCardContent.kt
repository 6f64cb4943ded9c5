package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.ui.components.readableWon

private class CollectionRecordCardContent(
    private val row: CollectionRecord,
    private val openSheet: (SheetAction) -> Unit,
    private val canWrite: Boolean,
) : (@Composable ColumnScope.() -> Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("${row.customerName} · ${row.businessDate} · ${readableWon(row.amount)}")
        // Keyed on openSheet and row, so recompositions reuse one click lambda for the same
        // record.
        val onCancel = remember(openSheet, row) {
            { openSheet(SheetAction.ReverseCollection(row)) }
        }
        // Write permission is the only condition for cancelling; the record itself adds none.
        CreditButton(
            text = "회수 취소",
            onClick = onCancel,
            enabled = canWrite,
        )
    }
}
