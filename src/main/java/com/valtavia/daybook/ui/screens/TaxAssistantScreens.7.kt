/*
 * Renders a collapsible card of the grounds behind a classification result. It parses the result's
 * evidence JSON to get applied rule names, a base date and a reason, and any parse failure leaves
 * that value empty instead of throwing. A bullet list and source links are built from these
 * values. The header row's button flips a local expanded flag, and only when it is set are the
 * rule summary, bullets and up to three link buttons shown.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// TaxGrounds of another design: it reads a ClassificationResult (evidenceJson, applied flow rules)
// and helpers (cleanGroundLine, ruleDescription, officialSourceLinks) that exist nowhere in this app;
// TaxAssistantScreens.kt's TaxGrounds(ruleset, sources, limitations, dataAsOf) is the one the VAT
// preview shows. This piece stays out of the build.

@Composable
private fun TaxGrounds(result: ClassificationResult) {
    // Remembered across recompositions and starts false, so the detail section stays hidden until
    // the first tap.
    var expanded by remember { mutableStateOf(false) }
    // runCatching turns malformed JSON, a non-object root or a rule entry that is not an object
    // into an empty list. Entries whose name is absent are dropped by mapNotNull.
    val rules = runCatching {
        val obj = Json.parseToJsonElement(result.evidenceJson).jsonObject
        val arr = obj["appliedFlowRules"] as? JsonArray
        arr?.mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.content }.orEmpty()
    }.getOrDefault(emptyList())
    // For example, rules ["A", "B"] become "A, B". An empty list joins to "", so the placeholder
    // text is used instead.
    val ruleSummary = rules.joinToString(", ").ifBlank { "적용 규칙 없음" }
    // The JSON is parsed again here, and a missing key or a parse failure both give an empty
    // string.
    val baseDate = runCatching {
        Json.parseToJsonElement(result.evidenceJson).jsonObject["baseDate"]?.jsonPrimitive?.content
    }.getOrNull().orEmpty()
    val reason = runCatching {
        Json.parseToJsonElement(result.evidenceJson).jsonObject["reason"]?.jsonPrimitive?.content
    }.getOrNull().orEmpty()
    // Keyed on rules and reason only, so the list is rebuilt when either changes. The base date
    // does not affect it.
    val bullets = remember(rules, reason) {
        val lines = mutableListOf<String>()
        // Removes every parenthesis character, not just outer ones. For example, "a (b)" becomes
        // "a b".
        val displayReason = reason.filterNot { it == '(' || it == ')' }.trim()
        if (displayReason.isNotBlank()) lines += cleanGroundLine("분류 이유: $displayReason")
        // This adds at most three rule lines after the optional reason line. So take(4) gives four
        // lines with a reason and at most three without one.
        lines += rules.take(3).map(::ruleDescription)
        lines.take(4)
    }
    val uriHandler = LocalUriHandler.current
    // Recomputed only when the evidence JSON text changes.
    val sourceLinks = remember(result.evidenceJson) { officialSourceLinks(result.evidenceJson) }
    AppCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Info, null, tint = brandBlue)
                Spacer(Modifier.width(10.dp))
                Text("계산 기준과 한계", style = figmaText(20, 30, FontWeight.Bold))
            }
            TextButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(if (expanded) "접기" else "자세히 보기", style = figmaText(18, 26, FontWeight.Medium)) }
        }
        if (expanded) {
            // take(19) keeps the date-time prefix up to seconds of an ISO-style timestamp, and the
            // 'T' separator becomes a space. Shorter values are shown whole, and an empty base
            // date leaves nothing after the label.
            Text("규칙 $ruleSummary · 기준 ${baseDate.take(19).replace('T', ' ')}", color = textMuted, style = figmaText(16, 24), modifier = Modifier.padding(top = 8.dp))
            bullets.forEach { Text("• $it", color = textMuted, style = figmaText(16, 24), modifier = Modifier.padding(top = 4.dp)) }
            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // At most three links get buttons, even if more are returned.
                sourceLinks.take(3).forEachIndexed { index, link ->
                    // Opening can fail when no app handles the link; the failure is ignored.
                    TextButton(onClick = { runCatching { uriHandler.openUri(link) } }) {
                    // index is zero-based, so the buttons are numbered 1 to 3.
                    Text("공식 근거 ${index + 1}", style = figmaText(18, 26, FontWeight.Medium))
                    }
                }
            }
        }
    }
}
