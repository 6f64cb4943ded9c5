/*
 * Supplies the ledger tax defaults context through composition; without a provider, readers get a
 * fixed preview profile with an UNKNOWN category, no loading, no error, and callbacks that do
 * nothing.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.valtavia.daybook.data.TaxCategory

internal val LocalLedgerTaxDefaults: ProvidableCompositionLocal<LedgerTaxDefaultsContext> = staticCompositionLocalOf {
    LedgerTaxDefaultsContext(
        state = ShopProfileDefaultsState(
            shopId = "preview",
            defaultCategory = TaxCategory.UNKNOWN,
            profileVersion = 1L,
            loading = false,
            errorMessage = null,
        ),
        refresh = {},
        onProfileSaved = {},
    )
}
