/*
 * Holds one shop's default tax category, its profile version, the load flags and the request
 * generation, as ShopProfileDefaultsPolicy produces them.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.TaxCategory

/**
 * Snapshot of the shop-level default tax category.
 */
data class ShopProfileDefaultsState(
    val shopId: String,
    val defaultCategory: TaxCategory?,
    val profileVersion: Long?,
    val loading: Boolean,
    val errorMessage: String?,
    val requestGeneration: Long = 0L,
) {
    /**
     * True only after a successful load has left no error pending.
     */
    val isReady: Boolean
        get() = !loading && errorMessage == null && defaultCategory != null && profileVersion != null
}
