package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.DaybookApi

import java.math.BigInteger
import java.time.LocalDate
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Runs from the first day of the current half-year to today. A day in August gives July 1 through
 * that day.
 */
fun joytaxCurrentVatPeriod(today: LocalDate): Pair<String, String> {
    val periodStart = (if (today.monthValue <= 6) today.withMonth(1) else today.withMonth(7))
        .withDayOfMonth(1)
    return periodStart.toString() to today.toString()
}

// Filing window for the half-year the period falls in; null if the period spans more than one half-year.
fun joytaxVatFilingGuide(startValue: String, endValue: String, today: LocalDate): JoytaxVatFilingGuide? {
    // Dates that fail to parse give null instead of throwing.
    val start = runCatching { LocalDate.parse(startValue) }.getOrNull() ?: return null
    val end = runCatching { LocalDate.parse(endValue) }.getOrNull() ?: return null
    val startHalf = if (start.monthValue <= 6) 1 else 2
    val endHalf = if (end.monthValue <= 6) 1 else 2
    if (start.year != end.year || startHalf != endHalf) return null

    return if (startHalf == 1) {
        JoytaxVatFilingGuide(
            1,
            LocalDate.of(start.year, 7, 1),
            LocalDate.of(start.year, 7, 25),
            "${start.year}년 7월 1일 ~ 25일",
            "${start.year}년 7월"
        )
    } else {
        // Second-half periods are filed in January of the following year.
        JoytaxVatFilingGuide(
            2,
            LocalDate.of(start.year + 1, 1, 1),
            LocalDate.of(start.year + 1, 1, 25),
            "${start.year + 1}년 1월 1일 ~ 25일",
            "${start.year + 1}년 1월"
        )
    }
}

/**
 * A missing or non-integer value counts as zero.
 */
fun JSONObject.previewMoney(key: String): BigInteger = optString(key, "0").toBigIntegerOrNull() ?: BigInteger.ZERO

/**
 * Credit applied is the drop from payable to payable_after. For example, 500000 minus 320000 gives
 * 180000.
 */
fun previewAppliedCredit(calculation: JSONObject): BigInteger =
    calculation.previewMoney("payable").subtract(calculation.previewMoney("payable_after"))

/**
 * For example, 1234567 becomes 1,234,567원.
 */
fun wonText(value: BigInteger): String = String.format(Locale.KOREA, "%,d원", value)

private fun vatPreviewError(error: Throwable): String = when (error) {
    is IllegalArgumentException, is JSONException -> error.message ?: "입력과 계산 결과를 확인해 주세요."
    else -> taxCalculationErrorMessage(error)
}

@Composable
fun rememberJoytaxVatPreviewState(
    api: DaybookApi,
    scopeKey: String = "default",
    today: () -> LocalDate = ::currentBusinessDate
): JoytaxVatPreviewState {
    // Keying on api and scopeKey discards the state and its scope when either changes.
    return key(api, scopeKey) {
        val scope = rememberCoroutineScope()
        val state = remember {
            JoytaxVatPreviewState(api, scope, scopeKey, today)
        }
        // Restore runs once per state instance, not on every recomposition.
        LaunchedEffect(state) {
            state.restore()
        }
        state
    }
}
