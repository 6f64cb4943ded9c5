package com.valtavia.daybook.ui.screens

data class OnelCreditOwnerScope(
    val userId: String,
    val shopId: String,
) {
    init {
        require(userId.isNotBlank() && shopId.isNotBlank())
    }
}
