/*
 * Shared Compose building blocks give screens a common look: a page padding value, an outlined
 * card, a pill-shaped toggle button and an evidence status badge. The card wraps caller content in
 * a bordered, shadowed Surface, and an inner Column adds the padding and even spacing. The pill
 * picks a filled or an outlined Material button from its selected flag. The badge turns an
 * EvidenceType into a text label and one of two colour pairs.
 */
package com.valtavia.daybook.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.ui.screens.evidenceLabel
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textStrong

val figmaPagePadding = PaddingValues(start = 32.dp, top = 16.dp, end = 32.dp, bottom = 48.dp)

@Composable
fun FigmaCard(
    modifier: Modifier = Modifier,
    padding: Dp = 24.dp,
    radius: Dp = 14.dp,
    color: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shape, fill, 3dp shadow and outlineGray border sit on the Surface, while padding goes on
    // the inner Column, so the caller's modifier sets the card's outer bounds and the padding only
    // insets the content.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(radius),
        color = color,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, outlineGray),
    ) {
        // Content runs in ColumnScope, so each child gets an 8dp gap from the next without adding
        // its own spacers.
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

@Composable
fun FigmaPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // Both branches share the 56dp minimum height, 28/12dp padding and a 999dp corner radius that
    // rounds the ends fully at any realistic height, so toggling selection mainly swaps fill,
    // border and font weight.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 56.dp),
            enabled = enabled,
            shape = RoundedCornerShape(999.dp),
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 12.dp),
        ) {
            Text(text = text, style = figmaText(size = 20, lineHeight = 30, weight = FontWeight.Bold))
        }
    } else {
        // The unselected branch sets its own 1dp border and forces textStrong as the content
        // colour instead of the theme default.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 56.dp),
            enabled = enabled,
            shape = RoundedCornerShape(999.dp),
            border = BorderStroke(1.dp, Color(0xFF7E8DA5)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = textStrong),
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 12.dp),
        ) {
            Text(text = text, style = figmaText(size = 20, lineHeight = 30, weight = FontWeight.Medium))
        }
    }
}

@Composable
fun FigmaEvidenceBadge(evidence: EvidenceType) {
    // Missing evidence gets the warning palette, anything else the confirmed one.
    val empty = evidence == EvidenceType.NONE
    // Only NONE takes the warning colours; every other EvidenceType value, including any added
    // later, falls to the confirmed palette.
    val containerColor = if (empty) Color(0xFFFFF4E5) else Color(0xFFE6F4EA)
    val contentColor = if (empty) Color(0xFF7A4100) else Color(0xFF1B5E20)
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = containerColor,
    ) {
        // The label text comes from evidenceLabel, so the badge and the screens show the same
        // wording for each evidence type.
        Text(
            text = evidenceLabel(evidence),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = contentColor,
            style = figmaText(size = 18, lineHeight = 26, weight = FontWeight.Medium),
        )
    }
}
