/*
 * Scope identifiers and epochs, matching the execution entity's same-named columns.
 */
package com.valtavia.daybook.data

data class AssistantActionRuntimeContext(
    val shopId: String,
    val userId: String,
    val deviceId: String,
    val chatId: String,
    val writerEpoch: Long,
    val datasetEpoch: String,
    val authEpoch: String,
    val configurationVersion: Int,
)
