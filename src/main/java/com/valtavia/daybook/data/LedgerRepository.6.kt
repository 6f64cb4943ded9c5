package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class LedgerRepository(private val epochs: () -> EpochSnapshot, internal val dao: LedgerDao, private val customers: Flow<List<CustomerListItem>>) {

    private suspend fun ensureCustomer(
        input: String,
        phone: String? = null,
        note: String? = null,
        industryCategory: OptionalStringUpdate = OptionalStringUpdate.Omitted,
        businessRegistrationNumber: OptionalStringUpdate = OptionalStringUpdate.Omitted,
    ): Pair<CustomerEntity, String?> {
        val name = input.trim()
        require(name.length in 1..120) { "고객명은 1~120자입니다." }
        // An existing customer is reused as is, and extra fields are not applied. The id is
        // returned only while its upsert is still unconfirmed (confirmedSeq null).
        dao.customerByNormalizedName(name.lowercase())?.let { return it to it.localMutationId.takeIf { _ -> it.confirmedSeq == null } }
        val normalizedIndustry = normalizedOptionalText(industryCategory, 120, "업종")
        val normalizedRegistrationNumber = normalizedBusinessRegistrationNumber(businessRegistrationNumber)
        val epoch = epochs()
        val mutationId = UUID.randomUUID().toString()
        val customer = CustomerEntity(
            name = name,
            normalizedName = name.lowercase(),
            phone = phone,
            note = note,
            localMutationId = mutationId,
            industryCategory = normalizedIndustry.valueOrNull(),
            businessRegistrationNumber = normalizedRegistrationNumber.valueOrNull(),
        )
        // The row is inserted before its upsert is enqueued, so local reads see it at once.
        dao.insertCustomer(customer)
        val values = arrayListOf<Pair<String, Any?>>(
            "customer_id" to customer.id,
            "name" to customer.name,
            "phone" to phone,
            "note" to note,
            "archived" to false,
        )
        values.addOptional("industry_category", normalizedIndustry)
        values.addOptional("business_registration_number", normalizedRegistrationNumber)
        enqueue(
            MutationEnvelope(
                mutationId,
                "UPSERT_CUSTOMER",
                epoch.writerEpoch,
                epoch.datasetEpoch,
                CanonicalJson.obj(*values.toTypedArray()),
                CanonicalJson.obj("customer" to 0),
                null,
            ),
            listOf(customer.id),
        )
        return customer to mutationId
    }

    private suspend fun resolveEntryCustomer(name: String, selectedCustomerId: String?): Pair<CustomerEntity, String?> {
        val trimmedName = name.trim()
        require(trimmedName.length in 1..120) { "고객명은 1~120자입니다." }
        val availableCustomers = dao.customers().first()
        // An explicit selection takes precedence. Otherwise the name is matched ignoring case, so
        // "Kim" and "kim" both count as matches.
        val matches = selectedCustomerId?.let { customerId ->
            availableCustomers.filter { it.id == customerId }
        } ?: availableCustomers.filter { it.name.equals(trimmedName, ignoreCase = true) }
        if (matches.size > 1) {
            throw IllegalArgumentException("이름이 같은 거래처가 있습니다. 목록에서 거래처를 선택해 주세요.")
        }
        matches.singleOrNull()?.let { customer ->
            require(!customer.archived) { "보관된 거래처입니다. 거래처 관리에서 보관을 해제한 뒤 선택해 주세요." }
            // The typed name must match the selected customer's name exactly, including case.
            // Otherwise the selection is treated as stale.
            require(selectedCustomerId == null || customer.name == trimmedName) {
                "거래처 이름이 변경되었습니다. 거래처를 다시 선택해 주세요."
            }
            val found = requireNotNull(dao.customerById(customer.id))
            return found.copy(name = customer.name) to found.localMutationId.takeIf { found.confirmedSeq == null }
        }
        if (selectedCustomerId != null) {
            throw IllegalArgumentException("거래처 정보가 변경되었습니다. 거래처를 다시 선택해 주세요.")
        }
        // A customer can exist under this normalized name without appearing in dao.customers().
        // That case is rejected so ensureCustomer does not silently reuse it.
        dao.customerByNormalizedName(trimmedName.lowercase())?.let {
            throw IllegalArgumentException("거래처 정보가 변경되었습니다. 거래처를 다시 선택해 주세요.")
        }
        return ensureCustomer(trimmedName)
    }

}
