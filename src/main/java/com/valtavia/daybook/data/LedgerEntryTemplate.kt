/*
 * Turns a stored sale or expense, with its customer, lines, evidence and payments, into a template
 * for entering the same transaction again. The builder first checks the snapshot for consistency
 * and throws IllegalArgumentException with a user-facing message at the first mismatch. It then
 * derives item labels, the initial payment and, for expenses only, a summed tax draft. Totals use
 * Math.addExact, so overflow throws ArithmeticException instead of wrapping.
 */
package com.valtavia.daybook.data

/**
 * For a sale without a receipt, initialPaymentAmount is 0 and paymentMethod is null; expenseTax is
 * null for every sale.
 */
data class LedgerEntryTemplate(
    val sourceDocument: DocumentEntity,
    val customerId: String,
    val customerName: String,
    val itemLabels: List<String>,
    val initialPaymentAmount: Long,
    val paymentMethod: PaymentMethod?,
    val expenseTax: TaxDetails?
)

fun ledgerEntryTemplateFromSnapshot(
    sourceDocument: DocumentEntity,
    customer: CustomerListItem,
    lines: List<DocumentLineEntity>,
    evidence: DocumentEvidenceEntity,
    payments: List<PaymentEntity>,
): LedgerEntryTemplate {
    // Sums nullable amounts: null when every amount is missing, otherwise all must be present.
    fun sum(values: List<Long?>): Long? =
        if (values.all { it == null }) {
            null
        } else {
            // Example: [null, null] gives null, [100, 200] gives 300, and [100, null] fails in
            // requireNotNull.
            values.fold(0L) { total, value -> Math.addExact(total, requireNotNull(value)) }
        }

    /**
     * Only originals qualify; a document that points to another through originalDocumentId is
     * rejected.
     */
    require(
        sourceDocument.kind in setOf(DocumentKind.SALE, DocumentKind.EXPENSE) &&
            sourceDocument.originalDocumentId == null,
    ) {
        "판매·지출 원거래만 다시 입력할 수 있습니다."
    }
    require(
        sourceDocument.grossAmount in 1..999_999_999_999L,
    ) {
        "원거래 금액을 확인할 수 없습니다."
    }
    require(sourceDocument.memo.length <= 2_000) {
        "원거래 메모를 다시 입력할 수 없습니다."
    }
    require(!customer.archived) {
        "보관된 거래처입니다. 거래처를 다시 선택해 주세요."
    }
    require(customer.name.isNotBlank() && customer.name.length <= 120) {
        "원거래의 거래처를 확인할 수 없습니다."
    }
    /**
     * A document with no customer accepts whichever customer is passed; otherwise the ids must
     * agree.
     */
    require(sourceDocument.customerId == null || sourceDocument.customerId == customer.id) {
        "원거래의 거래처가 변경되었습니다."
    }
    /**
     * A sale must carry no expense bucket and an expense must carry one; the else branch cannot
     * run after the kind check.
     */
    when (sourceDocument.kind) {
        DocumentKind.SALE -> require(sourceDocument.expenseBucket == null) {
            "판매 원거래에 지원하지 않는 지출 분류가 있습니다."
        }
        DocumentKind.EXPENSE -> require(sourceDocument.expenseBucket != null) {
            "지출 원거래의 지출 분류를 확인할 수 없습니다."
        }
        else -> error("validated above")
    }
    /**
     * Lines must be non-empty, all attached to this document, and none may point to another line
     * through originalLineId.
     */
    require(
        lines.isNotEmpty() &&
            lines.all { line ->
                line.documentId == sourceDocument.id && line.originalLineId == null
            },
    ) {
        "원거래의 품목 정보를 확인할 수 없습니다."
    }
    /**
     * Every line must be positive and the sum must equal the gross; for example, lines of 3,000
     * and 7,000 pass for a gross of 10,000.
     */
    val lineTotal = lines.fold(0L) { total, line ->
        require(line.grossAmount > 0L) {
            "원거래의 품목 금액을 확인할 수 없습니다."
        }
        Math.addExact(total, line.grossAmount)
    }
    require(lineTotal == sourceDocument.grossAmount) {
        "원거래의 품목 합계가 총액과 다릅니다."
    }
    require(
        evidence.documentId == sourceDocument.id &&
            evidence.evidenceType == sourceDocument.evidenceType,
    ) {
        "원거래의 증빙 정보를 확인할 수 없습니다."
    }
    require(payments.all { it.documentId == sourceDocument.id }) {
        "원거래의 결제 정보를 확인할 수 없습니다."
    }
    /**
     * Labels are trimmed, then blank ones and the literal 합계 label are dropped, so itemLabels can
     * be shorter than lines.
     */
    val items = lines
        .map { it.label.trim() }
        .filter { it.isNotEmpty() && it != "합계" }
    val paidAmount: Long
    val paidMethod: PaymentMethod?
    when (sourceDocument.kind) {
        DocumentKind.SALE -> {
            require(
                payments.none {
                    it.kind in setOf(PaymentKind.EXPENSE_PAYMENT, PaymentKind.EXPENSE_REFUND)
                },
            ) {
                "판매 원거래에 지원하지 않는 지급 정보가 있습니다."
            }
            // At most one SALE_RECEIPT is allowed; other non-expense kinds such as
            // RECEIVABLE_COLLECTION pass but are not used.
            val payment = payments.filter { it.kind == PaymentKind.SALE_RECEIPT }
                .also { receipts ->
                    require(receipts.size <= 1) {
                        "여러 최초 결제수단이 있는 판매는 자동으로 다시 입력할 수 없습니다."
                    }
                }
                .singleOrNull()
            if (payment == null) {
                paidAmount = 0L
                paidMethod = null
            } else {
                // The receipt must be on the sale date and within 1..gross; for example, 4,000 on
                // a 10,000 sale gives an initial payment of 4,000.
                require(
                    payment.amount in 1..sourceDocument.grossAmount &&
                        payment.businessDate == sourceDocument.businessDate,
                ) {
                    "판매 원거래의 최초 수납 정보를 확인할 수 없습니다."
                }
                paidAmount = payment.amount
                paidMethod = payment.method
            }
        }
        DocumentKind.EXPENSE -> {
            require(
                payments.all {
                    it.kind in setOf(PaymentKind.EXPENSE_PAYMENT, PaymentKind.EXPENSE_REFUND)
                },
            ) {
                "지출 원거래에 지원하지 않는 수납 정보가 있습니다."
            }
            // Exactly one EXPENSE_PAYMENT must exist, and it must equal the full gross on the same
            // date; EXPENSE_REFUND rows are allowed but ignored.
            val expensePayments = payments.filter { it.kind == PaymentKind.EXPENSE_PAYMENT }
            require(expensePayments.size == 1) {
                "지출 원거래의 결제수단을 하나로 확인할 수 없습니다."
            }
            val payment = expensePayments.single()
            require(
                payment.amount == sourceDocument.grossAmount &&
                    payment.businessDate == sourceDocument.businessDate,
            ) {
                "지출 원거래의 지급 정보를 확인할 수 없습니다."
            }
            paidAmount = payment.amount
            paidMethod = payment.method
        }
        else -> error("validated above")
    }
    val taxDraft = if (sourceDocument.kind == DocumentKind.EXPENSE) {
        // The document stores the category as a name; an unknown name is rethrown as
        // IllegalArgumentException with the original as cause.
        val category = runCatching {
            TaxCategory.valueOf(sourceDocument.taxCategory)
        }.getOrElse { throw IllegalArgumentException("원거래의 세금 구분을 확인할 수 없습니다.", it) }
        require(lines.all { it.taxCategory == category }) {
            "서로 다른 세금 구분의 품목은 한 번에 다시 입력할 수 없습니다."
        }
        // Each line's tax figures are validated against that line's own gross before summing; the
        // per-line results are discarded.
        lines.forEach { line ->
            TaxDetails(
                category = line.taxCategory,
                supplyAmount = line.supplyAmount,
                vatAmount = line.vatAmount,
                exemptAmount = line.exemptAmount,
                ruleVersion = line.taxRuleVersion,
            ).validated(line.grossAmount, isExpense = true)
        }
        // Null rule versions are skipped and the non-null ones must agree, giving one version or
        // null.
        val ruleVersion = lines.mapNotNull { it.taxRuleVersion }.distinct().let { values ->
            require(values.size <= 1) {
                "서로 다른 세금 규칙의 품목은 한 번에 다시 입력할 수 없습니다."
            }
            values.singleOrNull()
        }
        // Arguments are positional, so their order must follow the TaxDetails constructor; review
        // and deductibility start unreviewed, and the summed draft is validated against the
        // document gross.
        TaxDetails(
            category,
            sum(lines.map { it.supplyAmount }),
            sum(lines.map { it.vatAmount }),
            sum(lines.map { it.exemptAmount }),
            ruleVersion,
            EvidenceReviewStatus.UNREVIEWED,
            null,
            null,
            EvidenceReviewMethod.NONE,
            Deductibility.UNREVIEWED,
            null,
        ).validated(sourceDocument.grossAmount, isExpense = true)
    } else {
        null
    }
    /**
     * Customer id and name come from the customer argument, not from the document.
     */
    return LedgerEntryTemplate(
        sourceDocument = sourceDocument,
        customerId = customer.id,
        customerName = customer.name,
        itemLabels = items,
        initialPaymentAmount = paidAmount,
        paymentMethod = paidMethod,
        expenseTax = taxDraft,
    )
}
