package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantFact
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.displaySp

// Only a consistent, deterministic receivable reply yields a summary; anything malformed yields null.
private fun AssistantReply.receivableSummary(): AssistantReceivableSummary? {
    // A receivable balance is a point-in-time figure, so a reply that carries any period bounds is
    // refused.
    if (intent != "RECEIVABLE_BALANCE" || provider != "DETERMINISTIC" || periodStart != null || periodEnd != null) return null
    // Rejected before associateBy, which would otherwise silently keep only the last fact for a
    // repeated id.
    if (facts.map { it.id }.distinct().size != facts.size) return null
    val facts = facts.associateBy { it.id }
    val total = facts["receivables"]?.takeIf { it.unit == "KRW" }?.value?.let { assistantMoneyValue(it) }?.takeIf { it >= 0L } ?: return null
    val customerCount = facts["receivable_customer_count"]?.takeIf { it.unit == "COUNT" }?.value?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
    val largestFact = facts["largest_receivable_customer"]
    // A zero total is consistent only with zero customers and no largest-customer fact; it yields
    // a summary with null name and amount.
    if (total == 0L) return if (customerCount == 0 && largestFact == null) AssistantReceivableSummary(0, 0, null, null) else null
    if (customerCount < 1 || largestFact?.unit != "KRW") return null
    val largest = largestFact.label.takeIf { it.startsWith("가장 큰 거래처 · ") }
        ?.removePrefix("가장 큰 거래처 · ")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // For several customers, the label must end with the count of the others, e.g. 3 customers
    // requires " 외 2곳". The suffix stays part of largest.
    if (customerCount > 1 && !largest.endsWith(" 외 ${customerCount - 1}곳")) return null
    // A single customer must not carry an "others" suffix.
    if (customerCount == 1 && largest.contains(Regex(" 외 [0-9]+곳$"))) return null
    // The largest single receivable must be positive and cannot exceed the total.
    val largestAmount = assistantMoneyValue(largestFact.value)?.takeIf { it > 0L && it <= total } ?: return null
    return AssistantReceivableSummary(total, customerCount, largest, largestAmount)
}

@Composable
private fun AssistantLedgerSummary(
    reply: AssistantReply,
    fact: AssistantFact,
    modifier: Modifier = Modifier,
    footer: @Composable ColumnScope.() -> Unit = {},
) = AppCard(modifier) {
    // Throws if the fact value does not parse as money, so callers must pass a money fact.
    val value = requireNotNull(assistantMoneyValue(fact.value))
    val hero = fact.id == "recorded_result"
    val supportingFacts = reply.facts.filterNot { it.id == fact.id }
    Text(if (hero) "장부상 남는 돈" else fact.label, fontSize = 20.displaySp, fontWeight = FontWeight.Bold)
    assistantPeriodLabel(reply.periodStart, reply.periodEnd)?.let { period ->
        Surface(
            Modifier.padding(top = 8.dp),
            shape = MaterialTheme.shapes.small,
            color = brandBlue.copy(alpha = 0.08f),
        ) {
            Text(
                period,
                Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                color = brandBlue,
                fontSize = 13.displaySp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    Text(
        readableWon(value),
        Modifier.padding(top = 12.dp),
        color = if (value < 0L) expenseRed else brandBlue,
        fontSize = 32.displaySp,
        fontWeight = FontWeight.Bold,
    )
    if (hero) {
        Text(
            "매출에서 기록한 지출을 뺀 금액입니다. 실제 통장 잔액이나 세법상 이익과 다를 수 있습니다.",
            Modifier.padding(top = 8.dp),
            color = textMuted,
            lineHeight = 21.displaySp,
        )
        if (supportingFacts.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            supportingFacts.forEach { AssistantSummaryFactRow(it) }
        }
    } else {
        if (supportingFacts.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
        }
        supportingFacts.forEach { item ->
            AssistantSummaryFactRow(
                item,
                item.takeIf { it.id == "previous_month_sales" }?.let { assistantPreviousMonthLabel(reply.periodStart) },
            )
        }
        if (reply.facts.any { it.id == "sales_change" }) {
            // Prefers the reply's own limitation about month-to-date versus full last month,
            // falling back to a fixed sentence.
            val comparisonLimitation = reply.limitations.firstOrNull {
                "이번 달 누계" in it && "지난달 전체" in it
            } ?: "이번 달은 현재까지의 누계이고, 지난달은 한 달 전체 금액입니다."
            Text(
                comparisonLimitation,
                Modifier.padding(top = 10.dp),
                color = textMuted,
                fontSize = 13.displaySp,
                lineHeight = 19.displaySp,
            )
        }
    }
    footer()
}
