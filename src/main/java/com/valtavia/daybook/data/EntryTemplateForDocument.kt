/*
 * Builds a ledger entry template from a stored document after checking that it can still be used.
 * The document must exist, appear in the current sales or expense list for its kind, and resolve
 * to exactly one non-archived customer, by id or else by trimmed, case-insensitive name. Its
 * lines, evidence and payments are then loaded and passed to ledgerEntryTemplateFromSnapshot, and
 * each failed check throws IllegalArgumentException.
 */
package com.valtavia.daybook.data

import kotlinx.coroutines.flow.first

suspend fun LedgerRepository.entryTemplateForDocument(
        documentId: String
    ): LedgerEntryTemplate {
        require(documentId.isNotBlank()) { "원거래 식별자를 확인할 수 없습니다." }
        val entity = dao.documentById(documentId)
            ?: throw IllegalArgumentException("최근 거래 원본을 찾을 수 없습니다.")
        // Kinds other than SALE and EXPENSE get an empty list, so the check below always rejects
        // them.
        val eligibleIds = when (entity.kind) {
            DocumentKind.SALE -> dao.sales().first().map { it.id }
            DocumentKind.EXPENSE -> dao.expenses().first().map { it.id }
            else -> emptyList()
        }
        require(entity.id in eligibleIds) { "현재 장부에서 사용할 수 없는 원거래입니다." }
        val customers = dao.customers().first().filterNot { it.archived }
        val customer = entity.customerId?.let { customerId ->
            customers.singleOrNull { it.id == customerId }
                ?: throw IllegalArgumentException("거래처 정보가 변경되었습니다. 거래처를 다시 선택해 주세요.")
        } ?: entity.customerName?.trim()?.takeIf { it.isNotEmpty() }?.let { customerName ->
            customers.filter { it.name.equals(customerName, ignoreCase = true) }
                .singleOrNull()
                ?: throw IllegalArgumentException("이름이 같은 거래처가 있거나 거래처 정보가 변경되었습니다. 거래처를 다시 선택해 주세요.")
        } ?: throw IllegalArgumentException("원거래의 거래처를 확인할 수 없습니다.")
        val lines = dao.linesForDocument(entity.id)
        val evidence = dao.evidenceForDocument(entity.id)
            ?: throw IllegalArgumentException("원거래의 증빙 정보를 찾을 수 없습니다.")
        val payments = dao.paymentsForDocument(entity.id)
        return ledgerEntryTemplateFromSnapshot(entity, customer, lines, evidence, payments)
    }
