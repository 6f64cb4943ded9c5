package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.OptionalStringUpdate

suspend fun BusinessRegistrationChatStore.saveChat(id: String): BusinessRegistrationChatRecord {
    BusinessRegistrationChatStore.requireUuid(id, "사업자등록 채팅 식별자")
    requireAccess()
    val record = requireNotNull(loadRecord(id)) { "사업자등록 채팅 기록을 찾을 수 없습니다." }
    // A repeated call returns the saved record unchanged.
    if (record.status == ReceiptChatStatus.SAVED) return record
    require(record.status == ReceiptChatStatus.REVIEW) { "검토 중인 사업자 정보만 등록할 수 있습니다." }
    val draft = requireNotNull(record.draft) { "등록할 사업자 정보 초안이 없습니다." }
    require(BusinessRegistrationChatPolicy.canSave(draft)) {
        BusinessRegistrationChatPolicy.missingFields(draft).joinToString("·")
            .ifBlank { "사업자 정보를 다시 확인해 주세요." }
    }
    require(draft.sourceSha256 == record.sha256 && draft.attachmentId == record.attachmentId)
    validateAttachment(record.attachmentId, record.sha256)
    // A marker for this hash means this certificate was already saved, so the record adopts that
    // earlier mutation ID instead of writing again.
    loadMarker(record.sha256)?.let { marker ->
        requireNotNull(loadRecord(marker.recordId))
        val saved = record.copy(
            status = ReceiptChatStatus.SAVED,
            messages = record.messages + reply("이미 같은 사업자등록증으로 저장한 정보예요. 중복으로 등록하지 않았습니다."),
            mutationId = marker.mutationId,
            error = null,
        )
        putRecord(saved, record)
        return saved
    }
    val profile = profile()
    if (profile.version != draft.expectedShopVersion) {
        // The shop profile changed elsewhere: rebase the draft on the latest saved values and ask again.
        val refreshed = draft.copy(
            businessType = if (profile.businessType == draft.baseBusinessType) draft.businessType else profile.businessType,
            expectedShopVersion = profile.version,
            baseBusinessName = profile.name,
            baseOwnerName = profile.ownerName,
            baseBusinessRegistrationNumber = profile.businessRegistrationNumber,
            baseBusinessType = profile.businessType,
            profileChanged = true,
            requiresConfirmation = true,
        )
        // Nothing is written to the profile here; the draft keeps its business type only if the
        // profile's type still equals the old base.
        val updated = record.copy(
            status = ReceiptChatStatus.REVIEW,
            messages = record.messages + reply(
                "매장 정보가 다른 곳에서 변경되었습니다. 최신 저장값과 이 초안을 다시 비교했어요. 상호·대표자·사업자등록번호와 사업자 유형을 확인한 뒤 다시 등록해 주세요."
            ),
            draft = refreshed,
        )
        putRecord(updated, record)
        return updated
    }
    // Snapshot the queued mutation IDs first, so the entry added by the profile update can be
    // found as the set difference.
    val before = ledgerDao.allOutbox().map { it.mutationId }.toSet()
    repository.updateShopProfile(
        name = requireNotNull(draft.businessName),
        businessType = draft.businessType,
        ledgerStartDate = profile.ledgerStartDate,
        expectedVersion = profile.version,
        ledgerStartDateDisplayName = null,
        ownerName = OptionalStringUpdate.Set(requireNotNull(draft.ownerName)),
        businessRegistrationNumber = OptionalStringUpdate.Set(requireNotNull(draft.businessRegistrationNumber)),
        businessAddress = OptionalStringUpdate.Omitted,
        businessItem = OptionalStringUpdate.Omitted,
        taxEmail = OptionalStringUpdate.Omitted,
    )
    // The profile update must have queued exactly one new outbox entry.
    val created = ledgerDao.allOutbox().filter {
        it.mutationId !in before && it.operation == "UPDATE_SHOP_PROFILE"
    }
    // With zero or several matches, no marker or SAVED state is written.
    require(created.size == 1) { "사업자 정보 저장 결과를 확인하지 못했습니다." }
    val mutationId = created.single().mutationId
    val saved = record.copy(
        status = ReceiptChatStatus.SAVED,
        messages = record.messages + reply("사업자 정보를 매장 프로필에 저장했어요. 장부와 은행·세금 기본값은 바꾸지 않았습니다."),
        mutationId = mutationId,
        error = null,
    )
    // The marker is written before the record, so if putRecord fails, a retry finds the marker and
    // marks the record SAVED without a second profile update.
    privateDao.put(
        LocalPrivateStateEntity(
            BusinessRegistrationChatStore.savedKey(record.sha256),
            BusinessRegistrationChatStore.SavedMarker(record.id, mutationId, record.sha256).toJson().toString(),
            1L,
        )
    )
    putRecord(saved, record)
    return saved
}
