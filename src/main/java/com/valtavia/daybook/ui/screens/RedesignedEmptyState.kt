/*
 * Shows a list page's empty message as muted 20/30 text inside a full-width FigmaCard, so every
 * redesigned page's empty state has the same look.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valtavia.daybook.ui.components.FigmaCard
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

/** The empty-list card of the redesigned pages, full width. */
@Composable
internal fun RedesignedEmptyState(message: String) {
    FigmaCard(Modifier.fillMaxWidth()) {
        Text(message, color = textMuted, style = figmaText(20, 30))
    }
}
