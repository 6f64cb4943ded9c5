/*
 * Renders the CollectionRecord at index i as a full-width card. Inside it, an AdaptiveRow with
 * 8.dp spacing hosts CreditRecordRow, which gets the record and the open callback for raising a
 * SheetAction.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.AppCard

class CollectionRecordItem(
    private val items: List<CollectionRecord>,
    private val open: (SheetAction) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; List.get throws IndexOutOfBoundsException otherwise.
        val record = items[i]
        AppCard(modifier = Modifier.fillMaxWidth()) {
            AdaptiveRow(modifier = Modifier.fillMaxWidth(), spacing = 8.dp) {
                CreditRecordRow(open, record)
            }
        }
    }
}
