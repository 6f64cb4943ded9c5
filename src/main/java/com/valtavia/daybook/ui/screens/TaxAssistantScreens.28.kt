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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantCard
import com.valtavia.daybook.ui.theme.displaySp
import com.valtavia.daybook.ui.theme.textMuted

// Draws the fact table of an assistant card, choosing between a horizontal and a stacked layout.
@Composable
fun AssistantFactTable(card: AssistantCard) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val unitHeaders = setOf("단위", "unit", "Unit")
        val headerColumns = if (card.columns.isNotEmpty()) {
            // This filter matches the one in visibleFields, so header cells line up with row
            // cells. A column is dropped only if its header is a unit name and some row holds
            // "KRW" at that index.
            card.columns.filterIndexed { index, header ->
                val isUnitColumn = card.rows.any { it.getOrNull(index) == "KRW" } &&
                    header in unitHeaders
                !isUnitColumn
            }
        } else {
            // Without declared columns, the headers are the labels the first row keeps. A card
            // with no rows gets no header.
            card.rows.firstOrNull()?.let { visibleFields(card, it).map(Pair<String, String>::first) }.orEmpty()
        }
        val maxFacts = maxOf(headerColumns.size, card.rows.maxOfOrNull { visibleFields(card, it).size } ?: 0)
        // The side-by-side layout is used only for at most two facts, at least 420dp wide, and
        // font scale under 1.3. For example, 3 facts always stack.
        val useRows = maxWidth < 420.dp || LocalDensity.current.fontScale >= 1.3f || maxFacts > 2
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!useRows && headerColumns.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    headerColumns.forEach { Text(it, Modifier.weight(1f), color = textMuted, fontSize = 12.displaySp) }
                }
            }
            card.rows.forEach { row ->
                val fields = visibleFields(card, row)
                // In the side-by-side layout, labels show only in the header row. The "label:
                // value" pairs still announce each row with its labels.
                val accessibilityLabel = fields.joinToString(", ") { "${it.first}: ${it.second}" }
                if (useRows) {
                    Column(Modifier.fillMaxWidth().semantics { contentDescription = accessibilityLabel }) {
                        fields.forEach { (label, value) ->
                            Text(label, color = textMuted, fontSize = 12.displaySp)
                            Text(value, Modifier.padding(bottom = 5.dp), fontWeight = FontWeight.SemiBold)
                        }
                    }
                } else {
                    Row(Modifier.fillMaxWidth().semantics { contentDescription = accessibilityLabel }, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        fields.forEach { (_, value) -> Text(value, Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

private fun visibleFields(card: AssistantCard, row: List<String>): List<Pair<String, String>> {
    val unitHeaders = setOf("단위", "unit", "Unit")
    if (card.columns.isNotEmpty()) {
        return card.columns.mapIndexedNotNull { index, header ->
            val isUnitColumn = card.rows.any { existingRow -> existingRow.getOrNull(index) == "KRW" } && header in unitHeaders
            // A row shorter than the header list yields empty strings instead of failing.
            if (isUnitColumn) null else header to (row.getOrNull(index).orEmpty())
        }
    }
    // The fallback reads fixed positions: indexes 1–3 are values and index 4 is the unit. Index 0
    // is never shown. When a unit is set, a value not containing it (ignoring case) is hidden.
    val unit = row.getOrNull(4).orEmpty()
    return listOf(
        "이자소득" to row.getOrNull(1).orEmpty(),
        "원천징수" to row.getOrNull(2).orEmpty(),
        "결과" to row.getOrNull(3).orEmpty(),
    ).mapNotNull { (label, value) ->
        if (unit.isBlank() || value.contains(unit, ignoreCase = true)) label to value else null
    }
}
