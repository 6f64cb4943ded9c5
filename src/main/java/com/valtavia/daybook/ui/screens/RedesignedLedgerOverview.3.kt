package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.ui.components.FigmaCard
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

// Card that lays out a title row with an optional icon, the amount
// and an optional detail line.
@Composable
fun OverviewMetric(
    title: String,
    amount: Long?,
    accent: Color,
    modifier: Modifier = Modifier,
    detail: String? = null,
    onClick: (() -> Unit)? = null,
    icon: Int? = null,
) {
    // The click handler and button role are attached only when onClick is given, so static cards
    // get no ripple or button semantics. The minimum height keeps a row of cards level.
    FigmaCard(modifier.fillMaxWidth().heightIn(min = 150.dp).then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier), 32.dp, 20.dp) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title take the remaining width, pushing the icon to the end.
            Text(title, style = figmaText(22, 32, FontWeight.Medium), modifier = Modifier.weight(1f), color = textMuted)
            // The tint matches only when accent exactly equals expenseRed, so any other shade of
            // red still gets the blue background.
            icon?.let { resource ->
                Surface(
                    modifier = Modifier.size(56.dp, 48.dp),
                    shape = RoundedCornerShape(14.dp),
                    // Light red background for expense metrics, light blue otherwise
                    color = Color(if (accent == expenseRed) 0xFFFDECEA else 0xFFE4EBFC),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Image(painterResource(resource), contentDescription = null, modifier = Modifier.size(26.dp))
                    }
                }
            }
        }
        Text(
            overviewMoney(amount),
            style = figmaText(40, 48, FontWeight.Bold),
            color = accent,
            letterSpacing = (-0.5).sp,
        )
        (detail ?: if (onClick != null) "눌러서 보기" else null)?.let {
            // An explicit detail always wins. A clickable card without one shows a tap hint, and a
            // static card without one shows no line at all.
            Text(it, style = figmaText(18, 26), color = textMuted)
        }
    }
}
