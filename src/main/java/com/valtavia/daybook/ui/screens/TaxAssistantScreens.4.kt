package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textStrong

private val TaxDesignNavy = Color(0xFF0B2A73)

@Composable
private fun TaxHeroCard(label: String, amount: Long, supporting: String) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = TaxDesignNavy,
        shadowElevation = 6.dp,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 190.dp)
                .padding(horizontal = 48.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, color = Color(0xFFD6DFF7), style = figmaText(22, 32, FontWeight.Medium))
            Text(readableWon(amount), color = Color.White, style = figmaText(56, 64, FontWeight.Bold))
            Text(supporting, color = Color(0xFFD6DFF7), style = figmaText(20, 30))
        }
    }
}

/**
 * strong draws a divided, centered total; otherwise it draws a single-line label and amount.
 */
@Composable
private fun TaxCalculationRow(
    label: String,
    value: Long,
    color: Color = textStrong,
    strong: Boolean = false,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        val rowWidth = maxWidth
        // Capped at 620dp so the rule above the total doesn't stretch on wide screens.
        val divider = (rowWidth - 32.dp).coerceAtMost(620.dp)
        // Example: a 400dp row gives valueBox 344dp, labelBox about 192.6dp and about 151.4dp for
        // the value. From 616dp upward it stays at 560dp.
        val valueBox = (rowWidth - 56.dp).coerceAtMost(560.dp)
        val labelBox = valueBox * 0.56f
        val valueGlyphs = readableWon(value).length
        val availableValueWidth = valueBox - labelBox
        // Font size comes from the character count of the formatted amount, not its measured
        // width, so longer amounts step down to 20sp or 18sp.
        val valueFont = when {
            valueGlyphs >= 14 -> 18
            valueGlyphs >= 12 -> 20
            else -> 22
        }.sp
        if (strong) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                HorizontalDivider(thickness = 1.dp, modifier = Modifier.width(divider))
                Text(label, color = color, style = figmaText(14, 20, FontWeight.Medium))
                Text(
                    readableWon(value),
                    color = color,
                    textAlign = TextAlign.Center,
                    style = figmaText(
                        when {
                            // The centered total uses its own lower thresholds and larger sizes,
                            // since it has the full row width.
                            valueGlyphs >= 13 -> 20
                            valueGlyphs >= 10 -> 22
                            else -> 24
                        },
                        34,
                        FontWeight.Bold,
                    ),
                )
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp),
            ) {
                Text(
                    label,
                    Modifier.width(labelBox),
                    color = color,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = figmaText(18, 26, FontWeight.Medium),
                )
                // Always 110dp: valueBox is at most rowWidth - 56dp, so the sum is at least 112dp
                // and the cap applies.
                Spacer(Modifier.width((56.dp + rowWidth - valueBox).coerceAtMost(110.dp)))
                // Without wrapping or an ellipsis, an amount wider than its box is cut off at the
                // edge, so the font steps above are what keep digits visible.
                Text(
                    readableWon(value),
                    Modifier.width(availableValueWidth),
                    color = color,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                    textAlign = TextAlign.End,
                    style = figmaText(valueFont.value.toInt(), 26, FontWeight.Bold),
                )
            }
        }
    }
}
