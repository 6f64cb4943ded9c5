package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.network.LocalMessagingEvent
import com.valtavia.daybook.ui.components.FigmaCard

/**
 * Renders one messaging-event card per index of items.
 */
private class CustomerHistoryEventItem(
    private val items: List<LocalMessagingEvent>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must match the item count.
        val event = items[index]
        FigmaCard(Modifier.fillMaxWidth(), 24.dp) {
            CustomerHistoryEventContent(event)
        }
    }
}
