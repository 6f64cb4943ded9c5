/*
 * Renders one collection record as a column with the customer name and a muted line of business
 * date and amount, followed by a reversal button, using the modifier its caller passes in. A click
 * does not open a sheet here. Instead, ReverseCollectionClick hands SheetAction.ReverseCollection
 * for this record to the open callback.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.ui.components.won
import com.valtavia.daybook.ui.theme.textMuted

private class CollectionRecordItem(
    private val open: (SheetAction) -> Unit,
    private val record: CollectionRecord,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(itemModifier: Modifier) {
        Column(modifier = itemModifier) {
            Text(record.customerName)
            Text("${record.businessDate} · 받은 돈 ${won(record.amount)}", color = textMuted)
        }
        // Keyed on open and record, so recompositions with equal keys reuse the same handler
        // object instead of building a new one.
        val onClick = remember(open, record) {
            ReverseCollectionClick(open, record)
        }
        // The heightIn bound keeps the button at least 48dp tall even when its label is short.
        TextButton(
            onClick = onClick,
            modifier = itemModifier.heightIn(min = 48.dp),
        ) { Text("v10 역분개") }
    }
}
