/*
 * Sends the edited shop profile with an expected version, then refetches the stored profile and
 * copies it back into the form's MutableState fields. The caller's states are both input and
 * output: on success the name, business type, start date, version and tax default come from the
 * refetched profile, while on failure the typed fields are left as entered. ledgerTaxDefaults
 * hears of every outcome, and cancellation is rethrown instead of shown.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.OptionalStringUpdate
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.network.DaybookApi

internal suspend fun saveSettingsProfile(
    repository: LedgerRepository,
    api: DaybookApi,
    expectedVersion: Long,
    shopName: MutableState<String>,
    businessType: MutableState<String>,
    ledgerStartDate: MutableState<String>,
    supportsTaxDefault: MutableState<Boolean>,
    defaultTaxCategory: MutableState<TaxCategory>,
    profileVersion: MutableState<Long?>,
    saving: MutableState<Boolean>,
    message: MutableState<String?>,
    ledgerTaxDefaults: LedgerTaxDefaultsContext,
    ownerName: OptionalStringUpdate = OptionalStringUpdate.Omitted,
    businessRegistrationNumber: OptionalStringUpdate = OptionalStringUpdate.Omitted,
) {
    runCatching {
        // A tax category is sent only while supportsTaxDefault is true; otherwise null goes as
        // defaultTaxCategory.
        repository.updateShopProfile(
            name = shopName.value,
            businessType = businessType.value,
            ledgerStartDate = ledgerStartDate.value,
            expectedVersion = expectedVersion,
            defaultTaxCategory = defaultTaxCategory.value.takeIf { supportsTaxDefault.value },
            ownerName = ownerName,
            businessRegistrationNumber = businessRegistrationNumber,
        )
        // Cleared once the update succeeds, so a failed refetch leaves no stale version behind
        // until the refetched one is stored.
        profileVersion.value = null
        val profile = api.shopProfile()
        // Rejects a stored tax category that the app does not know before accepting the profile.
        TaxCategory.valueOf(profile.optString("default_tax_category").takeUnless { profile.isNull("default_tax_category") } ?: "UNKNOWN")
        profile
    }.onSuccess { profile ->
        shopName.value = profile.getString("name")
        businessType.value = profile.getString("business_type")
        ledgerStartDate.value = profile.getString("ledger_start_date")
        profileVersion.value = profile.getLong("version")
        // A profile without default_tax_category, or with it null, switches tax defaults off, and
        // the next line falls back to "UNKNOWN".
        supportsTaxDefault.value = profile.has("default_tax_category") && !profile.isNull("default_tax_category")
        defaultTaxCategory.value = TaxCategory.valueOf(profile.optString("default_tax_category").takeUnless { profile.isNull("default_tax_category") } ?: "UNKNOWN")
        // Called only after every form state holds the refetched values.
        ledgerTaxDefaults.onProfileSaved(profile)
        message.value = "매장 정보를 이 기기에 저장했습니다."
    }.onFailure {
        // Runs for any failure, including a refetch or parse failure after the update itself
        // succeeded, and a cancellation, which then ends here.
        ledgerTaxDefaults.onProfileChangeFailed()
        // Saving is reset here because rethrowing skips the reset at the end of the function.
        if (it is CancellationException) {
            saving.value = false
            throw it
        }
        message.value = when {
            // Example: a message such as "409 version_conflict", or one containing 버전, lands here,
            // clears profileVersion and keeps the typed input.
            it.message?.contains("VERSION_CONFLICT", ignoreCase = true) == true || it.message?.contains("버전", ignoreCase = true) == true -> {
                profileVersion.value = null
                "다른 화면에서 매장 정보가 변경되었습니다. 입력은 보존했습니다. 저장된 값을 다시 불러와 비교한 뒤 저장하세요."
            }
            // Other failures show their own message; a null or blank one falls to the generic
            // text.
            !it.message.isNullOrBlank() -> it.message!!
            else -> "매장 정보를 저장하지 못했습니다. 저장된 값을 다시 불러와 상태를 확인하세요."
        }
    }
    // Reached after success or after any failure other than cancellation.
    saving.value = false
}
