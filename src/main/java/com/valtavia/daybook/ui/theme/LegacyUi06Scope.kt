/*
 * Pairs one user id with one shop id, and neither may be blank.
 */
package com.valtavia.daybook.ui.theme

data class LegacyUi06Scope(
    val userId: String,
    val shopId: String
) {
    init {
        require(userId.isNotBlank() && shopId.isNotBlank()) { "사용자와 매장 범위가 필요합니다." }
    }
}
