package com.valtavia.daybook.data

import androidx.room.withTransaction
import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.Locale
import java.util.UUID

class LedgerRepository(
    private val db: LedgerDatabase,
    private val epochs: () -> EpochSnapshot,
    private val localOnly: Boolean,
) {
    internal val dao = db.dao()

    suspend fun postSale(
        amount: Long,
        received: Long,
        method: PaymentMethod,
        customer: String?,
        evidence: EvidenceType,
        businessDate: String,
        memo: String?,
        tax: TaxDetails = TaxDetails(),
        itemLabel: String? = null,
        selectedCustomerId: String? = null,
    ): String = writeTransaction(
        listOf(
            "sale",
            amount,
            received,
            method,
            customer,
            evidence,
            businessDate,
            memo,
            tax,
            itemLabel,
            selectedCustomerId,
        ),
    ) {
        writeAllowed()
        postSaleLocked(
            amount = amount,
            received = received,
            method = method,
            customer = customer,
            evidence = evidence,
            businessDate = businessDate,
            memo = memo,
            tax = tax,
            itemLabel = itemLabel,
            selectedCustomerId = selectedCustomerId,
        )
    }

    suspend fun upsertCustomer(
        existing: CustomerListItem?,
        name: String,
        phone: String?,
        note: String?,
        archived: Boolean,
        industryCategory: OptionalStringUpdate = OptionalStringUpdate.Unset,
        businessRegistrationNumber: OptionalStringUpdate = OptionalStringUpdate.Unset,
    ) {
        writeTransaction(
            listOf(
                "customer",
                existing,
                name,
                phone,
                note,
                archived,
                industryCategory,
                businessRegistrationNumber,
            ),
        ) {
            writeAllowed()
            val cleanName = name.trim()
            // A blank phone or note is stored as null, never as an empty string.
            val cleanPhone = phone?.trim()?.ifBlank { null }
            val cleanNote = note?.trim()?.ifBlank { null }
            val cleanIndustryCategory = industryCategory.normalizedOptionalText(120, "업종")
            val cleanBusinessRegistrationNumber =
                businessRegistrationNumber.normalizedBusinessRegistrationNumber()
            // The trimmed name must be 1 to 120 characters long.
            require(cleanName.isNotEmpty() && cleanName.length <= 120)
            require(cleanPhone == null || cleanPhone.length <= 40)
            require(cleanNote == null || cleanNote.length <= 2000)
            if (existing == null) {
                ensureCustomer(
                    cleanName,
                    cleanPhone,
                    cleanNote,
                    cleanIndustryCategory,
                    cleanBusinessRegistrationNumber,
                )
                // New customers go through ensureCustomer only, so none of the edit steps below
                // run for them.
                return@writeTransaction
            }
            // Version 0 marks a customer that has never been synced. Its edit would carry that
            // version as the precondition, so it is refused until the customer has synced.
            require(existing.version > 0) { "새 고객을 먼저 동기화한 뒤 수정하세요." }
            // In local-only mode, reject edits made against a stale customer version.
            if (localOnly) {
                val current = dao.customerById(existing.id)
                // A customer missing from the table gives null here, which never equals a positive
                // version, so the edit is refused as stale.
                require(current?.version == existing.version) { "고객 정보가 변경되었습니다. 최신 내용을 다시 확인하세요." }
            }
            val snapshot = epochs()
            // The same id goes into the queued envelope and the pending edit row, which links the
            // local overlay to its mutation.
            val mutationId = UUID.randomUUID().toString()
            val payloadFields = mutableListOf<Pair<String, Any?>>(
                "customer_id" to existing.id,
                "name" to cleanName,
                "phone" to cleanPhone,
                "note" to cleanNote,
                "archived" to archived,
            )
            payloadFields.addOptional("industry_category", cleanIndustryCategory)
            payloadFields.addOptional("business_registration_number", cleanBusinessRegistrationNumber)
            val payload = CanonicalJson.obj(*payloadFields.toTypedArray())
            // The server-side check compares against the version this edit was based on, not the
            // current local row.
            val precondition = CanonicalJson.obj("customer" to existing.version)
            enqueue(
                MutationEnvelope(
                    mutationId = mutationId,
                    type = "UPSERT_CUSTOMER",
                    writerEpoch = snapshot.writerEpoch,
                    datasetEpoch = snapshot.datasetEpoch,
                    payload = payload,
                    precondition = precondition,
                    null,
                ),
                listOf(existing.id),
            )
            // The Set flags record whether each optional field was supplied at all, which a
            // nullable value column cannot show by itself.
            dao.putPendingCustomerEdit(
                PendingCustomerEditEntity(
                    customerId = existing.id,
                    mutationId = mutationId,
                    name = cleanName,
                    sortKey = cleanName.lowercase(Locale.ROOT),
                    phone = cleanPhone,
                    note = cleanNote,
                    archived = archived,
                    industryCategory = cleanIndustryCategory.valueOrNull(),
                    businessRegistrationNumber = cleanBusinessRegistrationNumber.valueOrNull(),
                    industryCategorySet = cleanIndustryCategory is OptionalStringUpdate.Set,
                    businessRegistrationNumberSet =
                        cleanBusinessRegistrationNumber is OptionalStringUpdate.Set,
                ),
            )
        }
    }

    suspend fun itemLabelForDocument(documentId: String): String? =
        dao.linesForDocument(documentId).firstOrNull()?.label?.takeIf { it != "합계" }

    suspend fun itemLabelsForDocuments(documentIds: List<String>): Map<String, String> =
        db.withTransaction {
            // Duplicate ids are removed first. An empty list returns before any query runs.
            val ids = documentIds.distinct()
            if (ids.isEmpty()) return@withTransaction emptyMap()
            val rows = dao.documentsByIds(ids)
            val lineItemsByDocument = dao.linesForDocuments(ids)
                .filter { it.label != "합계" }
                .groupBy { it.documentId }
            // A document with no row, or whose summary is null, is left out of the map.
            rows.mapNotNull { row ->
                lineItemsByDocument[row.documentId].orEmpty().itemSummary(row.type)?.let {
                    row.documentId to it
                }
            }.toMap()
        }

    suspend fun entryTemplateForDocument(documentId: String): LedgerEntryTemplate? =
        db.withTransaction {
            dao.ledgerEntryFacts(documentId)?.let { row ->
                LedgerEntryTemplate(
                    type = row.type,
                    amount = row.amount,
                    received = row.received,
                    method = row.method,
                    customer = row.customerName,
                    customerId = row.customerId,
                    businessDateEpochDay = row.businessDate,
                    memo = row.memo,
                    taxCategory = row.taxCategory,
                    industryCategory = row.industryCategory,
                    businessRegistrationNumber = row.businessRegistrationNumber,
                    riskFlags = row.riskFlags,
                )
            }
        }
}
