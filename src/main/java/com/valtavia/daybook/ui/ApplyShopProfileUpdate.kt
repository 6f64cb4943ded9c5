/*
 * Copies each field of an assistant-confirmed profile update, one to one, into the repository's
 * shop profile update call, so the caller only needs the update object and a repository.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.ui.assistant.SettingsProfileUpdate

/**
 * 어시스턴트가 확정한 상점 프로필 업데이트를 저장소에 반영합니다.
 */
internal suspend fun applyShopProfileUpdate(
    repository: LedgerRepository,
    update: SettingsProfileUpdate,
) {
    // expectedVersion is forwarded unchanged alongside the edited fields, so the repository
    // receives the version the update was based on.
    repository.updateShopProfile(
        name = update.name,
        businessType = update.businessType,
        ledgerStartDate = update.ledgerStartDate,
        expectedVersion = update.expectedVersion,
        defaultTaxCategory = update.defaultTaxCategory,
        ownerName = update.ownerName,
        businessRegistrationNumber = update.businessRegistrationNumber,
        bankName = update.bankName,
        bankAccountNumber = update.bankAccountNumber,
        bankAccountHolder = update.bankAccountHolder,
    )
}
