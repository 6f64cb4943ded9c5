/*
 * Validates a JSON model of one tax year's income figures and turns it into a provisional
 * income-tax estimate with every intermediate amount. compute first runs normalize, which fixes
 * the key set, year and period and makes every amount a canonical integer string. It then sums
 * revenue, expenses and other income, subtracts the deduction and looks up a progressive bracket.
 * The rate multiplication, deduction subtraction and 10% local tax are done in Binary64, which
 * reproduces IEEE-754 double arithmetic exactly with BigInteger. Results are rounded like
 * JavaScript's Math.round, so they match a double-based JavaScript calculation to the unit.
 */
package com.valtavia.daybook.network

import java.math.BigInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * Canonical BigInteger/IEEE-754 compatibility calculator for the JoyTAX
 * provisional income-tax estimate.
 */
object JoytaxIncomeTaxCalculation {
    const val RULESET = "JOYTAX-INCOME-TAX-COMPAT-V1"

    @JvmField
    val visibleInputKeys: Set<String> = linkedSetOf(
        "revenue_1st", "revenue_2nd", "purVat_1st", "purVat_2nd",
        "purNonVat", "laborCost", "interestIncome", "dividendIncome", "wageIncome",
        "pensionIncome", "otherIncome", "incomeDeduction", "prepaidTax"
    )
    /**
     * Every key here must hold a money string: emptyInput zero-fills them, and normalize validates
     * and copies them in this order.
     */
    @JvmField
    val inputKeys: Set<String> = linkedSetOf(
        "revenue_1st", "revenue_2nd", "revenue", "purVat_1st", "purVat_2nd", "purVat",
        "purNonVat", "laborCost", "interestIncome", "dividendIncome", "wageIncome",
        "pensionIncome", "otherIncome", "incomeDeduction", "prepaidTax"
    )
    /**
     * normalize requires the input's keys to equal this set exactly, so a missing or extra key is
     * rejected.
     */
    private val modelKeys = inputKeys + setOf("year", "periodStart", "periodEnd")

    /**
     * Caps each amount's magnitude, so the sums in compute stay far below 2^53 and every integer
     * operand is exact as a double.
     */
    private val MAX_INPUT = BigInteger("1000000000000")
    /**
     * Accepts "0" or an optionally negative number of up to 13 digits with no leading zero, so
     * "-0", "007" and "+5" fail.
     */
    private val MONEY = Regex("0|-?[1-9][0-9]{0,12}")
    private val ZERO = BigInteger.ZERO
    private val ONE = BigInteger.ONE
    private val supportedYears = setOf(2024, 2025, 2026)

    private data class Bracket(val max: BigInteger?, val rate: Int, val deduction: BigInteger) {
        constructor(max: String?, rate: Int, deduction: String) :
            this(max?.let(::BigInteger), rate, BigInteger(deduction))
    }

    /**
     * Upper bounds are inclusive and ascending, and tax is base * rate / 100 minus the deduction.
     * For example, base 60,000,000 falls in the 24% bracket: 14,400,000 - 5,760,000 = 8,640,000.
     */
    private val brackets = listOf(
        Bracket("14000000", 6, "0"),
        Bracket("50000000", 15, "1260000"),
        Bracket("88000000", 24, "5760000"),
        Bracket("150000000", 35, "15440000"),
        Bracket("300000000", 38, "19940000"),
        Bracket("500000000", 40, "25940000"),
        Bracket("1000000000", 42, "35940000"),
        Bracket(null, 45, "65940000")
    )

    @JvmStatic
    fun emptyInput(year: Int = 2025): JSONObject {
        require(year in supportedYears) {
            "JoyTAX 호환 계산은 2024~2026년 입력만 지원합니다."
        }
        return JSONObject()
            .put("year", year)
            .put("periodStart", "$year-01-01")
            .put("periodEnd", "$year-12-31")
            .also { model ->
                inputKeys.forEach { model.put(it, "0") }
                // Unlike the other fields, the deduction defaults to 1,500,000 instead of zero.
                model.put("incomeDeduction", "1500000")
            }
    }

    @JvmStatic
    fun sampleInput(year: Int = 2025): JSONObject {
        // The half-year figures add up to the totals (15,000,000 + 8,100,000 = 23,100,000).
        // Because the halves are non-zero, compute uses their sum and ignores the totals.
        return emptyInput(year)
            .put("revenue_1st", "15000000")
            .put("revenue_2nd", "8100000")
            .put("revenue", "23100000")
            .put("purVat_1st", "2526363")
            .put("purVat_2nd", "1668182")
            .put("purVat", "4194545")
            .put("purNonVat", "6292401")
            .put("laborCost", "0")
            .put("interestIncome", "0")
            .put("dividendIncome", "0")
            .put("wageIncome", "0")
            .put("pensionIncome", "0")
            .put("otherIncome", "0")
            .put("incomeDeduction", "1500000")
            .put("prepaidTax", "0")
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun normalize(input: JSONObject): JSONObject {
        require(input.keys().asSequence().toSet() == modelKeys) {
            "종합소득세 계산 입력 필드가 누락되었거나 지원하지 않는 필드가 있습니다."
        }
        // JSONObject may hold a parsed integer as Int or Long. The Long path rejects values that
        // change when truncated to Int, and doubles or strings are refused.
        val year = when (val value = input.get("year")) {
            is Int -> value
            is Long -> value.toInt().also {
                require(it.toLong() == value) { "year가 정수 범위를 벗어났습니다." }
            }
            else -> throw IllegalArgumentException("year must be an integer.")
        }
        require(year in supportedYears) {
            "JoyTAX 호환 계산은 2024~2026년 입력만 지원합니다."
        }
        // The period is not free input: it must be exactly the calendar year, and the output
        // rewrites it from the year.
        require(input.get("periodStart") is String && input.getString("periodStart") == "$year-01-01") {
            "periodStart must be the selected year's first day."
        }
        require(input.get("periodEnd") is String && input.getString("periodEnd") == "$year-12-31") {
            "periodEnd must be the selected year's last day."
        }
        val output = JSONObject()
            .put("year", year)
            .put("periodStart", "$year-01-01")
            .put("periodEnd", "$year-12-31")
        for (key in inputKeys) {
            require(input.get(key) is String) { "$key must be a decimal integer string." }
            // The type is checked first because getString would turn numbers into strings. A blank
            // string counts as zero.
            val raw = input.getString(key).ifBlank { "0" }
            require(MONEY.matches(raw)) {
                "$key must be blank or a canonical decimal integer string."
            }
            val value = BigInteger(raw)
            // The regex alone allows up to 13 digits, and this check narrows the range to
            // ±1,000,000,000,000.
            require(value.abs() <= MAX_INPUT) {
                "$key must be between -1,000,000,000,000 and 1,000,000,000,000."
            }
            output.put(key, raw)
        }
        return output
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun compute(input: JSONObject): JSONObject {
        val inputs = normalize(input)
        val firstRevenue = amount(inputs, "revenue_1st")
        val secondRevenue = amount(inputs, "revenue_2nd")
        // The totals "revenue" and "purVat" are used only when both halves are zero. Halves of 5
        // and -5 are not both zero, so their sum of 0 is used instead.
        val revenue = if (firstRevenue == ZERO && secondRevenue == ZERO) {
            amount(inputs, "revenue")
        } else {
            firstRevenue + secondRevenue
        }
        val firstPurchase = amount(inputs, "purVat_1st")
        val secondPurchase = amount(inputs, "purVat_2nd")
        val purchase = if (firstPurchase == ZERO && secondPurchase == ZERO) {
            amount(inputs, "purVat")
        } else {
            firstPurchase + secondPurchase
        }
        val nonTaxPurchase = amount(inputs, "purNonVat")
        val labor = amount(inputs, "laborCost")
        val totalExpense = purchase + nonTaxPurchase + labor
        val businessIncome = revenue - totalExpense
        val incomeSum = amount(inputs, "interestIncome") +
            amount(inputs, "dividendIncome") +
            businessIncome +
            amount(inputs, "wageIncome") +
            amount(inputs, "pensionIncome") +
            amount(inputs, "otherIncome")
        // Negative income (a business loss larger than other income) is clamped to zero before the
        // deduction, and the tax base is clamped again after it.
        val totalIncome = maxOf(ZERO, incomeSum)
        val deduction = amount(inputs, "incomeDeduction")
        val taxBase = maxOf(ZERO, totalIncome - deduction)

        // Picks the first bracket whose bound is at least taxBase. The final bracket has no bound,
        // so the check below always holds.
        var bracketIndex = -1
        for (index in brackets.indices) {
            val max = brackets[index].max
            if (max == null || taxBase <= max) {
                bracketIndex = index
                break
            }
        }
        check(bracketIndex >= 0)
        val bracket = brackets[bracketIndex]

        val calculatedTax = if (taxBase <= ZERO) {
            ZERO
        } else {
            // The rate becomes the nearest double, as 6 / 100 would in JavaScript. With the sample
            // input, taxBase 11,113,054 in bracket 0 gives 0.06 * 11,113,054 ≈ 666,783.24, which
            // rounds to 666,783.
            val rate = Binary64.fromRational(bracket.rate.toBigInteger(), 100.toBigInteger())
            maxOf(ZERO, rate.multiply(taxBase).subtract(bracket.deduction).javascriptRound())
        }
        val prepaid = amount(inputs, "prepaidTax")
        // Can be negative when the prepaid tax exceeds the calculated tax, which makes the local
        // tax negative too.
        val estimatedTax = calculatedTax - prepaid
        // Multiplies by the double nearest 0.1. For 666,783 that gives 66,678.3, which rounds to
        // 66,678, for a total of 733,461. A negative half such as -2.5 rounds to -2.
        val localTax = Binary64.fromRational(ONE, BigInteger.TEN)
            .multiply(estimatedTax).javascriptRound()
        val totalTax = estimatedTax + localTax
        // "in" holds an independent copy of the normalized input, parsed back from its string
        // form.
        return JSONObject()
            .put("in", JSONObject(inputs.toString()))
            .put("revenue_1st", firstRevenue.money())
            .put("revenue_2nd", secondRevenue.money())
            .put("revenue", revenue.money())
            .put("purVat_1st", firstPurchase.money())
            .put("purVat_2nd", secondPurchase.money())
            .put("purVat", purchase.money())
            .put("purNonVat", nonTaxPurchase.money())
            .put("laborCost", labor.money())
            .put("totalExpense", totalExpense.money())
            .put("bizIncome", businessIncome.money())
            .put("totalIncome", totalIncome.money())
            .put("deduction", deduction.money())
            .put("taxBase", taxBase.money())
            .put("bracketIndex", bracketIndex)
            .put("rate", bracket.rate)
            .put("progressiveDeduction", bracket.deduction.money())
            .put("calcTax", calculatedTax.money())
            .put("prepaid", prepaid.money())
            .put("estimatedTax", estimatedTax.money())
            .put("localTax", localTax.money())
            .put("totalTax", totalTax.money())
    }

    /**
     * Safe to parse directly, because normalize has already made every key present and canonical.
     */
    private fun amount(input: JSONObject, name: String): BigInteger = BigInteger(input.getString(name))
    private fun BigInteger.money(): String = toString()

    /** Exact value of a double as significand * 2^exponent, with the significand kept to 53 bits. */
    private data class Binary64(val significand: BigInteger, val exponent: Int) {
        // The product is exact before the single rounding to 53 bits, as in one IEEE double
        // multiplication by an integer that converts to a double exactly.
        fun multiply(integer: BigInteger): Binary64 =
            fromScaledInteger(significand * integer, exponent)

        // Brings both operands to the same power of two (the integer case uses exponent 0,
        // otherwise the integer is shifted up to the fraction scale), subtracts exactly, then
        // rounds once.
        fun subtract(integer: BigInteger): Binary64 =
            if (exponent >= 0) {
                fromScaledInteger(significand.shiftLeft(exponent) - integer, 0)
            } else {
                fromScaledInteger(significand - integer.shiftLeft(-exponent), exponent)
            }

        /** Rounds halves toward positive infinity, like JavaScript's Math.round. */
        fun javascriptRound(): BigInteger {
            // A non-negative exponent means the value is already an integer. Otherwise the
            // magnitude is split by 2^-exponent: for a positive value, a doubled remainder at
            // least equal to the divisor rounds up, so 2.5 becomes 3.
            if (significand.signum() == 0 || exponent >= 0) {
                return significand.shiftLeft(exponent)
            }
            val divisor = ONE.shiftLeft(-exponent)
            val quotientAndRemainder = significand.abs().divideAndRemainder(divisor)
            var quotient = quotientAndRemainder[0]
            val remainder = quotientAndRemainder[1] * 2.toBigInteger()
            if (significand.signum() > 0) {
                if (remainder >= divisor) quotient += ONE
                return quotient
            }
            // For negatives only a doubled remainder strictly above the divisor increases the
            // magnitude, so exact halves move toward positive infinity.
            if (remainder > divisor) quotient += ONE
            return quotient.negate()
        }

        companion object {
            fun fromRational(
                rawNumerator: BigInteger,
                rawDenominator: BigInteger
            ): Binary64 {
                require(rawDenominator > ZERO)
                if (rawNumerator == ZERO) return Binary64(ZERO, 0)

                val sign = rawNumerator.signum()
                var numerator = rawNumerator.abs()
                val denominator = rawDenominator
                // Estimates floor(log2(n/d)) from the bit lengths and lowers it by one if the
                // guess overshoots. For 6/100: 3 - 7 = -4, and 96 < 100 gives -5. Scaling by 2^(52
                // - exponent) then leaves a 53-bit quotient.
                var exponent = numerator.bitLength() - denominator.bitLength()
                if (
                    if (exponent >= 0) numerator < (denominator shl exponent)
                    else (numerator shl (-exponent)) < denominator
                ) exponent--
                val scale = exponent - 52
                if (scale < 0) numerator = numerator shl (-scale)
                val scaledDenominator = if (scale > 0) denominator shl scale else denominator
                var significand = roundNearestEven(numerator, scaledDenominator)
                var outputExponent = scale
                // Rounding up can carry to 54 bits only when the result becomes a power of two, so
                // dropping one bit and raising the exponent is exact.
                if (significand.bitLength() > 53) {
                    significand = significand shr 1
                    outputExponent++
                }
                if (sign < 0) significand = significand.negate()
                return Binary64(significand, outputExponent)
            }

            fun fromScaledInteger(value: BigInteger, exponent: Int): Binary64 {
                if (value.signum() == 0) return Binary64(ZERO, 0)
                val sign = value.signum()
                val magnitude = value.abs()
                // Values that already fit in 53 bits are kept unnormalized, so one number can have
                // several significand/exponent pairs.
                if (magnitude.bitLength() <= 53) return Binary64(value, exponent)
                val drop = magnitude.bitLength() - 53
                var significand = roundNearestEven(magnitude, ONE shl drop)
                // addExact throws ArithmeticException instead of letting the exponent wrap around.
                val outputExponent = Math.addExact(exponent, if (significand.bitLength() > 53) {
                    significand = significand shr 1
                    drop + 1
                } else {
                    drop
                })
                if (sign < 0) significand = significand.negate()
                return Binary64(significand, outputExponent)
            }

            private fun roundNearestEven(
                numerator: BigInteger,
                denominator: BigInteger
            ): BigInteger {
                val quotientAndRemainder = numerator.divideAndRemainder(denominator)
                var quotient = quotientAndRemainder[0]
                val doubledRemainder = quotientAndRemainder[1] * 2.toBigInteger()
                // Callers pass non-negative magnitudes. Exact halves go to the even quotient, so
                // 5/2 gives 2 and 7/2 gives 4, as in IEEE round-to-nearest-even.
                if (doubledRemainder > denominator ||
                    (doubledRemainder == denominator && quotient.testBit(0))
                ) {
                    quotient += ONE
                }
                return quotient
            }
        }
    }
}
