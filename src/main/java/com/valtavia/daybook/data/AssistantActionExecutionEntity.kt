/*
 * Room row for one confirmed assistant action, keyed by actionId, holding canonical and final
 * payloads with their hashes, confirmation evidence, scope identifiers and epochs; confirmedAt
 * defaults to epoch milliseconds when the object is built.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique mutationId index allows at most one row per mutationId; the composite index orders
 * scope columns shop, user, device, chat.
 */
@Entity(tableName = "assistant_action_executions", indices = [Index(value = ["mutationId"], unique = true), Index("confirmedAt"), Index("shopId", "userId", "deviceId", "chatId")])
data class AssistantActionExecutionEntity(
    @PrimaryKey val actionId: String,
    val requestId: String,
    val actionType: String,
    val canonicalPayloadHash: String,
    val canonicalPayloadJson: String,
    val finalPayloadHash: String,
    val finalPayloadJson: String,
    val mutationId: String,
    val confirmationMethod: String,
    val confirmationEvidence: String,
    val shopId: String,
    val userId: String,
    val deviceId: String,
    val chatId: String,
    val writerEpoch: Long,
    val datasetEpoch: String,
    val authEpoch: String,
    val configurationVersion: Int,
    val actionCreatedAt: String,
    val actionExpiresAt: String,
    val confirmedAt: Long = System.currentTimeMillis(),
)
