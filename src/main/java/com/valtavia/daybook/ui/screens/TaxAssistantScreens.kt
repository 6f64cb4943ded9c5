package com.valtavia.daybook.ui.screens

import androidx.compose.ui.graphics.Color
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.LocalDataOnlyException
import com.valtavia.daybook.network.onelCreditErrorMessage
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONException

private val TaxDesignNavy = Color(0xFF0B2A73)
private val TaxDesignWarm = Color(0xFFF5F4F0)
private val TaxDesignAmber = Color(0xFFFFF4E5)
private val TaxDesignAmberText = Color(0xFF7A4100)
/**
 * This matches "0" or an integer with no leading zeros, so "-0" and "012" are not whole matches.
 */
private val assistantMoneyPattern = Regex("0|-?[1-9][0-9]*")
private val assistantSeoulZone = ZoneId.of("Asia/Seoul")
private val assistantTimestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

const val INCOME_LEDGER_REFERENCE_QUESTION = "2026년 장부 기준 종합소득세 예상해줘"

// VAT period: first half from January 1st, second half from July 1st, up to today.
private fun defaultVatPeriod(today: LocalDate = currentBusinessDate()): Pair<String, String> {
    val start = if (today.monthValue <= 6) LocalDate.of(today.year, 1, 1) else LocalDate.of(today.year, 7, 1)
    return start.toString() to today.toString()
}

fun vatPeriodPresets(today: LocalDate = currentBusinessDate()): List<VatPeriodPreset> {
    // Presets exist only for 2026. Any other business year gets an empty list, not presets for
    // that year.
    if (today.year != 2026) return emptyList()
    val yearStart = LocalDate.of(2026, 1, 1)
    val firstHalfEnd = LocalDate.of(2026, 6, 30)
    // The first half is clipped to today. On 2026-03-15 it is 2026-01-01..2026-03-15, and from
    // 2026-06-30 on it is 2026-01-01..2026-06-30.
    val firstHalfToDate = if (today < firstHalfEnd) today else firstHalfEnd
    val secondHalfStart = LocalDate.of(2026, 7, 1)
    return buildList {
        // From July 1 the second-half preset is added first, so it heads the list. On 2026-09-01
        // the list is 2기 07-01..09-01, then 1기, then the whole year.
        if (!today.isBefore(secondHalfStart)) add(VatPeriodPreset("2기 · 7~12월", secondHalfStart.toString(), today.toString()))
        add(VatPeriodPreset("1기 · 1~6월", yearStart.toString(), firstHalfToDate.toString()))
        add(VatPeriodPreset("2026년", yearStart.toString(), today.toString()))
    }
}

/**
 * Order matters. The credit-error mapping wins first, then the known API codes, then exception
 * types and message text. The generic per-type fallback comes last, so an ApiException with an
 * unknown code still reaches the message checks below.
 */
fun taxCalculationErrorMessage(error: Throwable): String {
    val api = error as? ApiException
    val creditMessage = onelCreditErrorMessage(api?.code)
    if (creditMessage != null) return creditMessage
    when (api?.code) {
        "ASSISTANT_NOT_CONFIGURED" -> return "톡도큐 방이 아직 연결되지 않았습니다. 기본 빠른 질문은 계속 사용할 수 있습니다."
        "ASSISTANT_PROVIDER_UNAVAILABLE" -> return "톡도큐 연결이 준비되지 않았거나 일시적으로 사용할 수 없습니다. 연결 상태를 다시 확인해 주세요. 기본 장부 질문은 계속 이용할 수 있습니다."
        "ASSISTANT_TIMEOUT" -> return "도우미 응답이 늦어 요청을 완료하지 못했습니다. 입력은 그대로 두었으니 다시 시도해 주세요."
        "ASSISTANT_BUSY" -> return "다른 질문을 처리하고 있습니다. 잠시 후 같은 요청으로 다시 시도해 주세요."
        "ASSISTANT_REQUEST_IN_PROGRESS" -> return "같은 질문을 처리하고 있습니다. 잠시 후 다시 확인해 주세요."
        "ASSISTANT_REQUEST_UNCERTAIN" -> return "이전 요청은 완료하지 못했습니다. 질문을 다시 보내면 새 요청으로 처리합니다."
        "ASSISTANT_REQUEST_EXPIRED" -> return "이전 요청의 처리 가능 시간이 지났습니다. 질문을 다시 보내면 새 요청으로 처리합니다."
        "ASSISTANT_UPSTREAM_ERROR" -> return "톡도큐 연결에서 응답을 받지 못했습니다. 입력은 그대로 두었으니 잠시 후 다시 시도해 주세요."
        "TAXABLE_BASE_CONFIRMATION_REQUIRED" -> return "과세표준과 확인 체크를 모두 입력해야 계산할 수 있습니다."
        "UNSUPPORTED_TAX_YEAR" -> return "현재는 2026년 참고 규칙만 지원합니다."
        "INVALID_DATE_RANGE" -> return "시작일과 종료일을 확인해 주세요."
        "UNSUPPORTED_BUSINESS_TYPE" -> return "현재 매장 사업자 유형은 이 참고 계산이 지원하지 않습니다. 설정에서 ‘개인 일반과세자’를 정확히 확인해 주세요."
    }
    if (error is LocalDataOnlyException) return "기기 장부가 아직 연결되지 않았습니다. 로그인 후 이 기기 장부를 다시 불러와 주세요."
    if (error is ArithmeticException) return "장부 금액을 안전하게 합산할 수 없어 계산을 중단했습니다. 입력 금액과 장부 상태를 확인해 주세요."
    // A null message becomes empty, so no text check below can match and the type mapping decides.
    val message = error.message.orEmpty()
    if (message.contains("기기 장부 이관을 먼저 완료", ignoreCase = true)) return "기기 장부 준비가 끝나지 않아 계산하지 않았습니다. 로그인 후 장부 불러오기를 완료해 주세요."
    if (message.contains("INDIVIDUAL_GENERAL", ignoreCase = true)) return "현재 매장 사업자 유형은 이 참고 계산이 지원하지 않습니다. 설정에서 실제 사업자 유형을 확인해 주세요."
    if (message.contains("2026 reference ruleset", ignoreCase = true) || message.contains("inclusive dates within 2026", ignoreCase = true)) return "현재는 2026년 참고 규칙만 지원합니다. 2026년 안의 기간을 선택해 주세요."
    if (message.contains("period_start must be on or before period_end", ignoreCase = true) || message.contains("날짜 형식", ignoreCase = true)) {
        return "시작일과 종료일을 2026년 날짜로 확인해 주세요."
    }
    if (message.contains("user-confirmed taxable_base", ignoreCase = true) || message.contains("과세표준", ignoreCase = true)) {
        return "과세표준 후보 금액과 확인 항목을 다시 확인해 주세요."
    }
    if (message.contains("세금 계산에 필요한 증빙 상태", ignoreCase = true)) {
        return "장부의 증빙 검토 상태가 없어 계산을 중단했습니다. 해당 거래의 증빙을 다시 확인해 주세요."
    }
    return when (error) {
        is JSONException -> "계산 자료 또는 받은 응답의 형식을 확인하지 못했습니다. 다시 불러온 뒤 시도해 주세요."
        is ApiException -> "서버에서 요청 결과를 받지 못했습니다. 잠시 후 다시 시도해 주세요."
        is IOException -> "서버에 연결하지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요."
        else -> "계산을 완료하지 못했습니다. 입력 내용과 이 기기 장부 상태를 확인해 주세요."
    }
}

internal fun taxError(error: Throwable): String = taxCalculationErrorMessage(error)
