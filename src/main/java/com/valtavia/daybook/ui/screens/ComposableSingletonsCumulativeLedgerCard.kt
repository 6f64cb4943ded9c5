/*
 * Provides one fixed header lambda for a cumulative ledger card, built once with the object and
 * shared by every use.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.theme.figmaText

internal object ComposableSingletonsCumulativeLedgerCard {
    /**
     * Color.White is passed directly instead of coming from the theme, so the header stays white
     * whatever content colour surrounds it.
     */
    val cardHeader: @Composable () -> Unit = {
        Text(
            text = "올해 1월 1일부터",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = Color.White,
            style = figmaText(18, 26, FontWeight.Bold),
        )
    }
}
