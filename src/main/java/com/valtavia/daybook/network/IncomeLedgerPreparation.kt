/*
 * Validates ledger amounts and combines them into a taxable base candidate capped at
 * MAX_SUPPORTED_AMOUNT. String inputs go through parseInput and Long inputs through checkedInput.
 * Both then feed prepare, which adds the recorded result and the additions, subtracts deductions,
 * and floors a negative total at zero while flagging it. directCandidate skips prepare and wraps
 * one parsed amount without flooring. Any failed check throws IllegalArgumentException from
 * require.
 */
package com.valtavia.daybook.network

import java.math.BigInteger

object IncomeLedgerPreparation {
    /**
     * Twelve nines, so an accepted amount has at most 12 digits, and parseInput checks that digit
     * count before it builds a BigInteger.
     */
    const val MAX_SUPPORTED_AMOUNT: Long = 999_999_999_999L

    private val maximum: BigInteger = BigInteger.valueOf(MAX_SUPPORTED_AMOUNT)

    fun directCandidate(amount: String): IncomeTaxableBaseCandidate = IncomeTaxableBaseCandidate(
        amount = parseInput(amount).longValueExact(),
        wasFlooredAtZero = false,
    )

    fun candidateFromInputs(
        recordedResult: Long,
        otherIncome: String,
        expenseAddBack: String,
        deductions: String,
    ): IncomeTaxableBaseCandidate = prepare(
        recordedResult = BigInteger.valueOf(recordedResult),
        otherIncome = parseInput(otherIncome),
        expenseAddBack = parseInput(expenseAddBack),
        deductions = parseInput(deductions),
    )

    fun candidateDetails(
        recordedResult: Long,
        otherIncome: Long,
        expenseAddBack: Long,
        deductions: Long,
    ): IncomeTaxableBaseCandidate {
        // Negative Long inputs fail here with the default require message, before checkedInput's
        // range message can apply.
        require(otherIncome >= 0L && expenseAddBack >= 0L && deductions >= 0L)
        return prepare(
            recordedResult = BigInteger.valueOf(recordedResult),
            otherIncome = checkedInput(BigInteger.valueOf(otherIncome)),
            expenseAddBack = checkedInput(BigInteger.valueOf(expenseAddBack)),
            deductions = checkedInput(BigInteger.valueOf(deductions)),
        )
    }

    fun candidate(
        recordedResult: Long,
        otherIncome: Long,
        expenseAddBack: Long,
        deductions: Long,
    ): Long = candidateDetails(
        recordedResult = recordedResult,
        otherIncome = otherIncome,
        expenseAddBack = expenseAddBack,
        deductions = deductions,
    ).amount

    private fun parseInput(value: String): BigInteger {
        // Only digits pass, so signs, separators and spaces are rejected, and an empty string
        // fails rather than meaning zero.
        require(value.isNotEmpty() && value.all { it.isDigit() }) {
            "빈칸 없이 원 단위 정수를 입력해 주세요."
        }
        // Leading zeros are stripped so "000123" counts as 3 digits, and an all-zero string
        // becomes "0".
        val normalized = value.trimStart('0').ifEmpty { "0" }
        require(normalized.length <= MAX_SUPPORTED_AMOUNT.toString().length) {
            "계산 입력 금액의 지원 범위를 넘었습니다."
        }
        return checkedInput(BigInteger(normalized))
    }

    private fun checkedInput(value: BigInteger): BigInteger {
        require(value.signum() >= 0 && value <= maximum) {
            "계산 입력 금액의 지원 범위를 넘었습니다."
        }
        return value
    }

    private fun prepare(
        recordedResult: BigInteger,
        otherIncome: BigInteger,
        expenseAddBack: BigInteger,
        deductions: BigInteger,
    ): IncomeTaxableBaseCandidate {
        // BigInteger keeps the sum exact even when a recordedResult near the Long limit is
        // combined with large inputs.
        val rawCandidate = recordedResult + otherIncome + expenseAddBack - deductions
        // For example, -500 + 100 + 0 - 200 = -600 gives amount 0 with wasFlooredAtZero = true.
        val clampedCandidate = rawCandidate.max(BigInteger.ZERO)
        // Only the upper bound can fail here because negatives were already floored, so the
        // longValueExact below cannot overflow.
        require(clampedCandidate <= maximum) { "계산 입력 금액의 지원 범위를 넘었습니다." }
        return IncomeTaxableBaseCandidate(
            amount = clampedCandidate.longValueExact(),
            wasFlooredAtZero = rawCandidate.signum() < 0,
        )
    }
}
