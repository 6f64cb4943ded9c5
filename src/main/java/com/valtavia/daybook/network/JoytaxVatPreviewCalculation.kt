/*
 * Builds a VAT preview from six money amounts, a tax-invoice count and a business type. compute
 * first passes the input through normalize, which demands the exact key set, canonical decimal
 * strings and bounded values. It then splits each gross amount into supply by dividing by 1.1 in
 * simulated double arithmetic (Binary64) with JavaScript Math.round rounding, and takes tax as
 * gross minus supply. Two capped credits apply only to the 개인 business type under previous-year
 * supply thresholds. Every result is returned as a decimal string next to a copy of the normalized
 * inputs.
 */
package com.valtavia.daybook.network

import java.math.BigInteger
import org.json.JSONObject

/**
 * VAT preview calculator. Amounts are exact integers; divisions and rates are
 * rounded the way JavaScript doubles and Math.round would round them.
 */
object JoytaxVatPreviewCalculation {
    const val RULESET = "JOYTAX-VAT-PREVIEW-COMPAT-V1"

    private val ZERO = BigInteger.ZERO
    private val ONE = BigInteger.ONE
    private val MAX_INPUT = BigInteger("1000000000000")
    private val TEN_MILLION = BigInteger("10000000")
    private val ONE_MILLION = BigInteger("1000000")
    private val ONE_BILLION = BigInteger("1000000000")
    private val THREE_HUNDRED_MILLION = BigInteger("300000000")

    /**
     * Canonical form only: no leading zeros, no plus sign, "-0" rejected, at most 13 digits; the
     * tighter ±1,000,000,000,000 bound is checked separately in normalize.
     */
    private val MONEY = Regex("""0|-?[1-9][0-9]{0,12}""")
    private val COUNT = Regex("""0|[1-9][0-9]{0,12}""")

    /**
     * Insertion-ordered, so normalize and emptyInput visit the money keys in this fixed order.
     */
    @JvmField
    val moneyInputKeys: Set<String> = linkedSetOf(
        "sale_ti",
        "sale_card",
        "sale_etc",
        "buy_ti",
        "buy_card",
        "previous_year_supply"
    )
    /**
     * The full eight-key set that normalize requires.
     */
    @JvmField
    val inputKeys: Set<String> = moneyInputKeys + setOf("sale_ti_count", "biz_type")

    /**
     * Produces an object that normalize accepts and for which compute yields zero for every
     * result.
     */
    @JvmStatic
    fun emptyInput(): JSONObject {
        val result = JSONObject()
        moneyInputKeys.forEach { result.put(it, "0") }
        return result.put("sale_ti_count", "0").put("biz_type", "개인")
    }

    @JvmStatic
    fun normalize(input: JSONObject): JSONObject {
        // Set equality, so both a missing key and an extra key fail.
        require(input.keys().asSequence().toSet() == inputKeys) {
            "부가세 미리보기 계산 입력 필드를 확인해 주세요."
        }
        val normalized = JSONObject()
        moneyInputKeys.forEach { key ->
            require(input.get(key) is String) { "$key must be a decimal integer string." }
            // Blank or whitespace-only strings become "0", so the normalized output never holds
            // blanks.
            val raw = input.getString(key).ifBlank { "0" }
            require(MONEY.matches(raw)) { "$key must be blank or a canonical decimal integer string." }
            // The regex alone would allow up to 9,999,999,999,999; this narrows the range to
            // ±1,000,000,000,000.
            require(raw.toBigInteger().abs() <= MAX_INPUT) {
                "$key must be between -1,000,000,000,000 and 1,000,000,000,000."
            }
            normalized.put(key, raw)
        }
        require(input.get("sale_ti_count") is String) {
            "sale_ti_count must be a decimal integer string."
        }
        val count = input.getString("sale_ti_count").ifBlank { "0" }
        require(COUNT.matches(count) && count.toBigInteger() <= MAX_INPUT) {
            "sale_ti_count must be between 0 and 1,000,000,000,000."
        }
        normalized.put("sale_ti_count", count)
        // && short-circuits, so getString runs only after the value is known to be a String.
        require(input.get("biz_type") is String && input.getString("biz_type") in setOf("개인", "법인")) {
            "biz_type must be 개인 or 법인."
        }
        normalized.put("biz_type", input.getString("biz_type"))
        return normalized
    }

    @JvmStatic
    fun compute(input: JSONObject): JSONObject {
        val values = normalize(input)
        // Parsing cannot fail here because normalize kept only regex-matching strings.
        fun amount(key: String) = values.getString(key).toBigInteger()

        val saleTi = amount("sale_ti")
        val saleCard = amount("sale_card")
        val saleEtc = amount("sale_etc")
        val buyTi = amount("buy_ti")
        val buyCard = amount("buy_card")
        val saleTiCount = amount("sale_ti_count")
        val previousYearSupply = amount("previous_year_supply")

        // This is the double nearest 1.1 rather than exactly 11/10, so quotients match
        // JavaScript's value / 1.1.
        val multiplier = Binary64.fromRational(BigInteger.valueOf(11), BigInteger.TEN)
        // Example: 110 / 1.1 in doubles is 99.99999999999999, which javascriptRound turns into
        // 100.
        fun supply(value: BigInteger) = Binary64.fromInteger(value).divide(multiplier).javascriptRound()

        // Each channel is rounded separately, so this can differ from rounding the summed total
        // once.
        val saleSupply = supply(saleTi) + supply(saleCard) + supply(saleEtc)
        val saleTotal = saleTi + saleCard + saleEtc
        // Tax is the remainder, so supply plus tax always equals the total exactly.
        val saleTax = saleTotal - saleSupply
        val buySupply = supply(buyTi) + supply(buyCard)
        val buyTotal = buyTi + buyCard
        val buyTax = buyTotal - buySupply
        // Negative when input tax exceeds output tax.
        val payable = saleTax - buyTax

        val individual = values.getString("biz_type") == "개인"
        // Example: saleCard 1,000,000 times the double nearest 0.013 rounds to 13,000, under the
        // 10,000,000 cap.
        val cardCredit =
            if (individual && previousYearSupply <= ONE_BILLION) {
                minOf(
                    Binary64.fromRational(BigInteger.valueOf(13), BigInteger.valueOf(1000))
                        .multiply(saleCard).javascriptRound(),
                    TEN_MILLION
                )
            } else {
                ZERO
            }
        val tiCredit =
            if (individual && previousYearSupply <= THREE_HUNDRED_MILLION) {
                // 200 per invoice; the 1,000,000 cap is reached at 5,000 invoices.
                minOf(saleTiCount * BigInteger.valueOf(200), ONE_MILLION)
            } else {
                ZERO
            }
        val totalCredit = cardCredit + tiCredit
        // The credit cannot exceed a positive payable; with payable at or below zero the first
        // argument is zero.
        val actualCredit = minOf(maxOf(payable, ZERO), totalCredit)
        // Credits reduce only a positive payable; a zero or negative payable is passed through
        // unchanged.
        val payableAfter = if (payable > ZERO) payable - actualCredit else payable

        // The inputs are re-parsed from their string form, so the result holds its own object
        // rather than the normalized one.
        return JSONObject()
            .put("inputs", JSONObject(values.toString()))
            .put("sale_supply", saleSupply.toString())
            .put("sale_tax", saleTax.toString())
            .put("sale_total", saleTotal.toString())
            .put("buy_supply", buySupply.toString())
            .put("buy_tax", buyTax.toString())
            .put("buy_total", buyTotal.toString())
            .put("payable", payable.toString())
            .put("card_credit", cardCredit.toString())
            .put("ti_credit", tiCredit.toString())
            .put("total_credit", totalCredit.toString())
            .put("actual_credit", actualCredit.toString())
            .put("payable_after", payableAfter.toString())
    }

    /** A double value as significand * 2^exponent with at most 53 significant bits. */
    private data class Binary64(val significand: BigInteger, val exponent: Int) {
        /**
         * Multiplies exactly, then rounds once to 53 bits; since inputs are at most 1e12 and
         * exactly representable, this matches a double multiply.
         */
        fun multiply(other: BigInteger) = fromScaledInteger(significand * other, exponent)

        /**
         * Moves each negative exponent onto the other side as a left shift so
         * numerator/denominator is the exact quotient, then rounds once in fromRational.
         */
        fun divide(other: Binary64): Binary64 {
            require(other.significand != ZERO)
            var numerator = significand
            var denominator = other.significand
            if (other.exponent >= 0) denominator = denominator shl other.exponent
            else numerator = numerator shl -other.exponent
            if (exponent >= 0) numerator = numerator shl exponent
            else denominator = denominator shl -exponent
            return fromRational(numerator, denominator)
        }

        /**
         * Math.round semantics: halves round toward positive infinity, so 2.5 gives 3 and -2.5
         * gives -2; the negative branch therefore increments only on a strictly larger remainder.
         */
        fun javascriptRound(): BigInteger {
            // A non-negative exponent means the value is already an integer.
            if (significand == ZERO || exponent >= 0) return significand shl exponent
            val denominator = ONE shl -exponent
            val division = significand.abs().divideAndRemainder(denominator)
            val remainderTwice = division[1] * BigInteger.valueOf(2)
            return if (significand.signum() > 0) {
                if (remainderTwice >= denominator) division[0] + ONE else division[0]
            } else if (remainderTwice > denominator) {
                -(division[0] + ONE)
            } else {
                -division[0]
            }
        }

        companion object {
            fun fromInteger(value: BigInteger) = fromScaledInteger(value, 0)

            /**
             * Finds e with 2^e ≤ |numerator/denominator| < 2^(e+1), scales so the quotient lies in
             * [2^52, 2^53), and rounds ties-to-even.
             */
            fun fromRational(numerator: BigInteger, denominator: BigInteger): Binary64 {
                require(denominator != ZERO)
                if (numerator == ZERO) return Binary64(ZERO, 0)
                val sign = numerator.signum() * denominator.signum()
                var value = numerator.abs()
                var factor = denominator.abs()
                // The bit-length difference is either e or e+1; the comparison below lowers it by
                // one when the scaled denominator exceeds the value.
                var binaryExponent = value.bitLength() - factor.bitLength()
                if (
                    if (binaryExponent >= 0) value < (factor shl binaryExponent)
                    else (value shl -binaryExponent) < factor
                ) {
                    binaryExponent -= 1
                }
                val shift = binaryExponent - 52
                if (shift < 0) value = value shl -shift
                if (shift > 0) factor = factor shl shift
                var significand = roundNearestEven(value, factor)
                var exponent = shift
                // Rounding up can reach exactly 2^53; halving it loses no bits because that value
                // is even.
                if (significand.bitLength() > 53) {
                    significand = significand shr 1
                    exponent += 1
                }
                if (sign < 0) significand = -significand
                return Binary64(significand, exponent)
            }

            /**
             * Values of 53 bits or fewer are kept as given; larger ones are rounded ties-to-even
             * to 53 bits, and Math.addExact throws if the exponent overflows Int.
             */
            private fun fromScaledInteger(value: BigInteger, exponent: Int): Binary64 {
                if (value == ZERO) return Binary64(ZERO, 0)
                val sign = value.signum()
                val magnitude = value.abs()
                if (magnitude.bitLength() <= 53) return Binary64(value, exponent)
                var shift = magnitude.bitLength() - 53
                var aligned = roundNearestEven(magnitude, ONE shl shift)
                if (aligned.bitLength() > 53) {
                    aligned = aligned shr 1
                    shift += 1
                }
                return Binary64(if (sign < 0) -aligned else aligned, Math.addExact(exponent, shift))
            }

            /**
             * Callers pass a non-negative numerator and positive denominator; ties go to the even
             * quotient, so 5/2 gives 2 and 7/2 gives 4.
             */
            private fun roundNearestEven(numerator: BigInteger, denominator: BigInteger): BigInteger {
                val division = numerator.divideAndRemainder(denominator)
                val remainderTwice = division[1] * BigInteger.valueOf(2)
                val shouldIncrement =
                    remainderTwice > denominator || remainderTwice == denominator && division[0].testBit(0)
                return if (shouldIncrement) division[0] + ONE else division[0]
            }
        }
    }
}
