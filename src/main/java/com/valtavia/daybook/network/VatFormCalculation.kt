/*
 * Validates won amounts given as strings and computes the VAT difference before and after credits,
 * notices, prepaid and additional tax.
 */
package com.valtavia.daybook.network

object VatFormCalculation {
    data class Adjustments(
        val taxCredit: Long,
        val preliminaryNotice: Long,
        val prepaidTax: Long,
        val additionalTax: Long,
    )

    data class Result(val basicDifference: Long, val adjustedDifference: Long)

    /**
     * Up to 12 digits with no leading zeros keeps values below 10^12, so "-0" and "007" are
     * rejected.
     */
    private val UNSIGNED_MONEY = Regex("0|[1-9][0-9]{0,11}")
    private val SIGNED_MONEY = Regex("0|-?[1-9][0-9]{0,11}")

    fun parseUnsigned(value: String): Long {
        require(UNSIGNED_MONEY.matches(value)) {
            "조정 금액은 0 이상 1조 원 미만의 정수 문자열이어야 합니다."
        }
        return value.toLong()
    }

    fun parseSigned(value: String): Long {
        require(SIGNED_MONEY.matches(value)) {
            "신고서 금액은 부호를 포함해 절댓값 1조 원 미만의 정수 문자열이어야 합니다."
        }
        return value.toLong()
    }

    fun calculate(
        outputVat: Long,
        eligibleInputVat: Long,
        adjustments: Adjustments,
    ): Result {
        // subtractExact and addExact throw ArithmeticException on overflow rather than wrapping
        // around.
        val basic = Math.subtractExact(outputVat, eligibleInputVat)
        // Example: output 1,000 and input 300 give a basic difference of 700. Then 700 - 50 credit
        // - 100 notice - 20 prepaid + 10 additional gives 540.
        val adjusted =
            Math.addExact(
                Math.subtractExact(
                    Math.subtractExact(
                        Math.subtractExact(basic, adjustments.taxCredit),
                        adjustments.preliminaryNotice,
                    ),
                    adjustments.prepaidTax,
                ),
                adjustments.additionalTax,
            )
        return Result(basic, adjusted)
    }
}
