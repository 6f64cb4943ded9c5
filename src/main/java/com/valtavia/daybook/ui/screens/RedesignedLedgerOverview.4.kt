package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.R
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.ui.components.FigmaEvidenceBadge
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textMuted

// Ledger row that switches between a side-by-side layout on wide screens and a stacked layout on narrow ones.
@Composable
fun OverviewLedgerRow(
    activity: LedgerActivity,
    onClick: (() -> Unit)? = null,
    showIcon: Boolean = false,
    showDate: Boolean = false,
    actions: @Composable ColumnScope.() -> Unit = {}
) {
    // One flag drives the icon tint, the icon, the sign and the amount colour, so they always
    // agree.
    val positive = activityIsPositive(activity.type)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
                else Modifier
            ),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, outlineGray)
    ) {
        BoxWithConstraints(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
            // maxWidth is measured inside the 24dp horizontal padding, so the side-by-side layout
            // needs a row at least 608dp wide.
            val wideLayout = maxWidth >= 560.dp
            // The caller passes the modifier because weight(1f) is only available in the wide
            // Row's scope, while the stacked layout needs fillMaxWidth instead.
            val leftContent: @Composable (Modifier) -> Unit = { modifier ->
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showIcon) {
                        Surface(
                            modifier = Modifier.size(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = Color(if (positive) 0xFFE4EBFC else 0xFFFDECEA)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Image(
                                    painterResource(if (positive) R.drawable.figma_home_sale else R.drawable.figma_home_expense_row),
                                    contentDescription = null,
                                    modifier = Modifier.size(26.dp)
                                )
                            }
                        }
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A blank memo falls back to the type label, so that label then shows in
                        // both the title and the subtitle.
                        Text(
                            text = activity.memo.ifBlank { activityLabel(activity.type) },
                            style = figmaText(24, 32, FontWeight.Bold),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // listOfNotNull drops a null customer name and the date when showDate is
                        // false, leaving for example just the label with no stray separators.
                        Text(
                            text = listOfNotNull(
                                if (showDate) overviewDate(activity.businessDate) else null,
                                activityLabel(activity.type),
                                activity.customerName
                            ).joinToString(" · "),
                            color = textMuted,
                            style = figmaText(18, 26)
                        )
                    }
                }
            }
            val trailingContent: @Composable () -> Unit = {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "${if (positive) "+ " else "- "}${readableWon(activity.amount)}",
                        color = if (positive) brandBlue else expenseRed,
                        style = figmaText(30, 38, FontWeight.Bold)
                    )
                    // evidenceType is stored as a name; valueOf throws on a name with no
                    // EvidenceType entry, so runCatching turns that into null and the badge is
                    // skipped, just as when evidenceType is null.
                    activity.evidenceType?.let { runCatching { EvidenceType.valueOf(it) }.getOrNull() }?.let { FigmaEvidenceBadge(it) }
                    actions()
                }
            }
            if (wideLayout) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight is applied after the trailing column is measured, so a long memo
                    // shrinks and ellipsizes instead of pushing the amount off the row.
                    leftContent(Modifier.weight(1f))
                    trailingContent()
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    leftContent(Modifier.fillMaxWidth())
                    // The outer Column aligns children to the start; this Box alone pushes the
                    // amount block to the right edge.
                    Box(modifier = Modifier.align(Alignment.End), contentAlignment = Alignment.TopStart) {
                        trailingContent()
                    }
                }
            }
        }
    }
}
