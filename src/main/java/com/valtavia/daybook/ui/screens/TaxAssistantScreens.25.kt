package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.AssistantCard
import com.valtavia.daybook.network.AssistantFact
import com.valtavia.daybook.network.AssistantReply
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Helpers that parse and check assistant periods, money values,
// timestamps, summary facts and fact-table cards.

private val assistantMoneyPattern = Regex("0|-?[1-9][0-9]*")

private val assistantSeoulZone: ZoneId =
    ZoneId.of("Asia/Seoul")

private val assistantTimestampFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern(
        "yyyy-MM-dd HH:mm",
    )

// Only dates that round-trip unchanged through LocalDate are accepted.
private fun assistantPeriod(
    start: String?,
    end: String?,
): Pair<LocalDate, LocalDate>? {
    if (start.isNullOrBlank() || end.isNullOrBlank()) {
        return null
    }
    val startDate =
        runCatching { LocalDate.parse(start) }
            .getOrNull()
            ?.takeIf { it.toString() == start }
            ?: return null
    val endDate =
        runCatching { LocalDate.parse(end) }
            .getOrNull()
            ?.takeIf { it.toString() == end }
            ?: return null

    // A one-day period is allowed; an end before the start is not.
    return (startDate to endDate).takeIf { (periodStart, periodEnd) ->
        !periodEnd.isBefore(periodStart)
    }
}

private fun assistantPeriodLabel(
    start: String?,
    end: String?,
): String? {
    val (startDate, endDate) = assistantPeriod(start, end) ?: return null
    return if (startDate == endDate) {
        startDate.toString()
    } else {
        "$startDate ~ $endDate"
    }
}

private fun assistantPreviousMonthLabel(currentStart: String?): String? =
    runCatching {
        // Assumes currentStart is the first of a month; a start on the 15th would label the 1st to
        // the 14th of that same month. Null or unparsable input gives null.
        val previousMonthEnd = LocalDate.parse(currentStart).minusDays(1)
        "${previousMonthEnd.withDayOfMonth(1)} ~ $previousMonthEnd"
    }.getOrNull()

private fun AssistantReply.ledgerSummaryPrimary(): AssistantFact? {
    if (
        provider != "DETERMINISTIC" ||
        assistantPeriod(periodStart, periodEnd) == null
    ) {
        return null
    }
    val primaryId = when (intent) {
        "RECORDED_RESULT" -> "recorded_result"
        "SALES_MONTH_COMPARISON" -> "current_month_sales"
        else -> return null
    }
    // singleOrNull treats a duplicated id the same as a missing one.
    val primary = facts.singleOrNull { it.id == primaryId } ?: return null
    if (primary.unit != "KRW" || assistantMoneyValue(primary.value) == null) {
        return null
    }
    if (intent == "SALES_MONTH_COMPARISON") {
        val required = mapOf(
            "previous_month_sales" to "KRW",
            "sales_change" to "KRW",
            "sales_change_rate" to "TEXT",
        )
        val comparisonReady = required.all { (id, unit) ->
            val fact = facts.singleOrNull { it.id == id } ?: return null
            fact.unit == unit &&
                !fact.value.isBlank() &&
                (unit != "KRW" || assistantMoneyValue(fact.value) != null)
        }
        if (!comparisonReady) {
            return null
        }
    }
    return primary
}

/**
 * The pattern rejects leading zeros, a plus sign and "-0"; toLongOrNull still returns null when
 * the digits overflow Long.
 */
private fun assistantMoneyValue(value: String): Long? =
    value
        .takeIf { assistantMoneyPattern.matches(it) }
        ?.toLongOrNull()

private fun assistantDataAsOfLabel(value: String): String =
    runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(assistantSeoulZone)
            .format(assistantTimestampFormat)
    }.getOrElse {
        // The fallback keeps seconds and the original clock time without any shift to Seoul time.
        value.take(19).replace('T', ' ')
    }

/**
 * Rows must match facts in order; a missing unit cell matches an empty unit.
 */
private fun AssistantCard.repeats(facts: List<AssistantFact>): Boolean =
    type == "fact_table" &&
        rows.size == facts.size &&
        facts.isNotEmpty() &&
        rows.zip(facts).all { (row, fact) ->
            row.getOrNull(0) == fact.label &&
                row.getOrNull(1) == fact.value &&
                (row.getOrNull(2) ?: "") == fact.unit
        }
