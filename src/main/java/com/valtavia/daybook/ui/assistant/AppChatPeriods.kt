/*
 * Turns chat text into an inclusive date range. ISO dates written in the text take priority;
 * otherwise Korean relative-period keywords are resolved against today in BUSINESS_ZONE. Null
 * means no period was recognized, while malformed or reversed explicit dates throw.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.BUSINESS_ZONE

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

internal object AppChatPeriods {
    fun parse(text: String, today: LocalDate = LocalDate.now(BUSINESS_ZONE)): Pair<LocalDate, LocalDate>? {
        // Any token shaped like YYYY-MM-DD is collected, and impossible calendar dates are kept as
        // null so they are rejected below rather than skipped.
        val explicit = Regex("""\d{4}-\d{2}-\d{2}""").findAll(text)
            .map { runCatching { LocalDate.parse(it.value) }.getOrNull() }
            .toList()
        if (explicit.isNotEmpty()) {
            // A null entry makes require throw IllegalArgumentException carrying a message for the
            // user.
            val dates = explicit.map { requireNotNull(it) { "날짜는 실제 달력의 YYYY-MM-DD로 입력해 주세요." } }
            val start = dates.first()
            // Only the first two dates count: a single date gives a one-day range, and a third is
            // ignored.
            val end = dates.getOrNull(1) ?: start
            require(!start.isAfter(end)) { "시작일이 종료일보다 늦습니다." }
            return start to end
        }

        val compact = AppChatLanguage.compact(text)
        val currentMonday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // The first matching branch wins, so text naming both 지난달 and 오늘 yields last month.
        return when {
            compact.contains("지난달") || compact.contains("전월") -> {
                val start = today.minusMonths(1).withDayOfMonth(1)
                // The end is the day before this month's 1st, so month lengths and leap years need
                // no special handling.
                start to today.withDayOfMonth(1).minusDays(1)
            }
            compact.contains("이번달") || compact.contains("이달") -> today.withDayOfMonth(1) to today
            // Weeks start on Monday, so last week runs from the previous Monday through the Sunday
            // just before currentMonday.
            compact.contains("지난주") -> currentMonday.minusWeeks(1) to currentMonday.minusDays(1)
            compact.contains("이번주") -> currentMonday to today
            compact.contains("작년") -> LocalDate.of(today.year - 1, 1, 1) to LocalDate.of(today.year - 1, 12, 31)
            compact.contains("올해") -> today.withDayOfYear(1) to today
            compact.contains("그제") || compact.contains("그저께") -> today.minusDays(2) to today.minusDays(2)
            compact.contains("어제") -> today.minusDays(1) to today.minusDays(1)
            compact.contains("오늘") -> today to today
            // Year 1 acts as an open start covering the whole history.
            compact.contains("전체기간") || compact.contains("전체내역") -> LocalDate.of(1, 1, 1) to today
            else -> null
        }
    }
}
