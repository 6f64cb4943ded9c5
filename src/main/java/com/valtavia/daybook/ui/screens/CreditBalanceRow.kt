/*
 * Shows one customer's outstanding credit as the customer name and won-formatted balance next to a
 * settle button, arranged by AdaptiveRow. Tapping the button passes SheetAction.Collect with the
 * whole CustomerBalance to onSheet, so the caller decides which sheet opens. Because it extends
 * ColumnScope, it can only be called inside a Column.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.won
import com.valtavia.daybook.ui.theme.textMuted

@Composable
internal fun ColumnScope.CreditBalanceRow(
    customer: CustomerBalance,
    onSheet: (SheetAction) -> Unit,
) {
    // Both children take the itemModifier that AdaptiveRow supplies, so its sizing applies equally
    // to the text block and the button.
    AdaptiveRow(
        modifier = Modifier.fillMaxWidth(),
        spacing = 8.dp,
    ) { itemModifier ->
        Column(modifier = itemModifier) {
            Text(customer.customerName, fontWeight = FontWeight.Bold)
            Text("남은 외상 ${won(customer.balance)}", color = textMuted)
        }
        // The button adds a 48dp minimum height on top of itemModifier.
        Button(
            onClick = { onSheet(SheetAction.Collect(customer)) },
            modifier = itemModifier.heightIn(min = 48.dp),
        ) {
            Text("정산")
        }
    }
}
