package com.valtavia.daybook.data

import java.time.LocalDate

fun requireSupportedTaxDate(businessDate: String, taxCategory: String) {
    // An UNKNOWN category skips the year check, so any date passes.
    if (taxCategory == "UNKNOWN") return

    val supportedTaxYear = 2026
    // LocalDate.parse throws unless businessDate is ISO yyyy-MM-dd.
    require(LocalDate.parse(businessDate).year == supportedTaxYear) {
        "확정 세금 분해는 현재 ${supportedTaxYear}년 거래만 지원합니다. 다른 연도는 세금 구분을 미확인으로 저장하세요."
    }
}

fun normalizedOptionalText(
    update: OptionalStringUpdate,
    maxLength: Int,
    label: String,
): OptionalStringUpdate {
    if (update == OptionalStringUpdate.Omitted) return update

    val value = (update as OptionalStringUpdate.Set).value
    return OptionalStringUpdate.Set(
        value?.trim()?.also { normalized ->
            require(normalized.isNotEmpty() && normalized.length <= maxLength) {
                "$label 값은 1~${maxLength}자이거나 비워야 합니다."
            }
        },
    )
}

fun normalizedBusinessRegistrationNumber(update: OptionalStringUpdate): OptionalStringUpdate {
    if (update == OptionalStringUpdate.Omitted) return update

    val value = (update as OptionalStringUpdate.Set).value
    return OptionalStringUpdate.Set(
        value?.trim()?.filterNot { it == '-' || it.isWhitespace() }?.also { digits ->
            require(digits.length == 10 && digits.all { it in '0'..'9' }) {
                "사업자등록번호는 숫자 10자리로 입력하세요."
            }
        },
    )
}

/**
 * Omitted adds no pair; Set(null) adds the key with a null value.
 */
internal fun MutableList<Pair<String, Any?>>.addOptional(key: String, update: OptionalStringUpdate) {
    if (update is OptionalStringUpdate.Set) {
        add(key to update.value)
    }
}

internal fun OptionalStringUpdate.valueOrNull(): String? {
    val update = this as? OptionalStringUpdate.Set
    return update?.value
}
