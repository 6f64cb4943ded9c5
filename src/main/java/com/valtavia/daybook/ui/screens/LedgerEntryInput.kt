/*
 * Builds the values that prefill a ledger entry form: a tax split from a gross total, autofill
 * from chosen item or customer suggestions, and the suggestion lists themselves. The two
 * suggestion builders scan documents of one kind, group them, keep the newest document of each
 * group as its representative and then rank the groups. The apply functions copy a chosen
 * suggestion or a customer's recent-entry template into LedgerAutofillValues.
 * applyLedgerCustomerTemplate rejects a template that does not match the chosen suggestion and the
 * form's entry kind. ledgerCustomerSuggestionDetail formats the subtitle line for one customer
 * suggestion.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.LedgerEntryTemplate
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.ui.components.won
import java.math.BigInteger
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Derive tax-component fields from a gross (VAT-inclusive) total amount
 * and a tax category chip.
 *
 * UNKNOWN suppresses the breakdown entirely (null values + null rule-version).
 * TAXABLE splits the gross into supply (gross × 10 ÷ 11, rounded down) and VAT,
 * and tags the result with the 2026 general rule-version id.
 */
internal fun ledgerTaxBreakdown(grossText: String, category: TaxCategory): LedgerTaxBreakdown {
    // UNKNOWN returns before the text is validated, so even blank or malformed input is accepted
    // for that category.
    if (category == TaxCategory.UNKNOWN) return LedgerTaxBreakdown(null, null, null, null)
    // The regex must match the whole text, so signs, commas and spaces are rejected, while leading
    // zeros pass ("007" becomes 7).
    require(Regex("[0-9]+").matches(grossText)) { "총액은 원 단위 정수로 입력하세요." }
    // Parsing as BigInteger first lets an arbitrarily long digit string reach the range check
    // instead of overflowing a Long.
    val gross = BigInteger(grossText)
    require(gross >= BigInteger.ONE && gross <= BigInteger.valueOf(999_999_999_999L)) {
        "금액은 1원 이상 999,999,999,999원 이하 정수로 입력하세요."
    }
    val grossLong = gross.longValueExact()
    return when (category) {
        // Never reached because of the early return; the branch only keeps the when exhaustive.
        TaxCategory.UNKNOWN -> error("handled above")
        TaxCategory.TAXABLE -> {
            // Supply is gross × 10 ÷ 11 (rounded down); VAT takes the remainder.
            val supply = gross.multiply(BigInteger.TEN).divide(BigInteger.valueOf(11L)).longValueExact()
            // Example: gross 1,000 gives supply 10,000 ÷ 11 = 909 (rounded down) and VAT 91, so
            // supply plus VAT always equals the gross; gross 11,000 gives 10,000 and 1,000.
            val vat = grossLong - supply
            LedgerTaxBreakdown(supply, vat, 0L, "KR-VAT-2026-GENERAL-V1")
        }
        TaxCategory.ZERO_RATED -> LedgerTaxBreakdown(grossLong, 0L, 0L, "KR-VAT-2026-GENERAL-V1")
        TaxCategory.EXEMPT -> LedgerTaxBreakdown(0L, 0L, grossLong, "KR-VAT-2026-GENERAL-V1")
    }
}

internal fun applyLedgerItemSuggestion(
    current: LedgerAutofillValues,
    suggestion: LedgerItemSuggestion,
): LedgerAutofillValues = current.copy(itemLabel = suggestion.itemLabel)

internal fun applyLedgerCustomerSuggestion(
    current: LedgerAutofillValues,
    suggestion: LedgerCustomerSuggestion,
): LedgerAutofillValues = current.copy(customerName = suggestion.customerName, customerId = suggestion.customerId)

internal fun applyLedgerCustomerTemplate(
    current: LedgerAutofillValues,
    suggestion: LedgerCustomerSuggestion,
    template: LedgerEntryTemplate,
): LedgerAutofillValues {
    // These checks reject a template that no longer belongs to the chosen suggestion, for example
    // when the customer's latest document changed after the list was built.
    require(suggestion.sourceDocumentId == template.sourceDocument.id) {
        "선택한 거래처의 최근 거래가 변경되었습니다."
    }
    require(current.entryKind == template.sourceDocument.kind) {
        "판매와 지출의 최근 거래를 서로 바꿔 채울 수 없습니다."
    }
    require(suggestion.customerId == null || suggestion.customerId == template.customerId) {
        "선택한 거래처 정보가 변경되었습니다."
    }
    val itemLabel = template.itemLabels.joinToString(" · ")
    // The cap is applied to the joined text, so several short labels can still exceed it.
    require(itemLabel.length <= 240) { "여러 품목 이름이 너무 길어 자동으로 채울 수 없습니다." }
    val source = template.sourceDocument
    val tax = template.expenseTax
    return current.copy(
        customerName = template.customerName,
        customerId = template.customerId,
        itemLabel = itemLabel,
        grossAmount = source.grossAmount.toString(),
        initialPayment = if (source.kind == DocumentKind.SALE) template.initialPaymentAmount.toString() else "",
        paymentMethod = template.paymentMethod,
        bucket = source.expenseBucket,
        memo = source.memo,
        evidenceType = source.evidenceType,
        isTransfer = template.paymentMethod == PaymentMethod.TRANSFER,
    ).let { values ->
        if (tax == null) values else values.copy(
            category = tax.category,
            supply = tax.supplyAmount,
            vat = tax.vatAmount,
            exempt = tax.exemptAmount,
            ruleVersion = tax.ruleVersion,
        )
    }
}

internal fun ledgerCustomerSuggestionDetail(
    suggestion: LedgerCustomerSuggestion,
    itemLabel: String?,
    today: LocalDate,
): String {
    // Any parse failure falls back to showing the raw stored date text; the year is shown only
    // when it differs from today's year.
    val date = runCatching {
        val parsed = LocalDate.parse(suggestion.latestBusinessDate)
        parsed.format(
            DateTimeFormatter.ofPattern(
                if (parsed.year == today.year) "M월 d일" else "yyyy년 M월 d일",
                Locale.KOREAN,
            ),
        )
    }.getOrDefault(suggestion.latestBusinessDate)
    // Blank labels and the reserved total label are dropped, matching the filter in
    // ledgerItemSuggestions, so the detail then shows only the date and amount.
    val item = itemLabel?.trim()?.takeIf { it.isNotEmpty() && it != "합계" }
    return listOfNotNull("최근 ${date}", won(suggestion.recentGrossAmount), item)
        .joinToString(" · ")
}

/** @param storedItemLabels document id → item label */
internal fun ledgerItemSuggestions(
    documents: List<DocumentEntity>,
    storedItemLabels: Map<String, String> = emptyMap(),
    query: String = "",
    limit: Int = 5,
    kind: DocumentKind = DocumentKind.SALE,
): List<LedgerItemSuggestion> {
    // Only sale and expense documents can be suggested; any other kind fails immediately.
    require(kind == DocumentKind.SALE || kind == DocumentKind.EXPENSE)
    val normalizedQuery = query.trim().lowercase()
    // Documents without a stored label are dropped. Query matching and grouping are
    // case-insensitive, so "Coffee" and "coffee" count together. Example: Coffee (Mar 1), coffee
    // (Mar 5) and Tea (Mar 10) give coffee with frequency 2 ahead of Tea, shown in the newer
    // spelling "coffee".
    return documents.asSequence()
        .filter { it.kind == kind }
        .mapNotNull { document ->
            storedItemLabels[document.id]
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it != "합계" }
                ?.let { label -> label to document }
        }
        .filter { (label, _) -> normalizedQuery.isEmpty() || label.lowercase().contains(normalizedQuery) }
        .groupBy { (label, _) -> label.lowercase() }
        .map { (_, matches) ->
            val (label, latest) = matches.maxWithOrNull(
                compareBy<Pair<String, DocumentEntity>>(
                    { it.second.businessDate },
                    { it.second.postedAt },
                    { it.second.id },
                ),
            )!!
            // Each group holds at least one pair, so the maximum by date, posting time and id is
            // never null; it supplies the suggestion's id, spelling and amount.
            LedgerItemSuggestion(
                latest.id,
                label,
                latest.grossAmount,
                matches.size,
                latest.businessDate,
            )
        }
        .sortedWith(
            compareByDescending<LedgerItemSuggestion> { it.frequency }
                .thenByDescending { it.latestBusinessDate }
                .thenBy { it.itemLabel.lowercase() },
        )
        .take(limit.coerceAtLeast(0))
        .toList()
}

/**
 * Offers cash and card; transfer is offered only when [legacyTransferAllowed],
 * which by default is whether the current method is already a transfer.
 */
internal fun manualPaymentMethods(
    current: PaymentMethod,
    legacyTransferAllowed: Boolean = current == PaymentMethod.TRANSFER,
): List<PaymentMethod> = buildList {
    // Cash and card are always offered in this order, and transfer, when allowed, comes last.
    add(PaymentMethod.CASH)
    add(PaymentMethod.CARD)
    if (legacyTransferAllowed) add(PaymentMethod.TRANSFER)
}

internal fun ledgerCustomerSuggestions(
    documents: List<DocumentEntity>,
    query: String = "",
    limit: Int = 5,
    kind: DocumentKind = DocumentKind.SALE,
    currentCustomerNamesById: Map<String, String>? = null,
): List<LedgerCustomerSuggestion> {
    // Unlike item suggestions, customer suggestions are ranked by recency alone, and the match
    // count is kept only as a field.
    require(kind == DocumentKind.SALE || kind == DocumentKind.EXPENSE)
    val normalizedQuery = query.trim().lowercase()
    return documents.asSequence()
        .filter { it.kind == kind }
        .mapNotNull { document ->
            val customerId = document.customerId
            // Linked customers take their current name; unknown ids are skipped.
            val name = if (customerId != null && currentCustomerNamesById != null) {
                // A missing id yields null, and the document is dropped by the blank check below.
                currentCustomerNamesById[customerId]
            } else {
                document.customerName
            }
            // With no name map, linked documents keep the name stored on each document.
            name?.trim()?.takeIf(String::isNotEmpty)?.let { it to document }
        }
        .filter { (name, _) ->
            normalizedQuery.isEmpty() || name.lowercase().contains(normalizedQuery)
        }
        .groupBy { (name, document) ->
            document.customerId?.let { "id:$it" } ?: "name:${name.lowercase()}"
        }
        .map { (_, matches) ->
            val (name, latest) = matches.maxWithOrNull(
                compareBy<Pair<String, DocumentEntity>>(
                    { it.second.businessDate },
                    { it.second.postedAt },
                    { it.second.id },
                ),
            )!!
            // The representative's id lets applyLedgerCustomerTemplate detect a template built
            // from a different document.
            LedgerCustomerSuggestion(
                latest.id,
                latest.customerId,
                name,
                latest.grossAmount,
                matches.size,
                latest.businessDate,
                latest.postedAt,
            )
        }
        .sortedWith(
            compareByDescending<LedgerCustomerSuggestion> { it.latestBusinessDate }
                .thenByDescending { it.latestPostedAt }
                .thenBy { it.customerName.lowercase() },
        )
        .take(limit.coerceAtLeast(0))
        .toList()
}
