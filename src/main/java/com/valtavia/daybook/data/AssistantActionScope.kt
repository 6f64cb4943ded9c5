/*
 * Groups the shop, user, device and chat identifiers into one value.
 */
package com.valtavia.daybook.data

data class AssistantActionScope(
    val shopId: String,
    val userId: String,
    val deviceId: String,
    val chatId: String,
)
