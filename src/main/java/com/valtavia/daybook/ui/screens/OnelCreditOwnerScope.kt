package com.valtavia.daybook.ui.screens

internal data class OnelCreditOwnerScope(
    val userId: String,
    val shopId: String,
) {
    init {
        require(userId.isNotBlank() && shopId.isNotBlank())
    }
}
