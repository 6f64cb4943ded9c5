/*
 * Bundles a settings profile edit: four required values plus an optional tax category and five
 * string fields that a caller may leave unset.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.OptionalStringUpdate
import com.valtavia.daybook.data.TaxCategory

/**
 * The tax category defaults to null and the five string fields to OptionalStringUpdate.Omitted, so
 * callers pass only the fields they set.
 */
data class SettingsProfileUpdate(
    val name: String,
    val businessType: String,
    val ledgerStartDate: String,
    val expectedVersion: Long,
    val defaultTaxCategory: TaxCategory? = null,
    val ownerName: OptionalStringUpdate = OptionalStringUpdate.Omitted,
    val businessRegistrationNumber: OptionalStringUpdate = OptionalStringUpdate.Omitted,
    val bankName: OptionalStringUpdate = OptionalStringUpdate.Omitted,
    val bankAccountNumber: OptionalStringUpdate = OptionalStringUpdate.Omitted,
    val bankAccountHolder: OptionalStringUpdate = OptionalStringUpdate.Omitted
)
