/*
 * Turns a flat JSON object of string fields into a computed tax-form result. normalize first
 * checks that exactly the expected keys are present, that each money field is a canonical integer
 * string and that each choice field holds an allowed value; compute then builds the output section
 * by section. Earlier sections feed later ones: the n lines flow into a7 and b12, the o lines into
 * b14 and the x lines into b16, and the a, b, card-credit, t and g totals combine into "final".
 * All arithmetic is exact BigInteger math, and every division goes through roundRatio.
 */
package com.valtavia.daybook.network

import java.math.BigInteger
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object JoytaxVatFormCalculation {
    private val ZERO = BigInteger.ZERO
    private val ONE = BigInteger.ONE
    private val TWO = BigInteger.valueOf(2)
    private val TEN = BigInteger.TEN
    private val HUNDRED = BigInteger.valueOf(100)
    private val THOUSAND = BigInteger.valueOf(1_000)
    /**
     * Accepts "0" or an optionally negative integer of 1 to 100 digits with no leading zero, so
     * "007", "-0", "+5" and "1.0" are all rejected.
     */
    private val MONEY = Regex("0|-?[1-9][0-9]{0,99}")

    /**
     * normalize requires each of these keys to be a canonical integer string. The order only sets
     * insertion order in emptyInput and in the normalized copy.
     */
    private val moneyKeys = listOf(
        "s1", "s2", "s3", "s4", "s5", "s6", "badDebt", "p10amt", "p10tax", "p11amt", "p11tax",
        "p13amt", "p13tax", "cardIssueAmt", "cardPrevSupply", "t21", "t22", "t23", "t24",
        "n32", "n33", "n34", "n35", "n37amt", "n37tax", "n38amt", "n38tax",
        "o40", "o41", "o42amt", "o42tax", "o43amt", "o43tax", "o44amt", "o44tax",
        "o45amt", "o45tax", "o46amt", "o46tax", "o47amt", "o47tax", "x49amt", "x49tax",
        "x50amt", "x50tax", "x51amt", "x51tax", "c53", "c54", "c55", "c56", "c57",
        "g59", "g60", "g61", "g62", "g63", "g64", "g65", "g66", "g67", "g68", "g69",
        "g70", "g71amt", "g71days", "g72", "g73", "g74", "g75", "g76tax", "f78", "f79", "f80", "f82", "f83",
    )

    /**
     * This is the exact key set normalize demands, so any missing or extra key fails validation.
     */
    private val allKeys = (moneyKeys + listOf("cardBizType", "cardRetail", "gEntity", "g71rate")).toSet()

    @JvmStatic
    fun emptyInput(): JSONObject {
        // Sets every money field to "0" and each choice field to its first allowed value, so the
        // result passes normalize as is and computes to all-zero amounts.
        val input = JSONObject()
        moneyKeys.forEach { input.put(it, "0") }
        return input
            .put("cardBizType", "개인")
            .put("cardRetail", "예")
            .put("gEntity", "개인")
            .put("g71rate", "2.2")
    }

    @JvmStatic
    fun sampleInput(): JSONObject {
        // Traced through compute: the a9 tax is 25,300,000, a tenth of s1, s3 and s4. The b17 tax
        // is 15,000,000, and c20 is the card credit 50,000,000 × 13 / 1,000 = 650,000 plus c53
        // 10,000 = 660,000. That makes final 25,300,000 − 15,000,000 − 660,000 − t22 5,000,000 =
        // 4,640,000.
        val input = emptyInput()
        input
            .put("s1", "200000000")
            .put("s3", "50000000")
            .put("s4", "3000000")
            .put("s5", "30000000")
            .put("p10amt", "120000000")
            .put("p10tax", "12000000")
            .put("p11amt", "20000000")
            .put("p11tax", "2000000")
            .put("o40", "10000000")
            .put("cardIssueAmt", "50000000")
            .put("c53", "10000")
            .put("t22", "5000000")
        return input
    }

    @JvmStatic
    fun compute(input: JSONObject): JSONObject {
        // Shadows the parameter so every later read uses the validated copy. Invalid input throws
        // IllegalArgumentException before any output is built.
        val input = normalize(input)
        // Echoes a parsed copy of the normalized input under "in".
        val output = JSONObject().put("in", JSONObject(input.toString()))

        // Each section line is an object with "amt" and "tax" as decimal strings, which sum and
        // the later getString(...).toBigInteger() calls parse back.
        fun amountTax(amount: BigInteger, tax: BigInteger): JSONObject =
            JSONObject().put("amt", amount.money()).put("tax", tax.money())

        // Tax is amount × numerator / denominator rounded by roundRatio, and rate is only a
        // display label. For example, 1,250 at 1/100 is 12.5, written as 13.
        fun penalty(amount: BigInteger, numerator: BigInteger, denominator: BigInteger, rate: String): JSONObject =
            JSONObject().put("amt", amount.money()).put("rate", rate)
                .put("tax", (amount * numerator).roundRatio(denominator).money())

        // An empty list gives zero.
        fun sum(items: List<JSONObject>, key: String): BigInteger =
            items.fold(ZERO) { acc, item -> acc + BigInteger(item.getString(key)) }

        // The amount and the tax basis both come from n32, so the tax is the amount divided by ten
        // and rounded, e.g. 1,234,565 gives 123,457.
        val s32 = input.bigInteger("n32")
        val r32 = input.bigInteger("n32")
        val n32 = amountTax(s32, r32.roundRatio(TEN))
        val s33 = input.bigInteger("n33")
        val r33 = input.bigInteger("n33")
        val n33 = amountTax(s33, r33.roundRatio(TEN))
        // n34 and n35 carry amounts only, and their tax is fixed at zero.
        val n34 = amountTax(input.bigInteger("n34"), ZERO)
        val n35 = amountTax(input.bigInteger("n35"), ZERO)
        val n36 = amountTax(sum(listOf(n32, n33, n34, n35), "amt"), sum(listOf(n32, n33, n34, n35), "tax"))
        val n37 = amountTax(input.bigInteger("n37amt"), input.bigInteger("n37tax"))
        val n38 = amountTax(input.bigInteger("n38amt"), input.bigInteger("n38tax"))
        // n39 adds n37 and n38 straight from the input fields, which hold the same values as the
        // n37 and n38 objects.
        val n39 = amountTax(input.bigInteger("n37amt") + input.bigInteger("n38amt"), input.bigInteger("n37tax") + input.bigInteger("n38tax"))
        listOf("n32" to n32, "n33" to n33, "n34" to n34, "n35" to n35, "n36" to n36, "n37" to n37, "n38" to n38, "n39" to n39)
            .forEach { (key, value) -> output.put(key, value) }

        // s1 to s4 are taxed at a rounded tenth, s5 and s6 at zero, and badDebt enters only as a
        // tax with a zero amount.
        val a1 = amountTax(input.bigInteger("s1"), input.bigInteger("s1").roundRatio(TEN))
        val a2 = amountTax(input.bigInteger("s2"), input.bigInteger("s2").roundRatio(TEN))
        val a3 = amountTax(input.bigInteger("s3"), input.bigInteger("s3").roundRatio(TEN))
        val a4 = amountTax(input.bigInteger("s4"), input.bigInteger("s4").roundRatio(TEN))
        val a7 = amountTax(input.bigInteger("s5"), ZERO)
        val a8 = amountTax(input.bigInteger("s6"), ZERO)
        val a9 = amountTax(ZERO, input.bigInteger("badDebt"))
        val a10 = amountTax(n36.getString("amt").toBigInteger(), n36.getString("tax").toBigInteger())
        // The amount total omits a9, whose amount is always zero, while the tax total includes the
        // badDebt tax.
        val a11 = amountTax(sum(listOf(a1, a2, a3, a4, a7, a8, a10), "amt"), sum(listOf(a1, a2, a3, a4, a7, a8, a10, a9), "tax"))
        // Output keys follow list position, not local names: a7 is written as a5, a8 as a6, a10 as
        // a7, a9 as a8 and a11 as a9.
        listOf(a1, a2, a3, a4, a7, a8, a10, a9, a11).forEachIndexed { index, value -> output.put("a${index + 1}", value) }

        // o40 and o41 compute their tax as a rounded tenth, while o42 to o47 take both amount and
        // tax as entered.
        val c1 = amountTax(input.bigInteger("o40"), input.bigInteger("o40").roundRatio(TEN))
        val c2 = amountTax(input.bigInteger("o41"), input.bigInteger("o41").roundRatio(TEN))
        val deductionItems = (42..47).map { n ->
            amountTax(input.bigInteger("o${n}amt"), input.bigInteger("o${n}tax"))
        }
        val allDeductions = listOf(c1, c2) + deductionItems
        val c8 = amountTax(sum(allDeductions, "amt"), sum(allDeductions, "tax"))
        // Index i is written as o(40 + i), so the six entered items become o42 to o47, and their
        // total goes to o48.
        allDeductions.forEachIndexed { index, value -> output.put("o${40 + index}", value) }
        output.put("o48", c8)

        val x49 = amountTax(input.bigInteger("x49amt"), input.bigInteger("x49tax"))
        val x50 = amountTax(input.bigInteger("x50amt"), input.bigInteger("x50tax"))
        val x51 = amountTax(input.bigInteger("x51amt"), input.bigInteger("x51tax"))
        val x52 = amountTax(sum(listOf(x49, x50, x51), "amt"), sum(listOf(x49, x50, x51), "tax"))
        // x49 to x51 are copied as entered, and x52 holds their total.
        listOf(x49, x50, x51, x52).forEachIndexed { index, value -> output.put("x${49 + index}", value) }

        // The locals d10 to d17 are written as b10 to b17. b12 repeats the n39 total, b14 the o48
        // total and b16 the x52 total.
        val d10 = amountTax(input.bigInteger("p10amt"), input.bigInteger("p10tax"))
        val d11 = amountTax(input.bigInteger("p11amt"), input.bigInteger("p11tax"))
        val d12 = amountTax(n39.getString("amt").toBigInteger(), n39.getString("tax").toBigInteger())
        val d13 = amountTax(input.bigInteger("p13amt"), input.bigInteger("p13tax"))
        val d14 = amountTax(c8.getString("amt").toBigInteger(), c8.getString("tax").toBigInteger())
        val d15 = amountTax(sum(listOf(d10, d11, d12, d13, d14), "amt"), sum(listOf(d10, d11, d12, d13, d14), "tax"))
        val d16 = amountTax(x52.getString("amt").toBigInteger(), x52.getString("tax").toBigInteger())
        // b17 is b15 minus b16 for both amount and tax, so it can be negative.
        val d17 = amountTax(d15.getString("amt").toBigInteger() - d16.getString("amt").toBigInteger(), d15.getString("tax").toBigInteger() - d16.getString("tax").toBigInteger())
        listOf(d10, d11, d12, d13, d14, d15, d16, d17).forEachIndexed { index, value -> output.put("b${10 + index}", value) }
        // net is the a9 output tax minus the b17 tax, taken before card credits, t lines and
        // penalties.
        output.put("net", (a11.getString("tax").toBigInteger() - d17.getString("tax").toBigInteger()).money())

        // c53 to c57 are echoed and summed into c58.
        val cNumbers = (53..57).associateWith { input.bigInteger("c$it") }
        cNumbers.forEach { (number, value) -> output.put("c$number", value.money()) }
        val c58 = cNumbers.values.fold(ZERO, BigInteger::add)
        output.put("c58", c58.money())

        // The credit is 13/1,000 of cardIssueAmt, rounded and capped at 10,000,000. It applies
        // only when cardBizType is "개인", cardRetail is "예" and cardPrevSupply is at most
        // 1,000,000,000; otherwise it is zero. For example, 800,000,000 issued gives 10,400,000,
        // which the cap cuts to 10,000,000.
        val eligibleAmount = input.getString("cardIssueAmt").toBigInteger() * BigInteger.valueOf(13)
        val eligible = input.getString("cardBizType") == "개인" &&
            input.getString("cardRetail") == "예" &&
            input.bigInteger("cardPrevSupply") <= BigInteger("1000000000")
        val c9 = if (eligible) minOf(eligibleAmount.roundRatio(THOUSAND), BigInteger("10000000")) else ZERO
        output.put("cardApply", eligible)
        output.put("c19", amountTax(input.bigInteger("cardIssueAmt"), c9))
        // c20 combines the c58 total with the card credit and is subtracted in final.
        val c20 = c58 + c9
        output.put("c20", c20.money())

        // Only g63 and g64 depend on the entity. With "법인", g63 uses 5/1,000 and g64 uses 1/100;
        // otherwise they use 1/1,000 and 3/1,000.
        val company = input.getString("gEntity") == "법인"
        // The linked map keeps insertion order g59 to g76, which is the order the lines are
        // written to the output.
        val oldPenalties = linkedMapOf<String, JSONObject>()
        oldPenalties["g59"] = penalty(input.bigInteger("g59"), ONE, HUNDRED, "1/100")
        oldPenalties["g60"] = penalty(input.bigInteger("g60"), ONE, HUNDRED, "1/100")
        oldPenalties["g61"] = penalty(input.bigInteger("g61"), ONE, HUNDRED, "1/100")
        oldPenalties["g62"] = penalty(input.bigInteger("g62"), TWO, HUNDRED, "2/100")
        oldPenalties["g63"] = if (company) {
            penalty(input.bigInteger("g63"), BigInteger.valueOf(5), THOUSAND, "5/1,000")
        } else {
            penalty(input.bigInteger("g63"), ONE, THOUSAND, "1/1,000")
        }
        oldPenalties["g64"] = if (company) {
            penalty(input.bigInteger("g64"), ONE, HUNDRED, "1/100")
        } else {
            penalty(input.bigInteger("g64"), BigInteger.valueOf(3), THOUSAND, "3/1,000")
        }
        oldPenalties["g65"] = penalty(input.bigInteger("g65"), ONE, HUNDRED, "1/100")
        oldPenalties["g66"] = penalty(input.bigInteger("g66"), BigInteger.valueOf(5), THOUSAND, "5/1,000")
        oldPenalties["g67"] = penalty(input.bigInteger("g67"), BigInteger.valueOf(20), HUNDRED, "20/100")
        oldPenalties["g68"] = penalty(input.bigInteger("g68"), BigInteger.valueOf(40), HUNDRED, "40/100")
        oldPenalties["g69"] = penalty(input.bigInteger("g69"), TEN, HUNDRED, "10/100")
        oldPenalties["g70"] = penalty(input.bigInteger("g70"), BigInteger.valueOf(40), HUNDRED, "40/100")
        // The per-10,000 rate is scaled by ten to stay an integer, and the product is divided by
        // 100,000. normalize limits g71rate to these three values. For example, 1,000,000 at 2.2
        // for 10 days gives 1,000,000 × 22 × 10 / 100,000 = 2,200.
        val factor = when (input.getString("g71rate")) {
            "2.2" -> BigInteger.valueOf(22)
            "2.5" -> BigInteger.valueOf(25)
            "3" -> BigInteger.valueOf(30)
            else -> error("unreachable")
        }
        oldPenalties["g71"] = JSONObject().put("amt", input.bigInteger("g71amt").money())
            .put("rate", "${input.getString("g71rate")}/10,000 ×${input.getString("g71days")}일")
            .put("tax", (input.bigInteger("g71amt") * factor * input.bigInteger("g71days")).roundRatio(BigInteger("100000")).money())
        oldPenalties["g72"] = penalty(input.bigInteger("g72"), BigInteger.valueOf(5), THOUSAND, "5/1,000")
        oldPenalties["g73"] = penalty(input.bigInteger("g73"), ONE, HUNDRED, "1/100")
        oldPenalties["g74"] = penalty(input.bigInteger("g74"), ONE, HUNDRED, "1/100")
        oldPenalties["g75"] = penalty(input.bigInteger("g75"), BigInteger.valueOf(20), HUNDRED, "20/100")
        // g76 has no computed rate: its amount is fixed at "0" and its tax is taken from g76tax as
        // entered.
        oldPenalties["g76"] = JSONObject().put("amt", "0").put("rate", "직접계산").put("tax", input.bigInteger("g76tax").money())
        oldPenalties.forEach { (key, value) -> output.put(key, value) }

        // g77 totals every g line, including g71 and g76.
        val g77 = amountTax(sum(oldPenalties.values.toList(), "amt"), sum(oldPenalties.values.toList(), "tax"))
        output.put("g77", g77)
        (21..24).forEach { n -> output.put("t$n", input.bigInteger("t$n").money()) }
        // final subtracts the b17 tax, c20 and t21 to t24 from the a11 tax and adds the g77
        // penalty total. It therefore equals net minus c20 and the t lines, plus g77.
        val final = a11.getString("tax").toBigInteger() -
            d17.getString("tax").toBigInteger() -
            c20 -
            input.bigInteger("t21") -
            input.bigInteger("t22") -
            input.bigInteger("t23") -
            input.bigInteger("t24") +
            g77.getString("tax").toBigInteger()
        output.put("final", final.money())
        (78..80).forEach { n -> output.put("f$n", input.bigInteger("f$n").money()) }
        // f81 is the only derived f line, the sum of f78 to f80, while f82 and f83 are echoed.
        output.put("f81", (input.bigInteger("f78") + input.bigInteger("f79") + input.bigInteger("f80")).money())
        output.put("f82", input.bigInteger("f82").money()).put("f83", input.bigInteger("f83").money())
        return output
    }

    /**
     * Relies on normalize having made every value read here a canonical integer string.
     */
    private fun JSONObject.bigInteger(name: String): BigInteger = BigInteger(getString(name))

    private fun BigInteger.money(): String = toString()

    /**
     * Builds a new object holding only the checked values, leaving the caller's object as it was.
     */
    internal fun normalize(input: JSONObject): JSONObject {
        // The key set must match allKeys exactly, so a missing or extra field fails here.
        require(input.keys().asSequence().toSet() == allKeys) {
            "신고서 80개 입력 필드가 모두 필요하며 추가 필드는 허용되지 않습니다."
        }
        val normalized = JSONObject()
        moneyKeys.forEach { key ->
            require(input[key] is String) { "$key must be a decimal integer string." }
            val value = input.getString(key)
            require(MONEY.matches(value)) { "$key must be a canonical decimal integer string." }
            normalized.put(key, value)
        }
        val bizType = input.requireChoice("cardBizType", "개인", "법인")
        val retail = input.requireChoice("cardRetail", "예", "아니오")
        val entity = input.requireChoice("gEntity", "개인", "법인")
        val rate = input.requireChoice("g71rate", "2.2", "2.5", "3")
        return normalized
            .put("cardBizType", bizType)
            .put("cardRetail", retail)
            .put("gEntity", entity)
            .put("g71rate", rate)
    }

    /**
     * Throws IllegalArgumentException for a non-string or for a value not in choices. The match is
     * exact, including case and spacing.
     */
    private fun JSONObject.requireChoice(name: String, vararg choices: String): String {
        require(this[name] is String) { "$name must be a string." }
        val value = getString(name)
        require(value in choices) { "$name has an unsupported value." }
        return value
    }

    // Divides to the nearest integer, rounding halves toward positive infinity.
    private fun BigInteger.roundRatio(denominator: BigInteger): BigInteger {
        // The sign correction below assumes a positive denominator.
        require(denominator > ZERO)
        // Computes floor((2x + d) / 2d), which equals floor(x/d + 1/2).
        val twice = this * TWO + denominator
        val divisor = denominator * TWO
        // divideAndRemainder truncates toward zero, so a negative remainder means the floor is one
        // lower. For x = -16 and d = 10: twice is -22, quotient -1, remainder -2, result -2. For x
        // = -15: twice is -20, remainder 0, result -1.
        val (quotient, remainder) = twice.divideAndRemainder(divisor)
        return if (remainder.signum() < 0) quotient - ONE else quotient
    }
}
