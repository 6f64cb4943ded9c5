package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import java.math.BigInteger

/**
 * Sums in BigInteger so partial sums cannot wrap. For example, Long.MAX_VALUE + 1 - 1 still yields
 * Long.MAX_VALUE. Empty input gives 0.
 */
internal fun checkedMoneySum(values: Iterable<Long>): Long? = try {
    var total = BigInteger.ZERO
    for (amount in values) total = total.add(BigInteger.valueOf(amount))
    // Long 범위를 넘는 합계는 null로 처리한다.
    total.longValueExact()
} catch (_: Throwable) {
    null
}

internal fun checkedNetSales(rows: List<DocumentEntity>): Long? =
    checkedMoneySum(
        rows.map { document ->
            when (document.kind) {
                DocumentKind.SALE -> document.grossAmount
                DocumentKind.SALE_REVERSAL -> -document.grossAmount
                // 판매와 판매 취소 외의 전표는 순매출에 포함하지 않는다.
                else -> 0L
            }
        },
    )

internal fun checkedMoneyDifference(first: Long?, second: Long?): Long? {
    // 한쪽 입력이 이미 미확정이면 나머지를 0으로 치환하지 않는다.
    // 범위를 넘는 차이도 신뢰하지 않는다.
    if (first == null || second == null) return null
    return try {
        Math.subtractExact(first, second)
    } catch (_: Throwable) {
        null
    }
}

internal fun remainingDocumentAmount(
    document: DocumentEntity,
    documents: List<DocumentEntity>,
): Long? {
    // 판매와 지출 외의 종류는 총액을 그대로 반환한다.
    val reversalKind = when (document.kind) {
        DocumentKind.SALE -> DocumentKind.SALE_REVERSAL
        DocumentKind.EXPENSE -> DocumentKind.EXPENSE_REVERSAL
        else -> return document.grossAmount
    }

    // 원본 금액에서 이 전표에 연결된 취소 전표 금액을 뺀다.
    val reversed = documents
        .filter { it.originalDocumentId == document.id && it.kind == reversalKind }
        .map { -it.grossAmount }
    // Only reversals of the matching kind that point at this document count. For example, a 10,000
    // sale with a 3,000 reversal leaves 7,000. The result is null if the total leaves Long range.
    return checkedMoneySum(listOf(document.grossAmount) + reversed)
}

@JvmName("checkedMoneySumOf")
internal fun Iterable<Long>.checkedMoneySum(): Long? = checkedMoneySum(this)

@JvmName("checkedNetSalesOf")
internal fun List<DocumentEntity>.checkedNetSales(): Long? = checkedNetSales(this)

@JvmName("checkedMoneyDifferenceOf")
internal fun Long?.checkedMoneyDifference(other: Long?): Long? = checkedMoneyDifference(this, other)
