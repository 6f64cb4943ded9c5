/*
 * Holds a VAT preview screen's inputs (period, business type and previous-year supply) and the
 * calculation result that the server returns for them. rememberJoytaxVatPreviewState creates one
 * state per api and scope key and runs restore. restore loads the saved draft, moves a stale
 * automatic period to today's half-year, then validates and fetches the calculation. Input setters
 * clear the result, revalidate and queue a draft save; these saves run one after another, and only
 * the newest one updates the saving flags. A calculation is accepted only if it echoes the
 * requested inputs, and shareText formats it as plain text.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.DaybookApi
import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Gives the current half-year from its first day up to today as ISO strings, e.g. 2025-05-10 gives
 * ("2025-01-01", "2025-05-10") and 2025-09-03 gives ("2025-07-01", "2025-09-03").
 */
fun joytaxCurrentVatPeriod(today: LocalDate): Pair<String, String> {
    // withMonth keeps the day of month, so withDayOfMonth(1) is still needed to land on the first.
    val periodStart = (if (today.monthValue <= 6) today.withMonth(1) else today.withMonth(7))
        .withDayOfMonth(1)
    return periodStart.toString() to today.toString()
}

// Filing window for the half-year the period falls in; null if the period spans more than one half-year.
fun joytaxVatFilingGuide(startValue: String, endValue: String, today: LocalDate): JoytaxVatFilingGuide? {
    // A date that does not parse also yields null, so shareText shows its multi-half-year note in
    // that case too.
    val start = runCatching { LocalDate.parse(startValue) }.getOrNull() ?: return null
    val end = runCatching { LocalDate.parse(endValue) }.getOrNull() ?: return null
    val startHalf = if (start.monthValue <= 6) 1 else 2
    val endHalf = if (end.monthValue <= 6) 1 else 2
    // Both ends must share a year and a half, e.g. 2025-03-01 to 2025-08-31 returns null.
    if (start.year != end.year || startHalf != endHalf) return null

    // First-half periods file from 1 to 25 July of the same year, and second-half periods from 1
    // to 25 January of the next year; a 2025 second half gives 2026-01-01 to 2026-01-25.
    return if (startHalf == 1) {
        JoytaxVatFilingGuide(
            1,
            LocalDate.of(start.year, 7, 1),
            LocalDate.of(start.year, 7, 25),
            "${start.year}년 7월 1일 ~ 25일",
            "${start.year}년 7월"
        )
    } else {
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
 * A missing key reads as "0", and text that is not a whole number (such as "1.5") becomes zero
 * rather than throwing.
 */
fun previewMoney(source: JSONObject, key: String): BigInteger = source.optString(key, "0").toBigIntegerOrNull() ?: BigInteger.ZERO

/**
 * The applied credit is the drop from payable to payable_after, e.g. 500000 and 320000 give
 * 180000.
 */
fun previewAppliedCredit(calculation: JSONObject): BigInteger =
    previewMoney(calculation, "payable").subtract(previewMoney(calculation, "payable_after"))

/**
 * Groups thousands and adds the won suffix, e.g. 1234567 gives "1,234,567원".
 */
fun wonText(value: BigInteger): String = String.format(Locale.KOREA, "%,d원", value)

/**
 * An ISO instant shown in Seoul time to the minute, e.g. 2026-03-15T01:30:00Z gives
 * "2026-03-15 10:30 KST"; text that is not an instant is shown as it is.
 */
fun previewKst(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'KST'").format(Instant.parse(value).atZone(ZoneId.of("Asia/Seoul")))
}.getOrDefault(value)

/**
 * Errors from argument checks and JSON parsing show their own message, or a generic prompt if they
 * have none; any other failure is mapped by taxCalculationErrorMessage.
 */
private fun vatPreviewError(error: Throwable): String = when (error) {
    is IllegalArgumentException, is JSONException -> error.message ?: "입력과 계산 결과를 확인해 주세요."
    else -> taxCalculationErrorMessage(error)
}

/**
 * key() throws away the old state and its coroutine scope whenever api or scopeKey changes, and
 * LaunchedEffect(state) runs restore once for each new state.
 */
@Composable
internal fun rememberJoytaxVatPreviewState(
    api: DaybookApi,
    scopeKey: String = "default",
    today: () -> LocalDate = ::currentBusinessDate
): JoytaxVatPreviewState {
    return key(api, scopeKey) {
        val scope = rememberCoroutineScope()
        val state = remember {
            JoytaxVatPreviewState(api, scope, scopeKey, today)
        }
        LaunchedEffect(state) {
            state.restore()
        }
        state
    }
}

/**
 * Every property is Compose state with a private setter, so the UI changes it only through these
 * methods; all coroutines run on the scope passed in.
 */
internal class JoytaxVatPreviewState(
    private val api: DaybookApi,
    private val scope: CoroutineScope,
    private val scopeKey: String,
    private val today: () -> LocalDate = { currentBusinessDate() },
) {
    // Taken once at construction; restore and onWorkspaceVisible later move the period forward
    // while automaticPeriod holds.
    private val initialPeriod = joytaxCurrentVatPeriod(today())
    var periodStart by mutableStateOf(initialPeriod.first)
        private set
    var periodEnd by mutableStateOf(initialPeriod.second)
        private set
    var businessType by mutableStateOf(JoytaxVatBusinessType.INDIVIDUAL)
        private set
    var previousYearSupply by mutableStateOf("0")
        private set
    // Set only by loadAuthoritative once its echo checks pass; every input change sets it back to
    // null, so figures for old inputs cannot be shared.
    var result by mutableStateOf<JSONObject?>(null)
        private set
    // restore sets this in its finally block even on failure, which lets onWorkspaceVisible and
    // canShare go ahead.
    var initialized by mutableStateOf(false)
        private set
    // "RESTORE" or "LOAD" while a coroutine runs; while it is non-null, every input method and
    // refresh returns without acting.
    var busyOperation by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var inputError by mutableStateOf<String?>(null)
        private set
    // The three draft flags describe only the most recently queued save; an older save that
    // finishes late leaves them as they are.
    var draftSaving by mutableStateOf(false)
        private set

    var draftSaved by mutableStateOf(false)
        private set

    var draftSaveError by mutableStateOf<String?>(null)
        private set

    // Incremented for each queued draft; a finished save compares its own number with this one to
    // tell whether it is still the newest.
    private var draftSequence = 0L

    // The next save joins this job before sending, so drafts reach the server in the order they
    // were queued.
    private var draftJob: Job? = null

    // True while the period tracks the current half-year; typed dates clear it, and a preset equal
    // to the current period sets it again.
    private var automaticPeriod = true

    val busy: Boolean get() = busyOperation != null
    // shareText requires this: restore must be finished, no work may be running, the inputs must
    // be valid and a result must exist.
    val canShare: Boolean get() = initialized && !busy && inputError == null && result != null
    // Calls the clock function on every read.
    val currentToday: LocalDate get() = today()

    // Runs at most once, guarded by initialized and busy; the draft is loaded first so that
    // automaticPeriod reflects the user's last choice before the period is compared with today.
    fun restore() {
        if (initialized || busy) return
        busyOperation = "RESTORE"
        scope.launch {
            try {
                // With no draft, the construction defaults stay; applyDraft ignores a draft saved
                // under another scopeKey.
                api.vatPreviewDraft()?.let(::applyDraft)
                // A stale automatic period is moved to today, e.g. a draft for 2025-01-01 to
                // 2025-06-20 restored on 2025-07-03 becomes 2025-07-01 to 2025-07-03, and it is
                // saved here directly rather than through queueDraft.
                if (automaticPeriod) {
                    val current = joytaxCurrentVatPeriod(today())
                    if (periodStart != current.first || periodEnd != current.second) {
                        periodStart = current.first
                        periodEnd = current.second
                        inputError = validate()
                        result = null
                        draftSaving = true
                        draftSaved = false
                        draftSaveError = null
                        // Cancellation is rethrown so the scope can stop; any other save failure
                        // only sets draftSaveError, and restore carries on to the calculation.
                        try {
                            api.saveVatPreviewDraft(draftJson())
                            draftSaving = false
                            draftSaved = true
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Throwable) {
                            draftSaving = false
                            draftSaved = false
                            draftSaveError = "오늘 날짜로 기간을 맞췄지만 설정을 저장하지 못했습니다. 다음 변경 때 다시 시도합니다."
                        }
                    }
                }
                // Set before the calculation so the state counts as initialized while it loads;
                // the finally block covers the paths where the draft read or save threw.
                initialized = true
                val validationError = validate()
                // An invalid restored input shows its error and skips the server call.
                if (validationError != null) inputError = validationError
                else loadAuthoritative(inputJson())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Failures of the draft read or of the calculation become the screen message.
                message = vatPreviewError(e)
            } finally {
                initialized = true
                busyOperation = null
            }
        }
    }

    // A preset stays automatic only if the string pair equals today's half-year period; on
    // 2025-05-10, ("2025-01-01", "2025-05-10") is automatic and any other pair is pinned.
    fun selectPreset(start: String, end: String) {
        if (busy) return
        periodStart = start
        periodEnd = end
        automaticPeriod = start to end == joytaxCurrentVatPeriod(today())
        changed()
        persistDraft()
    }

    // Typing a date always pins the period, even when the text equals the current period.
    fun updatePeriodStart(value: String) {
        if (busy) return
        automaticPeriod = false
        periodStart = value
        changed()
        persistDraft()
    }

    fun updatePeriodEnd(value: String) {
        if (busy) return
        automaticPeriod = false
        periodEnd = value
        changed()
        persistDraft()
    }

    // Choosing the type that is already selected does nothing, so no draft save is queued.
    fun selectBusinessType(value: JoytaxVatBusinessType) {
        if (busy || businessType == value) return
        businessType = value
        changed()
        persistDraft()
    }

    // The raw text is stored; validate and inputJson normalize their own copies.
    fun updatePreviousYearSupply(value: String) {
        if (busy) return
        previousYearSupply = value
        changed()
        persistDraft()
    }

    // The text is rewritten only when its normalized form is valid and differs from it, so an
    // invalid entry stays as typed and no redundant draft is queued.
    fun normalizePreviousYearSupply() {
        if (busy || previousYearSupply.isBlank()) return
        val normalized = JoytaxVatFormSchema.normalizeAmountInput(previousYearSupply)
        if (SIGNED_MONEY.matches(normalized) && BigInteger(normalized).abs() <= MAX_PREVIOUS_SUPPLY && normalized != previousYearSupply) {
            updatePreviousYearSupply(normalized)
        }
    }

    // Invalid input clears the result without a server call.
    fun refresh() {
        if (busy) return
        val validationError = validate()
        if (validationError != null) {
            inputError = validationError
            message = null
            result = null
            return
        }
        // The request is built before launching; since every input method returns early while
        // busy, the echo checks compare against the inputs still on screen.
        val requested = inputJson()
        busyOperation = "LOAD"
        message = null
        result = null
        scope.launch {
            try {
                loadAuthoritative(requested)
                message = "현재 입력과 장부로 부가세 참고값을 새로 계산했습니다."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                result = null
                message = vatPreviewError(e)
            } finally {
                busyOperation = null
                // A draft save follows every refresh, whether it succeeded or failed, after
                // busyOperation is cleared.
                persistDraft()
            }
        }
    }

    // Does nothing until restore has finished; a stale automatic period is moved to today and
    // saved before recalculating.
    fun onWorkspaceVisible() {
        if (!initialized || busy) return
        if (automaticPeriod) {
            val current = joytaxCurrentVatPeriod(today())
            if (periodStart != current.first || periodEnd != current.second) {
                periodStart = current.first
                periodEnd = current.second
                changed()
                persistDraft()
            }
        }
        // Any valid input triggers a recalculation on each call, even when nothing changed.
        if (validate() == null) refresh()
    }

    // check throws IllegalStateException when sharing is not allowed, using inputError as the
    // message if there is one; a missing calculation or inputs object throws JSONException.
    fun shareText(): String {
        check(canShare) { inputError ?: "새로고침 후 공유해 주세요." }
        val root = requireNotNull(result)
        val calculation = root.getJSONObject("calculation")
        val inputs = calculation.getJSONObject("inputs")
        return buildString {
            // The guide is recomputed from the period text; a period that spans both halves of a
            // year gets null and the generic note below.
            val guide = joytaxVatFilingGuide(periodStart, periodEnd, currentToday)
            append("[오늘장사 부가세 예상 · ").append(periodStart).append(" ~ ").append(periodEnd).append("]\n")
            append("판 돈(공급가액): ").append(wonText(previewMoney(calculation, "sale_supply"))).append('\n')
            append("매출세액: ").append(wonText(previewMoney(calculation, "sale_tax"))).append('\n')
            append("매입세액: ").append(wonText(previewMoney(calculation, "buy_tax"))).append('\n')
            append("공제 전 부가세: ").append(wonText(previewMoney(calculation, "payable"))).append('\n')
            append("가능 공제 합계: ").append(wonText(previewMoney(calculation, "total_credit"))).append('\n')
            // The applied credit is derived from payable and payable_after rather than read from
            // the response.
            append("실제 반영 공제: ").append(wonText(previewAppliedCredit(calculation))).append('\n')
            append("최종 참고액: ").append(wonText(previewMoney(calculation, "payable_after"))).append('\n')
            append("공제 가정: ").append(inputs.optString("biz_type"))
                .append(" · 직전연도 공급가액 ").append(wonText(previewMoney(inputs, "previous_year_supply")))
                .append('\n')
            // optInt gives 0 for a missing count, and previewMoney gives 0원 for a missing amount.
            append("확인 필요: 세금 구분 미확인 ").append(root.optInt("unknown_count"))
                .append("건 · ").append(wonText(previewMoney(root, "unknown_gross_amount")))
                .append(", 매입세액 공제 검토 전 ").append(root.optInt("unreviewed_expense_count"))
                .append("건 · ").append(wonText(previewMoney(root, "unreviewed_expense_gross_amount")))
                .append('\n')
            append("과세 제외 총액: ").append(wonText(previewMoney(root, "excluded_non_taxable_gross_amount"))).append('\n')
            if (guide != null) {
                append("신고 기간 참고: ").append(guide.dueLabel).append(" (공휴일 조정 미반영)\n")
            } else {
                append("여러 반기를 포함한 기간입니다. 해당 신고 기간을 별도로 확인해 주세요.\n")
            }
            append("자료 기준: ").append(previewKst(root.optString("data_as_of", "-"))).append('\n')
            append("전자발급 여부·공제 적격·연간 누적 한도 미확정 · JoyTAX 원본 계산 흐름 기준 참고값 · 국세청 미제출")
        }
    }

    // trim drops the trailing space when the error has no message.
    fun reportUiError(action: String, error: Throwable) {
        message = "$action 시작에 실패했습니다. ${error.message.orEmpty()}".trim()
    }

    // The response is reparsed from its text into a new JSONObject; a mismatch between the echo
    // and the request throws IllegalArgumentException, which vatPreviewError shows through its own
    // message.
    private suspend fun loadAuthoritative(requested: JSONObject) {
        val response = JSONObject(api.calculateJoytaxVatPreview(requested.toString()).toString())
        require(response.optString("period_start") == requested.getString("period_start")
            && response.optString("period_end") == requested.getString("period_end")) {
            "선택한 기간과 다른 계산 결과를 받았습니다."
        }
        val responseInputs = response.getJSONObject("calculation").getJSONObject("inputs")
        // The supply is compared as text, so the server must echo the exact normalized string that
        // inputJson sent.
        require(responseInputs.optString("biz_type") == requested.getString("biz_type")
            && responseInputs.optString("previous_year_supply") == requested.getString("previous_year_supply")) {
            "현재 설정과 다른 계산 결과를 받았습니다."
        }
        result = response
        inputError = null
    }

    // Every input edit goes through here, so canShare stays false until the next successful
    // refresh.
    private fun changed() {
        result = null
        message = null
        inputError = validate()
    }

    // Returns the first failure, in this order: start date, end date, order, same year within
    // 2000..2100, then supply. For example, 2025-07-01 to 2025-06-30 fails the order check, and
    // 2024-12-01 to 2025-01-31 fails the year check.
    private fun validate(): String? {
        val start = runCatching { LocalDate.parse(periodStart) }.getOrNull() ?: return "시작일을 YYYY-MM-DD 형식으로 입력해 주세요."
        val end = runCatching { LocalDate.parse(periodEnd) }.getOrNull() ?: return "종료일을 YYYY-MM-DD 형식으로 입력해 주세요."
        if (start > end) return "시작일은 종료일보다 늦을 수 없습니다."
        if (start.year != end.year || start.year !in 2000..2100) return "같은 연도의 2000~2100년 기간을 선택해 주세요."
        // A blank supply counts as 0.
        val normalized = JoytaxVatFormSchema.normalizeAmountInput(previousYearSupply).ifBlank { "0" }
        // The regex limits the text to 13 digits, and the bound check then caps the magnitude, so
        // 1000000000000 passes and 1000000000001 fails.
        if (!SIGNED_MONEY.matches(normalized) || BigInteger(normalized).abs() > MAX_PREVIOUS_SUPPLY) {
            return "직전연도 공급가액은 -1조원부터 1조원까지 원 단위 정수로 입력해 주세요."
        }
        return null
    }

    // Blank supply is sent as "0"; loadAuthoritative expects this same text to be echoed back.
    private fun inputJson(): JSONObject = JSONObject()
        .put("period_start", periodStart)
        .put("period_end", periodEnd)
        .put("biz_type", businessType.wire)
        .put("previous_year_supply", JoytaxVatFormSchema.normalizeAmountInput(previousYearSupply).ifBlank { "0" })

    // A draft without scope_key is accepted. Missing dates keep the current values, supply falls
    // back to "0", automatic_period falls back to false, and a missing biz_type reaches fromWire
    // as an empty string.
    private fun applyDraft(value: JSONObject) {
        if (value.optString("scope_key", scopeKey) != scopeKey) return
        periodStart = value.optString("period_start", periodStart)
        periodEnd = value.optString("period_end", periodEnd)
        businessType = JoytaxVatBusinessType.fromWire(value.optString("biz_type"))
        previousYearSupply = value.optString("previous_year_supply", "0")
        automaticPeriod = value.optBoolean("automatic_period", false)
        inputError = validate()
        result = null
    }

    private fun persistDraft() {
        queueDraft(draftJson())
    }

    // Unlike inputJson, the draft keeps the raw supply text and the automaticPeriod flag, so
    // restore can bring back exactly what was on screen.
    private fun draftJson(): JSONObject = JSONObject()
        .put("scope_key", scopeKey)
        .put("period_start", periodStart)
        .put("period_end", periodEnd)
        .put("biz_type", businessType.wire)
        .put("previous_year_supply", previousYearSupply)
        .put("automatic_period", automaticPeriod)

    // The payload is copied through its text so the launched save holds its own object. For
    // example, if save 3 fails after save 4 has been queued, no error is shown, because only the
    // save that is still the latest updates the flags.
    private fun queueDraft(value: JSONObject) {
        val previous = draftJob
        val request = JSONObject(value.toString())
        val sequence = ++draftSequence
        draftSaving = true
        draftSaved = false
        draftSaveError = null
        draftJob = scope.launch {
            try {
                // join waits for the prior save to end, whether it succeeded or failed.
                previous?.join()
                api.saveVatPreviewDraft(request)
                if (sequence == draftSequence) { draftSaving = false; draftSaved = true }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                if (sequence == draftSequence) {
                    draftSaving = false
                    draftSaved = false
                    draftSaveError = "부가세 미리보기 설정을 저장하지 못했습니다. 다음 변경 때 다시 시도합니다."
                }
            }
        }
    }

    private companion object {
        /**
         * Canonical integer text: "0", or an optional minus followed by a nonzero digit and up to
         * 12 more digits, so "007" and "-0" are rejected.
         */
        val SIGNED_MONEY = Regex("""0|-?[1-9][0-9]{0,12}""")
        /**
         * One trillion won; the regex alone would allow up to 9999999999999.
         */
        val MAX_PREVIOUS_SUPPLY: BigInteger = BigInteger("1000000000000")
    }
}
