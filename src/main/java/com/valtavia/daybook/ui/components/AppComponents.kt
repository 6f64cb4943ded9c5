package com.valtavia.daybook.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textMuted

/** The plain card of the older screens: a FigmaCard with tighter 16dp padding. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = FigmaCard(modifier = modifier, padding = 16.dp, content = content)

/** A card that says why a list is empty. */
@Composable
fun EmptyState(message: String, modifier: Modifier = Modifier) = AppCard(modifier) {
    Text(message, color = textMuted, style = figmaText(18, 26))
}

/** A small rounded label on a light tint of its colour. */
@Composable
fun StatusPill(text: String, color: Color = textMuted) {
    Surface(shape = RoundedCornerShape(999.dp), color = color.copy(alpha = 0.1f)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = color,
            style = figmaText(16, 24, FontWeight.Medium),
        )
    }
}

/** A rounded filter chip in the date picker's colours. */
@Composable
fun FigmaFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        shape = RoundedCornerShape(999.dp),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = Color(0xFFE4EBFC),
            selectedLabelColor = brandBlue,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = outlineGray,
            selectedBorderColor = brandBlue,
        ),
    )
}

/** The device enrollment status as the approval screen shows it; unknown values are shown as given. */
fun enrollmentStatusLabel(status: String): String = when (status) {
    "PENDING" -> "승인 대기 중"
    "ACTIVE" -> "승인 완료"
    else -> status
}
