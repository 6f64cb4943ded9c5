/*
 * Decides whether a chat message is an explicit calculation request and, if it is, evaluates it
 * exactly with BigDecimal. answer first rejects messages through regex gates (no intent, tax,
 * settings, ledger wording), then swaps in a previous result if one is mentioned. normalize then
 * rewrites Korean phrasing, unit words and commas into a plain symbolic expression, which a fresh
 * Lexer and Parser evaluate by recursive descent. Every intermediate value passes through checked.
 * Any CalculationFailure thrown along the way is turned into a ChatCalculationResult carrying an
 * error message, so the object keeps no state between calls.
 */
package com.valtavia.daybook.ui.assistant

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.Normalizer

/** Safe, deterministic calculator for explicit chat calculation requests only. */
object ChatCalculator {
    /**
     * The limits are applied at different stages: input length after the intent gates, expression
     * length after normalization, token count in Lexer, literal length in Lexer.number and
     * parenthesis depth in Parser.primary.
     */
    private const val MAX_INPUT_LENGTH = 512
    private const val MAX_EXPRESSION_LENGTH = 256
    private const val MAX_TOKENS = 128
    private const val MAX_LITERAL_LENGTH = 48
    private const val MAX_DEPTH = 32
    /**
     * Every add, multiply and divide uses this 34-digit HALF_UP context, so a non-terminating
     * quotient such as 1/3 is rounded instead of raising ArithmeticException.
     */
    private val MATH_CONTEXT = MathContext(34, RoundingMode.HALF_UP)
    /**
     * This is 10^30. checked rejects any intermediate or final value whose absolute value exceeds
     * it.
     */
    private val MAX_ABS = BigDecimal("1000000000000000000000000000000")

    /**
     * Any phrase matched here is later replaced by the carried previous result, wrapped in
     * parentheses.
     */
    private val PREVIOUS = Regex("(?:앞|이전|방금|직전|그)\\s*(?:계산\\s*)?결과")
    private val EXPLICIT_CALC = Regex(
        "계산(?:해주세요|해줘|해봐|하면|해서|에만|만|해|은|는)?|얼마(?:인가요|예요|인지|야)?",
    )
    /**
     * When this matches, it lifts the ledger-noun rejection in answer and enables the extra
     * stripping in normalize.
     */
    private val CALC_ONLY = Regex("계산(?:만|에만)|기록\\s*말고\\s*계산")
    private val LEDGER_NOUN = Regex("매출|지출|외상|수금|장부|거래|판매|영수증")
    private val MUTATION_VERB = Regex("저장|등록|기록(?:해|해줘|해주세요|할게)?|올려|입력|추가|취소|환불|정정")
    private val TAX_TOPIC = Regex(
        "부가가치세|부가세|공급가액|세액|세금계산서|종합소득세|소득세|원천세|vat",
        RegexOption.IGNORE_CASE,
    )
    private val SETTING_TOPIC = Regex("설정|기본값|테마|글씨|알림")
    private val NATURAL_MATH = Regex(
        "더하기|더해|빼기|빼줘|빼면|곱하기|곱해|나누기|나눠|퍼센트|프로|할인|원짜리|[0-9]\\s*개",
    )
    /**
     * An operator only counts when a digit or parenthesis sits next to it, so a stray hyphen or
     * slash in ordinary text does not trigger a calculation.
     */
    private val SYMBOL_MATH = Regex("[0-9)]\\s*[+\\-*/×÷%]|[+\\-*/×÷(]\\s*[0-9(]")
    private val commaCandidate = Regex("[0-9][0-9,]*(?:\\.[0-9]+)?")
    /**
     * The lookbehind keeps a match from starting partway through a number, so "1.5만" scales the
     * whole 1.5 (to 15000) rather than just the 5. One match takes a run of units and the digits
     * right after them, such as "1만 5천" or "3만5000원".
     */
    private val koreanUnit = Regex("(?<![0-9.])((?:[0-9][0-9,]*(?:\\.[0-9]+)?\\s*(?:천만|백만|십만|억|만|천|백)\\s*)+)([0-9][0-9,]*)?\\s*(?:원(?!짜리))?")
    /**
     * Splits one koreanUnit run into its number and unit pairs, in order.
     */
    private val unitPart = Regex("([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*(천만|백만|십만|억|만|천|백)")

    /**
     * The fixed-phrase patterns run after unit expansion and comma removal, so their groups only
     * ever see plain digits. For example, "1000원짜리 3개" becomes 1000*3.
     */
    private val countPattern = Regex(
        "^\\s*([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*원짜리\\s*([0-9]+(?:\\.[0-9]+)?)\\s*개(?:\\s*(?:계산해줘|계산해주세요|얼마야))?\\s*$",
    )
    /**
     * Turns "X원에서 Y% 할인" into (X)*(1-Y%). With X = 10000 and Y = 20, the parser computes 10000 *
     * (1 - 0.20) = 8000.
     */
    private val discountPattern = Regex(
        "^\\s*([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*(?:원)?\\s*(?:에서)?\\s*" +
            "([0-9]+(?:\\.[0-9]+)?)\\s*%\\s*할인(?:하면|해서|해줘|해주세요|된 값|가)?" +
            "(?:\\s*(?:얼마야|계산해줘))?\\s*$",
    )
    /**
     * Turns "X의 Y%" into (X)*Y%. For example, 5000의 10% evaluates to 500.
     */
    private val percentageOfPattern = Regex(
        "^\\s*([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*(?:원)?\\s*의\\s*([0-9]+(?:\\.[0-9]+)?)\\s*%" +
            "(?:\\s*(?:는|은|가|계산해줘|얼마야))?\\s*$",
    )
    /**
     * The lazy left group can capture any text. cleanExpression later rejects it unless only
     * digits and operators remain.
     */
    private val koreanSuffixOperation = Regex(
        "^\\s*(.+?)\\s*(?:에|에서)\\s*([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*(?:을|를)?\\s*" +
            "(더해|더해줘|빼|빼줘|곱해|곱해줘|나눠|나눠줘)(?:\\s*줘)?\\s*$",
    )
    private val koreanPairOperation = Regex(
        "^\\s*([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*(?:와|과|하고)\\s*([+-]?[0-9]+(?:\\.[0-9]+)?)\\s*(?:을|를)?\\s*" +
            "(더해|더해줘|빼|빼줘|곱해|곱해줘|나눠|나눠줘)(?:\\s*줘)?\\s*$",
    )

    /**
     * Returns null when the message is not handled as a calculation. Otherwise it returns either a
     * result or a failure whose error field is set.
     */
    fun answer(text: String, previousResult: String? = null): ChatCalculationResult? {
        // NFKC folds full-width digits and symbols to ASCII, so the ASCII-based regexes below also
        // match them.
        val rawText = Normalizer.normalize(text.trim(), Normalizer.Form.NFKC)
        if (rawText.isEmpty()) return null
        val hasPrevious = PREVIOUS.containsMatchIn(rawText)
        val hasExplicitFormat = hasPrevious ||
            NATURAL_MATH.containsMatchIn(rawText) ||
            SYMBOL_MATH.containsMatchIn(rawText)
        // A calculation word alone is not enough; the text must also contain at least one digit.
        val hasCalculationIntent = EXPLICIT_CALC.containsMatchIn(rawText) &&
            rawText.any(Char::isDigit)
        if (!hasCalculationIntent && !hasExplicitFormat) return null
        // Tax and settings topics are always declined, even when an operator is present.
        if (TAX_TOPIC.containsMatchIn(rawText) || SETTING_TOPIC.containsMatchIn(rawText)) return null
        if (LEDGER_NOUN.containsMatchIn(rawText) && !CALC_ONLY.containsMatchIn(rawText)) return null
        if (LEDGER_NOUN.containsMatchIn(rawText) && MUTATION_VERB.containsMatchIn(rawText) &&
            !CALC_ONLY.containsMatchIn(rawText)
        ) return null
        // The length check comes after the gates, so long text that is not a calculation still
        // yields null rather than an error.
        if (rawText.length > MAX_INPUT_LENGTH) {
            return failure("", "계산식은 512자 이하로 입력해 주세요.")
        }

        val carry = if (hasPrevious) {
            if (previousResult == null) {
                return failure("", "앞 계산 결과가 없어요. 먼저 계산할 식을 알려 주세요.")
            }
            // If the stored previous result is malformed or out of range, the calculation fails
            // instead of proceeding without it.
            parsePrevious(previousResult)
                ?: return failure("", "앞 계산 결과를 이어서 사용할 수 없어요. 다시 계산해 주세요.")
        } else {
            null
        }

        // Failures raised during normalize carry their own partial expression, which is reported
        // back unchanged.
        val expression = try {
            normalize(rawText, carry)
        } catch (failure: CalculationFailure) {
            return failure(failure.expression, failure.messageText)
        }
        if (expression.length > MAX_EXPRESSION_LENGTH) {
            return failure(expression, "계산식이 너무 길어요. 더 짧게 나눠서 계산해 주세요.")
        }
        return try {
            val value = Parser(expression).parse()
            val result = plain(value)
            ChatCalculationResult(
                expression = expression,
                result = result,
                message = "$expression = $result",
            )
        } catch (failure: CalculationFailure) {
            failure(expression, failure.messageText)
        } catch (e: ArithmeticException) {
            failure(expression, "계산할 수 없는 값이에요. 숫자와 연산자를 확인해 주세요.")
        }
    }

    /**
     * The order of the steps matters: commas are validated on the raw text, unit words are
     * expanded before commas are dropped, and the fixed phrase patterns are tried before the
     * generic word replacement.
     */
    private fun normalize(raw: String, carry: BigDecimal?): String {
        validateCommas(raw)
        // This is captured before the replacements below, because the intent-word removal would
        // erase "계산만" and CALC_ONLY would no longer match.
        val intentClauses = CALC_ONLY.containsMatchIn(raw)
        var value = raw
            .replace('×', '*')
            .replace('÷', '/')
            .replace('\u2212', '-')
            .replace('\u2013', '-')
            .replace('\u2014', '-')
            .replace(Regex("(?<=[0-9)])\\s*[xX]\\s*(?=[0-9(])"), "*")
            .replace("퍼센트", "%")
            .replace("프로", "%")
        value = replaceKoreanUnits(value).replace(",", "")
        if (carry != null) {
            // The parentheses keep a negative carry grouped. With a carry of -5, "이전 결과 곱하기 2"
            // becomes (-5)*2 = -10.
            value = PREVIOUS.replace(value, "(${plain(carry)})")
        }

        // The patterns are tried in a fixed order, and the first one that matches the whole text
        // returns immediately.
        countPattern.matchEntire(value.trim())?.let { match ->
            val price = match.groupValues[1]
            val count = match.groupValues[2]
            return "$price*$count"
        }
        discountPattern.matchEntire(value.trim())?.let { match ->
            val price = match.groupValues[1]
            val rate = match.groupValues[2]
            return "($price)*(1-$rate%)"
        }
        percentageOfPattern.matchEntire(value.trim())?.let { match ->
            val price = match.groupValues[1]
            val rate = match.groupValues[2]
            return "($price)*$rate%"
        }
        koreanSuffixOperation.matchEntire(value.trim())?.let { match ->
            val operation = match.groupValues[3]
            val operator = when {
                operation.startsWith("더") -> "+"
                operation.startsWith("빼") -> "-"
                operation.startsWith("곱") -> "*"
                else -> "/"
            }
            val leftOperand = match.groupValues[1]
            val rightOperand = match.groupValues[2]
            // The left operand is parenthesized because it may itself be an expression. For
            // example, "10+5에 2를 곱해" becomes (10+5)*2 = 30.
            return cleanExpression("($leftOperand)$operator$rightOperand")
        }
        koreanPairOperation.matchEntire(value.trim())?.let { match ->
            val operation = match.groupValues[3]
            val operator = when {
                operation.startsWith("더") -> "+"
                operation.startsWith("빼") -> "-"
                operation.startsWith("곱") -> "*"
                else -> "/"
            }
            val leftOperand = match.groupValues[1]
            val rightOperand = match.groupValues[2]
            // No parentheses are needed here because both operands are single signed numbers.
            return cleanExpression("$leftOperand$operator$rightOperand")
        }

        value = value
            .replace(Regex("더하기|플러스"), "+")
            .replace(Regex("빼기|마이너스"), "-")
            .replace(Regex("곱하기"), "*")
            .replace(Regex("나누기"), "/")
            .replace(Regex("원(?!짜리)"), "")
            .replace(
                Regex("(?:계산(?:만|에만)?(?:해주세요|해줘|해봐|하면|해)?|얼마(?:인가요|예요|인지|야)?|값은|답은|주세요|해줘|해요)"),
                "",
            )
            .replace(Regex("[?？!]"), "")
        // Ledger words are stripped only when the user explicitly asked for calculation only,
        // leaving just the numbers and operators.
        if (intentClauses) {
            value = value
                .replace(CALC_ONLY, "")
                .replace(Regex("기록\\s*말고"), "")
                .replace(LEDGER_NOUN, "")
                .replace(Regex("넣어줘|넣어|잡아줘"), "")
        }
        return cleanExpression(value)
    }

    /**
     * Removes all whitespace and accepts only digits, dots, operators, parentheses and %. Any
     * leftover word or an empty result throws.
     */
    private fun cleanExpression(value: String): String {
        val cleaned = value.replace(Regex("\\s+"), "")
        if (cleaned.isEmpty() || !Regex("[0-9.+\\-*/()%]+").matches(cleaned)) {
            throw CalculationFailure("계산식에서 숫자와 연산자를 확인해 주세요.", cleaned)
        }
        return cleaned
    }

    /**
     * Replaces each unit run, including the trailing digits and an optional 원, with one plain
     * number. For example, "3만5000원" becomes 30000 + 5000 = 35000.
     */
    private fun replaceKoreanUnits(input: String): String = koreanUnit.replace(input) { match ->
        // The units of one run add up, and 만 or 억 also scales the smaller units before it:
        // "1만 5천" is 15000 and "3천5백만" is (3000 + 500) × 10000.
        var total = BigDecimal.ZERO
        var section = BigDecimal.ZERO
        unitPart.findAll(match.groupValues[1]).forEach { part ->
            val base = BigDecimal(part.groupValues[1].replace(",", ""))
            val multiplier = when (part.groupValues[2]) {
                "천" -> BigDecimal("1000")
                "백" -> BigDecimal("100")
                "십만" -> BigDecimal("100000")
                "백만" -> BigDecimal("1000000")
                "천만" -> BigDecimal("10000000")
                "만" -> BigDecimal("10000")
                "억" -> BigDecimal("100000000")
                else -> BigDecimal.ONE
            }
            val value = base.multiply(multiplier, MATH_CONTEXT)
            val scale = when {
                // 십만, 백만 and 천만 also end in 만, so they flush the pending section as well. In
                // "3천5백만", the 3000 pending is scaled to 30000000 and the 5000000 is added, giving
                // 35000000.
                part.groupValues[2].endsWith("만") -> BigDecimal("10000")
                part.groupValues[2] == "억" -> BigDecimal("100000000")
                else -> null
            }
            if (scale == null) {
                section = section.add(value)
            } else {
                total = total.add(section.multiply(scale)).add(value)
                section = BigDecimal.ZERO
            }
        }
        // Trailing digits are added without scaling, and a missing trailing group counts as 0. The
        // sum is range-checked before it is printed.
        plain(checked(total.add(section).add(BigDecimal(match.groupValues[2].replace(",", "").ifEmpty { "0" }))))
    }

    /**
     * Only the part before the decimal point is checked. "12,000.5" passes, while "1,2000" or
     * "12,00" throws.
     */
    private fun validateCommas(input: String) {
        for (candidate in commaCandidate.findAll(input)) {
            val numericPart = candidate.value.substringBefore('.')
            if (numericPart.contains(',') && !Regex("[0-9]{1,3}(?:,[0-9]{3})+").matches(numericPart)) {
                throw CalculationFailure("쉼표는 12,000처럼 세 자리마다 입력해 주세요.", input)
            }
        }
    }

    /**
     * Accepts only plain decimals with no plus sign, exponent or leading zeros, such as "-12.5".
     * Any mismatch or range failure becomes null.
     */
    private fun parsePrevious(value: String): BigDecimal? = runCatching {
        require(Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?").matches(value))
        checked(BigDecimal(value, MATH_CONTEXT))
    }.getOrNull()

    private enum class Kind { NUMBER, PLUS, MINUS, TIMES, DIVIDE, LPAREN, RPAREN, PERCENT, END }
    private data class Token(val kind: Kind, val text: String = "")

    /**
     * Produces tokens on demand. Every non-END token counts toward MAX_TOKENS, so the limit bounds
     * the whole expression, including chains of unary signs.
     */
    private class Lexer(private val source: String) {
        private var index = 0
        private var tokenCount = 0

        fun next(): Token {
            while (index < source.length && source[index].isWhitespace()) index += 1
            if (index >= source.length) return Token(Kind.END)
            tokenCount += 1
            if (tokenCount > MAX_TOKENS) {
                throw CalculationFailure("계산 항목이 너무 많아요. 식을 나눠서 계산해 주세요.")
            }
            return when (val character = source[index]) {
                '+' -> Token(Kind.PLUS, "+").also { index += 1 }
                '-' -> Token(Kind.MINUS, "-").also { index += 1 }
                '*' -> Token(Kind.TIMES, "*").also { index += 1 }
                '/' -> Token(Kind.DIVIDE, "/").also { index += 1 }
                '(' -> Token(Kind.LPAREN, "(").also { index += 1 }
                ')' -> Token(Kind.RPAREN, ")").also { index += 1 }
                '%' -> Token(Kind.PERCENT, "%").also { index += 1 }
                else -> if (character.isDigit() || character == '.') {
                    number()
                } else {
                    throw CalculationFailure("계산식에서 숫자와 연산자를 확인해 주세요.")
                }
            }
        }

        /**
         * Only a lone dot and a second dot are rejected here. Any other malformed literal is
         * caught when primary builds the BigDecimal.
         */
        private fun number(): Token {
            val start = index
            var dotCount = 0
            while (index < source.length && (source[index].isDigit() || source[index] == '.')) {
                if (source[index] == '.') {
                    dotCount += 1
                    if (dotCount > 1) throw CalculationFailure("소수점 위치를 확인해 주세요.")
                }
                index += 1
            }
            val value = source.substring(start, index)
            if (value == "." || value.length > MAX_LITERAL_LENGTH) {
                throw CalculationFailure("숫자가 너무 크거나 길어요.")
            }
            return Token(Kind.NUMBER, value)
        }
    }

    /**
     * The grammar's precedence runs from lowest to highest: expression (+ -), term (* /), unary
     * signs, postfix %, primary. current holds one token of lookahead and is read at construction.
     */
    private class Parser(expression: String) {
        private val lexer = Lexer(expression)
        private var current = lexer.next()
        private var depth = 0

        fun parse(): BigDecimal {
            val value = expression()
            // Leftover tokens mean the input was not a single expression. For example, in "2 3",
            // current is still the 3 after parsing 2, so this check throws.
            if (current.kind != Kind.END) {
                throw CalculationFailure("괄호와 연산자 위치를 확인해 주세요.")
            }
            return checked(value)
        }

        private fun expression(): BigDecimal {
            var value = term()
            while (current.kind == Kind.PLUS || current.kind == Kind.MINUS) {
                val operator = current.kind
                advance()
                val right = term()
                value = checked(
                    if (operator == Kind.PLUS) value.add(right, MATH_CONTEXT)
                    else value.subtract(right, MATH_CONTEXT),
                )
            }
            return value
        }

        private fun term(): BigDecimal {
            var value = unary()
            while (current.kind == Kind.TIMES || current.kind == Kind.DIVIDE) {
                val operator = current.kind
                advance()
                val right = unary()
                value = if (operator == Kind.TIMES) {
                    checked(value.multiply(right, MATH_CONTEXT))
                } else {
                    // compareTo treats 0.00 as zero too, which equals would not.
                    if (right.compareTo(BigDecimal.ZERO) == 0) {
                        throw CalculationFailure("0으로 나눌 수 없어요.")
                    }
                    checked(value.divide(right, MATH_CONTEXT))
                }
            }
            return value
        }

        /**
         * The sign applies to the whole postfix value, so "-50%" evaluates as -(0.5).
         */
        private fun unary(): BigDecimal = when (current.kind) {
            Kind.PLUS -> {
                advance()
                unary()
            }
            Kind.MINUS -> {
                advance()
                checked(unary().negate(MATH_CONTEXT))
            }
            else -> postfix()
        }

        private fun postfix(): BigDecimal {
            val value = primary()
            return if (current.kind == Kind.PERCENT) {
                advance()
                // Moving the point two places turns 20 into 0.20, so "1-20%" evaluates to 0.8.
                checked(value.movePointLeft(2))
            } else {
                value
            }
        }

        private fun primary(): BigDecimal = when (current.kind) {
            Kind.NUMBER -> {
                val text = current.text
                advance()
                checked(
                    runCatching { BigDecimal(text, MATH_CONTEXT) }.getOrNull()
                        ?: throw CalculationFailure("숫자 형식을 확인해 주세요."),
                )
            }
            Kind.LPAREN -> {
                depth += 1
                // Depth is checked before descending. It is decremented only after the closing
                // parenthesis is consumed.
                if (depth > MAX_DEPTH) throw CalculationFailure("괄호가 너무 깊어요.")
                advance()
                val value = expression()
                if (current.kind != Kind.RPAREN) throw CalculationFailure("닫는 괄호가 필요해요.")
                advance()
                depth -= 1
                value
            }
            else -> throw CalculationFailure("숫자 또는 여는 괄호가 필요해요.")
        }

        private fun advance() {
            current = lexer.next()
        }
    }

    /**
     * Besides the magnitude and scale limits, any zero, such as 0.00, is normalized to
     * BigDecimal.ZERO so results print as "0".
     */
    private fun checked(value: BigDecimal): BigDecimal {
        if (value.abs() > MAX_ABS) {
            throw CalculationFailure("계산 결과가 너무 커요. 절댓값 10의 30제곱 이하로 계산해 주세요.")
        }
        if (value.scale() > 64) {
            throw CalculationFailure("소수 자릿수가 너무 많아요. 식을 나눠서 계산해 주세요.")
        }
        if (value.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO
        return value
    }

    /**
     * For example, 8000.00 prints as "8000", and toPlainString keeps 1E+3 from printing in
     * exponent form.
     */
    private fun plain(value: BigDecimal): String =
        checked(value).stripTrailingZeros().toPlainString()

    /**
     * The message is stored both as the display message and as the error, with an empty result.
     */
    private fun failure(expression: String, message: String): ChatCalculationResult =
        ChatCalculationResult(
            expression = expression,
            result = "",
            message = message,
            error = message,
        )

    /**
     * expression is set only where normalize throws. Lexer and Parser failures rely on answer to
     * supply the expression.
     */
    private class CalculationFailure(
        val messageText: String,
        val expression: String = "",
    ) : RuntimeException(messageText)
}
