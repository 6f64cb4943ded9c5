package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.UUID

class LedgerRepository(
    private val dao: LedgerDao,
    private val epochs: () -> EpochSnapshot,
) {
    // ---------------------------------------------------------------- 설정

    suspend fun updateShopProfile(
        name: String,
        businessType: String,
        ledgerStartDate: String,
        expectedVersion: Long,
        defaultTaxCategory: TaxCategory?,
        ownerName: OptionalStringUpdate = OptionalStringUpdate.Absent,
        businessRegistrationNumber: OptionalStringUpdate = OptionalStringUpdate.Absent,
        bankName: OptionalStringUpdate = OptionalStringUpdate.Absent,
        bankAccountNumber: OptionalStringUpdate = OptionalStringUpdate.Absent,
        bankAccountHolder: OptionalStringUpdate = OptionalStringUpdate.Absent,
    ) = writeTransaction(listOf(
        "profile",
        name,
        businessType,
        ledgerStartDate,
        expectedVersion,
        defaultTaxCategory,
        ownerName,
        businessRegistrationNumber,
        bankName,
        bankAccountNumber,
        bankAccountHolder,
    )) {
        writeAllowed()
        // The envelope carries this version as its "shop" precondition.
        require(expectedVersion > 0) { "매장 정보를 다시 불러온 뒤 저장하세요." }
        val safeName = name.trim()
        // The length rule applies to the trimmed name, so padding does not count toward the 120
        // characters.
        require(safeName.isNotEmpty() && safeName.length <= 120) { "상호는 1~120자로 입력하세요." }
        require(businessType in setOf("UNKNOWN", "INDIVIDUAL_GENERAL", "INDIVIDUAL_SIMPLIFIED", "INDIVIDUAL_EXEMPT", "CORPORATION", "OTHER"))
        val start = day(ledgerStartDate)
        val owner = normalizedOptionalText(ownerName, 120, "대표자명")
        val businessNumber = normalizedBusinessRegistrationNumber(businessRegistrationNumber)
        val bank = normalizedOptionalText(bankName, 80, "은행명")
        val account = normalizedOptionalText(bankAccountNumber, 64, "계좌번호")
        val holder = normalizedOptionalText(bankAccountHolder, 120, "예금주")
        val fields = buildList {
            add("name" to safeName)
            add("business_type" to businessType)
            add("ledger_start_date" to start)
            // A null category is left out of the payload rather than sent as null.
            defaultTaxCategory?.let { add("default_tax_category" to it.name) }
            addOptional("owner_name", owner)
            addOptional("business_registration_number", businessNumber)
            addOptional("bank_name", bank)
            addOptional("bank_account_number", account)
            addOptional("bank_account_holder", holder)
        }
        // The snapshot is read once so that the writer epoch and the dataset epoch come from the
        // same read.
        val epoch = epochs()
        val operationId = UUID.randomUUID().toString()
        val envelope = MutationEnvelope(
            operationId = operationId,
            mutationType = "UPDATE_SHOP_PROFILE",
            writerEpoch = epoch.writerEpoch,
            datasetEpoch = epoch.datasetEpoch,
            payload = CanonicalJson.obj(*fields.toTypedArray()),
            preconditions = CanonicalJson.obj("shop" to expectedVersion),
            dependencyOperationId = null,
        )
        enqueue(envelope, listOf("shop-profile"))
    }

    // ---------------------------------------------------------------- 외상/수금/결제

    /** 기초 외상매출금을 원장일과 전표 출처와 함께 기록합니다. */
    suspend fun postOpening(
        customerName: String,
        amount: Long,
        openingDate: String,
        originReference: String,
        memo: String = "",
    ) = writeTransaction(listOf("opening", customerName, amount, openingDate, originReference, memo)) {
        writeAllowed()
        valid(amount)
        // The trimmed reference must be 1–240 characters, so a reference made only of spaces is
        // rejected.
        require(originReference.trim().isNotEmpty() && originReference.trim().length <= 240)
        require(memo.length <= 2_000)
        val (customer, customerOp) = ensureCustomer(customerName)
        val date = day(openingDate)
        val documentId = UUID.randomUUID().toString()
        val receivableId = UUID.randomUUID().toString()
        val epoch = epochs()
        // The same operation id is stored on the document, the receivable and the queued envelope,
        // which ties both local rows to one mutation.
        val opId = UUID.randomUUID().toString()
        dao.insertDocument(
            DocumentEntity(
                id = documentId,
                kind = DocumentKind.OPENING_RECEIVABLE,
                documentDate = date,
                total = amount,
                memo = memo.trim(),
                customerId = customer.id,
                customerNameSnapshot = customer.name,
                operationId = opId,
            )
        )
        dao.insertReceivable(
            ReceivableEntity(
                id = receivableId,
                documentId = documentId,
                customerId = customer.id,
                customerNameSnapshot = customer.name,
                documentDate = date,
                dueDate = 0,
                originalAmount = amount,
                balance = amount,
                operationId = opId,
            )
        )
        val payloadFields = arrayOf(
            "document_id" to documentId,
            "receivable_account_id" to receivableId,
            "customer_id" to customer.id,
            "gross_amount" to amount.toString(),
            "opening_date" to date,
            "origin" to "MANUAL_OPENING",
            "origin_reference" to originReference.trim(),
            "import_batch_id" to null,
            "import_row_key" to null,
            "memo" to memo.trim().ifEmpty { null },
        )
        val envelope = MutationEnvelope(
            operationId = opId,
            mutationType = "POST_OPENING_RECEIVABLE",
            writerEpoch = epoch.writerEpoch,
            datasetEpoch = epoch.datasetEpoch,
            payload = CanonicalJson.obj(*payloadFields),
            preconditions = CanonicalJson.obj(),
            dependencyOperationId = customerOp,
        )
        enqueue(envelope, listOf(documentId, receivableId))
    }

}
