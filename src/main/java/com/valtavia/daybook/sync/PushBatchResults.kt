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
        // A responseJson that is not a JSON object throws here, with the same effect.
        val json = JSONObject(result.responseJson)
        // Prefer the server's message, then its code, then the raw push status.
        val errorCode = json.optString("message").ifBlank { json.optString("code").ifBlank { result.status } }
        when (result.status) {
            "APPLIED", "DUPLICATE" -> {
                dao.insertConfirmedOrigin(
                    ConfirmedOriginEntity(
                        mutationId = result.mutationId,
                        confirmedVersion = result.mutationId,
                        entityVersion = result.entityVersion,
                        sourceMutationId = null,
                        writerEpoch = outbox.originalWriterEpoch,
                        datasetEpoch = outbox.originalDatasetEpoch,
                        responseJson = result.responseJson,
                    ),
                )
                // Success stores no response on the outbox row, while the failure branches keep
                // it.
                dao.updateOutbox(result.mutationId, OutboxStatus.ACKNOWLEDGED, null)
                dao.updatePendingChange(
                    mutationId = result.mutationId,
                    status = PendingStatus.ACKNOWLEDGED,
                    errorCode = null,
                    recoveryHint = "서버 변경을 내려받는 중입니다.",
                    responseJson = result.responseJson,
                )
            }

            "BLOCKED_DEPENDENCY" -> {
                dao.updateOutbox(result.mutationId, OutboxStatus.BLOCKED, result.responseJson)
                dao.updatePendingChange(
                    mutationId = result.mutationId,
                    status = PendingStatus.BLOCKED,
                    errorCode = errorCode,
                    recoveryHint = "먼저 실패한 관련 기록을 확인하고 새 변경으로 다시 작성하세요.",
                    responseJson = result.responseJson,
                )
            }

            "CONFLICT" -> {
                dao.updateOutbox(result.mutationId, OutboxStatus.CONFLICT, result.responseJson)
                dao.updatePendingChange(
                    mutationId = result.mutationId,
                    status = PendingStatus.CONFLICT,
                    errorCode = errorCode,
                    recoveryHint = "서버 현재 값과 비교한 뒤 새 변경으로 다시 작성하거나 보관하세요.",
                    responseJson = result.responseJson,
                )
            }

            else -> {
                // Any status not matched above, including unknown ones, becomes a rejection.
                dao.updateOutbox(result.mutationId, OutboxStatus.REJECTED, result.responseJson)
                dao.updatePendingChange(
                    mutationId = result.mutationId,
                    status = PendingStatus.REJECTED,
                    errorCode = errorCode,
                    recoveryHint = "입력 내용을 수정해 새 기록으로 다시 작성하세요. 원본은 복구용으로 보존됩니다.",
                    responseJson = result.responseJson,
                )
            }
        }
    }
    // Epochs advance only after every result is applied. Without a sync state row, nothing is
    // written.
    dao.currentSyncState()?.let { state ->
        dao.putSyncState(
            state.copy(
                datasetEpoch = response.datasetEpoch,
                writerEpoch = response.writerEpoch,
            ),
        )
    }
}
