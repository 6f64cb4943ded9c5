/*
 * Splits a refund amount across an original document's tax lines in proportion to what each line
 * still has unrefunded, and builds one reversal line per line that gets a nonzero share. It first
 * checks the originals and their earlier reversals, then rounds with a largest-remainder pass.
 * Each reversal's supply, VAT and exempt amounts are then derived from the line's tax category.
 * Earlier reversals, passed in `priors` by original line id, limit what is left and feed the
 * cumulative VAT rounding.
 */
package com.valtavia.daybook.data

import java.math.BigInteger

object TaxReversalAllocation {

    fun allocate(
        originalGross: Long,
        sources: List<DocumentLineEntity>,
        priors: Map<String, List<DocumentLineEntity>>,
        amount: Long,
        documentId: String,
        mutationId: String,
    ): List<DocumentLineEntity> {
        // Sorting by lineNo then id fixes the order that indexes availableByLine and grossShares
        // and breaks rounding ties, so equal inputs always split the same way.
        val ordered = sources.sortedWith(
            compareBy<DocumentLineEntity> { it.lineNo }.thenBy { it.id }
        )
        require(
            ordered.isNotEmpty() &&
                ordered.all { it.grossAmount > 0L } &&
                ordered.sumExact { it.grossAmount } == originalGross
        ) {
            "원거래의 세금 행 합계를 확인해 주세요."
        }
        ordered.forEach { line ->
            line.requireValidTaxSplit()
            // Each earlier reversal must point back to this line and keep its tax category and
            // rule version.
            priors[line.id].orEmpty().forEach { prior ->
                prior.requireValidTaxSplit()
                require(prior.originalLineId == line.id && prior.taxCategory == line.taxCategory &&
                    prior.taxRuleVersion == line.taxRuleVersion
                ) { "기존 취소의 세금 분류와 규칙을 검토해 주세요." }
            }
        }
        val availableByLine = ordered.map { line ->
            val refunded = priors[line.id].orEmpty().sumExact { it.grossAmount }
            // A refunded total above the line's gross means earlier reversals already exceed the
            // original.
            require(refunded in 0..line.grossAmount) {
                "기존 취소의 세금 기록을 검토해 주세요."
            }
            line.grossAmount - refunded
        }
        val availableTotal = availableByLine.sumExact { it }
        require(amount > 0L && amount <= availableTotal) {
            "취소 가능한 세금 기록 잔액을 초과했습니다."
        }
        val denominator = BigInteger.valueOf(availableTotal)
        // Each entry is amount × available ÷ availableTotal as [quotient, remainder], with
        // BigInteger holding the product. For example, amount 5 and available [3, 3, 1] give 15/7
        // = 2 r1, 2 r1 and 5/7 = 0 r5.
        val shares = availableByLine.map { available ->
            BigInteger.valueOf(amount)
                .multiply(BigInteger.valueOf(available))
                .divideAndRemainder(denominator)
        }
        val grossShares = shares.map { it[0].longValueExact() }.toMutableList()
        // The floors never exceed amount, and the shortfall is smaller than the line count. In the
        // example the floors sum to 4, so the third line (remainder 5) gets the extra 1, giving
        // [2, 2, 1].
        val remainder = amount - grossShares.sumExact { it }
        // Give the rounding remainder to the lines with the largest division remainders, ties by line order.
        shares.indices.sortedWith(
            compareByDescending<Int> { shares[it][1] }.thenBy { it }
        ).take(remainder.toInt()).forEach { index -> grossShares[index] += 1L }

        val reversals = ordered.mapIndexedNotNull { index, line ->
            val gross = grossShares[index]
            // A line with a zero share yields no row, but lineNo still comes from the sorted
            // index, so numbers can skip.
            if (gross == 0L) {
                null
            } else {
                val refundedGross = line.grossAmount - availableByLine[index]
                val remainingGross = refundedGross + gross
                val (supply, vatPart, exempt) = when (line.taxCategory) {
                    TaxCategory.UNKNOWN -> Triple<Long?, Long?, Long?>(null, null, null)
                    TaxCategory.TAXABLE -> {
                        val vat = requireNotNull(line.vatAmount)
                        require(
                            vat in 0..line.grossAmount &&
                                line.supplyAmount == line.grossAmount - vat &&
                                line.exemptAmount == 0L
                        ) { "원거래의 부가세 분해를 확인해 주세요." }
                        val refundedVat = priors[line.id].orEmpty()
                            .sumExact { it.vatAmount ?: 0L }
                        // VAT is prorated on the cumulative refunded gross and earlier VAT is
                        // subtracted, so rounding does not drift. With gross 3 and VAT 1 refunded
                        // 1 at a time, the steps are 0, 0, then 1, and a full refund returns
                        // exactly the original VAT.
                        val remainingVat = BigInteger.valueOf(vat)
                            .multiply(BigInteger.valueOf(remainingGross))
                            .divide(BigInteger.valueOf(line.grossAmount))
                            .longValueExact()
                        val vatReversal = remainingVat - refundedVat
                        require(vatReversal in 0..gross) {
                            "기존 취소의 부가세 분해를 검토해 주세요."
                        }
                        Triple<Long?, Long?, Long?>(
                            gross - vatReversal,
                            vatReversal,
                            0L,
                        )
                    }
                    TaxCategory.EXEMPT -> Triple<Long?, Long?, Long?>(
                        0L,
                        0L,
                        gross,
                    )
                    TaxCategory.ZERO_RATED -> Triple<Long?, Long?, Long?>(
                        gross,
                        0L,
                        0L,
                    )
                }
                DocumentLineEntity(
                    documentId = documentId,
                    lineNo = index + 1,
                    label = line.label,
                    grossAmount = gross,
                    taxCategory = line.taxCategory,
                    supplyAmount = supply,
                    vatAmount = vatPart,
                    exemptAmount = exempt,
                    taxRuleVersion = line.taxRuleVersion,
                    originalLineId = line.id,
                    localMutationId = mutationId,
                )
            }
        }
        check(reversals.sumExact { it.grossAmount } == amount)
        return reversals
    }

    /**
     * Math.addExact makes an overflowing sum throw ArithmeticException instead of wrapping.
     */
    private inline fun <T> Iterable<T>.sumExact(value: (T) -> Long): Long {
        var total = 0L
        forEach { total = Math.addExact(total, value(it)) }
        return total
    }
}
