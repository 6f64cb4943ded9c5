/*
 * Applies the server's per-mutation verdicts from a pushed batch to local storage. Each result is
 * matched to the outbox entry that was sent and gets an error label taken from its response JSON.
 * The result's status string then sets the status of both the outbox row and the pending change,
 * and acknowledged ones also get a confirmed-origin record. After all results are written, the
 * response's dataset and writer epochs go into the stored sync state.
 */
package com.valtavia.daybook.sync

import com.valtavia.daybook.data.ConfirmedOriginEntity
import com.valtavia.daybook.data.OutboxEntity
import com.valtavia.daybook.data.OutboxStatus
import com.valtavia.daybook.data.PendingStatus
import com.valtavia.daybook.network.PushBatchResult
import org.json.JSONObject

internal suspend fun SyncCoordinator.applyPushResults(
    response: PushBatchResult,
    batch: List<OutboxEntity>,
) {
    response.results.forEach { result ->
        val outbox = batch.first { it.mutationId == result.mutationId }
        // A malformed responseJson makes JSONObject throw, with the same effect on later results.
        val json = JSONObject(result.responseJson)
        // Prefer the server's message, then its code, then the raw push status.
        val errorCode = json.optString("message").ifBlank { json.optString("code").ifBlank { result.status } }
        // Any status outside the three named branches, including an unknown one, is stored as a
        // rejection.
        when (result.status) {
            "APPLIED", "DUPLICATE" -> {
                // The confirmation keeps the epochs the outbox entry was written under and the raw
                // receipt; seq is left null.
                dao.insertConfirmedOrigin(
                    ConfirmedOriginEntity(
                        mutationId = result.mutationId,
                        entityId = result.mutationId,
                        entityVersion = result.entityVersion,
                        seq = null,
                        originalWriterEpoch = outbox.originalWriterEpoch,
                        originalDatasetEpoch = outbox.originalDatasetEpoch,
                        receiptJson = result.responseJson,
                    ),
                )
                // The stored response is cleared here, while the failure branches keep it on the
                // outbox row.
                dao.updateOutbox(result.mutationId, OutboxStatus.ACKNOWLEDGED, null)
                dao.updatePendingChange(
                    id = result.mutationId,
                    status = PendingStatus.ACKNOWLEDGED,
                    reason = null,
                    action = "서버 변경을 내려받는 중입니다.",
                    response = result.responseJson,
                    now = System.currentTimeMillis(),
                )
            }

            "BLOCKED_DEPENDENCY" -> {
                dao.updateOutbox(result.mutationId, OutboxStatus.BLOCKED, result.responseJson)
                dao.updatePendingChange(
                    id = result.mutationId,
                    status = PendingStatus.BLOCKED,
                    reason = errorCode,
                    action = "먼저 실패한 관련 기록을 확인하고 새 변경으로 다시 작성하세요.",
                    response = result.responseJson,
                    now = System.currentTimeMillis(),
                )
            }

            "CONFLICT" -> {
                dao.updateOutbox(result.mutationId, OutboxStatus.CONFLICT, result.responseJson)
                dao.updatePendingChange(
                    id = result.mutationId,
                    status = PendingStatus.CONFLICT,
                    reason = errorCode,
                    action = "서버 현재 값과 비교한 뒤 새 변경으로 다시 작성하거나 보관하세요.",
                    response = result.responseJson,
                    now = System.currentTimeMillis(),
                )
            }

            else -> {
                dao.updateOutbox(result.mutationId, OutboxStatus.REJECTED, result.responseJson)
                dao.updatePendingChange(
                    id = result.mutationId,
                    status = PendingStatus.REJECTED,
                    reason = errorCode,
                    action = "입력 내용을 수정해 새 기록으로 다시 작성하세요. 원본은 복구용으로 보존됩니다.",
                    response = result.responseJson,
                    now = System.currentTimeMillis(),
                )
            }
        }
    }
    // This runs only if every result was applied and a sync state row exists; with no row, the
    // epochs are not saved.
    dao.currentSyncState()?.let { state ->
        dao.putSyncState(
            state.copy(
                datasetEpoch = response.datasetEpoch,
                writerEpoch = response.writerEpoch,
            ),
        )
    }
}
