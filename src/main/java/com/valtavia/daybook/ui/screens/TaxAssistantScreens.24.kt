package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantFact
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.displaySp
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

// Summary row for one tax assistant fact: lays out the label and value, stacking them
// in a column on narrow screens or large font scales.
@Composable
private fun AssistantSummaryFactRow(fact: AssistantFact, supportingText: String? = null) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        val amount = assistantMoneyValue(fact.value)
        // Only KRW facts are reformatted as won. If such a value can't be read as an amount, a
        // fixed prompt is shown instead of the raw text.
        val formattedValue = if (fact.unit == "KRW") {
            amount?.let(::readableWon) ?: "금액 확인 필요"
        } else {
            fact.value
        }
        // The amount is parsed for every fact, not just KRW ones, so any value that reads as a
        // negative number turns red whatever its unit.
        val valueColor = if (amount != null && amount < 0) expenseRed else textStrong
        // Below 360dp, or at a font scale of 1.3 or more, the value moves under the label so the
        // two don't crowd each other.
        if (maxWidth < 360.dp || LocalDensity.current.fontScale >= 1.3f) {
            Column {
                Text(fact.label, color = textMuted, fontSize = 13.displaySp)
                if (supportingText != null) Text(supportingText, color = textMuted, fontSize = 11.displaySp)
                Text(
                    formattedValue,
                    color = valueColor,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted label column takes only the width left after the value, so the
                // label wraps and the value keeps its full width.
                Column(Modifier.weight(1f)) {
                    Text(fact.label, color = textMuted, fontSize = 13.displaySp)
                    if (supportingText != null) Text(supportingText, color = textMuted, fontSize = 11.displaySp)
                }
                Text(formattedValue, color = valueColor, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
