/*
 * Pairs the shop profile defaults state with refresh and profile-change callbacks; the start and
 * failure hooks default to no-ops.
 */
package com.valtavia.daybook.ui.screens

import org.json.JSONObject

internal data class LedgerTaxDefaultsContext(
    val state: ShopProfileDefaultsState,
    val refresh: () -> Unit,
    val onProfileSaved: (JSONObject) -> Unit,
    val onProfileChangeStarted: () -> Unit = {},
    val onProfileChangeFailed: () -> Unit = {},
)
