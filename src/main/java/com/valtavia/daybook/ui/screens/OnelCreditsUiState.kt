/*
 * Enumerates the Onel credits screen states: four data-free objects, three states carrying a
 * required message, Unlinked with an optional message and manageUrl, and Linked holding an
 * OnelWallet plus an optional notice.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.OnelWallet

sealed interface OnelCreditsUiState {
    data object Loading : OnelCreditsUiState
    data object StartingLink : OnelCreditsUiState
    data object CheckingLink : OnelCreditsUiState
    data object AwaitingBrowser : OnelCreditsUiState
    data class Unavailable(val message: String) : OnelCreditsUiState
    data class LinkIncomplete(val message: String) : OnelCreditsUiState
    data class Revoked(val message: String) : OnelCreditsUiState
    data class Unlinked(val message: String? = null, val manageUrl: String? = null) : OnelCreditsUiState
    data class Linked(val wallet: OnelWallet, val notice: String? = null) : OnelCreditsUiState
}
