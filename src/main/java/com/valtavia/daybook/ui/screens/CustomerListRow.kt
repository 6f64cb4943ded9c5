package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.ui.components.AppCard

class CustomerListRow(
    private val items: List<CustomerListItem>,
    private val open: (SheetAction) -> Unit,
) {
    /**
     * Draws customer i as a full-width card and passes open to it unchanged. i must be within
     * items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        AppCard(modifier = Modifier.fillMaxWidth()) {
            CustomerListItemCard(open, item)
        }
    }
}
