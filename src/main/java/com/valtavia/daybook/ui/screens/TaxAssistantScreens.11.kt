package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantCompletedTurn
import com.valtavia.daybook.network.AssistantFact
import com.valtavia.daybook.network.AssistantHistoryItem
import com.valtavia.daybook.network.AssistantHistoryPolicy
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.network.DaybookApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun incomeTaxScreenAction(
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    ledgerInput: MutableState<IncomeLedgerInput?>,
    confirmed: MutableState<Boolean>,
    estimate: MutableState<IncomeEstimate>,
    answer: MutableState<String>,
    api: DaybookApi,
) {
    setIncomeTaxFlag(running, true)
    setIncomeLedgerInput(ledgerInput, null)
    clearIncomeConfirmation(confirmed, estimate, answer)
    // Previous input and confirmation are cleared before the request starts, so no earlier result
    // stays visible while it runs.
    scope.launch { requestIncomeTaxAssistant(api, ledgerInput, answer, running) }
}

/**
 * Any missing, mistyped or inconsistent fact rejects the whole summary; a partial summary is never
 * built.
 */
private fun AssistantReply.incomeLedgerReferenceSummary(): IncomeLedgerReferenceSummary? {
    if (provider != "DETERMINISTIC" || intent != "INCOME_TAX_LEDGER_REFERENCE") return null
    if (assistantPeriod(periodStart, periodEnd) == null) return null
    val facts = this.facts
    // Fact ids must be unique.
    if (facts.size != facts.map { it.id }.distinct().size) return null
    // Safe only after the uniqueness check, because associateBy would silently keep the last of
    // duplicate ids.
    val factsById = facts.associateBy { it.id }
    val sales = incomeLedgerMoney(factsById, "ledger_sales") ?: return null
    val expenses = incomeLedgerMoney(factsById, "ledger_expenses") ?: return null
    val ledgerResult = incomeLedgerMoney(factsById, "ledger_recorded_result") ?: return null
    // The recorded result must equal sales minus expenses.
    if (runCatching { Math.subtractExact(sales, expenses) }.getOrNull() != ledgerResult) return null

    val nearTaxResult = incomeLedgerMoney(factsById, "income_reference_result") ?: return null
    // Tax base and tax amounts must be zero or more, while sales, expenses and results may be
    // negative, as for a loss.
    val taxableBase = incomeLedgerMoney(factsById, "assumed_taxable_base", nonNegative = true) ?: return null
    val nationalIncomeTax = incomeLedgerMoney(factsById, "national_income_tax_reference", nonNegative = true) ?: return null
    val localIncomeTax = incomeLedgerMoney(factsById, "standard_local_income_tax_reference", nonNegative = true) ?: return null
    // Overflow gives null instead of wrapping; for example, 1,200,000 + 120,000 = 1,320,000 KRW.
    val estimatedTax = runCatching { Math.addExact(nationalIncomeTax, localIncomeTax) }.getOrNull() ?: return null
    // The count must carry unit COUNT and parse as a non-negative Int.
    val unknownTaxCount = factsById["unknown_tax_count"]
        ?.takeIf { it.unit == "COUNT" }
        ?.value
        ?.toIntOrNull()
        ?.takeIf { it >= 0 }
        ?: return null
    val unknownTaxGross = incomeLedgerMoney(factsById, "unknown_tax_gross") ?: return null
    val nationalRuleset = incomeLedgerText(factsById, "income_ruleset") ?: return null
    val localRuleset = incomeLedgerText(factsById, "local_income_ruleset") ?: return null
    return IncomeLedgerReferenceSummary(
        sales, expenses, ledgerResult, nearTaxResult, taxableBase, nationalIncomeTax, localIncomeTax,
        estimatedTax, unknownTaxCount, unknownTaxGross, nationalRuleset, localRuleset,
    )
}

/**
 * Returns null for a missing fact, a unit other than KRW, a null from assistantMoneyValue, or a
 * negative value when nonNegative is set.
 */
private fun incomeLedgerMoney(
    facts: Map<String, AssistantFact>,
    key: String,
    nonNegative: Boolean = false,
): Long? = facts[key]
    ?.takeIf { it.unit == "KRW" }
    ?.value
    ?.let { assistantMoneyValue(it) }
    ?.takeIf { !nonNegative || it >= 0 }

/**
 * A blank value counts as missing.
 */
private fun incomeLedgerText(facts: Map<String, AssistantFact>, key: String): String? = facts[key]
    ?.takeIf { it.unit == "TEXT" }
    ?.value
    ?.ifBlank { null }

/** Converts the turns into completed turns and filters them through [AssistantHistoryPolicy]. */
fun assistantHistory(turns: List<AssistantTurn>): List<AssistantHistoryItem> =
    AssistantHistoryPolicy.talkdocuOnly(
        turns.map { AssistantCompletedTurn(it.question, it.reply.answer, it.reply.provider) },
    )
