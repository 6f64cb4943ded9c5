/*
 * Renders one lazy-list row by wrapping the record at the given index in a full-width card whose
 * body ItemCardContent draws.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.ui.components.FigmaCard

/**
 * LazyColumn item body: a full-width Figma-style card for the collection
 * record at [index].
 */
@Composable
fun LazyItemScope.ItemContent(
    items: List<CollectionRecord>,
    open: (CollectionRecord) -> Unit,
    canWrite: Boolean,
    index: Int
) {
    FigmaCard(modifier = Modifier.fillMaxWidth()) {
        // Index must lie within items, or the list lookup throws.
        ItemCardContent(items[index], open, canWrite)
    }
}
