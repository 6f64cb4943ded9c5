package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

/**
 * Draws one tax calculation line. As an extension on BoxWithConstraintsScope it can read maxWidth,
 * so it can only be called inside a BoxWithConstraints.
 */
@Composable
private fun BoxWithConstraintsScope.taxCalculationRowContent(
    label: String,
    isTotal: Boolean,
    amount: Long,
    amountColor: androidx.compose.ui.graphics.Color,
) {
    // Only the label colour follows isTotal; the amount colour always comes from the caller.
    val labelColor = if (isTotal) brandBlue else textStrong
    // Narrow layouts stack the label above the amount; wider ones place them side by side.
    if (maxWidth < 520.dp) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                label,
                style = figmaText(22, 32, if (isTotal) FontWeight.Bold else FontWeight.Medium),
                color = labelColor,
            )
            // A total amount gets the larger figmaText values (36/44 against 28/36) so it stands
            // out from the other lines.
            Text(
                readableWon(amount),
                modifier = Modifier.padding(top = 4.dp),
                style = figmaText(if (isTotal) 36 else 28, if (isTotal) 44 else 36, FontWeight.Bold),
                color = amountColor,
            )
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all leftover width, pushing the amount to the end; a long
            // label wraps instead of squeezing the amount.
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = figmaText(22, 32, if (isTotal) FontWeight.Bold else FontWeight.Medium),
                color = labelColor,
            )
            Text(
                readableWon(amount),
                style = figmaText(if (isTotal) 36 else 28, if (isTotal) 44 else 36, FontWeight.Bold),
                color = amountColor,
            )
        }
    }
}

/**
 * Unselected chips are white with muted text; selected chips swap to brand blue with white text.
 */
@Composable
private fun taxFilterChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    containerColor = Color.White,
    labelColor = textMuted,
    selectedContainerColor = brandBlue,
    selectedLabelColor = Color.White,
)
